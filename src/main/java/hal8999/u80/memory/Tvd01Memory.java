/*
 * Holds the 64 KB address space in one int array. Wait states are charged per access (romWait
 * below 0x8000, ramWait from there up), and writes are gated by 1 KB block and romPages.
 * interrupts.interruptReady is cleared by fetch and set by read and write, so it tells an opcode
 * fetch from a data access. The area ids 0 and 2–6 tie getAreas, getAreaNames, copyMemory and
 * restoreMemory together for dumping and restoring ranges that bypass the access methods.
 */
package hal8999.u80.memory;

import hal8999.isa.i8080.disasm.DumpUtil;
import hal8999.util.Log;
import hal8999.u80.Config;
import device.InterruptBase;

import java.util.Arrays;

/**
 * Memory is split into 1 KB blocks (address >>> 10). Block 0 never takes writes, block 32 always
 * does, and the rest follow romPages.
 */
public final class Tvd01Memory extends BaseMemory {
  public Tvd01Memory(
      Config config,
      int waitStates,
      int[] memory,
      InterruptBase interruptBase) {
    super(memory);
    // Has one entry for each of the 64 blocks that write reaches through address >>> 10, and is
    // allocated before loadRoms is called.
    this.romPages = new boolean[64];
    Log.info("Memory", "FullDecode + TVD-01/03");
    loadRoms(config);
    loadBios(config, interruptBase);
    saveInitialMemory();
    setWaitStates(waitStates);
    reset(true);
  }

  protected final int fetch(int address) {
    this.interrupts.interruptReady = false;
    if (address < 32768) {
      this.waitCount += this.romWait;
      return this.memory[address];
    }

    this.waitCount += this.ramWait;
    return this.memory[address];
  }

  protected final int read(int address) {
    this.interrupts.interruptReady = true;
    if (address < 32768) {
      this.waitCount += this.romWait;
      return this.memory[address];
    }

    this.waitCount += this.ramWait;
    return this.memory[address];
  }

  protected final void write(int address, int value) {
    this.interrupts.interruptReady = true;
    // ramWait is added before the block check, so writes to block 0 (0x0000–0x03FF) still cost a
    // wait even though they are discarded.
    this.waitCount += this.ramWait;
    switch (address >>> 10) {
    case 0:
      return;
    // 0x8000–0x83FF (block 32, e.g. 0x83FF >>> 10 = 32) is written even if romPages marks that
    // block as ROM.
    case 32:
      this.memory[address] = value;
      return;
    }

    // if not set to ROM, write allowed; blocks beyond the 64 KB map are ignored
    if ((address >>> 10) < 64 && !this.romPages[address >>> 10]) {
      this.memory[address] = value;
    }
  }

  public final int[] readBlock(int start, int length) {
    int[] block = DumpUtil.allocBlock(start, length);
    // The copy throws IndexOutOfBoundsException if the allocated block holds fewer than length
    // words or if start + length runs past the backing array.
    System.arraycopy(this.memory, start, block, 0, length);
    return block;
  }

  public final int[][] getAreas() {
    // Rows are {area id, size in words, 1} and line up with getAreaNames by position. For example,
    // 0x8400–0xFDFF gives 31232 words.
    return new int[][] {
        { 0, 65536, 1 },
        { 2, 1024, 1 },
        { 4, 31744, 1 },
        { 3, 1024, 1 },
        { 5, 31232, 1 },
        { 6, 1024, 1 }
    };
  }

  public final String[] getAreaNames() {
    return new String[] {
        "TK-80  : Current Map",
        "TK-80  : ROM (0x0000-0x03FF)",
        "(user) : *** (0x0400-0x7FFF)",
        "TK-80  : RAM (0x8000-0x83FF)",
        "(user) : *** (0x8400-0xFDFF)",
        "TVD-01/03 : VRAM"
    };
  }

  public final int copyMemory(int[] buffer, int area) {
    // The number of words copied is buffer.length, and the return value is where the area starts.
    // Areas 3 and 6 both read from 0x8000.
    switch (area) {
    case 0:
      return copyAllMemory(buffer, (area == 1));
    case 2:
      System.arraycopy(this.memory, 0, buffer, 0, buffer.length);
      return 0;
    case 3:
      System.arraycopy(this.memory, 32768, buffer, 0, buffer.length);
      return 32768;
    case 4:
      System.arraycopy(this.memory, 1024, buffer, 0, buffer.length);
      return 1024;
    case 5:
      System.arraycopy(this.memory, 33792, buffer, 0, buffer.length);
      return 33792;
    case 6:
      System.arraycopy(this.memory, 32768, buffer, 0, buffer.length);
      return 32768;
    }
    // Unknown ids, for instance 1, leave the buffer filled with 165 and return 0.
    Arrays.fill(buffer, 165);
    return 0;
  }

  protected final int copyAllMemory(int[] buffer, boolean curMap) {
    System.arraycopy(this.memory, 0, buffer, 0, buffer.length);
    return 0;
  }

  public final boolean restoreMemory(int area, int[] snap,
      int offset, int length) {
    switch (area) {
    case 0:
      return writeBlock(snap, offset, length);
    case 2:
      System.arraycopy(snap, offset, this.memory, offset, length);
      return false;
    case 3:
      System.arraycopy(snap, offset, this.memory, offset + 32768, length);
      return false;
    case 4:
      System.arraycopy(snap, offset, this.memory, offset + 1024, length);
      return false;
    case 5:
      System.arraycopy(snap, offset, this.memory, offset + 33792, length);
      return false;
    case 6:
      System.arraycopy(snap, offset, this.memory, offset + 32768, length);
      return false;
    }
    return false;
  }

  protected final boolean writeBlock(int[] buffer, int start, int len) {
    System.arraycopy(buffer, start, this.memory, start, len);
    return false;
  }
}
