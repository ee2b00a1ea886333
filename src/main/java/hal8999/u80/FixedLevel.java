/*
 * Stores left and right levels in the machine at construction; getLevel then returns the machine's
 * single fixed level whatever channel is asked.
 */
package hal8999.u80;

import hal8999.common.cpu.io.AnalogInput;

final class FixedLevel implements AnalogInput {
    private Machine machine;

    FixedLevel(Machine machine, int left, int right) {
        this.machine = machine;
        this.machine.setFixedLevels(left, right);
    }

    public final int getLevel(int idx) {
        return machine.getFixedLevel(); // single value for all channels
    }
}
