package hal8999.u80.sound;

import hal8999.sound.SoundEngine;
import hal8999.util.Log;

/**
 * Takes 1-bit data from PPI port C bits 1 (left) and 2 (right) and smooths
 * each channel with a low-pass FIR filter.
 */
public final class Pcm2chSplitSound extends ControlHandler {
    private int volumeShift;
    private int sampleRate;
    private int leftMask;
    private int rightMask;
    private int leftAccumulator;
    private int rightAccumulator;
    private int[] filterTable;

    public Pcm2chSplitSound(int sampleRate, int[] config) {
        Log.info("PPI", "1bit-2ch PCM (PC1:L/PC2:R)");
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
     * Port bit 1 drives the left channel, bit 2 the right channel.
     */
    public final void setOutputMask(int ppiPort) {
        // Each channel gets its own filter input: 128 << 7 = 16384 when its bit is set, else 0.
        leftMask = (((ppiPort & 2) == 0) ? 0 : 128);
        leftMask <<= 7;
        rightMask = (((ppiPort & 4) == 0) ? 0 : 128);
        rightMask <<= 7;
    }

    public final void reset() {
        // The masks are cleared too, so both channels stay silent until the next setOutputMask.
        leftAccumulator = rightAccumulator = leftMask = rightMask = 0;
    }

    /*
     * mixing process. main accumulation happens here.
     */
    public final int readSample() {
        leftAccumulator = SoundEngine.clampStep(filterTable, leftAccumulator, leftMask);
        rightAccumulator = SoundEngine.clampStep(filterTable, rightAccumulator, rightMask);
        // Steps both filters once and sums them before the shift, so the mono value can reach
        // twice the level of one channel.
        return (leftAccumulator + rightAccumulator) >>> volumeShift;
    }

    /*
     * mixing process. main accumulation happens here.
     */
    public final int readLeft() {
        // readLeft and readRight each step only their own filter. Use this pair or readSample for
        // a sample, not both, since every call advances the state.
        leftAccumulator = SoundEngine.clampStep(filterTable, leftAccumulator, leftMask);
        return (leftAccumulator >>> volumeShift);
    }

    public final int readRight() {
        rightAccumulator = SoundEngine.clampStep(filterTable, rightAccumulator, rightMask);
        return (rightAccumulator >>> volumeShift);
    }

    public final void setParameter(int id, int v) {
        double cutoff;
        switch (id) {
            // 1b2c PCM CTRL
            case 0:
                // v = 0 gives shift 15. v = 1 to 5 gives shift 4 down to 0.
                volumeShift = (v == 0) ? 15 : 5 - v;
                break;
            // 1b2c PCM LPF
            case 1:
                // Values 1 to 5 double the cutoff at each step, and any other value gives 0.0. The
                // table is rebuilt on every call.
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
                return "1bit-2ch PCM (PC1:L/PC2:R) : Volume";
            case 1:
                return "1bit-2ch PCM (PC1:L/PC2:R) : LPF";
            default:
                return null;

        }
    }

}
