package hal8999.common.cpu.io;

/**
 * A paddle level source: the level of an axis, 0..1023.
 */
public interface AnalogInput {
    int getLevel(int channel);
}
