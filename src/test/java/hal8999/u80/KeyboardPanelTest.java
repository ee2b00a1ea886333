/*
 * Runs a Computer from a small 8080 program and checks what it reads from the keyboard. start
 * writes the program and support files, builds Config, SoundEngine and Computer, attaches stub
 * sinks and starts the worker. ledSink copies the first digit into led each time highlightDigit is
 * called. Input comes as mouse events on a KeyboardPanel or typeKey calls on keyboardController,
 * each followed by resume. await then polls led until the expected code appears.
 */
package hal8999.u80;

import static org.junit.jupiter.api.Assertions.assertTrue;

import device.Computer;
import hal8999.core.input.ControlKeys;
import hal8999.i8080.disasm.FrameSink;
import hal8999.sound.SoundEngine;
import hal8999.u80.display.VideoSink;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.IntPredicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Keys pressed with the mouse on the keyboard images and typed on the PC reach a program, which
 * copies what it reads into the first LED digit.
 */
class KeyboardPanelTest {
    @TempDir
    File dir;
    Computer computer;
    /**
     * The emulator thread writes this through ledSink while the test thread reads it in await, so
     * volatile makes each new value visible.
     */
    volatile int led = -1;

    final FrameSink ledSink = new FrameSink() {
        int[] keys;
        // Only the array reference is kept, so highlightDigit sees whatever that array holds when
        // it is called, not a copy from setDigits time.
        public int setDigits(int[] k) { keys = k; return 0; }
        public void repaintNow() {}
        public void drawDigits() {}
        public void highlightDigit(int alt) { led = keys[0]; }
        public void exit() {}
        public boolean toggleFilter() { return false; }
        // Returns the requested drive mode unchanged.
        public int setDrive(int mode) { return mode; }
    };

    /**
     * Frames are dropped, since these tests watch only the LED value.
     */
    final VideoSink screen = new VideoSink() {
        public void init(int[] p, int bg) {}
        public void setBuffer(int[] p, int bg, boolean resize) {}
        public void fill(int color) {}
        public void beginFrame(int w, int h) {}
        public void invalidate(int x, int y) {}
        public void endFrame(int baseColor) {}
        public void setBorderColor(int c) {}
        public void followBaseColor(int c) {}
        public void save(File f) {}
        public void exit() {}
    };

    /** Lock keys as the main frame takes them: a press toggles the lock. */
    final ControlKeys controls = new ControlKeys() {
        // Control keys pass straight to the computer with their pressed state.
        public void setControlKey(int id, boolean down) { computer.onSignal(id, down); }
        // Only presses act, on latch -id-1 (id 0 toggles latch -1), and releases are ignored. One
        // press and release therefore flips a lock once and leaves it set.
        public void setExtendedKey(int id, boolean down) { if (down) computer.keyboardController.toggleLatch(-id - 1); }
        public void clear() {}
    };

    /**
     * Program bytes arrive as ints so opcodes like 0xC3 can be written plainly, and are cast to
     * bytes. bs.rom is a single RET (0xC9) and f.fon is 4096 zero bytes. Streams are attached
     * before the worker starts and before the first resume.
     */
    Config start(String cfg, int... program) throws Exception {
        byte[] p = new byte[program.length];
        for (int i = 0; i < p.length; i++) p[i] = (byte) program[i];
        Files.write(new File(dir, "p.rom").toPath(), p);
        Files.write(new File(dir, "bs.rom").toPath(), new byte[] { (byte) 0xC9 });
        Files.write(new File(dir, "f.fon").toPath(), new byte[4096]);
        File f = new File(dir, "u80.cfg");
        Files.writeString(f.toPath(), cfg + "\n");
        Config config = new Config(f);
        computer = new Computer(config, new SoundEngine(config));
        computer.attachStreams(ledSink, screen, null, false);
        computer.startWorker();
        computer.resume();
        return config;
    }

    void await(IntPredicate ok, String what) throws InterruptedException {
        // Allows 10 seconds before failing, and the message shows the last LED value in hex.
        long end = System.currentTimeMillis() + 10000;
        for (;;) {
            // Waits for the computer to go idle before reading led. When the value is not there
            // yet, it resumes the computer and sleeps 20 ms before trying again.
            computer.waitIdle();
            if (ok.test(led)) return;
            assertTrue(System.currentTimeMillis() < end, what + " " + Integer.toHexString(led));
            computer.resume();
            Thread.sleep(20);
        }
    }

    static void mouse(KeyboardPanel panel, int id, int x, int y) {
        // A single left-button event at time 0 with no modifiers, dispatched straight to the
        // panel.
        panel.dispatchEvent(new MouseEvent(panel, id, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    static void click(KeyboardPanel panel, int x, int y) {
        // Press and release at the same point, so the key goes down and up again.
        mouse(panel, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(panel, MouseEvent.MOUSE_RELEASED, x, y);
    }

    @AfterEach
    void stop() {
        // Runs only if start got far enough to create a computer.
        if (computer != null) computer.shutdown();
    }

    @Test
    void hexKeyReachesPortF8() throws Exception {
        // MVI A,6FH; OUT FAH (row 0, LED scan on); IN F8H; STA 83F8H; JMP 0
        Config config = start("R_80 p.rom", 0x3E, 0x6F, 0xD3, 0xFA, 0xDB, 0xF8, 0x32, 0xF8, 0x83, 0xC3, 0, 0);
        KeyboardPanel panel = new KeyboardPanel(config, controls, config);
        // The panel sends key events to the running controller only after this field is set.
        panel.keyboard = computer.keyboardController;
        // Key rows read active-low: 0xFF means no key is down.
        await(v -> v == 0xFF, "no key down at start");
        // Key 5 of tk80.png: row 0 bit 5.
        mouse(panel, MouseEvent.MOUSE_PRESSED, 90, 140);
        // Each input is followed by resume, because await starts by waiting for the computer to go
        // idle.
        computer.resume();
        // Key 5 clears bit 5: 0xFF becomes 0xDF.
        await(v -> v == 0xDF, "key 5 pressed");
        mouse(panel, MouseEvent.MOUSE_RELEASED, 90, 140);
        computer.resume();
        await(v -> v == 0xFF, "key 5 released");
        computer.keyboardController.typeKey(KeyEvent.VK_2, true);
        computer.resume();
        // PC key 2 clears bit 2 of the same row: 0xFF becomes 0xFB.
        await(v -> v == 0xFB, "PC key 2 down");
        computer.keyboardController.typeKey(KeyEvent.VK_2, false);
        computer.resume();
        await(v -> v == 0xFF, "PC key 2 up");
    }

    @Test
    void kb02StrobeStaysSetOverRowSelect() throws Exception {
        // MVI A,6FH; OUT FAH (row select); IN FAH; STA 83F8H; JMP 0
        start("ENHANCE 8\nR_80 p.rom\nFONT f.fon", 0x3E, 0x6F, 0xD3, 0xFA, 0xDB, 0xFA, 0x32, 0xF8, 0x83, 0xC3, 0, 0);
        // The program rewrites 6FH on every pass, but the read value stays 0x60. Bit 0 is added
        // only while A is held, which shows the row write leaves the strobe alone.
        await(v -> v == 0x60, "no code at start");
        computer.keyboardController.typeKey(KeyEvent.VK_A, true);
        computer.resume();
        await(v -> v == 0x61, "KB-02 strobe on port C");
        computer.keyboardController.typeKey(KeyEvent.VK_A, false);
        computer.resume();
        await(v -> v == 0x60, "strobe cleared on release");
    }

    @Test
    void bsKeyWithShiftReachesSerialPort() throws Exception {
        // LDA 7DFCH (BS keyboard code); STA 83F8H; JMP 0
        Config config = start("R_80 p.rom\nR_BS bs.rom\nFONT f.fon", 0x3A, 0xFC, 0x7D, 0x32, 0xF8, 0x83, 0xC3, 0, 0);
        KeyboardPanel panel = new KeyboardPanel(config, controls, "/res/keyboard/bskey.png", "/res/keyboard/bskey.map",
                new Color(48, 48, 48));
        panel.keyboard = computer.keyboardController;
        // This point on bskey.png should give lowercase 'a' at 7DFCH.
        click(panel, 45, 85);
        computer.resume();
        await(v -> v == 'a', "A");
        // SHIFT (a lock key on screen), then A.
        click(panel, 30, 120);
        click(panel, 45, 85);
        computer.resume();
        await(v -> v == 'A', "SHIFT A");
    }
}
