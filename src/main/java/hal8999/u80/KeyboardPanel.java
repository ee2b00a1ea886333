/*
 * Builds the key panel image and key map for the configured model and turns key presses and
 * releases into matrix words, control keys or extended keys. The main constructor either joins a
 * model image and a hex keypad image into one wide image or loads a single image, then loads the
 * matching map resource with a key color. pressKey and releaseKey share the base class's
 * keyStates, activeKey, keyboard and controls, and state 2 latches a control key between clicks.
 */
package hal8999.u80;

import hal8999.core.input.EmulatorConfig;
import hal8999.core.input.KeyboardBase;
import hal8999.util.ImageLoader;
import hal8999.util.OptionList;
import hal8999.core.input.ControlKeys;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

public final class KeyboardPanel extends KeyboardBase {
    /**
     * Base resource names per option slot, without extension: slots 0 and 1 are KB-02 and slots 2
     * to 4 are the BS keyboard, matching keyboardOptions.
     */
    private static final String[] imagePaths;

    static {
        imagePaths = new String[] {
            "/res/keyboard/kb02",
            "/res/keyboard/kb02",
            "/res/keyboard/bskey",
            "/res/keyboard/bskey",
            "/res/keyboard/bskey"
        };
    }

    /**
     * Default key colors per slot, used when a configured color value is -1.
     */
    private static final Color[] keyColors;

    static {
        keyColors = new Color[] {
            new Color(160, 184, 184),
            new Color(210, 180, 140),
            new Color( 48,  48,  48),
            new Color( 48,  48,  48),
            new Color(208,  48,   0)
        };
    }

    /**
     * Entries line up with imagePaths and keyColors by index. A null entry is a slot not offered
     * for that model, and the second argument is the preselected index. Models other than 3, 4 and
     * 5 give null.
     */
    public static final OptionList keyboardOptions(int modelId) {
        OptionList opts = null;
        switch(modelId) {
            case 5:
                opts = new OptionList(new String[] {
                        null,
                        null,
                        null,
                        "BS Keyboard (user)",
                        "COMPO BS/80"
                }, 4);
                break;
            case 4:
                opts = new OptionList(new String[] {
                        null,
                        null,
                        "BS Keyboard",
                        "BS Keyboard (user)",
                        "COMPO BS/80"
                }, 2);
                break;
            case 3:
                opts = new OptionList(new String[] {
                        "KB-02",
                        "KB-02 (user)",
                        null,
                        null,
                        null
                }, 0);
                break;
        }
        return opts;
    }

    public static final String imagePath(int index) {
        return imagePaths[index];
    }

    public static final Color keyColor(int index, int rgb) {
        // -1 means no custom color; any other value is read as a packed RGB int.
        return rgb != -1 ? new Color(rgb) : keyColors[index];
    }

    /**
     * The order of the checks decides the image: isTk80a wins over isTk85, and both win
     * over the font and debug flags.
     */
    private static final String selectImage(Config cfg) {
        if (cfg.isTk80a) {
            return "/res/keyboard/tk80a.png";
        } else if (cfg.isTk85) {
            return "/res/keyboard/tk85.png";
        }

        if (cfg.isTvd02 && cfg.hexFullFlag > -2) {
            return "/res/keyboard/kb02.png";
        }

        if (cfg.isTk80bs && cfg.hexFullFlag > -2) {
            return "/res/keyboard/bskey.png";
        }

        return "/res/keyboard/tk80.png";
    }

    public KeyboardPanel(EmulatorConfig cfg, ControlKeys ui, Config ctl) {
        super(cfg, ui);

        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // Composite path, taken when an image slot is chosen and hexFullFlag is not -2.
        if (ctl.imageIndex != -1 && ctl.hexFullFlag != -2) {
            Image image = null;
            // A configured per-slot file wins if it exists as a regular file; otherwise the
            // bundled image chosen by selectImage is used.
            if (ctl.imageFiles[ctl.imageIndex] != null) {
                File imagef = new File(ctl.imageFiles[ctl.imageIndex]);
                if (imagef.exists() && imagef.isFile()) {
                    image = ImageLoader.fromFile(ctl.imageFiles[ctl.imageIndex], this);
                }
            }
            if (image == null) {
                image = ImageLoader.fromImage(toolkit.getImage(getClass().getResource(selectImage(ctl))), this);
            }

            Image hexFull = null;
            if (ctl.hexFile != null) {
                File hexf = new File(ctl.hexFile);
                if (hexf.exists() && hexf.isFile()) {
                    hexFull = ImageLoader.fromFile(ctl.hexFile, this);
                }
            }
            if (hexFull == null) {
                hexFull = ImageLoader.fromImage(toolkit.getImage(getClass().getResource("/res/keyboard/tk80_full.png")), this);
            }

            // "cat" the images
            int width = ctl.isTvd02 ? 704 : ctl.isTk80bs ? 640 : 640;
            // The width is 704 for isTvd02 and otherwise 640.
            keyboardImage = new BufferedImage(width, 176, BufferedImage.TYPE_INT_ARGB);
            Graphics sg = keyboardImage.getGraphics();
            // With isTvd02 the model image sits at x 7 and the hex pad at x 528; with isTk80bs
            // they sit at -18, cutting 18 pixels off the image's left edge, and 470; with neither
            // flag both sit at 0.
            int ofs = ctl.isTvd02 ? 7 : ctl.isTk80bs ? -18 : 0;
            int hofs = ctl.isTvd02 ? 528 : ctl.isTk80bs ? 470 : 0;
            // The hex pad is drawn first, so the model image drawn after it covers any overlap.
            sg.drawImage(hexFull, hofs, 0, null);
            sg.drawImage(image, ofs, 0, null);
            sg.dispose();
        } else {
            // Without an image slot, or with hexFullFlag -2, hexFile alone, if it exists, becomes
            // the whole image.
            if (ctl.hexFile != null) {
                File hexf = new File(ctl.hexFile);
                if (hexf.exists() && hexf.isFile()) {
                    keyboardImage = ImageLoader.fromFile(ctl.hexFile, this);
                }
            }
            if (keyboardImage == null) {
                keyboardImage = ImageLoader.fromImage(toolkit.getImage(getClass().getResource(selectImage(ctl))), this);
            }
        }

        // Unlike selectImage, this choice does not test isTk80a, and isTk85 is checked first.
        InputStream is = getClass().getResourceAsStream(ctl.isTk85 ? "/res/keyboard/tk85.map" :
            ctl.isTvd02 && ctl.hexFullFlag > -2 ? "/res/keyboard/kb02_hex.map" :
                ctl.isTk80bs && ctl.hexFullFlag > -2 ? "/res/keyboard/bskey_hex.map" : "/res/keyboard/tk80.map");

        // When isTvd02 or isTk80bs applies with hexFullFlag above -2, imageIndex must be a
        // valid index. A colorValues entry of -1 falls back to keyColors.
        loadKeyMap(is,
                    (ctl.isTvd02 && ctl.hexFullFlag > -2) ?
                    ctl.colorValues[ctl.imageIndex] == -1 ?
                            keyColors[ctl.imageIndex] : new Color(ctl.colorValues[ctl.imageIndex]) :
                    (ctl.isTk80bs && ctl.hexFullFlag > -2) ?
                            ctl.colorValues[ctl.imageIndex] == -1 ?
                                    keyColors[ctl.imageIndex] : new Color(ctl.colorValues[ctl.imageIndex]) : Colors.backgroundColor
        );
    }

    public KeyboardPanel(EmulatorConfig cfg, ControlKeys ui, String imageResource, String mapResource, Color color) {
        super(cfg, ui, imageResource, mapResource, color);
    }

    /**
     * Returns true only for a control key already latched in state 2, leaving its state alone;
     * every other path marks the key pressed and returns false.
     */
    protected final boolean pressKey(int key, long i8080_key, boolean nested) {
        // non-negative codes go to the key matrix; codes above -16 are control keys,
        // codes below -16 are passed on offset by 16
        if (i8080_key >= 0) {
            keyboard.pressKeyWord(i8080_key);
            keyStates[key] = 1;
            if (nested) {
                activeKey = key;
            }
        } else {
            if (i8080_key > -16) {
                controls.setControlKey((int) i8080_key, true);
                // A latched key stays in state 2 so the coming release can clear it.
                if (keyStates[key] == 2) return true;
                keyStates[key] = 1;
                activeKey = key;
            } else if (i8080_key == -16) {
                keyStates[key] = 1;
                activeKey = key;
            } else {
                keyStates[key] = 1;
                activeKey = key;
                // For example, -20 becomes extended key -4.
                controls.setExtendedKey((int) i8080_key + 16, true);
            }
        }
        return false;
    }

    /**
     * Resets activeKey first. Returns true when the release is left pending: a non-nested matrix
     * or control key release, or the first release of a control key, which latches it with the
     * control still set.
     */
    protected final boolean releaseKey(int key, long i8080_key, boolean nested) {
        activeKey = -1;
        if (i8080_key >= 0) {
            if (nested) {
                // The matrix word is released only while isKeyActive(key) holds.
                if (isKeyActive(key)) {
                    keyboard.releaseKeyWord(i8080_key);
                }
            } else {
                return true;
            }
        } else {
            if (i8080_key > -16) {
                // The first release latches: the control key stays set and state 2 is recorded, so
                // only the next press and release pair can clear it.
                if (keyStates[key] != 2) {
                    keyStates[key] = 2;
                    return true;
                }
                if (nested) {
                    if (isKeyActive(key)) {
                        controls.setControlKey((int) i8080_key, false);
                    }
                } else {
                    return true;
                }
            } else if (i8080_key == -16) {
                controls.clear();
            } else {
                controls.setExtendedKey((int) i8080_key + 16, false);
            }
        }
        // Every path that completes the release ends here, returning the key to state 0.
        keyStates[key] = 0;
        return false;
    }
}
