package hal8999.i8080.disasm;

/**
 * The LED panel that the display-RAM scanner feeds: eight 7-segment digits.
 */
public interface FrameSink {
    int setDigits(int[] codes);

    void repaintNow();

    void drawDigits();

    void highlightDigit(int alt);

    void exit();

    boolean toggleFilter();

    int setDrive(int mode);
}
