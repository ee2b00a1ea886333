/*
 * Keyboard control port that keeps the whole control byte and reads matrix rows picked by bits
 * 4-6. It reports bit 7 to the interrupt sink as device ready, and reset clears both.
 */
package device;

/**
 * Порт клавиатуры, бит 7 управляющего слова которого
 * сообщает о готовности устройства.
 */
public final class TimerControlPort extends ControlPort {
    
    private InterruptBase sink;
    
    public TimerControlPort (InterruptBase ctrl) {
        sink = ctrl;
        reset();
    }
    
    @Override
    protected final void resetState() {
        control = 0;
        sink.setDeviceReady(false);
    }

    public final void writeControl(final int value) {
        control = value;
        handler.controlChanged(value);
        level = owner.combineRows((value >>> 4) & 7);
        sink.setDeviceReady((value & 0x80) == 0x80);
    }
}
