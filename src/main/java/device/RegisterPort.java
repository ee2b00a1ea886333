/*
 * Register whose control byte's low three bits set palette entry 9.
 */
package device;

import hal8999.u80.display.ExtendedDisplay;

/**
 * Порт с программируемым регистром, который задаёт запись палитры экрана.
 */
public final class RegisterPort extends RegisterBase {

    private ExtendedDisplay display;

    public RegisterPort(ExtendedDisplay adapter) {
        display = adapter;
        reset();
    }
    
    @Override
    protected final void init() {}

    public final void reset() {
        level = 0xFF;
        value = 0xFF;
        writeControl(ExtendedDisplay.getInitialPaletteControl());
    }

    public final void writeControl(final int value) {
        control = value;
        display.setPaletteEntry(9, value&7);
    }
}
