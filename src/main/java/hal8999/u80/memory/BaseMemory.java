/*
 * Models a 64K address space in which a 1 KB ROM page is mirrored across 0x0000–0x7FFF and a 1 KB
 * RAM page across 0x8000–0xFFFF, all held in one int array supplied by the caller. Construction
 * loads a base image, overlays a fixed bit pattern, then loads paged INIT files and the BIOS, and
 * snapshots the result so that reset(true) can restore it. The bus methods fetch, read, write,
 * idleCycle and haltCycle add per-access wait states to waitCount, which takeWaitCount drains.
 * They also set interrupts.interruptReady according to the kind of cycle. The remaining methods
 * serve tools (area dumps and restores, RAM save and load, disassembly and lazily created 8080
 * assemblers), and subclasses override the accessors to change how addresses decode.
 */
package hal8999.u80.memory;

import hal8999.isa.Intel8080AltMnemonics;
import hal8999.isa.Intel8080Mnemonics;
import hal8999.isa.MnemonicTableBase;
import hal8999.i8080.disasm.Disassembler;
import hal8999.isa.i8080.disasm.DumpUtil;
import hal8999.i8080.disasm.Memory;
import hal8999.u80.Config;
import device.InterruptBase;
import hal8999.u80.sound.FirmwareLoader;
import hal8999.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class BaseMemory extends Memory {

	/**
	 * Caller-supplied 65536-entry array of byte values; every accessor reads and writes it
	 * directly, so the caller shares its contents.
	 */
	int[] memory;
	/**
	 * Snapshot taken by saveInitialMemory after all images are loaded; reset(true) copies it back.
	 */
	int[] initialMemory;
	/**
	 * Left null here, which makes loadRoms skip the R_EX files; a subclass that allocates it gets
	 * one flag per 1 KB page.
	 */
	boolean[] romPages;

	/**
	 * 1023 keeps only the low 10 bits, so every address below 0x8000 lands in 0–1023; for example,
	 * 0x1234 reads index 0x234.
	 */
	private int romMask;

	/**
	 * 33791 is 0x83FF, which keeps bit 15 and the low 10 bits, so 0x9234 maps to 0x8234 and all of
	 * 0x8000–0xFFFF folds onto 0x8000–0x83FF.
	 */
	private int ramMask;

	/**
	 * Exclusive end of the 1 KB RAM range that loadRam and saveRam copy.
	 */
	private int ramEnd;

	/**
	 * Cost added per RAM and per ROM access; setWaitStates sets each to 0 or 64.
	 */
	int ramWait;
	int romWait;
	/**
	 * Wait states accumulated since the last takeWaitCount or reset.
	 */
	int waitCount;
	InterruptBase interrupts;
	protected MnemonicTableBase mnemonics;
	protected MnemonicTableBase altMnemonics;
	public FirmwareLoader firmwareLoader;

	/** Loads files laid out in 1 KB pages and marks the pages they cover. */
	private static final void loadPagedFiles(String label, int[] dest, boolean[] pages, String[] files, long[] offsets) {
		int start;

		if (files == null) {
			return;
		}
		// The index into files is the page number, and offsets must be at least as long as files;
		// page + count never exceeds files.length, so pages needs that many entries.
		for (int length, count, page = 0; page < files.length; page++) {
			if (files[page] != null) {
				start = page << 10;

				// A file shorter than its offset gives a negative size and is skipped.
				int size = (int) (new File(files[page]).length() - offsets[page]);

				if (size < 0) {
					continue;
				}
				// Rounds up to whole pages: a 2500-byte image gives 2 and then 3, so 3072 entries
				// are loaded.
				count = size >>> 10;

				if ((size % 1024) > 0) {
					count++;
				}
				// Keeps the image from running past the last page; for example, 3 pages starting
				// at page 62 of 64 become 2.
				if ((page + count) > files.length) {
					count = files.length - page;
				}
				length = count << 10;

				if (count <= 1) {
					Log.info(label + "[   " + Log.pad(page, 2) + "]", files[page]);
					// A file with nothing after its offset still marks its page, but nothing is
					// loaded for it.
					if (count == 0) {
						if (pages != null) {
							pages[page] = true;
						}
						continue;
					}
				} else {
					Log.info(label + "[" + Log.pad(page, 2) + "-"
							+ Log.pad(page + count - 1, 2) + "]", files[page]);
				}
				if (pages != null) {
					for (int p = 0; p < count; p++) {
						pages[page + p] = true;
					}
				}
				loadFile(label, dest, start, length, files[page], offsets[page]);
			}
		}
	}

	public BaseMemory(Config config, int waits, int[] memory, InterruptBase interrupts) {
		// The order matters: images load first, saveInitialMemory snapshots them, and reset(true)
		// then copies that snapshot back, so it needs initialMemory to exist.
		this(memory);
		loadRoms(config);
		loadBios(config, interrupts);
		saveInitialMemory();
		romMask = 1023;
		ramMask = 33791;
		setWaitStates(waits);
		reset(true);
	}

	BaseMemory(int[] memory) {
		this.memory = memory;
		ramEnd = 32768 + 1024;
	}

	final void loadRoms(Config config) {
		// Fills the whole 64K from the base image; the pattern and later files are then applied on
		// top of it.
		loadFile(null, memory, 0, 65536, config.romFiles[2], config.romOffsets[2]);
		// overlay a fixed bit pattern, keeping only the masked bits of the loaded image
		int even = 105;
		int odd = 150;
		int masks[] = { 85, 90, 165, 170 };

		// Each outer pass covers 128 bytes, and the inner loop steps two at a time, applying the
		// mask to even addresses and its complement to odd ones.
		for (int addr = 0; addr < 65536;) {
			// Bits 8–9 choose the mask, so it changes every 256 bytes; for example, address 0x0100
			// gives index 1, mask 90 and inverse 165.
			int mask = masks[(addr & 0x300) >>> 8];
			int inverse = mask ^ 255;

			for (int end = addr + 128; addr < end; addr += 2) {
				memory[addr] = even | (memory[addr] & mask);
				memory[addr + 1] = odd | (memory[addr + 1] & inverse);
			}

			// Flips both fill values after each 128-byte block, so neighbouring blocks alternate.
			even ^= 255;
			odd ^= 255;
		}

		// INIT files are loaded without marking pages, so they stay writable wherever a subclass
		// checks romPages.
		loadPagedFiles("INIT", memory, null, config.initFiles, config.initOffsets);
		if (romPages == null) {
			return;
		}
		loadPagedFiles("R_EX", memory, romPages, config.rexFiles, config.rexOffsets);
	}

	final void loadBios(Config config, InterruptBase interrupts) {
		this.interrupts = interrupts;

		loadFile("BIOS[R_80]", memory, 0, 1024, config.romFiles[0], config.romOffsets[0]);

		// Loaded after the BIOS, so its 256 bytes go to 768–1023, the upper quarter of the 1 KB
		// BIOS range.
		loadFile("BIOS[USR0]", memory, 768, 256, config.romFiles[1], config.romOffsets[1]);
	}

	final void saveInitialMemory() {
		// Allocated once and reused by later calls.
		if (initialMemory == null) {
			initialMemory = new int[65536];
		}
		System.arraycopy(memory, 0, initialMemory, 0, 65536);
	}

	public void reset(boolean restore) {
		if (restore) {
			System.arraycopy(initialMemory, 0, memory, 0, 65536);
		}
		waitCount = 0;
	}

	public void accessRam() {
		// Charges a RAM access without touching memory and sets interruptReady, as read and write
		// do.
		interrupts.interruptReady = true;
		waitCount += ramWait;
	}

	public final void setWaitStates(int waits) {
		// Bit 1 of waits turns RAM waits off and bit 2 turns ROM waits off, and the OR keeps ROM
		// at least as slow as RAM: waits = 2 gives RAM 0 and ROM 64, while waits = 4 still gives
		// ROM 64 because RAM is 64.
		ramWait = ((waits & 2) == 2) ? 0 : 64;
		romWait = ((waits & 4) == 4) ? 0 : 64;
		romWait |= ramWait;
		int ram = ramWait;
		// Divides by 64, so the log shows 0 or 1 for each kind of access.
		ram >>>= 6;

		Log.info("MemWAIT", "ROM=" + (romWait >>> 6) + ", RAM=" + ram);
	}

	public boolean toggleBasicLevel() {
		return false;
	}

	public final void setDebug(boolean enabled) {
		Log.debug("Memory[TRACE]", enabled);
	}

	public final File loadRam(File file) {
		file = Log.resolveLoadFile("RAM(1K)", file);
		if (file.isDirectory()) {
			return file;
		}
		Log.logLoad("RAM(1K)", file);
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(file));

			// Reads exactly 1024 bytes; once the file ends, read returns -1, which the mask turns
			// into 255, so a short file pads the rest of RAM with 255.
			for (int i = 32768; i < ramEnd; i++) {
				memory[i] = in.read() & 255;
			}

		} catch (IOException e) {
			// Errors are only logged, and the file is still returned to the caller.
			Log.error("Memory[TRACE]", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.warn("Memory[TRACE]", e);
				}
			}
		}

		return file;
	}

	public final File saveRam(File file) {
		file = Log.resolveSaveFile("RAM(1K)", file);
		if (file.isDirectory()) {
			return file;
		}
		Log.logSave("RAM(1K)", file);
		BufferedOutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(file, false));
			for (int i = 32768; i < ramEnd; i++) {
				out.write(memory[i]);
			}

		} catch (IOException e) {
			Log.error("RAM(1K)", e);
		} finally {
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					Log.warn("RAM(1K)", e);
				}
			}
		}
		return file;
	}

	protected int fetch(int address) {
		// Opcode fetches clear interruptReady, while data reads, writes and halts set it.
		interrupts.interruptReady = false;
		if (address < 32768) {
			waitCount += romWait;
			return memory[address & romMask];
		}
		waitCount += ramWait;
		return memory[address & ramMask];
	}

	protected int read(int address) {
		interrupts.interruptReady = true;
		if (address < 32768) {
			waitCount += romWait;
			return memory[address & romMask];
		}
		waitCount += ramWait;
		return memory[address & ramMask];
	}

	protected int peek(int address) {
		return 0;
	}

	protected void write(int address, int data) {
		interrupts.interruptReady = true;
		// The RAM wait is charged before the ROM check, so writes below 0x8000 cost time even
		// though they are discarded.
		waitCount += ramWait;
		if (address < 32768) {
			return;
		}

		memory[address & ramMask] = data;
	}

	protected void idleCycle() {
		interrupts.interruptReady = false;
		waitCount += ramWait;
	}

	protected void haltCycle() {
		interrupts.interruptReady = true;
	}

	public final int takeWaitCount() {
		// Returns the total and starts a fresh count.
		int count = waitCount;
		waitCount = 0;
		return count;
	}

	public final int findMapId(String name) {
		if (name.startsWith("MAIN=")) {
			return 15;
		}
		return -1;
	}

	public int[] readBlock(int address, int length) {
		// The block's length sets the end; the part below 0x8000 goes through romMask and the rest
		// through ramMask, so a four-entry block from 0x7FFE holds ROM bytes 0x3FE and 0x3FF, then
		// RAM bytes 0x8000 and 0x8001.
		int block[] = DumpUtil.allocBlock(address, length);
		int end = address + block.length;
		int pos = 0;
		if (address < 32768) {
			int romEnd = (end > 32768) ? 32768 : end;
			for (; address < romEnd; address++) {
				block[pos++] = memory[address & romMask];
			}

			if (end <= 32768) {
				return block;
			}
		}
		for (; address < end; address++) {
			block[pos++] = memory[address & ramMask];
		}

		return block;
	}

	public int[][] getAreas() {
		// Each entry is {area id, size, 1}; the ids match the copyMemory and restoreMemory cases,
		// and by position the names from getAreaNames.
		return new int[][] {
				new int[] { 0, 65536, 1 },

				new int[] { 2, 1024, 1 }, new int[] { 3, 1024, 1 }

		};
	}

	public String[] getAreaNames() {
		return (new String[] { "TK-80 : Current Map", "TK-80 : ROM", "TK-80 : RAM" });
	}

	public int copyMemory(int[] dest, int area) {
		int offset;
		switch (area) {
		case 0: // '\0'
			return copyAllMemory(dest, area == 1);
		case 2: // '\002'
			// Copies dest.length entries from the start of the area and returns that start address
			// as the offset.
			System.arraycopy(memory, 0, dest, 0, dest.length);
			offset = 0;
			return offset;

		case 3: // '\003'
			System.arraycopy(memory, 32768, dest, 0, dest.length);
			offset = 32768;
			return offset;

		default:
			// Any unknown area yields a buffer filled with 165 and offset 0.
			Arrays.fill(dest, 165);
			break;
		}
		return 0;
	}

	protected int copyAllMemory(int[] dest, boolean whole) {
		// Builds the mirrored view: the ROM page is repeated 32 times over 0x0000–0x7FFF and the
		// RAM page 32 times above it, so dest must hold 65536 entries.
		for (int i = 0; i < 32768; i += 1024) {
			System.arraycopy(memory, 0, dest, i, 1024);
		}

		for (int j = 32768; j < 65536; j += 1024) {
			System.arraycopy(memory, 32768, dest, j, 1024);
		}

		return 0;
	}

	public boolean restoreMemory(int area, int[] src, int start, int len) {
		boolean result;
		switch (area) {
		case 0: // '\0'
			// A whole-map restore reports true through writeBlock, while the area copies report
			// false.
			result = writeBlock(src, start, len);
			break;

		case 2: // '\002'
			System.arraycopy(src, start, memory, start, len);
			result = false;
			break;

		case 3: // '\003'
			// start indexes both src and the area, so src[start] for area 3 goes to 0x8000 +
			// start.
			System.arraycopy(src, start, memory, start + 32768, len);
			result = false;
			break;

		default:
			return false;
		}
		return result;
	}

	boolean writeBlock(int[] src, int start, int len) {
		int end = start + len;
		// src is indexed by absolute address and each byte goes through the mask, so later mirrors
		// overwrite earlier ones: restoring all of 0x0000–0x7FFF leaves the ROM page holding the
		// bytes from 0x7C00–0x7FFF.
		if (start < 32768) {
			int romEnd = (end > 32768) ? 32768 : end;
			for (; start < romEnd; start++) {
				memory[start & romMask] = src[start];
			}

			if (end <= 32768) {
				return true;
			}
		}
		for (; start < end; start++) {
			memory[start & ramMask] = src[start];
		}

		return true;
	}

	protected static final int copyBlock(int[] src, int from, int to, int[] dest, int destPos, int max) {
		// Copies at most max entries of src[from, to) and returns the count; for example, from 10
		// to 50 with max 16 gives 16, and from 10 to 20 gives 10. With a null array nothing is
		// copied, but the count is still returned.
		int count = to - from;
		if (count <= 0) {
			return 0;
		}
		if (from + max <= to) {
			count = max;
		}
		if ((src != null) && (dest != null)) {
			System.arraycopy(src, from, dest, destPos, count);

		}
		return count;
	}

	public int assembleFile(String name, File file, int[] dest, int start, int type) {
		switch (type) {
		case 3: // '\003'
			// The tables are created on first use and kept: type 3 uses the main mnemonic set,
			// type 4 the alternate one, and any other type returns 0.
			if (mnemonics == null) {
				mnemonics = new Intel8080Mnemonics();
			}
			return mnemonics.assembleFile(name, file, dest, start);

		case 4: // '\004'
			if (altMnemonics == null) {
				altMnemonics = new Intel8080AltMnemonics();
			}
			return altMnemonics.assembleFile(name, file, dest, start);
		}
		return 0;
	}

	public final String formatDump(int[] data, int start, int origin, int length, int format) {
		switch (format) {
		case 0: // '\0'
			return DumpUtil.hexDump(data, start, origin, length, Log.dumpStyle);

		case 3: // '\003'
			int pos = start;
			// length becomes the end position, and disassembleOne returns the index of the next
			// instruction, so the loop writes one line per instruction.
			length += pos;
			StringBuffer buffer = new StringBuffer("addr : +0 +1 +2 +3 : - - - - - - - - - -;");
			buffer.append("\n");
			while (pos < length) {
				pos = Disassembler.disassembleOne(buffer, data, pos, origin, true);
				buffer.append("\n");
			}

			return buffer.toString();
		}
		// Formats other than 0 and 3 return null.
		return null;
	}

	public int assembleText(int[] dest, String text, int type) {
		switch (type) {
		case 3: // '\003'
			if (mnemonics == null) {
				mnemonics = new Intel8080Mnemonics();
			}
			return mnemonics.assembleText(dest, text);

		case 4: // '\004'
			if (altMnemonics == null) {
				altMnemonics = new Intel8080AltMnemonics();
			}
			return altMnemonics.assembleText(dest, text);
		}
		return 0;
	}

}
