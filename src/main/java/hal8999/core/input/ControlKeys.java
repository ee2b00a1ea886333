package hal8999.core.input;

/**
 * Receives the keys of the on-screen keyboard that are not in the key matrix: RESET-type and NMI
 * keys by negative id, and the extended keys.
 */
public interface ControlKeys {
    void setControlKey(int id, boolean down);

    void setExtendedKey(int id, boolean down);

    void clear();
}
