package hal8999.u80;

import hal8999.u80.display.VideoSink;
import hal8999.util.Log;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

/**
 * The CRT screen of the models with a video adapter, shown at twice its size inside a border. It
 * also holds the paddle levels the pointer and the fixed levels give, and lays out the machine
 * window: screen, LED panel, keyboard, one under the other.
 */
public final class Machine extends JComponent implements VideoSink {
    private static final int SCALE = 2;
    private static final int BORDER = 8;

    private final Component ledPanel;
    private final Component keyPanel;
    private final int width;
    private final int height;
    private int[] pixels;
    private BufferedImage screen;
    private int borderColor;
    /** With followBaseColor, the border follows the base colour of each frame. */
    private boolean borderFromBase;
    private int cellWidth = 8;
    private int cellHeight = 1;
    private int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom;
    private volatile int primaryLevel;
    private volatile int secondaryLevel;
    private int fixedLevel;
    private boolean levelMode;

    public Machine(Config cfg, Component ledPanel, Component keyPanel) {
        this.ledPanel = ledPanel;
        this.keyPanel = keyPanel;
        // Only models 1 to 5 have a video adapter; the others show no screen.
        boolean crt = cfg.modelId >= 1 && cfg.modelId <= 5;
        width = crt ? cfg.screenWidth : 0;
        height = crt ? cfg.screenHeight : 0;
        Dimension size = crt ? new Dimension(width * SCALE + 2 * BORDER, height * SCALE + 2 * BORDER) : new Dimension(0, 0);
        setPreferredSize(size);
        setMinimumSize(size);
        setVisible(crt);
        setOpaque(true);
        clearDirty();
    }

    public final void attach(Container c) {
        GridBagConstraints gc = new GridBagConstraints();
        gc.gridx = 0;
        gc.gridy = 0;
        ((GridBagLayout) c.getLayout()).setConstraints(this, gc);
        if (ledPanel != null) {
            gc.gridy = 1;
            gc.insets = new Insets(4, 0, 4, 0);
            c.add(ledPanel, gc);
        }
        gc.gridy = 2;
        c.add(keyPanel, gc);
    }

    // ----- video sink -----

    public final void init(int[] pixels, int background) {
        Arrays.fill(pixels, background);
        setBuffer(pixels, background, false);
    }

    /**
     * Shows the given pixel buffer of width x height RGB words; the size is the config's.
     */
    public final void setBuffer(int[] pixels, int background, boolean resize) {
        this.pixels = pixels;
        DataBufferInt data = new DataBufferInt(pixels, pixels.length);
        int[] masks = { 0xFF0000, 0xFF00, 0xFF };
        screen = new BufferedImage(new DirectColorModel(24, masks[0], masks[1], masks[2]),
                Raster.createPackedRaster(data, width, height, width, masks, null), false, null);
        repaint();
    }

    public final void fill(int color) {
        Arrays.fill(pixels, color);
        repaint();
    }

    public final void beginFrame(int cellWidth, int cellHeight) {
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
    }

    /**
     * Marks the cell at pixel (x, y) as changed; endFrame repaints the changed area.
     */
    public final void invalidate(int x, int y) {
        if (x < dirtyLeft) dirtyLeft = x;
        if (y < dirtyTop) dirtyTop = y;
        if (x + cellWidth > dirtyRight) dirtyRight = x + cellWidth;
        if (y + cellHeight > dirtyBottom) dirtyBottom = y + cellHeight;
    }

    public final void endFrame(int baseColor) {
        if (borderFromBase && baseColor != borderColor) {
            borderColor = baseColor;
            clearDirty();
            repaint();
            return;
        }
        if (dirtyRight > dirtyLeft) {
            repaint(BORDER + dirtyLeft * SCALE, BORDER + dirtyTop * SCALE,
                    (dirtyRight - dirtyLeft) * SCALE, (dirtyBottom - dirtyTop) * SCALE);
        }
        clearDirty();
    }

    private void clearDirty() {
        dirtyLeft = Integer.MAX_VALUE;
        dirtyTop = Integer.MAX_VALUE;
        dirtyRight = 0;
        dirtyBottom = 0;
    }

    /** Sets the border colour. */
    public final void setBorderColor(int color) {
        borderFromBase = false;
        borderColor = color;
        repaint();
    }

    /** Paints the border in the background colour, and in each frame's base colour after it. */
    public final void followBaseColor(int color) {
        borderFromBase = true;
        borderColor = color;
        repaint();
    }

    public final void save(File file) {
        try {
            ImageIO.write(screen, "png", file);
            Log.info("Screenshot", file.getPath());
        } catch (IOException e) {
            Log.error("Screenshot", e);
        }
    }

    public final void exit() {
        screen.flush();
    }

    /** The border is filled around the picture, never over it, as this painting is not buffered. */
    protected final void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight(), right = BORDER + width * SCALE, bottom = BORDER + height * SCALE;
        g.setColor(new Color(borderColor));
        if (screen == null) {
            g.fillRect(0, 0, w, h);
            return;
        }
        g.fillRect(0, 0, w, BORDER);
        g.fillRect(0, bottom, w, h - bottom);
        g.fillRect(0, BORDER, BORDER, bottom - BORDER);
        g.fillRect(right, BORDER, w - right, bottom - BORDER);
        g.drawImage(screen, BORDER, BORDER, width * SCALE, height * SCALE, null);
    }

    // ----- paddle levels -----

    /** FixedLevel reads one level for every axis, the left one. */
    public final void setFixedLevels(int left, int right) {
        fixedLevel = left;
    }

    public final int getFixedLevel() {
        return fixedLevel;
    }

    /**
     * In level mode the pointer over the screen gives the levels: x for the primary, y for the
     * secondary, each 0..1023.
     */
    public final void setLevelMode(boolean on) {
        if (on == levelMode) return;
        levelMode = on;
        if (on) {
            addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent e) {
                    primaryLevel = scale(e.getX(), width);
                    secondaryLevel = scale(e.getY(), height);
                }

                public void mouseDragged(MouseEvent e) {
                    mouseMoved(e);
                }
            });
        }
    }

    private static int scale(int p, int size) {
        int v = (p - BORDER) * 1024 / (size * SCALE);
        return v < 0 ? 0 : v > 1023 ? 1023 : v;
    }

    public final int getPrimaryLevel() {
        return primaryLevel;
    }

    public final int getSecondaryLevel() {
        return secondaryLevel;
    }
}
