package hal8999.i8080.disasm;

import hal8999.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The memory bus a Cpu drives. Each hook is one machine cycle; the memory maps count the wait
 * states of the cycles themselves, so the cpu never adds them.
 */
public abstract class Memory {
    /** Opcode fetch (M1). */
    protected abstract int fetch(int address);

    /** Any other read: operand bytes, data and stack pops. */
    protected abstract int read(int address);

    protected abstract void write(int address, int data);

    /** Read with no side effect and no wait. */
    protected abstract int peek(int address);

    /** A machine cycle with no data transfer: interrupt acknowledge or an internal cycle. */
    protected abstract void idleCycle();

    /** The bus while the cpu is halted. */
    protected abstract void haltCycle();

    /**
     * Skips offset bytes of the file at path, then reads up to length bytes into dest from start;
     * a short file leaves the rest of dest untouched. A null path loads nothing, and a null label
     * loads silently.
     */
    public static void loadFile(String label, int[] dest, int start, int length, String path,
            long offset) {
        if (path == null) return;
        if (label != null) Log.logLoad(label, new File(path));
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            in.skipNBytes(offset);
            byte[] data = in.readNBytes(length);
            for (int i = 0; i < data.length; ++i)
                dest[start + i] = data[i] & 0xff;
        }
        catch (IOException e) {
            if (label != null) Log.error(label, e);
        }
        finally {
            if (in != null) try {
                in.close();
            }
            catch (IOException e) {
                if (label != null) Log.warn(label, e);
            }
        }
    }
}
