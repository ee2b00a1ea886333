package hal8999.u80.sound;

import hal8999.util.Log;
import hal8999.util.OptionList;

/**
 * Applies the debug/trace list to the sound side of the machines whose PPI carries the sound
 * boards: item 6, "Trace : (SOUND)", active low as the list's other bits.
 */
public final class FirmwareLoader {

    private static final int SOUND_TRACE = 1 << 6;

    // The callers hand over only the debug/trace list and keep no result, so this reports the
    // sound trace switch.
    public static void applySoundTrace(OptionList options) {
        if ((options.value & SOUND_TRACE) == 0) {
            Log.debug("Sound[TRACE]", true);
        }
    }
}
