package hal8999.u80.sound;

import hal8999.sound.SoundEngine;
import hal8999.util.Log;

/**
 * Takes 1-bit data from one PPI port C bit and smooths it with a low-pass
 * FIR filter.
 */
public final class PcmMonoSound extends ControlHandler {
    private int volumeShift;
    private int bitIndex;
    private int channelBit;
    private int sampleRate;
    private int accumulator;
    private int bitMask;
    private int[] filterTable;
    private int lastSample;

    public PcmMonoSound(int sampleRate, int portBit, int[] config) {
        // portBit picks the port C bit, so channel 3 gives channelBit 0x08.
        bitIndex = portBit;
        channelBit = 1 << bitIndex;
        Log.info("PPI", "1bit PCM (PC" + bitIndex + ")");
        this.sampleRate = sampleRate;
        filterTable = new int[256];
        /* Call and setup setParameter for following lines
         * <li>volumeShift(bit shift of output sample),
         * <li>filterTable(of FIR filter)
         */
        setParameter(0, config[0]);
        setParameter(1, config[1]);
    }

    /**
     * A cleared channel bit drives the filter input high.
     */
    public final void setOutputMask(int ppiPort) {
        // The sense is inverted: a cleared bit gives 255 << 7 = 32640 as filter input, and a set
        // bit gives 0.
        bitMask = (ppiPort & channelBit) == 0 ? 255 : 0;
        bitMask = bitMask << 7;
    }

    public final void reset() {
        accumulator = lastSample = 0;
    }

    /*
     * mixing process. main accumulation happens here.
     */
    public final int readSample() {
        accumulator = SoundEngine.clampStep(filterTable, accumulator, bitMask);
        return (accumulator >>> volumeShift);
    }

    /*
     * mixing process. main accumulation happens here.
     */
    public final int readLeft() {
        accumulator = SoundEngine.clampStep(filterTable, accumulator, bitMask);
        return lastSample = (accumulator >>> volumeShift);
    }

    public final int readRight() {
        // Returns the sample from the latest readLeft without stepping the filter. Call readLeft
        // first for each sample.
        return lastSample;
    }

    public final void setParameter(int id, int v) {
        double cutoff;
        switch (id) {
            case 0:
                // v = 0 gives shift 15. v = 1 to 5 gives shift 4 down to 0.
                volumeShift = (v == 0) ? 15 : 5 - v;
                break;
            // LPF CTRL
            case 1:
                // Values 1 to 5 double the cutoff at each step. Anything else gives 0.0.
                switch (v) {
                    case 1:
                        cutoff = 6.25e-05;
                        break;
                    case 2:
                        cutoff = 0.000125;
                        break;
                    case 3:
                        cutoff = 0.00025;
                        break;
                    case 4:
                        cutoff = 0.0005;
                        break;
                    case 5:
                        cutoff = 0.001;
                        break;
                    default:
                        cutoff = 0.0;
                }
                // fillTable gets the kept sample rate each time the LPF setting
                // changes.
                SoundEngine.fillTable(filterTable, sampleRate, cutoff);
                break;
        }
    }

    public final String getParameterName(int hash) {
        switch (hash) {
            case 0:
                return "1bit PCM (PC" + bitIndex + ") : Volume";
            case 1:
                return "1bit PCM (PC" + bitIndex + ") : LPF";
            default:
                return null;

        }
    }
}
