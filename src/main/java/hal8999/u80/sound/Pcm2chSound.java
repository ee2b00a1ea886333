package hal8999.u80.sound;

import hal8999.sound.SoundEngine;
import hal8999.util.Log;

/**
 * Takes 1-bit data from PPI port C bits 1 and 2, mixes them and smooths the
 * result with a low-pass FIR filter.
 */
public final class Pcm2chSound extends ControlHandler {
    private int volumeShift;
    private int sampleRate;
    private int accumulator;
    private int bitMask;
    private int[] filterTable;
    private int lastSample;

    public Pcm2chSound(int sampleRate, int[] config) {
        Log.info("PPI", "1bit-2ch PCM (PC1,2)");
        // Every later LPF change passes the sample rate to fillTable again.
        this.sampleRate = sampleRate;
        filterTable = new int[257];
        /* Call and setup setParameter for following lines
         * <li>volumeShift(bit shift of output sample),
         * <li>filterTable(of FIR filter)
         */
        setParameter(0, config[0]);
        setParameter(1, config[1]);
    }

    /**
     * Each of port bits 1 and 2 that is set adds one step to the filter input.
     */
    public final void setOutputMask(int ppiPort) {
        int ch1 = (((ppiPort & 2) == 0) ? 0 : 128);
        int ch2 = (((ppiPort & 4) == 0) ? 0 : 128);
        // Addition binds tighter than the shift, so the input is (ch1 + ch2) << 7. That gives 0
        // with both bits clear, 16384 with one bit set and 32768 with both set.
        bitMask = ch1 + ch2 << 7;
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
        // Repeats the sample from the latest readLeft without stepping the filter, so both
        // channels match. Call readLeft first for each sample.
        return lastSample;
    }

    public final void setParameter(int id, int v) {
        double cutoff;
        switch (id) {
            // 1b2c PCM CTRL
            case 0:
                // v = 0 gives shift 15. v = 1 to 5 gives shift 4 down to 0, so each step doubles
                // the output.
                volumeShift = (v == 0) ? 15 : 5 - v;
                break;
            // 1b2c PCM LPF
            case 1:
                // Values 1 to 5 double the cutoff at each step. Any other value, including 0,
                // gives cutoff 0.0.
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
                SoundEngine.fillTable(filterTable, sampleRate, cutoff);
                break;
        }
    }

    public final String getParameterName(int hash) {
        switch (hash) {
            case 0:
                return "1bit-2ch PCM (PC1-2) : Volume";
            case 1:
                return "1bit-2ch PCM (PC1-2) : LPF";
            default:
                return null;

        }
    }
}
