package hal8999.u80.sound;

/**
 * A board on the PPI of the keyboard port. This base is the "Null Board": it ignores the port and
 * stays silent. The sound boards override the latch, the sample steps and their parameters.
 */
public class ControlHandler {

    /**
     * Port B write.
     */
    public void valueChanged(int v) {
    }

    /**
     * Port C write, also through a bit set/reset.
     */
    public void controlChanged(int v) {
        setOutputMask(v);
    }

    public void setOutputMask(int ppiPort) {
    }

    public void reset() {
    }

    public int readLeft() {
        return 0;
    }

    public int readRight() {
        return 0;
    }

    /**
     * id 0 is the volume, id 1 the low-pass filter, each 0 to 5.
     */
    public void setParameter(int id, int v) {
    }

    /**
     * The menu label of parameter id, or null where the board has none.
     */
    public String getParameterName(int id) {
        return null;
    }
}
