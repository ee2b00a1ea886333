/*
 * Renders an eight-digit segment display by copying cells out of prebuilt sprite sheets. The
 * constructor loads a source image, and buildFrame composes two 1024x768 sheets from it. In each
 * sheet every 8-bit code has a left-half and a right-half version. setDrive picks which half
 * normal and alternate cells read from, and toggleFilter swaps sheets. drawDigits and
 * highlightDigit copy the cells for the codes in the array given to setDigits into the offscreen
 * image and record in drawnKeys what each cell now shows.
 */
package hal8999.u80;

import hal8999.util.ImageLoader;
import hal8999.util.OptionList;
import hal8999.i8080.disasm.FrameSink;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JPanel;

/**
 * Shows eight 32x48 digit cells in a 320-pixel-wide strip. Once setDigits has run, all drawing goes
 * through the offscreen image and is blitted to the screen.
 */
public final class DisplayPanel extends JPanel implements FrameSink {
    /**
     * Indexed by imageLayout in the constructor: 0 by default, 1 when isTk80a, and 2 when isTk85.
     */
    private static final String[] imagePaths;

    /**
     * X positions of cells 0 to 7 in the strip: row 0 is the default layout and row 1 is for
     * isTk80a.
     */
    private static final int[][] keyOffsets;

    static {
        imagePaths = new String[] {
            "/res/display/sn713a.png",
            "/res/display/tk80a.png",
            "/res/display/sn713b.png"
        };
        keyOffsets = new int[][] {
            { 18, 52,  86, 120, 168, 202, 236, 270 },
            { 23, 55,  88, 120, 168, 200, 233, 265 }
        };
    }

    /**
     * frames[0] uses the unlit cell from source y 0 as its background and frames[1] the one from
     * source y 48; currentFrame is whichever one flipped selects.
     */
    private BufferedImage[] frames;
    private BufferedImage currentFrame;
    private BufferedImage labelStrip;
    private int[] keyX;
    /**
     * Sheet x origins for normal and alternate cells, 0 for the left half or 512 for the right,
     * set by setDrive.
     */
    private int keyBase;
    private int altKeyBase;
    /**
     * Shift applied to a code before it is stored in drawnKeys. A shift of 8 marks a right-half
     * draw, so the same code drawn from different halves compares unequal; for example, 0x5B
     * becomes 0x5B00.
     */
    private int keyShift;
    private int altKeyShift;
    private boolean flipped;
    /**
     * 60 for the digit row alone, 84 when the 24-pixel label strip is drawn below it at y 56.
     */
    private int HEIGHT;
    /**
     * The caller's array is read at every draw, so codes written into it show on the next
     * drawDigits or highlightDigit. Entries must be 0 to 255 because each sheet half holds 16 rows
     * of 16 codes.
     */
    private int[] digitCodes;
    /**
     * Last shifted code drawn in each cell, compared against to skip unchanged cells.
     */
    private int[] drawnKeys;
    private BufferedImage offscreen;

    public DisplayPanel(Config cfg) {
        flipped = cfg.filterFlag;
        // Sets the half mapping before any cell is drawn.
        setDrive(cfg.ledDrive.value);
        int layout = cfg.isTk80a ? 1 : 0;
        // the third image has no offset table of its own
        int imageLayout = layout;
        if (cfg.isTk85) {
            imageLayout = 2;
        }
        // The offsets are picked by layout (0 or 1), not imageLayout, because imageLayout
        // can be 2 and keyOffsets has no row 2.
        keyX = keyOffsets[layout];

        Toolkit toolkit = Toolkit.getDefaultToolkit();
        File imagef = null;
        Image image = null;

        if (cfg.ledImage != null) {
            imagef = new File(cfg.ledImage);
            if (!imagef.exists() || !imagef.isFile()) {
                imagef = null;
            }
        }

        if (imagef == null) {
            // Falls back to the bundled sheet for this layout when ledImage is unset or is not an
            // existing regular file.
            image = ImageLoader.fromImage(toolkit.getImage(getClass().getResource(imagePaths[imageLayout])), this);
        } else {
            image = ImageLoader.fromFile(cfg.ledImage, this);
        }

        frames = new BufferedImage[2];
        frames[0] = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_ARGB);
        frames[1] = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_ARGB);

        // The third argument is the source y of the unlit background cell, so the two sheets
        // differ only in that background.
        buildFrame(frames[0], image, 0);
        buildFrame(frames[1], image, 0 + 48);

        if (cfg.isTk85) {
            HEIGHT = 84;

            labelStrip = new BufferedImage(320, 24, BufferedImage.TYPE_INT_ARGB);
            Graphics sg = labelStrip.getGraphics();
            // Copies the 288x24 band at source y 96 into the strip, shifted right so it starts
            // under the first cell.
            sg.drawImage(image,
                    keyX[0], 0, keyX[0] + 288, 24,
                    0, 96, 288, 120, null);
            sg.dispose();
        } else {
            HEIGHT = 60;
        }

        Dimension size = new Dimension(320, HEIGHT);
        setMaximumSize(size);
        setMinimumSize(size);
        setPreferredSize(size);

        setOpaque(true);
        // Buffering is done through the offscreen image instead.
        setDoubleBuffered(false);
        enableInputMethods(false);
        setBackground(Colors.backgroundColor);

        currentFrame = frames[flipped ? 1 : 0];

        drawnKeys = new int[8];
        // -1 never equals a shifted code, which lies in 0 to 0xFF00, so every comparison fails
        // until a draw records a real value.
        Arrays.fill(drawnKeys, -1);
    }

    private static void buildFrame(BufferedImage frame, Image image, int layout) {
        Graphics fg = frame.getGraphics();
        int keyCode = 0;
        // Walks a 16x16 grid of 32x48 cells in the left 512 pixels with keyCode = row*16 + column,
        // so code 0x5B sits at column 11, row 5, which is x 352 and y 240.
        for (int y = 0; y < 768; y += 48) {
            for (int x = 0; x < 512; x += 32) {
                int copy_x = 0;

                // left half
                fg.drawImage(image,
                        x, y, x + 32, y + 48,
                        copy_x, layout, copy_x + 32, layout + 48, null);
                // right half
                fg.drawImage(image,
                        x + 512, y, x + 512 + 32, y + 48,
                        copy_x, layout, copy_x + 32, layout + 48, null);

                // Overlays one segment sprite per set bit. Bit n comes from source x 32*(n+1),
                // taken from source row 0 for the left half and row 48 for the right half, so the
                // halves share backgrounds but differ in lit segments.
                for (int bit = 0; bit < 8; bit++) {
                    if ((keyCode >>> bit & 1) != 0) {
                        copy_x = 32 * (bit + 1);
                        // left half
                        fg.drawImage(image,
                                x, y, x + 32, y + 48,
                                copy_x, 0, copy_x + 32, 48, null);
                        // right half
                        fg.drawImage(image,
                                x + 512, y, x + 512 + 32, y + 48,
                                copy_x, 48, copy_x + 32, 96, null);
                    }
                }

                ++keyCode;
            }
        }
        fg.dispose();
    }

    public static final OptionList driveOptions() {
        return new OptionList(new String[] {
            "Static Drive",     // sn713a.png
            "Dynamic Drive (A)",// tk80a.png
            "Dynamic Drive (B)" // sn713b.png
        }, 0);
    }

    public final boolean toggleFilter() {
        flipped = !flipped;
        currentFrame = frames[flipped ? 1 : 0];
        // Before setDigits there is no offscreen image, so only currentFrame changes and
        // paintComponent repaints through paintFrame.
        if (offscreen != null) {
            Graphics g = offscreen.getGraphics();
            g.setColor(Colors.backgroundColor);
            g.fillRect(0, 0, 320, HEIGHT);
            // The filtered view adds a panel-colored rectangle behind the cells, as paintFrame
            // does.
            if (flipped) {
                g.setColor(Colors.panelColor);
                g.fillRect(4, 4, 312, 52);
            }
            // Every cell, including any alternate one, is redrawn from the normal half. When the
            // two shifts differ and the alternate cell's code is nonzero, the next highlightDigit
            // sees a mismatch there and redraws it.
            for (int i = 0; i < 8; i++) {
                int kc = digitCodes[i];
                // The column is the low nibble times 32 plus the half origin, and the row is the
                // high nibble times 48; for example, 0x5B with keyBase 512 reads x 864, y 240.
                int copy_x = keyBase + ((kc & 0xf) << 5);
                int copy_y = (kc >>> 4) * 48;
                g.drawImage(currentFrame,
                        keyX[i], 6, keyX[i] + 32, 6 + 48,
                        copy_x, copy_y, copy_x + 32, copy_y + 48, null);
                // The stored value includes the half's shift, so highlightDigit can skip cells whose
                // code and half are unchanged.
                drawnKeys[i] = kc << keyShift;
            }
            if (labelStrip != null) {
                g.drawImage(labelStrip, 0, 56, null);
            }
            g.dispose();
        }
        paintImmediately(0, 0, 320, HEIGHT);

        return flipped;
    }

    public final int setDrive(int mode) {
        // Mode 1 draws normal cells from the left half and the alternate cell from the right, and
        // mode 2 does the reverse. Any other value uses the left half with no shift for both, so
        // highlightDigit then treats the alternate cell like the rest.
        switch(mode) {
            case 1:
                keyBase = 0;
                altKeyBase = 512;
                keyShift = 0;
                altKeyShift = 8;
                break;
            case 2:
                keyBase = 512;
                altKeyBase = 0;
                keyShift = 8;
                altKeyShift = 0;
                break;
            default:
                keyBase = 0;
                altKeyBase = 0;
                keyShift = 0;
                altKeyShift = 0;
        }
        return mode;
    }

    public final int setDigits(int[] codes) {
        digitCodes = codes;
        offscreen = new BufferedImage(320, HEIGHT, BufferedImage.TYPE_INT_RGB);
        offscreen = getGraphicsConfiguration().createCompatibleImage(320, HEIGHT);
        Graphics g = offscreen.getGraphics();
        g.setColor(Colors.backgroundColor);
        g.fillRect(0, 0, 320, HEIGHT);
        paintFrame(g);
        g.dispose();
        // Returns the strip width in pixels.
        return 320;
    }

    /**
     * Assumes setDigits has created the offscreen image.
     */
    public final void exit() {
        frames[0].flush();
        frames[1].flush();
        offscreen.flush();
    }

    public final void drawDigits() {
        Graphics g = offscreen.getGraphics();
        int kc;
        int copy_x, copy_y;
        // Redraws all eight cells from the normal half without comparing, even when nothing
        // changed.
        for (int i = 0; i < 8; i++) {
            kc = digitCodes[i];
            copy_x = keyBase + ((kc & 0xf) << 5);
            copy_y = (kc >>> 4) * 48;
            g.drawImage(currentFrame,
                    keyX[i], 6, keyX[i] + 32, 6 + 48,
                    copy_x, copy_y, copy_x + 32, copy_y + 48, null);
            drawnKeys[i] = kc << keyShift;
        }
        g.dispose();
        // paintImmediately paints synchronously, so the new digits are on screen before the caller
        // continues.
        paintImmediately(0, 0, 320, HEIGHT);
    }

    public final void highlightDigit(int alt) {
        int i;
        // The first pass only detects change. It breaks at the first cell whose shifted code
        // differs from drawnKeys, and it returns without touching the offscreen image if all eight
        // match.
        for (i = 0; i < 8; i++) {
            // Only the cell at index alt uses the alternate shift; an alt outside 0 to 7 treats
            // every cell as normal.
            if (digitCodes[i] << (i == alt ? altKeyShift : keyShift) != drawnKeys[i]) {
                break;
            }
            if (i == 7) {
                return;
            }
        }
        Graphics g = offscreen.getGraphics();
        int kc;
        int copy_x, copy_y;
        // Redraws only the cells that differ, each from the half matching its role, and records
        // the new shifted code. For example, with mode 2 and alt 3, a code of 0x12 in cell 3 is
        // compared unshifted and drawn from x 64, y 48.
        for (i = 0; i < 8; i++) {
            kc = digitCodes[i];
            if (i == alt) {
                if (kc << altKeyShift == drawnKeys[i]) {
                    continue;
                }
                copy_x = altKeyBase + ((kc & 0xf) << 5);
                drawnKeys[i] = kc << altKeyShift;
            } else {
                if (kc << keyShift == drawnKeys[i]) {
                    continue;
                }
                copy_x = keyBase + ((kc & 0xf) << 5);
                drawnKeys[i] = kc << keyShift;
            }
            copy_y = (kc >>> 4) * 48;
            g.drawImage(currentFrame,
                    keyX[i], 6, keyX[i] + 32, 6 + 48,
                    copy_x, copy_y, copy_x + 32, copy_y + 48, null);
        }
        g.dispose();
        paintImmediately(0, 0, 320, HEIGHT);
    }

    /**
     * Draws code 0 (all unlit) in every cell and records 0. As a result, highlightDigit skips cells
     * whose state is still 0.
     */
    private void paintFrame(Graphics g) {
        BufferedImage sourceImage;
        if (flipped) {
            g.setColor(Colors.panelColor);
            g.fillRect(4, 4, 312, 52);
            sourceImage = frames[1];
        } else {
            sourceImage = frames[0];
        }
        for (int i = 0; i < 8; i++) {
            g.drawImage(sourceImage,
                    keyX[i], 6, keyX[i] + 32, 6 + 48,
                    0, 0, 32, 48, null);
            drawnKeys[i] = 0;
        }
        if (labelStrip == null) {
            return;
        }
        g.drawImage(labelStrip, 0, 56, null);
    }

    public final void repaintNow() {
        paintImmediately(0, 0, 320, HEIGHT);
    }

    /**
     * Before setDigits, paints the blank cells directly. After that, it only blits the offscreen
     * image.
     */
    protected final void paintComponent(Graphics g) {
        if (offscreen == null) {
            super.paintComponent(g);
            paintFrame(g);
        } else {
            g.drawImage(offscreen, 0, 0, 320, HEIGHT, 0, 0, 320, HEIGHT, null);
        }
    }
}
