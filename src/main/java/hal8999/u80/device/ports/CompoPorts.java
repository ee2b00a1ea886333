/*
 * Maps CPU I/O port reads and writes onto a ControlPort and calls accessRam on the memory before
 * each one. For ports 0–255, only the low three bits of the port number pick the register.
 */
package hal8999.u80.device.ports;

import hal8999.i8080.disasm.IoBus;
import device.ControlPort;
import hal8999.u80.memory.BaseMemory;

public final class CompoPorts extends IoBus {
  private BaseMemory memory;
  private ControlPort ioBus;

  public CompoPorts(BaseMemory memory, ControlPort controlPort) {
    this.memory = memory;
    this.ioBus = controlPort;
  }

  protected final int read(int port) {
    this.memory.accessRam();
    // OR-ing with 0xF8 leaves only bits 0–2 free, so port 0x1A gives 0xFA (250). Read offsets 3–7
    // fall through to 255.
    switch (port | 0xF8) {
      case 248:
        return this.ioBus.getLevel();
      case 249:
        ControlPort cp = this.ioBus;
        return cp.value;
      case 250:
        return this.ioBus.getControl();
    }
    return 255;
  }

  protected final void write(int port, int value) {
    this.memory.accessRam();
    // Offset 3 (0xFB) is handled only on write. Offsets 4–7 are ignored.
    switch (port | 0xF8) {
      case 248:
        this.ioBus.setLevel(value);
        break;
      case 249:
        this.ioBus.setValue(value);
        break;
      case 250:
        this.ioBus.writeControl(value);
        break;
      case 251:
        this.ioBus.applyBitOp(value);
    }
  }
}
