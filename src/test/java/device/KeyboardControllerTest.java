package device;

import static org.junit.jupiter.api.Assertions.assertEquals;

import hal8999.u80.Config;
import hal8999.u80.display.PulseGenerator;

import java.awt.event.KeyEvent;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyboardControllerTest {
    @TempDir
    File dir;

    /** A program polling the serial keyboard: each poll may start the next queued code. */
    static int poll(PortState serial) {
        serial.getControl();
        return serial.getLevel();
    }

    @Test
    void queuedCodesComeOutAtTheRepeatRate() {
        Config config = new Config(new File(dir, "none.cfg"));
        config.lockOptions = KeyboardController.createOptions(1);
        config.repeatOptions = KeyboardController.createOptions(0);
        PortState serial = new PortState() {};
        KeyboardController kc = new KeyboardController(config, new ControlPort(new PulseGenerator(new int[0x10000], 2048000)), serial);
        int phase = 18000 / 1500;
        kc.setRepeatRate(1500);
        kc.toggleKanaMode();
        // Romaji "ga" in kana mode queues KA and the voiced mark.
        for (int key : new int[] { KeyEvent.VK_G, KeyEvent.VK_A }) {
            kc.typeKey(key, true);
            kc.typeKey(key, false);
        }
        assertEquals(0xB6, poll(serial));
        for (int t = 1; t < 2 * phase; t++) {
            kc.tick();
            assertEquals(0xB6, poll(serial), "tick " + t);
        }
        kc.tick();
        assertEquals(0xDE, poll(serial));
        // Kana mode off: a key goes out at once.
        kc.toggleKanaMode();
        kc.typeKey(KeyEvent.VK_Q, true);
        assertEquals('q', poll(serial));
    }
}
