/*
 * Control port that stores the whole control byte and copies its low three bits to palette entry
 * 8; reset sets that entry to 0.
 */
package device;

import hal8999.u80.display.ExtendedDisplay;

/**
 * Порт, управляющее слово которого задаёт запись палитры экрана.
 */
public final class LatchControlPort extends ControlPort {
    
    private ExtendedDisplay display;
    
    public LatchControlPort (ExtendedDisplay display) {
        this.display = display;
        // Runs after display is assigned, because resetState writes to it.
        reset();
    }
    
    @Override
    protected final void resetState() {
        control = 0;
        display.setPaletteEntry(8, 0);
    }

    public final void writeControl(final int value) {
        control = value;
        handler.controlChanged(value);
        display.setPaletteEntry(8, value&7);
    }

}
