/*
 * Models a board with a 2 KB BIOS at 0x0000 and an 8 KB user image from 0x0800, read without
 * mirroring, plus a single writable 1 KB RAM page at 0x8000–0x83FF. The constructor skips loadBios
 * and sets interrupts itself, and because romPages stays null, loadRoms loads no R_EX files. Its
 * accessors charge wait states and set interruptReady the same way BaseMemory's do.
 */
package hal8999.u80.memory;

import hal8999.u80.Config;
import device.InterruptBase;

import java.util.Arrays;

public final class Tk80aMemory extends BaseMemory {

	public Tk80aMemory(Config config, int waits, int[] memory, InterruptBase interrupts) {
		super(memory);
		loadRoms(config);
		this.interrupts = interrupts;
		// The two loads start at 0 and at 2048, so the user image directly follows the 2 KB BIOS
		// and ends at 10239.
		loadFile("BIOS[R_8A]", this.memory, 0, 2048, config.romFiles[9], config.romOffsets[9]);
		loadFile("BIOS[USR0]", this.memory, 2048, 8192, config.romFiles[1], config.romOffsets[1]);
		saveInitialMemory();
		setWaitStates(waits);
		reset(true);
	}

	protected final int fetch(int address) {
		interrupts.interruptReady = false;
		if (address < 32768) {
			waitCount += romWait;
			return memory[address];
		}
		waitCount += ramWait;
		return memory[address];
	}

	protected final int read(int address) {
		interrupts.interruptReady = true;
		if (address < 32768) {
			waitCount += romWait;
			return memory[address];
		}
		waitCount += ramWait;
		return memory[address];
	}

	protected final void write(int address, int data) {
		interrupts.interruptReady = true;
		waitCount += ramWait;
		// Only 0x8000–0x83FF accepts writes; for example, 0x8400 is above 33791 and is dropped,
		// though the RAM wait has already been charged.
		if (address < 32768) {
			return;
		}
		if (address > 33791) {
			return;
		}
		memory[address] = data;
	}

	public final int[] readBlock(int address, int length) {
		int block[] = hal8999.isa.i8080.disasm.DumpUtil.allocBlock(address, length);
		System.arraycopy(memory, address, block, 0, length);
		return block;
	}

	public final int[][] getAreas() {
		// ROM area 2 covers 8192 bytes from 0, and RAM area 3 covers 1024 bytes from 0x8000.
		return (new int[][] { new int[] { 0, 65536, 1 },
				new int[] { 2, 8192, 1 }, new int[] { 3, 1024, 1 } });
	}

	public final String[] getAreaNames() {
		return (new String[] { "TK-80A : Current Map", "TK-80A : ROM",
				"TK-80A : RAM" });
	}

	public final int copyMemory(int[] dest, int area) {
		int offset;
		switch (area) {
		case 0: // '\0'
			return copyAllMemory(dest, area == 1);

		case 2: // '\002'
			System.arraycopy(memory, 0, dest, 0, dest.length);
			offset = 0;
			return offset;

		case 3: // '\003'
			System.arraycopy(memory, 32768, dest, 0, dest.length);
			offset = 32768;
			return offset;

		default:
			Arrays.fill(dest, 165);
			return 0;
		}
	}

	protected final int copyAllMemory(int[] dest, boolean whole) {
		// There are no mirrors, so the map is copied as it is.
		System.arraycopy(memory, 0, dest, 0, dest.length);
		return 0;
	}

	public final boolean restoreMemory(int area, int[] src, int start, int len) {
		boolean result;
		switch (area) {
		case 0: // '\0'
			result = writeBlock(src, start, len);
			break;

		case 2: // '\002'
			System.arraycopy(src, start, memory, start, len);
			result = false;
			break;

		case 3: // '\003'
			System.arraycopy(src, start, memory, start + 32768, len);
			result = false;
			break;

		default:
			return false;
		}
		return result;
	}

	protected final boolean writeBlock(int[] src, int start, int len) {
		// A flat copy that does not check the ROM range that write refuses; it always reports
		// false.
		System.arraycopy(src, start, memory, start, len);
		return false;
	}

}
