/*
 * Maps the 64 KB address space onto one int array, except that 0xFE00–0xFFFF is read through the
 * expansion display and written through its writeVram. Accesses below 0x8000 add romWait and all
 * others add ramWait, even expansion accesses. fetch clears interrupts.interruptReady while read
 * and write set it. The area ids 0 and 2–6 link getAreas, getAreaNames, copyMemory and
 * restoreMemory, which work on the array directly.
 */
package hal8999.u80.memory;

import hal8999.isa.i8080.disasm.DumpUtil;
import hal8999.util.Log;
import hal8999.u80.Config;
import device.InterruptBase;
import hal8999.u80.display.TvdKbDisplay;

import java.util.Arrays;

public final class Tvd02Memory extends BaseMemory {
  /**
   * fetch and read send every address from 0xFE00 up here, and write sends those addresses to
   * writeVram.
   */
  private TvdKbDisplay expansion;

  public Tvd02Memory(Config config, int waitStates,
      int[] memory, TvdKbDisplay expansion,
      InterruptBase interruptBase) {
    super(memory);
    // Provides a flag for each 1 KB block that write looks up by address >>> 10. It is allocated
    // before loadRoms runs.
    this.romPages = new boolean[64];
    Log.info("Memory", "FullDecode + TVD-02");
    loadRoms(config);
    loadBios(config, interruptBase);
    saveInitialMemory();
    // Set before setWaitStates and reset(true). fetch, read and write dereference it for any
    // address from 0xFE00.
    this.expansion = expansion;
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
    // The expansion check comes after ramWait is added, so 0xFE00 and up cost the same as RAM,
    // e.g. 0xFE10 reads expansion.read(0xFE10).
    if (address >= 65024) {
      return this.expansion.read(address);
    }
    return this.memory[address];
  }

  protected final int read(int address) {
    this.interrupts.interruptReady = true;
    if (address < 32768) {
      this.waitCount += this.romWait;
      return this.memory[address];
    }

    this.waitCount += this.ramWait;
    if (address >= 65024) {
      return this.expansion.read(address);
    }
    return this.memory[address];
  }

  protected final void write(int address, int value) {
    this.interrupts.interruptReady = true;
    // ramWait is charged before any block decision, including dropped writes to block 0.
    this.waitCount += this.ramWait;
    switch (address >>> 10) {
    case 0:
      return;
    case 32:
      this.memory[address] = value;
      return;
    // Block 63 spans 0xFC00–0xFFFF. Only its top half (0xFE00 and up) goes to writeVram, while
    // 0xFC00–0xFDFF falls through to the romPages check.
    case 63:
      if (address >= 65024) {
        this.expansion.writeVram(address, value);
        return;
      }
      break;
    }

    // if not set to ROM, write allowed; blocks beyond the 64 KB map are ignored
    if ((address >>> 10) < 64 && !this.romPages[address >>> 10]) {
      this.memory[address] = value;
    }
  }

  public final int[] readBlock(int start, int length) {
    int[] block = DumpUtil.allocBlock(start, length);
    // Reads the backing array even from 0xFE00 up, not expansion.read. It throws
    // IndexOutOfBoundsException if the allocated block is shorter than length.
    System.arraycopy(this.memory, start, block, 0, length);
    return block;
  }

  public final int[][] getAreas() {
    // Rows are {area id, size, 1}, ordered like getAreaNames. The last area is 512 words, because
    // 0x10000 − 0xFE00 = 0x200.
    return new int[][] {
        { 0, 65536, 1 },
        { 2, 1024, 1 },
        { 4, 31744, 1 },
        { 3, 1024, 1 },
        { 5, 31232, 1 },
        { 6, 512, 1 }
    };
  }

  public final String[] getAreaNames() {
    return new String[] {
        "TK-80  : Current Map",
        "TK-80  : ROM (0x0000-0x03FF)",
        "(user) : *** (0x0400-0x7FFF)",
        "TK-80  : RAM (0x8000-0x83FF)",
        "(user) : *** (0x8400-0xFDFF)",
        "TVD-02 : VRAM" };
  }

  public final int copyMemory(int[] buffer, int area) {
    // Copies buffer.length words and returns the area's start address, e.g. 0x8400 (33792) for
    // area 5.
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
    // This copies the backing array at 0xFE00, which is also the expansion's video RAM: Computer
    // hands both the same array.
    case 6:
      System.arraycopy(this.memory, 65024, buffer, 0, buffer.length);
      return 65024;
    }
    // Unknown ids such as 1 fill the buffer with 165 and return 0.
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
      System.arraycopy(snap, offset, this.memory, offset + 65024, length);
      return false;
    }
    return false;
  }

  protected final boolean writeBlock(int[] buffer, int start, int len) {
    System.arraycopy(buffer, start, this.memory, start, len);
    return false;
  }
}
