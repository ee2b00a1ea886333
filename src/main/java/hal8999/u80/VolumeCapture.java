/*
 * Reads stereo 16-bit signed big-endian samples at 44100 Hz from a capture line obtained from
 * AudioSystem, on the thread that calls run. run keeps reading until stopCapture closes the line.
 * After each read it stores each channel's largest magnitude over the last 256 bytes, divided by
 * 32, in volatile fields that other threads poll.
 */
package hal8999.u80;

import hal8999.util.Log;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public final class VolumeCapture implements Runnable {
    private int sampleRate = 44100;
    /**
     * Volatile so that stopCapture, called from another thread, sees the line that run opened.
     */
    private volatile TargetDataLine dataLine;
    private volatile int peakLeft;
    private volatile int peakRight;

    public final void stopCapture() {
        // If run has not opened a line yet, there is nothing to stop.
        if (dataLine != null) {
            dataLine.stop();
            dataLine.close();
        }
    }

    public final int getPeakLeft() {
        return peakLeft;
    }

    public final int getPeakRight() {
        return peakRight;
    }

    public final void run() {
        Log.info("Volume Capture", "start");
        try {
            AudioFormat format = new AudioFormat(sampleRate, 16, 2, true, true);
            dataLine = (TargetDataLine) AudioSystem.getLine(
                    new DataLine.Info(TargetDataLine.class, format));
            int WINDOW = 20; // msec
            // Requests 20 ms of frames counted as bytes: 20*44100/1000 = 882. The line may choose
            // another size, so buf follows getBufferSize.
            int bufferBytes = (WINDOW * sampleRate) / 1000;
            dataLine.open(format, bufferBytes);
            byte[] buf = new byte[dataLine.getBufferSize()];
            dataLine.start();
            int left, right;
            // Closing the line in stopCapture ends this loop.
            while (dataLine.isOpen()) {
                int count = dataLine.read(buf, 0, buf.length);
                if (count > 0) {
                    // scan at most the last 256 bytes, one frame at a time from the end
                    int end = count - (count < 256 ? count : 256);
                    left = 0;
                    right = 0;
                    // Steps back one 4-byte frame at a time from the last byte while i stays above
                    // end; with count 882, end is 626, so i runs from 881 down to 629, covering 64
                    // frames.
                    for (int i = count - 1; i > end; i -= 4) {
                        // two 16-bit signed samples (big endian)
                        int sample = buf[i - 3] << 8 | (buf[i - 2] & 0xff);
                        if (sample < 0) {
                            // ~sample maps -1 to 0 and -32768 to 32767, keeping magnitudes in 0 to
                            // 32767 without overflow.
                            sample = ~sample;
                        }
                        if (sample > left) left = sample;
                        sample = buf[i - 1] << 8 | (buf[i] & 0xff);
                        if (sample < 0) {
                            sample = ~sample;
                        }
                        if (sample > right) right = sample;
                    }
                    // Shifting right by 5 scales 0 to 32767 down to 0 to 1023.
                    peakLeft = left >>> 5;
                    peakRight = right >>> 5;
                }
            }
        } catch (LineUnavailableException e) {
            // The error is only logged, and the peaks keep their last values, which start at 0.
            Log.error(null, e);
        } finally {
            Log.info("Volume Capture", "stop");
        }
    }
}
