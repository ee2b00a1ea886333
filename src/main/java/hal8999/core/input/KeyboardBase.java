package hal8999.core.input;

import device.KeyboardController;
import hal8999.util.ImageLoader;
import hal8999.util.Log;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import javax.swing.JComponent;

/**
 * On-screen keyboard: paints the keyboard image and turns mouse presses and releases on the keys
 * of its key map into pressKey and releaseKey. A key released off its area gets a non-nested
 * release, so it can stay held.
 */
public abstract class KeyboardBase extends JComponent {
    protected BufferedImage keyboardImage;
    /**
     * The device keyboard. The main frame sets it from Computer's keyboardController before the
     * panel is shown.
     */
    public KeyboardController keyboard;
    protected final ControlKeys controls;
    /**
     * Per key: 0 up, 1 down, 2 latched.
     */
    protected int[] keyStates;
    /**
     * The key a press made active, -1 for none.
     */
    protected int activeKey = -1;
    private Rectangle[] keyAreas;
    private long[] keyCodes;
    private Color keyColor;
    /**
     * The key under the mouse press, -1 for none.
     */
    private int mouseKey = -1;

    protected KeyboardBase(EmulatorConfig cfg, ControlKeys controls) {
        this.controls = controls;
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                press(e.getPoint());
            }

            public void mouseReleased(MouseEvent e) {
                release(e.getPoint());
            }
        });
    }

    protected KeyboardBase(EmulatorConfig cfg, ControlKeys controls, String imageResource, String mapResource, Color color) {
        this(cfg, controls);
        keyboardImage = ImageLoader.fromImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource(imageResource)), this);
        loadKeyMap(getClass().getResourceAsStream(mapResource), color);
    }

    protected abstract boolean pressKey(int key, long code, boolean nested);

    protected abstract boolean releaseKey(int key, long code, boolean nested);

    /**
     * Reads one key a line: "x y w h code" on the keyboard image; lines starting with // are
     * comments. A down key is drawn over the given key colour.
     */
    protected final void loadKeyMap(InputStream in, Color color) {
        ArrayList<Rectangle> areas = new ArrayList<>();
        ArrayList<Long> codes = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                String[] t = line.trim().split("\\s+");
                if (t.length < 5 || t[0].startsWith("//")) continue;
                Rectangle a = new Rectangle(Integer.decode(t[0]), Integer.decode(t[1]), Integer.decode(t[2]), Integer.decode(t[3]));
                codes.add(Long.decode(t[4]));
                areas.add(a);
            }
        } catch (IOException | NumberFormatException e) {
            Log.error("Keyboard", e);
        }
        keyAreas = areas.toArray(new Rectangle[0]);
        keyCodes = new long[codes.size()];
        for (int i = 0; i < keyCodes.length; i++) keyCodes[i] = codes.get(i);
        keyStates = new int[keyCodes.length];
        keyColor = color;
    }

    /**
     * Tells whether the key is down or latched. It does not use activeKey, which releaseKey clears
     * before it asks.
     */
    protected boolean isKeyActive(int key) {
        return keyStates[key] != 0;
    }

    private void press(Point p) {
        mouseKey = -1;
        for (int i = 0; i < keyAreas.length; i++) {
            if (keyAreas[i].contains(p)) {
                mouseKey = i;
                pressKey(i, keyCodes[i], true);
                repaint();
                return;
            }
        }
    }

    private void release(Point p) {
        final int key = mouseKey;
        mouseKey = -1;
        if (key < 0) return;
        releaseKey(key, keyCodes[key], keyAreas[key].contains(p));
        repaint();
    }

    public Dimension getPreferredSize() {
        return keyboardImage == null ? super.getPreferredSize() : new Dimension(keyboardImage.getWidth(), keyboardImage.getHeight());
    }

    protected void paintComponent(Graphics g) {
        if (keyboardImage == null) return;
        g.drawImage(keyboardImage, 0, 0, null);
        // A key that is down or latched is drawn 2 px lower right over the key colour.
        for (int i = 0; i < keyStates.length; i++) {
            if (keyStates[i] == 0) continue;
            Rectangle a = keyAreas[i];
            g.setColor(keyColor);
            g.fillRect(a.x, a.y, a.width, a.height);
            g.drawImage(keyboardImage, a.x + 2, a.y + 2, a.x + a.width, a.y + a.height,
                    a.x, a.y, a.x + a.width - 2, a.y + a.height - 2, null);
        }
    }
}
