package hal8999.emu.i8080.disasm;

import hal8999.common.cpu.io.InterruptDevice;
import hal8999.i8080.disasm.Cpu;
import hal8999.i8080.disasm.IoBus;
import hal8999.i8080.disasm.Memory;

/**
 * The Intel 8080: flags S Z AC P CY.
 */
public final class BasicCpu extends Cpu {
    public BasicCpu(InterruptDevice intr, Memory memory, IoBus iobus) {
        super(intr, memory, iobus);
    }

    public int getType() {
        return 0;
    }
}
