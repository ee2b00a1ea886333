package device;

import hal8999.u80.display.BasicStationDisplay;
import hal8999.u80.display.ExtendedDisplay;

/**
 * Последовательный порт, значение которого также задаёт цвет экрана.
 */
public final class LatchPortState extends PortState {
    
    private ExtendedDisplay latch;

    public LatchPortState(ExtendedDisplay display) {
        device = display;
        latch = display;
        reset();
    }

    public final void reset() {
        level = 0;
        // Starts from the initial colour base rather than 255, and setValue also sets the colour base.
        setValue(ExtendedDisplay.getInitialColorBase());
        writeControl(BasicStationDisplay.getInitialControl());
    }
    
    public final void setValue(int v) {
        value = v;
        // Keyboard row updates use setValueAt, which skips this override, so only explicit writes
        // change the colour base.
        latch.setColorBase(v);
    }
}
