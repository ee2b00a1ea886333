package hal8999.emu.i8080.disasm;

import hal8999.common.cpu.io.InterruptDevice;
import hal8999.i8080.disasm.Cpu;
import hal8999.i8080.disasm.IoBus;
import hal8999.i8080.disasm.Memory;
import hal8999.u80.sound.CmtMonitorSound;

/**
 * The 8085, with SID and SOD on the cassette interface.
 */
public final class Cpu8085 extends Cpu {
    private final CmtMonitorSound sid;

    public Cpu8085(InterruptDevice intr, Memory memory, IoBus iobus, CmtMonitorSound sid) {
        super(intr, memory, iobus);
        this.sid = sid;
    }

    public int getType_2() {
        return 2;
    }

    /** SID in bit 7. */
    protected int rim() {
        return sid.read() & 0x80 | super.rim();
    }

    /** Bit 6 (SOE) latches bit 7 to SOD. */
    protected void sim(int value) {
        super.sim(value);
        if ((value & 0x40) != 0) sid.write(value);
    }
}
