package hal8999.u80;

import device.Computer;
import device.StatusSink;
import hal8999.common.cpu.io.AnalogInput;
import hal8999.common.sound.TapeDeck;
import hal8999.core.input.ControlKeys;
import hal8999.sound.SoundEngine;
import hal8999.util.Log;
import hal8999.util.OptionList;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

/**
 * The main frame: builds the machine and its windows, carries the menu bar and passes the PC keys
 * typed in the machine window and the control keys of the on-screen keyboard to the machine.
 */
public final class Colors extends JFrame implements KeyListener, ControlKeys, StatusSink {
    public static Color backgroundColor = new Color(40, 40, 40);
    public static Color panelColor = new Color(88, 12, 12);

    /** Paddle input sources, chosen by the first number of -joy. */
    private static final String[] joyNames = {
        "== No Device ==", "Mouse", "Fixed Level", "Audio Input (L)", "Audio Input (R)"
    };

    private final Config config;
    private final Computer computer;
    private final Machine machine;
    private final MainWindow window;
    private final JFileChooser chooser = new JFileChooser(".");
    private VolumeCapture capture;
    /** Keys are passed on only while the machine window is active. */
    private boolean inactive = true;
    /** Control keys held on the on-screen keyboard, bit n for id -n. */
    private int heldControls;
    private JCheckBoxMenuItem[] lockItems;

    public static final OptionList createJoyOptions() {
        return new OptionList(joyNames, 0);
    }

    public Colors(Config config) {
        super("u80");
        this.config = config;
        // The Computer sets the model flags the panels read, so it comes first.
        computer = new Computer(config, new SoundEngine(config));
        setTitle("u80 - " + config.modelName);
        DisplayPanel ledPanel = new DisplayPanel(config);

        // The hex pad (the kit's own keys), and the ASCII keyboard of the models that have one.
        OptionList boards = KeyboardPanel.keyboardOptions(config.modelId);
        if (boards != null && config.imageIndex == -1) {
            config.imageIndex = boards.value;
        }
        JPanel keys = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 0));
        keys.setBackground(backgroundColor);
        if (!config.isCompoBs80) {
            keys.add(new KeyboardPanel(config, this, config));
        }
        // With HEX: -full the first panel already shows both keyboards in one image.
        if (boards != null && (config.isCompoBs80 || config.hexFullFlag == -2)) {
            String path = KeyboardPanel.imagePath(config.imageIndex);
            keys.add(new KeyboardPanel(config, this, path + ".png", path + ".map",
                    KeyboardPanel.keyColor(config.imageIndex, config.colorValues[config.imageIndex])));
        }
        for (Component k : keys.getComponents()) {
            ((KeyboardPanel) k).keyboard = computer.keyboardController;
        }
        machine = new Machine(config, config.isCompoBs80 ? null : ledPanel, keys);
        window = new MainWindow(this, machine, new GridBagLayout(), false, config.modelName);

        // -border1 paints the border in the palette's border colour; otherwise it follows the
        // background colour.
        computer.attachStreams(ledPanel, machine, this, config.borderMode < 1);
        attachPaddle();

        setJMenuBar(buildMenus());
        getContentPane().add(new JLabel(" " + config.modelName + (machine.isVisible() ? " / " + computer.getDisplayName() : "") + " "));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        pack();
        computer.startWorker();
    }

    /** Shows the machine window under the main frame and runs the machine. */
    public final void start() {
        window.setLocation(getX(), getY() + getHeight());
        window.setVisible(true);
        computer.resume();
    }

    /**
     * Stops the run, releases the devices and closes the windows. The program then ends, as no
     * window or worker is left.
     */
    public final void quit() {
        inactive = true;
        computer.shutdown();
        if (capture != null) {
            capture.stopCapture();
        }
        // The debugger's window too: with no window left the program ends.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    protected final void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        }
    }

    /**
     * The machine window's ground is the panels' colour.
     */
    public final void layoutDialog(MainWindow dialog) {
        dialog.getContentPane().setBackground(backgroundColor);
    }

    public final void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    // ----- PC keys typed in the machine window -----

    public final void keyPressed(KeyEvent e) {
        if (inactive) return;
        if ((config.debugOptions.value & 8) == 0) {
            Log.info("Keycode", Log.hex(e.getKeyCode(), 2) + " " + KeyEvent.getKeyText(e.getKeyCode()));
        }
        computer.keyboardController.typeKey(e.getKeyCode(), true);
    }

    public final void keyReleased(KeyEvent e) {
        computer.keyboardController.typeKey(e.getKeyCode(), false);
    }

    public final void keyTyped(KeyEvent e) {
    }

    // ----- control keys of the on-screen keyboard -----

    public final void setControlKey(int id, boolean down) {
        heldControls = down ? heldControls | 1 << -id : heldControls & ~(1 << -id);
        computer.onSignal(id, down);
    }

    /**
     * Extended keys -1..-4 are the lock keys (SHIFT, CTRL, KANA, SYM): a press toggles the lock.
     */
    public final void setExtendedKey(int id, boolean down) {
        if (!down || lockItems == null || lockItems[-id - 1] == null) return;
        lockItems[-id - 1].setSelected(computer.keyboardController.toggleLatch(-id - 1));
    }

    /** Releases every control key still held. */
    public final void clear() {
        for (int id = 1; id < 16; id++) {
            if ((heldControls >> id & 1) != 0) {
                setControlKey(-id, false);
            }
        }
    }

    // ----- paddles -----

    private void attachPaddle() {
        // Only the models with a video board have the paddle port.
        if (!machine.isVisible()) return;
        AnalogInput level = null;
        switch (config.joy1Keys.value) {
            case 1:
                level = new ModeLevel(machine, 0);
                break;
            case 2:
                level = new FixedLevel(machine, 512, 512);
                break;
            case 3:
            case 4:
                if (capture == null) {
                    capture = new VolumeCapture();
                    Thread t = new Thread(capture, "Volume Capture");
                    t.setDaemon(true);
                    t.start();
                }
                level = new ChannelLevel(capture, config.joy1Keys.value - 3);
                break;
        }
        // Without a source no item can be read.
        computer.attachPaddle(level, level == null ? 0 : Math.max(config.joy2Keys.value, 0));
    }

    // ----- menus -----

    private JMenuBar buildMenus() {
        JMenuBar bar = new JMenuBar();
        JMenu m = menu(bar, "File");
        item(m, "Load RAM...", () -> open(false, f -> computer.loadRam(f)));
        item(m, "Save RAM...", () -> save(f -> computer.saveRam(f)));
        item(m, "Load Binary...", () -> open(false, f -> computer.loadBinary(f)));
        item(m, "Load Intel HEX...", () -> open(false, f -> computer.loadIntelHex(f)));
        if (machine.isVisible()) {
            item(m, "Screenshot...", () -> open(true, f -> computer.saveScreenshot(f)));
        }

        m = menu(bar, "Machine");
        item(m, "Reset", () -> { computer.onSignal(-1, true); computer.onSignal(-1, false); });
        item(m, "Power On Reset", () -> computer.resetWith(true));
        item(m, config.isTk85 ? "NMI" : "RET", () -> { computer.onSignal(-2, true); computer.onSignal(-2, false); });
        item(m, "INT", () -> computer.interrupt());
        m.addSeparator();
        // The option bits are active low: a clear bit turns the option on.
        bits(m, config.options, i -> computer.toggleConfigBit(i));
        m.addSeparator();
        choices(m, config.speedOptions, v -> computer.selectParameter(1, v));

        m = menu(bar, "Sound");
        check(m, "Mute", computer.isMuted(), on -> { computer.setMuted(on); return on; });
        choices(menu(m, "PPI Board Volume"), computer.soundOptions(0), v -> computer.setSoundParameter(0, v));
        choices(menu(m, "PPI Board LPF"), computer.soundOptions(1), v -> computer.setSoundParameter(1, v));

        TapeDeck deck = computer.tapeDeck;
        if (deck != null) {
            m = menu(bar, "Tape");
            item(m, "Load Tape...", () -> open(false, f -> deck.setInput(f)));
            item(m, "Save Tape...", () -> save(f -> deck.setSaveFile(f)));
            check(m, "Pause", false, on -> { deck.setPaused(on); return on; });
            if (config.isTk80bs || config.isCompoBs80) {
                choices(menu(m, "Delay"), config.serialDelay, v -> computer.setSerialDelay(v));
            }
        }

        if (!config.isCompoBs80) {
            m = menu(bar, "LED");
            check(m, "Filter", config.filterFlag, on -> computer.toggleLedFilter());
            choices(m, config.ledDrive, v -> computer.setLedDrive(v));
        }

        if (machine.isVisible()) {
            JMenu video = m = menu(bar, "Video");
            String[] crt = { "CRT:1", "CRT:2" };
            for (int i = 0; i < 2; i++) {
                final int slot = i;
                item(m, "Load Palette " + crt[i] + "...", () -> open(false, f -> {
                    computer.loadPalette(slot, f);
                    video.getItem(2 + slot).setSelected(true); // the load selects its slot
                }));
            }
            // The BS-CA01 (ENHANCE bit 1 on the BS models) starts on its colour palette, CRT:2.
            choices(m, new OptionList(crt, config.modelId >= 4 && (config.variantFlags & 2) == 2 ? 1 : 0),
                    v -> computer.selectPalette(v));
            if (config.primaryPalette != null) {
                choices(menu(m, "Palette"), config.primaryPalette, v -> computer.selectDotColor(v));
            }
            if (config.secondaryPalette != null) {
                choices(menu(m, "Base Colour"), config.secondaryPalette, v -> computer.selectBaseColor(v));
            }
            // The TVD-02 and the BS displays have the access noise; only the BS has HOLD.
            if (config.isTvd02 || config.isTk80bs || config.isCompoBs80) {
                m.addSeparator();
                check(m, "Noise", config.noiseFlag, on -> computer.toggleNoise());
            }
            if (config.isTk80bs || config.isCompoBs80) {
                check(m, "HOLD", false, on -> computer.toggleHold());
            }
        }

        m = menu(bar, "Keyboard");
        OptionList locks = config.lockOptions;
        if (locks != null) {
            lockItems = new JCheckBoxMenuItem[4];
            for (int i = 0; i < locks.items.length; i++) {
                if (locks.items[i] == null || locks.values[i] < 0) continue;
                final int which = locks.values[i];
                lockItems[which] = check(m, locks.items[i], false, on -> computer.keyboardController.toggleLatch(which));
            }
            check(m, "KANA Mode", false, on -> computer.keyboardController.toggleKanaMode());
            choices(menu(m, "Repeat"), config.repeatOptions, v -> computer.keyboardController.setRepeatRate(v));
        }
        choices(menu(m, "Strobe"), config.strobeOptions, v -> computer.keyboardController.setStrobeRate(v));

        if (machine.isVisible()) {
            m = menu(bar, "Paddle");
            choices(m, config.joy1Keys, v -> attachPaddle());
            m.addSeparator();
            choices(m, config.joy2Keys, v -> attachPaddle());
        }

        m = menu(bar, "Debug");
        item(m, "Debugger...", () -> computer.core.showDebugger(computer));
        m.addSeparator();
        // The debug and trace bits are active low, as the option bits.
        OptionList debug = config.debugOptions;
        bits(m, debug, i -> {
            computer.selectParameter(2, debug.apply(debug.value ^ 1 << i));
            boolean on = (debug.value >> i & 1) == 0;
            if (i == 0) {
                if (on) computer.openDebugger(); else computer.clearDebugState();
            }
            return on;
        });
        return bar;
    }

    private static JMenu menu(JMenuBar bar, String name) {
        return bar.add(new JMenu(name));
    }

    private static JMenu menu(JMenu parent, String name) {
        return (JMenu) parent.add(new JMenu(name));
    }

    /**
     * Runs a menu job. Most jobs stop the run to touch the machine; a machine that was running
     * runs on afterwards.
     */
    private void job(Runnable action) {
        boolean run = computer.isRunRequested();
        action.run();
        if (run && !computer.isRunRequested()) {
            computer.resume();
        }
    }

    private void item(JMenu m, String label, Runnable action) {
        m.add(new JMenuItem(label)).addActionListener(e -> job(action));
    }

    private interface Toggle {
        /** Switches the option to on and returns the state it is in. */
        boolean set(boolean on);
    }

    private JCheckBoxMenuItem check(JMenu m, String label, boolean on, Toggle action) {
        JCheckBoxMenuItem c = new JCheckBoxMenuItem(label, on);
        c.addActionListener(e -> job(() -> c.setSelected(action.set(c.isSelected()))));
        m.add(c);
        return c;
    }

    /** One radio item per labelled choice; a pick selects it in the list and hands on its value. */
    private void choices(JMenu m, OptionList list, IntConsumer action) {
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < list.items.length; i++) {
            if (list.items[i] == null) continue;
            final int index = i;
            AbstractButton b = m.add(new JRadioButtonMenuItem(list.items[i], list.values[i] == list.value));
            group.add(b);
            b.addActionListener(e -> job(() -> {
                list.select(index);
                action.accept(list.value);
            }));
        }
    }

    /** One check item per labelled bit of an active-low bit list; toggle gives the new state. */
    private void bits(JMenu m, OptionList list, IntPredicate toggle) {
        for (int i = 0; i < list.items.length; i++) {
            if (list.items[i] == null || list.values[i] < 0) continue;
            final int bit = list.values[i];
            check(m, list.items[i], (list.value >> bit & 1) == 0, on -> toggle.test(bit));
        }
    }

    private void open(boolean directory, Consumer<File> job) {
        chooser.setFileSelectionMode(directory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
        if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) {
            job.accept(chooser.getSelectedFile());
        }
    }

    private void save(Consumer<File> job) {
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        if (chooser.showSaveDialog(window) == JFileChooser.APPROVE_OPTION) {
            job.accept(chooser.getSelectedFile());
        }
    }
}
