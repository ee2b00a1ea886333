/*
 * Serial side of the keyboard: setLevel stores a code and raises control bit 0x20. getLevel and a
 * bit-op byte with bit 7 set clear that bit, so it marks unread data. getControl first lets the
 * keyboard present a queued code. writeControl forwards each full control byte to the display's
 * bank and mask.
 */
package device;

import hal8999.u80.display.BasicStationDisplay;

/**
 * Последовательный порт клавиатуры: принятый код, значение строки матрицы
 * и управляющее слово.
 */
public class PortState {

    private int control;
    protected int level;
    protected int value;
    protected BasicStationDisplay device;
    KeyboardController owner;

    protected PortState() {}
    
    public PortState (BasicStationDisplay adapter) {
        device = adapter;
        reset();
    }
    
    public void reset() {
        level = 0;
        value = 255;
        writeControl(BasicStationDisplay.getInitialControl());
    }

    public final void setLevel (int value) {
        level = value;
        control |= 0x20;
    }
    
    public void setValue (int value) {
        this.value = value;
    }
    
    public final void writeControl(int value) {
        control = value;
        device.updateBankAndMask(value);
    }
    
    /**
     * When bit 7 is clear, bits 1-3 pick a control bit and bit 0 sets or clears it; e.g. 0x0B sets
     * bit 5 (0x20).
     */
    public final void applyBitOp (int value) {
        if ((value & 0x80) == 0) {
            int mask = 1 << ((value >>> 1) & 7);
            if ((value & 1) == 0) {
                writeControl(control & ~mask);
            } else {
                writeControl(control | mask);
            }
            return;
        }
        control &= ~0x20;
    }

    public final int getLevel() {
        control &= ~0x20;
        return level;
    }
    
    public final int getValue() {
        return value;
    }
    
    public final void setValueAt(int v) {
        value = v;
    }
    
    public final int getControl() {
        owner.autoRepeatIfIdle();
        return control;
    }

}
