package hal8999.emu.i8080.disasm;

import hal8999.common.cpu.io.InterruptDevice;
import hal8999.i8080.disasm.Cpu;
import hal8999.i8080.disasm.IoBus;
import hal8999.i8080.disasm.Memory;

/**
 * The 8080 of flag type 1, the other 8080 the Disassembler knows besides BasicCpu's type 0.
 */
public final class WaitStateCpu extends Cpu {
    public WaitStateCpu(InterruptDevice intr, Memory memory, IoBus iobus) {
        super(intr, memory, iobus);
    }

    // Only flag type 1 sets it apart: subtraction sets bit 5 (N), which DAA then uses.
    public int getType() {
        return 1;
    }
}
