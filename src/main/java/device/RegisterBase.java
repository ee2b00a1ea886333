/*
 * Holds level, value and control bytes, all 0xFF after reset. writeControl is the hook subclasses
 * override, and applyBitOp goes through it.
 */
package device;

/**
 * Порт с уровнем, значением и программируемым управляющим регистром.
 */
public class RegisterBase {

    protected int level;
    protected int value;
    protected int control;

    public RegisterBase() {
        init();
    }
    
    /**
     * Called from the constructor. Overriding it to do nothing lets a subclass reset after its own
     * fields are set.
     */
    protected void init() {
        reset();
    }

    public void reset() {
        level = 0xFF;
        value = 0xFF;
        control = 0xFF;
    }

    public final void setLevel(final int value) {
        level = value;
    }
    
    public final void setValue(final int value) {
        this.value = value;
    }
    
    public void writeControl(final int value) {
        control = value;
    }

    /**
     * For example, 0x07 sets bit 3; bytes with bit 7 set are ignored.
     */
    public final void applyBitOp(final int value) {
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
    
    public final int getValue() {
        return value;
    }
    
    public final int getControl() {
        return control;
    }
}
