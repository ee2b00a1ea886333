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
    private final CmtMonitorSound cassette;

    public Cpu8085(InterruptDevice intr, Memory memory, IoBus iobus, CmtMonitorSound cassette) {
        super(intr, memory, iobus);
        this.cassette = cassette;
    }

    public int getType() {
        return 2;
    }

    /** SID in bit 7. */
    protected int rim() {
        return cassette.read() & 0x80 | super.rim();
    }

    /** Bit 6 (SOE) latches bit 7 to SOD. */
    protected void sim(int value) {
        super.sim(value);
        if ((value & 0x40) != 0) cassette.write(value);
    }
}
