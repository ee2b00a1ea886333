package hal8999.i8080.disasm;

/**
 * Texts of the trace log.
 */
public final class Resources {
    /** blanks[0] separates a log label from the line. */
    static final String[] blanks = { " " };
}
