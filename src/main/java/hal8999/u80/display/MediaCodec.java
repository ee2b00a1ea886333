package hal8999.u80.display;

import hal8999.u80.Config;
import hal8999.util.OptionList;

/**
 * TVD-01/03: the same dot screen of 0x8000-0x83FF as the TV interface, controlled through the
 * TK-80 PPI port B.
 */
public final class MediaCodec extends SlotStorage {

    /**
     * The dot colour list; the background stays black.
     */
    public static OptionList createPalette(int spec) {
        return createPalette(0, spec);
    }

    public MediaCodec(Config config, int[] ram) {
        super(config, ram);
    }

    void initSurface(Config config) {
        lineCache = new int[6144];
        dotColor = 7 - config.primaryPalette.value;
    }

    /**
     * Takes every value written to port B. Bit 0 set shows the screen inverted (the plainest
     * control, as the BS inverts through a PPI bit); the lines redraw as they are scanned.
     */
    public void write(int value) {
        xorMask = (value & 1) * 15;
    }

    public String getName() {
        return "TVD-01/03";
    }
}
