/*
 * Reports an analog level from a VolumeCapture: the channel given at construction reads the left
 * peak, and every other channel reads the right peak.
 */
package hal8999.u80;

import hal8999.common.cpu.io.AnalogInput;

final class ChannelLevel implements AnalogInput {
    private VolumeCapture capture;
    private int channel;

    ChannelLevel(VolumeCapture capture, int channel) {
        this.capture = capture;
        this.channel = channel;
    }

    public final int getLevel(int channel) {
        if (channel == this.channel) return capture.getPeakLeft();
        return capture.getPeakRight();
    }
}
