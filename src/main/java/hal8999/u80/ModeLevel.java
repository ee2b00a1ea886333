package hal8999.u80;

import hal8999.i8080.disasm.FrameSink;

final class ModeLevel implements FrameSink {
    private Machine machine;
    private int channel;

    ModeLevel(Machine machine, int channel) {
        this.machine = machine;
        this.channel = channel;
        // Creating this switches the machine into level mode as a side effect.
        this.machine.setLevelMode(true);
    }

    /**
     * Any channel other than the stored one reads the secondary level.
     */
    public final int getLevel(int channel) {
        if (channel == this.channel) return machine.getPrimaryLevel();
        return machine.getSecondaryLevel();
    }
}
