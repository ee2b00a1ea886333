package hal8999.u80.display;

import hal8999.u80.Config;
import hal8999.util.OptionList;

import java.util.Arrays;

/**
 * TV interface: the 1 KB of TK-80 RAM at 0x8000-0x83FF shown as a dot screen.
 */
public class SlotStorage extends VideoDisplay {
    /**
     * Palette index of the dots and of the background.
     */
    int dotColor;
    int backColor;
    /**
     * Applied to each 4-dot group before it is drawn; 15 shows the screen inverted.
     */
    int xorMask;
    private int cycleClock;
    private int nextEvent;
    private int line;

    private static final String[] colorNames = {"Black", "Green", "Blue", "Cyan", "Red", "Yellow", "Magenta", "White"};

    /**
     * List 0 holds the dot colour from White down and list 1 the background colour from Black up,
     * so spec 0 in both gives white dots on black.
     */
    public static OptionList createPalette(int which, int spec) {
        String[] names = new String[8];
        for (int i = 0; i < 8; i++) {
            names[i] = colorNames[which == 0 ? 7 - i : i];
        }
        OptionList op = new OptionList(names, 0);
        op.select(spec);
        return op;
    }

    public SlotStorage(Config config, int[] ram) {
        super(config, ram);
    }

    void initSurface(Config config) {
        // 192 lines of 32 eight-pixel cells.
        lineCache = new int[6144];
        dotColor = 7 - config.primaryPalette.value;
        backColor = config.secondaryPalette.value;
    }

    void applyPalette(int type) {
        super.applyPalette(type);
        applyColors();
    }

    /**
     * Selects the dot colour by its index in list 0.
     */
    public int selectDotColor(int value) {
        dotColor = 7 - value;
        applyColors();
        return value;
    }

    /**
     * Selects the background colour by its index in list 1.
     */
    public int selectBaseColor(int value) {
        backColor = value;
        applyColors();
        return value;
    }

    private void applyColors() {
        colorHigh = palette[dotColor];
        baseColor = colorLow = palette[backColor];
        Arrays.fill(lineCache, -1);
    }

    public String getName() {
        return "TV-Interface";
    }

    /**
     * 128x64 dots, 16 bytes per dot row from 0x8000, most significant bit on the left; each dot
     * is 2x3 pixels, filling 256x192 (the plainest layout that shows the whole 1 KB). The
     * lines keep the TVD-02 timing: 8322 cycles apart, 192 drawn, 262 per frame.
     */
    public int emulateCycles(int cycles) {
        if ((cycleClock += cycles) < nextEvent) {
            return cycles;
        }
        if (line >= 192) {
            display.endFrame(baseColor);
            nextEvent = 0;
            line = 0;
            cycleClock -= 2180373;
            return cycles;
        }
        if (line == 0) {
            display.beginFrame(8, 1);
        }
        int row = 0x8000 | (line / 3) << 4;
        int i = line << 8;
        for (int k = 0; k < 32; k++, i += 8) {
            // Even cells take the high nibble of the byte, odd cells the low one.
            int dots = ((videoRam[row | k >>> 1] >>> ((~k & 1) << 2)) & 15) ^ xorMask;
            if (dots == lineCache[i >>> 3]) {
                continue;
            }
            lineCache[i >>> 3] = dots;
            for (int b = 0; b < 8; b++) {
                pixels[i + b] = (dots & (8 >>> (b >>> 1))) == 0 ? colorLow : colorHigh;
            }
            display.invalidate(k << 3, line);
        }
        nextEvent = (int) (8322.032F * ++line + 0.5);
        return cycles;
    }
}
