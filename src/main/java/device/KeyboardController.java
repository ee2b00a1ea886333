/*
 * Models a keyboard as active-low row bytes in matrix: a press clears a column bit and a release
 * sets it. It dispatches packed events built by mapKey. Matrix events change rows, and modifier
 * events set keyDown. Character events go to the serial port through writeDataPort or to the
 * parallel port through writeDataPortB. startRepeat presents queued codes when a port reads its
 * control byte, and tick retires them over two counted delays.
 */
package device;

import hal8999.u80.Config;
import hal8999.util.Log;
import hal8999.util.OptionList;

import java.util.Arrays;

/**
 * Эмулирует клавиатуру: матрицу клавиш и привязку символов к клавишам ПК
 * с настройкой для различных раскладок. Работает через параллельный порт
 * и, если он есть, через последовательный.
 */
public final class KeyboardController extends KeyboardBase {

    /**
     * Any id other than 0-3 leaves opts null and returns null.
     */
    public static final OptionList createOptions (int id) {
        OptionList opts = null;
        switch (id) {
            case 0: 
                final int[] rates = {250, 300, 375, 500, 750, 1500, 3000};
                opts = new OptionList(rates, "", " cpm", 500);
                break;
            case 1:
                String[] pnames = {"SHIFT Lock", null, "KANA Lock", "KANA(Symbol) Lock"};
                int[] values = {0, -1, 2, 3};
                opts = new OptionList(pnames, values, 0xFF);
                break;
            case 2:
                String[] hnames = {"SHIFT Lock", "CTRL Lock", "KANA Lock", null};
                int[] hvals = {0, 1, 2, -3};
                opts = new OptionList(hnames, hvals, 0xFF);
                break;
            case 3:
                final int[] speeds = {5, 10, 20};
                opts = new OptionList(speeds, "", " shots/sec", -10);
        }
        return opts;
    }


    /**
     * Логические уровни строк матрицы клавиш
     */
    private int[] matrix;
    /**
     * Down flags of the modifier keys (SHIFT/CTRL/KANA/SYM).
     */
    private boolean[] keyDown;
    /**
     * Lock flags for the same modifiers; every output path treats a modifier as active when it is
     * held or locked.
     */
    private boolean[] latched;
    /**
     * Parallel control port.
     */
    private ControlPort port;
    private PortState serial;
    /**
     * Per key index, packed codes: byte 0 plain, byte 1 SHIFT, byte 2 KANA or CTRL, byte 3 SYM. It
     * is null without lock options and a serial port, and then mapKey drops character and modifier
     * mappings and the queue is never read.
     */
    private int[] keyCodes;
    /**
     * Output methods send a code only when it differs from this. Releases and reset zero it so the
     * same key can be sent again.
     */
    private int lastOutput;
    private boolean kanaMode;
    private int repeatDelay;
    private int repeatCounter;
    /**
     * 0 is idle, 1 means a queued code is shown, and 2 means the code is retired and the parallel
     * latch flag waits to be restored. repeatCounter counts each stage down from repeatDelay.
     */
    private int repeatState;
    /**
     * Ticks until the bit at strobeRow and strobeMask toggles; 0 when stopped.
     */
    private int strobeCounter;
    private int strobeRow;
    private int strobeMask;
    

    /**
     * Creates an instance of {@link KeyboardController}.
     * 
     * @param port реализация параллельного порта контроллера
     */
    public KeyboardController (Config config, ControlPort port) {
        super(config, 0xC0, 0xD);
        if (config.lockOptions == null) {
            keyDown = new boolean[1];
        } else {
            // коды символов для клавиш, привязанных к символам
            keyCodes = new int[0x400];
            lastOutput = 0;
            keyDown = new boolean[4];
            latched = new boolean[4];
        }
        init(config, port, 0);
    }

    /**
     * Creates an instance of {@link KeyboardController}.
     * 
     * @param port реализация параллельного порта контроллера
     * @param ser реализация последовательного порта контроллера
     */
    public KeyboardController (Config config, ControlPort port, PortState ser) {
        super(config, 0x80, 0xA);
        serial = ser;
        keyCodes = new int[0x400];
        lastOutput = 0;
        keyDown = new boolean[4];
        latched = new boolean[4];
        // Lets the serial port call autoRepeatIfIdle when its control byte is read.
        ser.owner = this;
        init(config, port, 1);
    }

    private void init (Config config, ControlPort port, int serialRows) {
        // Zero-filled, so every key reads as pressed until reset(true) fills the rows with 0xFF.
        matrix = new int[4+serialRows];
        port.attach(this);
        this.port = port;
        loadKeyMap(0, config.pcKeyMaps[0]);
    }

    /**
     * Only a full reset releases all matrix keys and held modifiers; latched flags survive every
     * reset.
     */
    public final void reset (boolean all) {
        super.reset(all);
        repeatCounter = 0;
        repeatState = 0;
        if (all) {
            Arrays.fill(matrix, 0xFF);
            Arrays.fill(keyDown, false);
            Log.info("Keyboard", "CLEAR");
        }
        lastOutput = 0;
    }
    
    /**
     * Считывает логическое состояние строк по значению столбцов.
     * Учитывает замыкание строк через одновременно нажатые клавиши.
     */
    public final int combineRows (int col) {
        // Bits 0-2 of col pick rows 0-2, active low. Picked rows are ANDed in, then any row that
        // shares a low bit with the result is merged too, until nothing changes. Example: col 6
        // picks row 0, with matrix[0]=0xFE, matrix[1]=0xFC and matrix[2]=0xFF. n is 0xFE;
        // 0xFE|0xFC is not 0xFF, so n becomes 0xFC, and the next pass keeps it. col 7 picks
        // nothing and gives 0xFF.
        int n = 0xFF;
        for (int k = 0; k < 3; k++) {
            if ((col & 1) == 0) {
                n &= matrix[k];
                int l;
                do {
                    l = n;
                    if ((n | matrix[0x0]) != 0xFF) {
                        n &= matrix[0x0];
                    }
                    if ((n | matrix[0x1]) != 0xFF) {
                        n &= matrix[0x1];
                    }
                    if ((n | matrix[0x2]) != 0xFF) {
                        n &= matrix[0x2];
                    }
                } while (n != l);
            }
            col >>>= 1;
        }
        return n;
    }
    
    /**
     * Без последовательного порта выдаёт следующий код из очереди,
     * если он ещё не выдаётся.
     */
    public final void autoRepeatIfNoSerial () {
        // Called from ControlPort.getControl. It acts only on a parallel-only keyboard with
        // character codes and only when no stage runs.
        if (keyCodes != null && serial == null && repeatState <= 0 && !keyQueue.isEmpty()) {
            startRepeat();
        }
    }

    public final void autoRepeatIfIdle () {
        if (keyCodes != null && repeatState <= 0 && !keyQueue.isEmpty()) {
            startRepeat();
        }
    }


    /**
     * The row is in bits 8-15 and the column mask in bits 0-7. The strobe key clears its bit and
     * starts a countdown only when none runs, leaving later toggles to tick. combineRows reads
     * rows 0-2 later. Row 3 goes straight to port.value, skipping setValue and its handler, and
     * row 4 goes to the serial port.
     */
    private void pressKey (int code) {
        final int row = code >>> 8;
        final int mask = code & 0xFF;
        if (strobeEnabled && row == strobeRow && mask == strobeMask) {
            if (strobeCounter == 0) {
                matrix[row] &= ~mask;
                strobeCounter = strobeDelay;
            }
            return;
        }
        matrix[row] &= ~mask;
        if (row < 3) return;
        if (row == 3) {
            port.value = matrix[3];
        } else {
            serial.setValueAt(matrix[4]);
        }
    }

    private void release (int code) {
        final int row = code >>> 8;
        final int mask = code & 0xFF;
        if (strobeEnabled && row == strobeRow && mask == strobeMask) {
            strobeCounter = 0;
        }
        matrix[row] |= mask;
        if (row < 3) return;
        if (row == 3) {
            port.value = matrix[3];
        } else {
            serial.setValueAt(matrix[4]);
        }
    }
    
    private void clearStrobe() {
        lastOutput = 0;
        port.clearOutputBit();
    }


    /**
     * Выбирает код символа по нажатым и зафиксированным модификаторам
     * и выдаёт его в последовательный порт.
     */
    private void writeDataPort (final int code, final int value) {
        // SYM picks byte 3. KANA picks byte 3 with SHIFT, else byte 2. SHIFT alone picks byte 1;
        // otherwise byte 0 is used. Example: value 0x44332211 with only SHIFT held gives 0x22.
        // Outside kana mode, serial.setLevel, which raises its data-ready bit, runs only when the
        // code changed.
        int v;
        if (keyDown[3] || latched[3]) {
            v = value >>> 24;
        } else if (keyDown[2] || latched[2]) {
            v = (keyDown[0] || latched[0]) ? (value >>> 24) : ((value >>> 16) & 0xFF);
        } else if (keyDown[0] || latched[0]) {
            v = (value>>> 8) & 0xFF;
        } else {
            v = value & 0xFF;
        }
        // With SHIFT, the picked byte is sent only when the event's bits 16 and up exceed 0x1F;
        // otherwise the plain byte is sent.
        if (kanaMode) {
            if (keyDown[0] || latched[0]) {
                if ((code >>> 16) > 0x1F) {
                    emitCode(v);
                } else {
                    emitCode(value & 0xFF);
                }
                romajiPending = 0;
            } else {
                typeRomaji(code, v);
            }
        } else {
            final int old = lastOutput;
            lastOutput = v;
            if (old != v) serial.setLevel(lastOutput);
        }
    }

    /**
     * CTRL picks byte 2, SHIFT byte 1, else byte 0. Outside kana mode, setStrobeOn runs only when
     * the code changed.
     */
    private void writeDataPortB (final int code, final int value) {
        int v;
        if (keyDown[1] || latched[1]) {
            v = (value >>> 16) & 0xFF;
        } else if (keyDown[0] || latched[0]) {
            v = (value >>> 8) & 0xFF;
        } else {
            v = value & 0xFF;
        }
        if (kanaMode) {
            // Events mapped with 0xFF in bits 16-23, or with SHIFT or CTRL active, are emitted
            // with bit 7 cleared; others go through typeRomaji.
            if (((code & 0x00FF0000) == 0x00FF0000) ||
                    keyDown[0] || latched[0] || keyDown[1] || latched[1]) {
                emitCode(v & 0x7F);
                romajiPending = 0;
            } else {
                typeRomaji(code, v);
            }
        } else {
            final int old = lastOutput;
            lastOutput = v;
            if (old != v) port.setStrobeOn(lastOutput);
        }
    }

    protected final int translateKey (int code) { return code; }


    /**
     * Stage 1 and its countdown are set before the zero test, so a 0 entry still waits a full
     * delay before tick removes it.
     */
    private void startRepeat() {
        int code = keyQueue.keys[keyQueue.head] == -1 ? -1 : keyQueue.keys[keyQueue.head];
        // Начинаем паузу
        repeatCounter = repeatDelay;
        repeatState = 1;
        if (code == 0) return;
        lastOutput = code;
        if (serial != null) {
            serial.setLevel(code);
        } else {
            // Codes 0xA1-0xDF set control bit 1. For example, 0xB1 sets bits 0 and 1, while 0x41
            // sets bit 0 and clears bit 1.
            port.loadState(code, 0xA0 < code && code < 0xE0);
        }
    }

    public final void tick() {
        if (repeatCounter > 0 && --repeatCounter <= 0) {
            switch (repeatState) {
                case 1: {
                    // Пауза закончилась, удаляем выданный код из очереди
                    lastOutput = 0;
                    // head wraps with & 0xFF, so the queue has 256 slots. An empty head slot (-1)
                    // is left in place and head does not move.
                    if (keyQueue.keys[keyQueue.head] != -1) {
                        keyQueue.keys[keyQueue.head] = -1;
                        keyQueue.head = (keyQueue.head + 1) & 0xFF;
                        keyQueue.decrementCount();
                    }
                    // Завершаем strobe 
                    repeatCounter = repeatDelay;
                    repeatState = 2;
                    if (serial == null) {
                        port.clearOutputBit();
                    }
                    break;
                }
                case 2:
                    if (serial == null) {
                        port.setLatchFlag(latched[2] || keyDown[2]);
                    }
                    repeatState = 0;
                    break;
            }
        }
        // The counter is 0 here, so += re-arms it and the strobe bit flips every strobeDelay ticks
        // while held. Rows below 3 need no push because combineRows reads them.
        if (strobeCounter > 0 && --strobeCounter <= 0) {
            matrix[strobeRow] ^= strobeMask;
            if (strobeRow == 3) {
                port.value = matrix[3];
            } else if (strobeRow == 4) {
                serial.setValueAt(matrix[4]);
            }
            strobeCounter += strobeDelay;
        }
    }
    
    public final void setRepeatRate (int rate) {
        // Rate 500 gives 36 ticks per stage, so each queued code takes 72 ticks, and rate 250
        // gives 72 per stage. A rate of 0 throws ArithmeticException.
        repeatDelay = 18000 / rate;
    }

    // --------------   Keyboard Driver Map Strategy support   -----------------
    
    protected final void resetStrobe() {
        setStrobe(0, 0);
    }

    /**
     * Bit 3 gives mask 0x08; bits 8 to 31 give mask 0, which matches no key.
     */
    protected final void setStrobe (int row, int bit) {
        strobeRow = row;
        strobeMask = (1 << bit) & 0xFF;
    }
    
    /**
     * An event holds the column mask in bits 0-7, the row in bits 8-15 and xcode from bit 16; row
     * 2, column 5, xcode 0 gives 0x0220. Row -1 makes a character key and stores col as packed
     * codes in keyCodes. Row -2 makes a modifier with low byte col+1, so col 0-3 gives
     * 0xFF01-0xFF04. Other out-of-range rows and columns outside 0-7 are ignored.
     */
    protected final void mapKey(int i, int row, int col, int xcode) {
        if (row < -2 || row >= matrix.length) return;
        if ((row & 0xFF) == 0xFF) {
            if (keyCodes == null) return;
            events[i] = 0xFF00 | (xcode << 16);
            keyCodes[i] = col;
        } else if ((row & 0xFF) == 0xFE) {
            if (keyCodes == null) return;
            events[i] = 0xFF00 | (xcode << 16) | (col+1);
        } else if (col >= 0 && col <= 7) {
            events[i] = (row << 8) | (1 << col) | (xcode << 16);
        }
    }
    
    // --------------   Key event bindings   -----------------
    
    public final boolean onKeyDown (int index) {
        int code;
        if ((code=events[index]) == -1) {
            return false;
        }
        final int event = code;
        code &= 0xFFFF;
        if (code < 0xff00) {
            pressKey(code);
            return true;
        }
        switch (code) {
            case 0xFF00:
                if (serial != null) {
                    writeDataPort(event, keyCodes[index]);
                } else {
                    writeDataPortB(event, keyCodes[index]);
                }
                return true;
            // KANA also raises the parallel latch flag, then falls through to set its down flag.
            case 0xFF03:
                if (serial == null) {
                    port.setLatchFlag(true);
                }
            case 0xFF01:
            case 0xFF02:
            case 0xFF04:
                // The index is the low byte minus 1, so 0xFF01 sets keyDown[0] and 0xFF04 sets
                // keyDown[3].
                keyDown[(code|0xFF00) - 0xFF00 - 1] = true;
                return true;
        }
        return false;
    }

    public final boolean onKeyUp (int index) {
        int code;
        if ((code=events[index]) == -1) {
            return false;
        }
        code &= 0xFFFF;
        if (code < 0xff00) {
            release(code);
            return true;
        }
        switch (code) {
            case 0xFF00:
                // In kana mode the release is ignored. Otherwise lastOutput is zeroed so the same
                // character sends again on the next press.
                if (kanaMode) {
                    return true;
                }
                if (serial != null) {
                    lastOutput = 0;
                } else {
                    clearStrobe();
                }
                return true;
            case 0xFF03:
                if (serial == null) {
                    port.setLatchFlag(latched[2]);
                }
            case 0xFF01:
            case 0xFF02:
            case 0xFF04:
                keyDown[(code|0xFF00) - 0xFF00 - 1] = false;
                return true;
        }
        return false;
    }

    /**
     * Like onKeyDown, but the event comes from bits 0-23 of keyWord and the packed codes from bits
     * 24 up, instead of a lookup by index.
     */
    public final void pressKeyWord (final long keyWord) {
        final int code = (int)(keyWord & 0x00FFFFFF);
        final int rIx = code & 0xFFFF;
        if (rIx < 0xff00) {
            pressKey(rIx);
            return;
        }
        switch (rIx) {
            case 0xFF00:
                if (serial != null) {
                    writeDataPort(code, (int)(keyWord >>> 24));
                } else {
                    writeDataPortB(code,(int)(keyWord >>> 24));
                }
                break;
            case 0xFF03:
                if (serial == null) {
                    port.setLatchFlag(true);
                }
            case 0xFF01:
            case 0xFF02:
            case 0xFF04:
                keyDown[(rIx|0xFF00) - 0xFF00 - 1] = true;
                break;
        }
    }

    public final void releaseKeyWord (final long keyWord) {
        final int code = (int)(keyWord & 0x00FFFFFF);
        final int rIx = code & 0xFFFF;
        if (rIx < 0xff00) {
            release(rIx);
            return;
        }
        switch (rIx) {
            case 0xFF00:
                if (kanaMode) {
                    break;
                }
                if (serial != null) {
                    lastOutput = 0;
                } else {
                    clearStrobe();
                }
                break;
            case 0xFF03:
                if (serial == null) {
                    port.setLatchFlag(latched[2]);
                }
            case 0xFF01:
            case 0xFF02:
            case 0xFF04:
                keyDown[(rIx|0xFF00) - 0xFF00 - 1] = false;
                break;
        }
    }

    /**
     * Returns the new lock state. On a parallel-only keyboard, toggling KANA sets the latch flag
     * from the new lock state or the held key, since !latched[2] is read before the flip.
     */
    public final boolean toggleLatch(int which) {
        if (serial == null && which == 2) {
            port.setLatchFlag(!latched[2] || keyDown[2]);
        }
        return (latched[which] = !latched[which]);
    }
    
    public final boolean toggleKanaMode() {
        kanaMode = !kanaMode;
        return kanaMode;
    }
}
