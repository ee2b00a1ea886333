package hal8999.errors;

/**
 * Checked exception of the assembler: a source line it cannot encode. The message names the line.
 */
public class Resources extends Exception {

    public Resources(String message) {
        super(message);
    }
}
