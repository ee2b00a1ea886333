/*
 * Switches the machine into level mode at construction; the channel given then reads the machine's
 * primary level, and every other channel reads its secondary level.
 */
package hal8999.u80;

import hal8999.common.cpu.io.AnalogInput;

final class ModeLevel implements AnalogInput {
    private Machine machine;
    private int channel;

    ModeLevel(Machine machine, int channel) {
        this.machine = machine;
        this.channel = channel;
        this.machine.setLevelMode(true);
    }

    public final int getLevel(int channel) {
        if (channel == this.channel) return machine.getPrimaryLevel();
        return machine.getSecondaryLevel();
    }
}
