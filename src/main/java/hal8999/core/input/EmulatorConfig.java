package hal8999.core.input;

/**
 * Marker for the emulator settings given to the on-screen keyboard.
 */
public interface EmulatorConfig
{
}
