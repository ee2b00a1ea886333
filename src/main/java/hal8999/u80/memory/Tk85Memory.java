/*
 * Models an 8085-based board with a 2 KB BIOS at 0x0000, an 8 KB user image from 0x0800 and
 * writable RAM only at 0x8000–0x83FF, all without mirroring. It never sets interrupts, and each
 * overridden bus method (accessRam, fetch, read, write, idleCycle and haltCycle) only adds wait
 * states, so none of them touches the interrupt flag. Assembly uses lazily created 8085 mnemonic
 * tables in place of the 8080 ones.
 */
package hal8999.u80.memory;

import hal8999.isa.Intel8085AltMnemonics;
import hal8999.isa.Intel8085Mnemonics;
import hal8999.u80.Config;

import java.io.File;
import java.util.Arrays;

public final class Tk85Memory extends BaseMemory {

	public Tk85Memory(Config cfg, int waits, int[] memory) {
		super(memory);
		loadRoms(cfg);
		// romFiles[10] holds this board's BIOS; the user image loaded at 2048 follows it directly.
		loadFile("BIOS[R_85]", this.memory, 0, 2048, cfg.romFiles[10], cfg.romOffsets[10]);
		loadFile("BIOS[USR0]", this.memory, 2048, 8192, cfg.romFiles[1], cfg.romOffsets[1]);
		saveInitialMemory();
		setWaitStates(waits);
		reset(true);
	}

	public final void accessRam() {
		waitCount += ramWait;
	}

	protected final int fetch(int address) {
		if (address < 32768) {
			waitCount += romWait;
			return memory[address];
		}
		waitCount += ramWait;
		return memory[address];
	}

	protected final int read(int address) {
		if (address < 32768) {
			waitCount += romWait;
			return memory[address];
		}
		waitCount += ramWait;
		return memory[address];
	}

	protected final int peek(int address) {
		// Returns the byte without charging wait states, unlike read.
		return memory[address];
	}

	protected final void write(int addr, int data) {
		waitCount += ramWait;
		// Writes outside 0x8000–0x83FF are dropped after the RAM wait has been charged.
		if (addr < 32768) {
			return;
		}
		if (addr > 33791) {
			return;
		}
		memory[addr] = data;
	}

	protected final void idleCycle() {
		waitCount += ramWait;
	}

	/**
	 * Halts add no wait states and set no flag on this board.
	 */
	protected final void haltCycle() {
	}

	public final int[] readBlock(int address, int len) {
		int result[] = hal8999.isa.i8080.disasm.DumpUtil.allocBlock(address, len);
		System.arraycopy(memory, address, result, 0, len);
		return result;
	}

	public final int[][] getAreas() {
		return (new int[][] { 
			new int[] { 0, 65536, 1 }, 
			new int[] { 2, 8192, 1 }, 
			new int[] { 3, 1024, 1 } 
			}
		);
	}

	public final String[] getAreaNames() {
		return (new String[] {
			"TK-85 : Current Map", 
			"TK-85 : ROM",
			"TK-85 : RAM"
			}
		);
	}

	public final int copyMemory(int[] dst, int region) {
		switch (region) {
			case 0:
				return copyAllMemory(dst, (region == 1));

			case 2:
				System.arraycopy(memory, 0, dst, 0, dst.length);
				return 0;

			case 3:
				System.arraycopy(memory, 32768, dst, 0, dst.length);
				// Returns the area start so that callers can place dst; any other region gets a
				// 165 fill and offset 0.
				return 32768;

			default:
				Arrays.fill(dst, 165);
				return 0;
		}
	}

	protected final int copyAllMemory(int[] dest, boolean whole) {
		System.arraycopy(memory, 0, dest, 0, dest.length);
		return 0;
	}

	public final boolean restoreMemory(int region, int[] src, int start, int len) {
		boolean b = false;
		switch (region) {
			case 0:
				// writeBlock returns false, so every case reports false.
				b = writeBlock(src, start, len);
				break;

			case 2:
				System.arraycopy(src, start, memory, start, len);
				b = false;
				break;

			case 3:
				System.arraycopy(src, start, memory, start + 32768, len);
				b = false;
				break;

			default:
				return false;
		}
		return b;
	}

	protected final boolean writeBlock(int[] src, int start, int len) {
		System.arraycopy(src, start, memory, start, len);
		return false;
	}

	public final int assembleFile(String fileName, File file, int[] dst, int start, int type) {
		switch (type) {
			case 3:
				// Types 3 and 4 build 8085 tables on first use; the fields are shared with
				// BaseMemory, so its 8080 tables are never built on this object.
				if (mnemonics == null) {
					mnemonics = new Intel8085Mnemonics();
				}
				return mnemonics.assembleFile(fileName, file, dst, start);

			case 4:
				if (altMnemonics == null) {
					altMnemonics = new Intel8085AltMnemonics();
				}
				return altMnemonics.assembleFile(fileName, file, dst, start);

		}
		// Only types other than 3 and 4 reach this call, and BaseMemory returns 0 for those.
		return super.assembleFile(fileName, file, dst, start, type);
	}

	public final int assembleText(int[] dst, String text, int type) {
		switch (type) {
			case 3:
				if (mnemonics == null) {
					mnemonics = new Intel8085Mnemonics();
				}
				return mnemonics.assembleText(dst, text);

			case 4:
				if (altMnemonics == null) {
					altMnemonics = new Intel8085AltMnemonics();
				}
				return altMnemonics.assembleText(dst, text);

		}
		return 0;
	}
}
