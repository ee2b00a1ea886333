package device;

import hal8999.u80.Config;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * Keyboard driver base: the PC-key map behind the event table, the queue of codes waiting for
 * output, the strobe (auto-fire) key settings and the romaji input of kana mode.
 */
public abstract class KeyboardBase {

    /**
     * Ring of 256 codes waiting for output. head is the next code out; -1 marks a free slot.
     */
    public static final class KeyQueue {
        public final int[] keys = new int[256];
        public int head;
        /**
         * Codes waiting from head on; the tail of the ring is head + count.
         */
        private int count;

        KeyQueue() {
            Arrays.fill(keys, -1);
        }

        final void add(int code) {
            if (count == keys.length) return;
            keys[(head + count++) & 0xFF] = code;
        }

        /**
         * Called after the head code was taken and head moved on: one code fewer waits before
         * the tail.
         */
        public final void decrementCount() {
            count--;
        }

        public final boolean isEmpty() {
            return count == 0;
        }

        final void clear() {
            Arrays.fill(keys, -1);
            head = 0;
            count = 0;
        }
    }

    /**
     * Consonants of the romaji table. Up to P a row gives the kana code of its "a" column (X and L
     * the small vowels); G to B add the voiced mark and P the semi-voiced mark; Y and W take their
     * codes from YW_CODES.
     */
    private static final String ROWS = "KSTNHMRXLGZDBPYW";
    private static final int[] ROW_BASE = {0xB6, 0xBB, 0xC0, 0xC5, 0xCA, 0xCF, 0xD7, 0xA7, 0xA7, 0xB6, 0xBB, 0xC0, 0xCA, 0xCA};
    private static final int[][] YW_CODES = {{0xD4, 0xB2, 0xD5, 0xB4, 0xD6}, {0xDC, 0xB2, 0xB3, 0xB4, 0xA6}};
    /**
     * Small ya, i, yu, e, yo that follow a consonant + y.
     */
    private static final int[] SMALL_Y = {0xAC, 0xA8, 0xAD, 0xAA, 0xAE};

    protected final KeyQueue keyQueue = new KeyQueue();
    /**
     * Event word per PC-key index, -1 for an unbound key.
     */
    protected final int[] events = new int[0x400];
    /**
     * Romaji typed but not yet turned into kana: 0, a consonant, or consonant << 8 | 'Y'.
     */
    protected int romajiPending;
    protected boolean strobeEnabled;
    /**
     * Ticks between two toggles of the strobe key.
     */
    protected int strobeDelay;
    /**
     * The KB-02 has CTRL where the BS keyboard has KANA, so its byte 2 holds control codes.
     */
    private final boolean ctrlKeys;

    /**
     * The two ints (0xC0, 0x0D without a serial port, 0x80, 0x0A with one) have no reader.
     */
    protected KeyboardBase(Config config, int mode, int code) {
        ctrlKeys = config.isTvd02;
        setStrobeRate(config.strobeOptions.value);
        if (config.repeatOptions != null) setRepeatRate(config.repeatOptions.value);
    }

    protected abstract int translateKey(int code);

    protected abstract void resetStrobe();

    protected abstract void setStrobe(int row, int bit);

    protected abstract void mapKey(int i, int row, int col, int xcode);

    public abstract boolean onKeyDown(int index);

    public abstract boolean onKeyUp(int index);

    public abstract void setRepeatRate(int rate);

    /**
     * A PC key went down or up. Keys beyond the event table are not bound.
     */
    public final boolean typeKey(int keyCode, boolean down) {
        final int i = translateKey(keyCode);
        if (i < 0 || i >= events.length) return false;
        return down ? onKeyDown(i) : onKeyUp(i);
    }

    /**
     * Shots per second of the strobe key; 0 or less turns it off.
     */
    public final void setStrobeRate(int shots) {
        strobeEnabled = shots > 0;
        if (strobeEnabled) strobeDelay = 300 / shots;
    }

    /**
     * Loads the PC-key map resource spec. Lines "key row col xcode" give mapKey, "strobe row bit"
     * the strobe key; // starts a comment. The keyboard then starts with no key down.
     */
    public final void loadKeyMap(int slot, String spec) {
        Arrays.fill(events, -1);
        resetStrobe();
        InputStream in = KeyboardBase.class.getResourceAsStream(spec);
        if (in == null) {
            Log.warn("Keyboard", "no key map " + spec);
        } else {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                while ((line = r.readLine()) != null) {
                    String[] t = line.trim().split("\\s+");
                    if (t[0].equals("strobe") && t.length >= 3) {
                        setStrobe(Integer.decode(t[1]), Integer.decode(t[2]));
                    } else if (t.length >= 4 && !t[0].startsWith("//")) {
                        int col = (int) (long) Long.decode(t[2]);
                        if (ctrlKeys && t[1].equals("-1")) {
                            col = (col & 0xFF00FFFF) | (((col & 0x40) != 0 ? col & 0x1F : col & 0xFF) << 16);
                        }
                        mapKey(Integer.decode(t[0]), Integer.decode(t[1]), col, Integer.decode(t[3]));
                    }
                }
            } catch (IOException | NumberFormatException e) {
                Log.error("Keyboard", e);
            }
            Log.info("Keyboard", "port " + slot + " : " + spec);
        }
        reset(true);
    }

    public void reset(boolean all) {
        keyQueue.clear();
        romajiPending = 0;
    }

    /**
     * The lock and kana states reach the GUI through the return values of the toggles, so the
     * sink is not kept.
     */
    public final void setStatusSink(StatusSink sink) {
    }

    public final void exit() {
        keyQueue.clear();
    }

    /**
     * Queues a code for output.
     */
    protected final void emitCode(int code) {
        keyQueue.add(code);
    }

    /**
     * Kana mode reads the key's xcode letter as romaji and queues the kana codes. Keys
     * without a letter end the romaji and queue their code; '-' gives the long vowel mark.
     */
    protected final void typeRomaji(int event, int code) {
        final int letter = (event >>> 16) & 0xFF;
        if (letter < 'A' || letter > 'Z') {
            if (romajiPending == 'N') emitCode(0xDD);
            romajiPending = 0;
            emitCode(letter == '-' ? 0xB0 : code);
            return;
        }
        final int vowel = "AIUEO".indexOf(letter);
        if (vowel < 0) {
            if (romajiPending == 'N' && letter != 'Y') {
                // N before another consonant, and NN, give the kana N.
                emitCode(0xDD);
                romajiPending = letter == 'N' ? 0 : letter;
            } else if (letter == 'Y' && romajiPending > 0 && romajiPending < 0x100) {
                romajiPending = romajiPending << 8 | 'Y';
            } else {
                // A doubled consonant gives the small tsu.
                if (letter == romajiPending) emitCode(0xAF);
                romajiPending = letter;
            }
            return;
        }
        if (romajiPending > 0xFF) {
            emitKana(romajiPending >>> 8, 1);
            emitCode(SMALL_Y[vowel]);
        } else {
            emitKana(romajiPending, vowel);
        }
        romajiPending = 0;
    }

    private void emitKana(int consonant, int vowel) {
        final int row = ROWS.indexOf(consonant);
        if (row >= ROW_BASE.length) {
            emitCode(YW_CODES[row - ROW_BASE.length][vowel]);
        } else if (row >= 0) {
            emitCode(ROW_BASE[row] + vowel);
            if (row >= 9) emitCode(row == 13 ? 0xDF : 0xDE);
        } else {
            emitCode(0xB1 + vowel);
        }
    }
}
