/*
 * Replaces BaseMemory's mirrored decoding with a flat 64K map in which each address indexes the
 * shared array directly. The constructor allocates romPages before loadRoms, so R_EX images are
 * loaded and their 1 KB pages are marked, and write consults those flags page by page. Dumps,
 * restores and the area list all work on the flat array, which they split into a ROM page, a RAM
 * page and two user ranges.
 */
package hal8999.u80.memory;

import hal8999.u80.Config;
import device.InterruptBase;
import hal8999.util.Log;

import java.util.Arrays;

public final class FullDecodeMemory extends BaseMemory {

	public FullDecodeMemory(Config config, int waits, int[] memory, InterruptBase interrupts) {
		// The bare constructor leaves romMask and ramMask at 0; fetch, read, write, readBlock and
		// writeBlock are all overridden here and do not use them.
		super(memory);
		// One flag per 1 KB page of the 64K map; it must exist before loadRoms, or the R_EX files
		// would be skipped.
		romPages = new boolean[64];
		Log.info("Memory", "FullDecode");
		loadRoms(config);
		loadBios(config, interrupts);
		saveInitialMemory();
		setWaitStates(waits);
		reset(true);
	}

	/**
	 * There is no masking, so 0x1234 reads index 0x1234 rather than a mirror.
	 */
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

	/** Page 0 is ROM, page 32 is RAM; other pages are writable unless a ROM image covers them. */
	protected final void write(int address, int data) {
		interrupts.interruptReady = true;
		// The RAM wait is charged on every write, including writes dropped for ROM pages.
		waitCount += ramWait;
		// The page is address / 1024; for example, 0x8400 gives page 33, which is written unless
		// an R_EX image covered it. Pages 64 and above fall to the default case and are ignored.
		switch (address >>> 10) {
		default:
			break;

		case 32: // ' '
			memory[address] = data;
			break;

		case 0: // '\0'
			break;

		case 1: // '\001'
		case 2: // '\002'
		case 3: // '\003'
		case 4: // '\004'
		case 5: // '\005'
		case 6: // '\006'
		case 7: // '\007'
		case 8: // '\b'
		case 9: // '\t'
		case 10: // '\n'
		case 11: // '\013'
		case 12: // '\f'
		case 13: // '\r'
		case 14: // '\016'
		case 15: // '\017'
		case 16: // '\020'
		case 17: // '\021'
		case 18: // '\022'
		case 19: // '\023'
		case 20: // '\024'
		case 21: // '\025'
		case 22: // '\026'
		case 23: // '\027'
		case 24: // '\030'
		case 25: // '\031'
		case 26: // '\032'
		case 27: // '\033'
		case 28: // '\034'
		case 29: // '\035'
		case 30: // '\036'
		case 31: // '\037'
			if (romPages[address >>> 10]) {
				return;
			}
			memory[address] = data;
			break;

		case 33: // '!'
		case 34: // '"'
		case 35: // '#'
		case 36: // '$'
		case 37: // '%'
		case 38: // '&'
		case 39: // '\''
		case 40: // '('
		case 41: // ')'
		case 42: // '*'
		case 43: // '+'
		case 44: // ','
		case 45: // '-'
		case 46: // '.'
		case 47: // '/'
		case 48: // '0'
		case 49: // '1'
		case 50: // '2'
		case 51: // '3'
		case 52: // '4'
		case 53: // '5'
		case 54: // '6'
		case 55: // '7'
		case 56: // '8'
		case 57: // '9'
		case 58: // ':'
		case 59: // ';'
		case 60: // '<'
		case 61: // '='
		case 62: // '>'
		case 63: // '?'
			if (romPages[address >>> 10]) {
				return;
			}
			memory[address] = data;
			break;
		}
	}

	public final int[] readBlock(int address, int length) {
		// Copies length entries straight from address, with no ROM/RAM split and no mirroring.
		int block[] = hal8999.isa.i8080.disasm.DumpUtil.allocBlock(address, length);
		System.arraycopy(memory, address, block, 0, length);
		return block;
	}

	public final int[][] getAreas() {
		// Areas 4 and 5 each span 31744 bytes, the rest of their half after the 1 KB ROM or RAM
		// page: 0x0400–0x7FFF and 0x8400–0xFFFF.
		return (new int[][] {
				new int[] { 0, 65536, 1 },
				new int[] { 2, 1024, 1 }, 
				new int[] { 4, 31744, 1 },

				new int[] { 3, 1024, 1 },
				new int[] { 5, 31744, 1 } 
			});
	}

	public final String[] getAreaNames() {
		return (new String[] { "TK-80  : Current Map",
				"TK-80  : ROM (0x0000-0x03FF)",
				"(user) : *** (0x0400-0x7FFF)",

				"TK-80  : RAM (0x8000-0x83FF)",
				"(user) : *** (0x8400-0xFFFF)" });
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

		case 4: // '\004'
			// Each returned offset is the area's start address, matching the ranges in getAreas.
			System.arraycopy(memory, 1024, dest, 0, dest.length);
			offset = 1024;
			return offset;

		case 5: // '\005'
			System.arraycopy(memory, 33792, dest, 0, dest.length);
			offset = 33792;
			return offset;

		default:
			Arrays.fill(dest, 165);
			break;
		}
		return 0;
	}

	protected final int copyAllMemory(int[] dest, boolean whole) {
		// With no mirrors to expand, the map is copied as it is.
		System.arraycopy(memory, 0, dest, 0, dest.length);
		return 0;
	}

	public final boolean restoreMemory(int area, int[] src, int start, int len) {
		boolean result;
		switch (area) {
		case 0: // '\0'
			// Unlike in BaseMemory, writeBlock returns false here, so every case reports false.
			result = writeBlock(src, start, len);
			break;

		case 2: // '\002'
			System.arraycopy(src, start, memory, start, len);
			result = false;
			break;

		case 4: // '\004'
			System.arraycopy(src, start, memory, start + 1024, len);
			result = false;
			break;

		case 3: // '\003'
			System.arraycopy(src, start, memory, start + 32768, len);
			result = false;
			break;

		case 5: // '\005'
			System.arraycopy(src, start, memory, start + 33792, len);
			result = false;
			break;

		default:
			return false;
		}
		return result;
	}

	protected final boolean writeBlock(int[] src, int start, int len) {
		// Copies straight into the array and ignores romPages, so a restore can change pages that
		// write refuses.
		System.arraycopy(src, start, memory, start, len);
		return false;
	}
}
