/*
 * Keyboard control port that keeps the whole control byte and reads matrix rows and the bus stop
 * bit as the base port does. It also copies the low three bits to palette entry 8.
 */
package device;

import hal8999.u80.display.ExtendedDisplay;
import hal8999.u80.display.PulseGenerator;

/**
 * Порт клавиатуры, который при записи управляющего слова
 * также задаёт запись палитры экрана.
 */
public final class ModeControlPort extends ControlPort {

    private ExtendedDisplay display;

    public ModeControlPort (PulseGenerator bus, ExtendedDisplay display) {
        this.display = display;
        super.bus = bus;
        // reset runs only after display and bus are set, as resetState uses both.
        reset();
    }

    @Override
    protected final void resetState() {
        control = 0;
        bus.reset();
        display.setPaletteEntry(8, 0);
    }

    public final void writeControl(final int value) {
        control = value;
        handler.controlChanged(value);
        level = owner.combineRows((value >>> 4) & 7);
        bus.stopped = (value & 0x80) != 0;
        display.setPaletteEntry(8, value & 7);
    }

}
