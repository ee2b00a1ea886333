package device;

import hal8999.u80.display.MediaCodec;
import hal8999.u80.display.PulseGenerator;
import hal8999.u80.sound.ControlHandler;

/**
 * Параллельный порт клавиатуры: уровни строк матрицы, значение и управляющее слово.
 */
public class ControlPort {

    /**
     * Must be attached before writeControl or getControl, which call back into it.
     */
    protected KeyboardController owner;
    protected PulseGenerator bus;
    protected ControlHandler handler;
    
    protected int level;
    public int value;
    protected int control;


    protected ControlPort() {}

    public ControlPort(PulseGenerator bus) {
        this.bus = bus;
        reset();
    }

    public ControlPort(PulseGenerator bus, MediaCodec adapter) {
        this.bus = bus;
        this.listener = adapter;
        reset();
    }

    public final void attach(KeyboardController ctrl) {
        owner = ctrl;
    }

    public final void reset () {
        level = 0;
        value = 0;
        resetState();
    }

    protected void resetState() {
        control = 0;
        bus.reset();
    }

    public final void setLevel(final int value) {
        level = value;
    }

    public final void setValue(final int value) {
        this.value = value;
        // The handler must be bound with bindHandler before the first value or control write.
        handler.valueChanged(value);
        if (listener != null) {
            listener.write(value);
        }
        if (filter == null) return;
        // Bits 0-1 are replaced with joystick bits read from the low five bits of the value; bits
        // 2-7 are kept.
        control = (control & 0xFC) | filter.readJoystickBits(value & 0x1F);
    }
    
    public void writeControl(final int value) {
        // Only the upper nibble is stored; the low status bits (strobe, latch) are kept. Bits 4-6
        // select rows for combineRows, active low, and bit 7 set stops the bus pulses.
        control = (control & 0x0F) | (value & 0xF0);
        handler.controlChanged(value);
        level = owner.combineRows((value >>> 4) & 7);
        bus.stopped = (value & 0x80) != 0;
    }

    public final void applyBitOp(final int value) {
        // With bit 7 clear, bits 1-3 give a bit number and bit 0 its new state. Example: 0x0B sets
        // bit 5. The change goes through writeControl, so its side effects run.
        if ((value & 0x80) == 0) {
            final int mask = (1 << ((value >>> 1) & 7));
            if ((value & 0x01) == 0) {
                writeControl(control & ~mask);
            } else {
                writeControl(control | mask);
            }
        }
    }
    
    public final int getLevel() {
        return level;
    }
    
    /**
     * Используется без последовательного порта.
     */
    public final void setStrobeOn(final int value) {
        this.value = value;
        control |= 0x01;
    }
    
    /**
     * Используется без последовательного порта.
     */
    public final void loadState (final int value, boolean kana) {
        this.value = value;
        if (kana) {
            // With kana, bits 0 and 1 are set; otherwise bit 1 is cleared and bit 0 set.
            control |= 0x03;
        } else {
            control = (control & 0xFD) | 0x01;
        }
    }

    public final int getControl() {
        // Polling the control word loads the next queued code when the keyboard is idle.
        owner.autoRepeatIfNoSerial();
        return control;
    }

    /**
     * Используется без последовательного порта.
     */
    public final void clearOutputBit() {
        control &= 0xFE;
    }

    /**
     * Используется без последовательного порта.
     */
    public final void setLatchFlag(final boolean f) {
        // Bit 1 is the latch flag.
        control = f ? (control | 0x02) : (control & 0xFD);
    }
    

    // =======================    Drive Hardware   ===========================

    private MediaCodec listener;
    Joystick filter;

    public final ControlHandler bindHandler (ControlHandler h) {
        handler = h;
        return h;
    }

}
