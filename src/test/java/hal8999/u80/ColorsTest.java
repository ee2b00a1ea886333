/*
 * Starts the emulator the way its entry point does, through Colors with a config and ROM written
 * into a temporary folder, and checks what its windows paint. start shows the main frame and
 * returns the machine window it owns. find locates the LED panel or CRT in that window, and paint
 * renders a component into an image that is polled until the program's output appears. Tests are
 * skipped without a display.
 */
package hal8999.u80;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as u80.main starts it: the main frame, the machine window with its LED panel and
 * CRT screen showing what a program wrote, and quitting.
 */
class ColorsTest {
    @TempDir
    File dir;
    Colors colors;

    /** LXI H,a; MVI M,v; INX H for each value; then a jump to itself. */
    static byte[] program(int a, int... v) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] { 0x21, (byte) a, (byte) (a >> 8) });
        for (int x : v) o.writeBytes(new byte[] { 0x36, (byte) x, 0x23 });
        int end = o.size();
        o.writeBytes(new byte[] { (byte) 0xC3, (byte) end, (byte) (end >> 8) });
        return o.toByteArray();
    }

    MainWindow start(String cfg, byte[] rom) throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        byte[] font = new byte[4096];
        font[8] = (byte) 0xFF; // glyph 1: top line lit
        Files.write(new File(dir, "f.fon").toPath(), font);
        Files.write(new File(dir, "bs.rom").toPath(), new byte[] { (byte) 0xC9 });
        Files.write(new File(dir, "p.rom").toPath(), rom);
        File f = new File(dir, "u80.cfg");
        Files.writeString(f.toPath(), cfg);
        colors = new Colors(new Config(f));
        colors.setVisible(true);
        colors.start();
        assertTrue(colors.isShowing());
        // The machine window is taken to be the first window the main frame owns.
        MainWindow w = (MainWindow) colors.getOwnedWindows()[0];
        assertTrue(w.isShowing());
        return w;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return (T) k;
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static BufferedImage paint(Component c) throws Exception {
        BufferedImage im = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        // invokeAndWait makes sure the image is fully painted on the event thread before it is
        // returned.
        EventQueue.invokeAndWait(() -> c.paint(im.getGraphics()));
        return im;
    }

    static void await(BooleanSupplier ok, String what) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Nothing is paused here: the worker keeps running while the condition is polled every 50
        // ms for up to 10 s.
        while (!ok.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(50);
        }
    }

    static boolean workerAlive() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("u80") && t.isAlive());
    }

    @AfterEach
    void quit() throws Exception {
        // A test that already closed the windows leaves colors undisplayable, so quit is skipped.
        if (colors != null && colors.isDisplayable()) {
            EventQueue.invokeAndWait(colors::quit);
        }
    }

    /** Digit i is lit exactly where segment bit i of the LED sheet is, and nowhere else. */
    static boolean showsOneSegmentPerDigit(BufferedImage panel, BufferedImage sheet) {
        // Left edges of the eight 32 x 48 digit cells, which start 6 pixels down; there is a wider
        // gap between the fourth and fifth.
        int[] x0 = { 18, 52, 86, 120, 168, 202, 236, 270 };
        int lit = sheet.getRGB(32 + 16, 6) & 0xFFFFFF; // inside segment a of column 1
        for (int i = 0; i < 8; i++) {
            for (int y = 0; y < 48; y++) {
                for (int x = 0; x < 32; x++) {
                    // Sheet column i + 1 is compared with digit i: opaque sheet pixels must be lit
                    // on the panel, transparent ones dark, and partly transparent ones are not
                    // checked.
                    int a = sheet.getRGB(32 * (i + 1) + x, y) >>> 24;
                    boolean on = (panel.getRGB(x0[i] + x, 6 + y) & 0xFFFFFF) == lit;
                    if (a == 255 && !on || a == 0 && on) return false;
                }
            }
        }
        return true;
    }

    @Test
    void tk80ShowsTheLedBytesAndQuits() throws Exception {
        // Digit i at 83F8h + i gets 1 << i, one segment bit each.
        MainWindow w = start("R_80 p.rom\n", program(0x83F8, 1, 2, 4, 8, 16, 32, 64, 128));
        DisplayPanel led = find(w.getContentPane(), DisplayPanel.class);
        assertNotNull(led);
        assertTrue(led.isShowing());
        assertNotNull(find(w.getContentPane(), KeyboardPanel.class));
        assertFalse(find(w.getContentPane(), Machine.class).isVisible()); // no CRT on the TK-80
        BufferedImage sheet = ImageIO.read(Colors.class.getResource("/res/display/sn713a.png"));
        await(() -> {
            try {
                return showsOneSegmentPerDigit(paint(led), sheet);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "LED panel shows 01 02 04 .. 80");
        assertTrue(workerAlive());

        // Closing the machine window quits: the run ends and no window is left.
        EventQueue.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
        // There is no polling here, so the close handler has to end the worker and dispose both
        // windows before invokeAndWait returns.
        assertFalse(workerAlive());
        assertFalse(w.isDisplayable());
        assertFalse(colors.isDisplayable());
    }

    @Test
    void drivenDigitRedrawsWhenItsCodeAndHalfChange() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        File f = new File(dir, "u80.cfg");
        Files.writeString(f.toPath(), "-led1\n");
        DisplayPanel led = new DisplayPanel(new Config(f));
        new javax.swing.JFrame().add(led);
        led.setSize(320, 60);
        int[] keys = new int[8];
        led.setDigits(keys);
        // Code 1 lit by the drive, once after code 8 shown plain and once after code 0.
        BufferedImage[] shown = new BufferedImage[2];
        for (int i = 0; i < 2; i++) {
            // Round 0 shows code 8 before the driven code 1, round 1 shows code 0; the final
            // pictures must match.
            keys[0] = 8 * (1 - i);
            led.drawDigits();
            keys[0] = 1;
            led.highlightDigit(0);
            shown[i] = paint(led);
        }
        // The cell of digit 0, as in showsOneSegmentPerDigit.
        for (int x = 18; x < 50; x++)
            for (int y = 6; y < 54; y++) assertEquals(shown[1].getRGB(x, y), shown[0].getRGB(x, y));
    }

    @Test
    void bsShowsTheCrtFrame() throws Exception {
        MainWindow w = start("R_80 p.rom\nR_BS bs.rom\nFONT f.fon\n", program(0x7E00, 1));
        Machine crt = find(w.getContentPane(), Machine.class);
        assertTrue(crt.isShowing());
        // 256 pixels doubled plus 16. Glyph 1's top line covers x 8 to 23 and rows 8 and 9, so
        // (8,8) and (23,9) are lit while (24,8) and (8,10) are dark.
        assertEquals(256 * 2 + 16, crt.getWidth());
        // Character 1 at the top left: its top line lit, 8 pixels shown as 16, inside the border.
        await(() -> {
            try {
                BufferedImage im = paint(crt);
                return (im.getRGB(8, 8) & 0xFFFFFF) == 0xFFFFFF && (im.getRGB(23, 9) & 0xFFFFFF) == 0xFFFFFF
                        && (im.getRGB(24, 8) & 0xFFFFFF) == 0 && (im.getRGB(8, 10) & 0xFFFFFF) == 0;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, "CRT shows the character");
        Window[] owned = colors.getOwnedWindows();
        // The CRT sits inside the machine window, not in a window of its own.
        assertEquals(1, owned.length);
    }
}
