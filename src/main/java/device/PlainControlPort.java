/*
 * Control port that only stores the control byte and reports it to the handler; reset just zeroes
 * it.
 */
package device;

/**
 * Порт, который просто хранит управляющее слово.
 */
public final class PlainControlPort extends ControlPort {

    public PlainControlPort () {
        reset();
    }

    @Override
    protected final void resetState () {
        control = 0;
    }

    

    public final void writeControl(final int value) {
        control = value;
        handler.controlChanged(value);
    }

}
