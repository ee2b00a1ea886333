/*
 * Shared base for display renderers, keeping the pixel buffer, the per-cell lineCache, two
 * palettes and the VideoSink that receives frames. The constructor calls initSurface, where a
 * subclass allocates lineCache and fontGlyphs, before loadPalette, because loadPalette ends in
 * selectPalette, which clears lineCache. attach creates the pixel buffer on first use and hands it
 * to the sink. refresh, attach and selectPalette each fill lineCache with -1, so the renderer
 * repaints every cell. readBytes and loadPalette log file errors instead of throwing them.
 */
package hal8999.u80.display;

import hal8999.u80.Config;
import hal8999.util.Log;
import hal8999.util.OptionList;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Base class for display renderers: pixel buffer, palettes and the link to
 * the output sink.
 */
public abstract class VideoDisplay {
    /**
     * One palette per CRT type, indexed like crtNames; an entry stays null until loadPalette fills
     * it.
     */
    private int[][] palettes;
    private static final String crtNames[] = {"CRT:1", "CRT:2"};
    private boolean attached;
    /**
     * Array passed in by the constructor's caller and shared with the subclass that renders from
     * it.
     */
    int[] videoRam;
    VideoSink display;
    int[] pixels;
    int width;
    int height;
    int baseColor;
    int colorLow;
    /**
     * Last drawn value per cell; -1 never matches a glyph row, so such cells are repainted.
     */
    int[] lineCache;
    int colorBorder;
    int colorHigh;

    public final static OptionList getFrameSkipOptions() {
        // Entry index equals frames skipped; indexes 3 and 4 are null.
        return new OptionList(new String[]{"Frame Skip : 0 (60FPS)",
                    "Frame Skip : 1 (30FPS)",
                    "Frame Skip : 2 (20FPS)", null, null,
                    "Frame Skip : 5 (10FPS)"}, 0);
    }

    int[] fontGlyphs;

    /**
     * Read binary file from offset.
     */
    static void readBytes(String prefix, int[] data, String file, long offset) {
        BufferedInputStream fileInput = null;
        try {
            fileInput = new BufferedInputStream(new FileInputStream(file));
            long skipped = 0;
            // Skips offset bytes one at a time.
            while (skipped < offset) {
                fileInput.read();
                skipped++;
            }
            for (int i = 0; i < data.length; i++) {
                // read returns -1 at end of file, which the mask turns into 0xFF, so a short file
                // fills the rest of data with 0xFF.
                data[i] = fileInput.read() & 0xFF;
            }
        } catch (IOException ioe) {
            // Errors are logged, not thrown; data keeps whatever was read so far.
            Log.error("CRTC[" + prefix + "]", ioe);
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    Log.warn("CRTC[" + prefix + "]", e);
                }
            }
        }
    }

    VideoDisplay(Config conf, int[] videoRam) {
        width = conf.screenWidth;
        height = conf.screenHeight;
        this.videoRam = videoRam;
        palettes = new int[2][];
        // Must precede loadPalette: selectPalette, reached through it, clears lineCache, which
        // initSurface allocates.
        initSurface(conf);

        loadPalette(0, conf.paletteFiles[0]);
        refresh(true);
    }

    abstract void initSurface(Config conf);

    /**
     * Repaints the background and forces every line to be redrawn.
     */
    public void refresh(boolean forceFull) {
        // Before attach there is no sink, so only the cache is cleared.
        if (attached) {
            display.fill(colorLow);
        }
        clearLineCache();
    }

    /**
     * Releases the attached display.
     */
    public final void exit() {
        if (display == null) {
            return;
        }
        display.exit();
        display = null;
    }

    /**
     * Links the pixel buffer to a display; the buffer is created on first use.
     */
    public final void attach(VideoSink d) {
        // The first attach allocates width × height pixels. Later attaches pass the same buffer to
        // a different sink, and re-attaching the current sink only clears the cache.
        if (!attached) {
            pixels = new int[width * height];
            d.init(pixels, colorLow);
            display = d;
            attached = true;
        } else {
            if (d != display) {
                d.setBuffer(pixels, colorLow, false);
                display = d;
            }
        }
        clearLineCache();
    }

    private void clearLineCache() {
        Arrays.fill(lineCache, -1);
    }

    public abstract int emulateCycles(int cycles);

    public boolean toggleNoise() {
        return false;
    }

    public void setScanStep(int step) {
    }

    public int selectDotColor(int value) {
        return value;
    }

    public int selectBaseColor(int value) {
        return value;
    }

    public File loadPalette(int type, File selected) {
        Log.logLoad(crtNames[type], selected);
        if (palettes[type] == null) {
            palettes[type] = new int[9/* NUM_COLORS */];
        }
        int count = 0;
        BufferedReader fileInput = null;
        try {
            String encoding = Log.encodingOf(selected);
            fileInput = new BufferedReader(new InputStreamReader(new FileInputStream(selected), encoding));
            String line;
            // Tab-separated lines: a first token starting with // skips the line and ## prints the
            // next token. Any other line gives three Integer.decode numbers (decimal, 0x or # hex,
            // leading-0 octal) read as red, then blue, then green.
            while ((line = fileInput.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                StringTokenizer st = new StringTokenizer(line, "\t");
                if (!st.hasMoreTokens()) {
                    continue;
                }
                String token = st.nextToken();
                if (token.startsWith("//")) {
                    // comment line
                } else if (token.startsWith("##")) {
                    if (st.hasMoreTokens()) {
                        Log.print(st.nextToken());
                    }
                    Log.print("\n");
                } else {
                    int r = Integer.decode(token).intValue();
                    int b = Integer.decode(st.nextToken()).intValue();
                    int g = Integer.decode(st.nextToken()).intValue();
                    // Packs opaque ARGB; tokens 255, 0, 128 give 0xFFFF8000.
                    palettes[type][count] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    count++;
                    // At most 9 colors are read; later lines are ignored.
                    if (count == 9/* NUM_COLORS */) {
                        break;
                    }
                }
            }
        } catch (IOException ioe) {
            Log.error(crtNames[type], ioe);
        } catch (NoSuchElementException nsee) {
            Log.error(crtNames[type], nsee);
        } catch (NumberFormatException nfe) {
            Log.error(crtNames[type], nfe);
        } finally {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    Log.warn(crtNames[type], e);
                }
            }
            // Runs even after an error, so missing entries get defaults and the palette is still
            // applied.
            fillDefaultPalette(type, count);
            this.selectPalette(type);
        }
        return selected;
    }

    private void fillDefaultPalette(int type, int count) {
        // Index bit 2 selects red, bit 0 green and bit 1 blue.
        for (; count < 8/* NUM_COLORS-1 */; count++) {
            palettes[type][count] = 0xFF000000
                    | ((count & 4) >>> 2) * 0xFF0000
                    | ((count & 1) * 0xFF00)
                    | (((count & 2) >>> 1) * 0xFF);
        }
        // Index 8 gets grey unless the file supplied all 9 colors.
        if (count < 9/* NUM_COLORS */) {
            palettes[type][8] = 0xFF404040;
        }
    }

    public final void selectPalette(int type) {
        applyPalette(type);
        baseColor = getBaseColor();
        clearLineCache();
    }

    void applyPalette(int type) {
        // An unloaded type falls back to palette 0.
        palette = (palettes[type] == null ? palettes[0] : palettes[type]);
        // Index 0 is the low color, 7 the high color and 8 the border.
        colorLow = palette[0];
        colorHigh = palette[7/* NUM_COLORS-2 */];
        colorBorder = palette[8/* NUM_COLORS-1 */];
    }
    int[] palette;

    int getBaseColor() {
        return colorLow;
    }

    public int getBorderColor(boolean base) {
        return base ? colorLow : colorBorder;
    }

    public boolean toggleHold() {
        return false;
    }

    public String getName() {
        return "u80";
    }

    public final void saveScreenshot(File parentDirectory) {
        // Nothing to save before attach creates the buffer.
        if (!attached) {
            return;
        }
        String extension = ".png";
        File dest = null;
        // Search for the first unused numbered file name.
        for (int i = 0; i < 100; i++) {
            dest = new File(parentDirectory,
                    new StringBuffer().append(Log.zeroPad(i, 2)).append(extension).toString());
            if (!dest.exists()) {
                break;
            }
        }
        display.save(dest);
    }
}
