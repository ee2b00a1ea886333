package hal8999.isa.i8080.disasm;

import hal8999.util.Log;

/**
 * Blocks and hex dumps for the debugger views.
 */
public final class DumpUtil {

    private DumpUtil() {
    }

    /** A block for length bytes read from address; the block is indexed from 0. */
    public static int[] allocBlock(int address, int length) {
        return new int[length];
    }

    /**
     * Rows of 16 bytes from data[start], printed at origin + index. Style 0 adds a character
     * column; style bit 0 leaves it out.
     */
    public static String hexDump(int[] data, int start, int origin, int length, int style) {
        boolean chars = (style & 1) == 0;
        StringBuffer buffer = new StringBuffer("addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F");
        buffer.append(chars ? " : 0123456789ABCDEF\n" : "\n");
        int end = start + length;
        for (int pos = start; pos < end; pos += 16) {
            buffer.append(Log.hex(origin + pos, 2)).append(" :");
            StringBuffer text = new StringBuffer(" : ");
            for (int i = pos; i < pos + 16; i++) {
                if (i < end) {
                    int b = data[i] & 0xFF;
                    buffer.append(' ').append(Log.hex(b, 1));
                    text.append((b >= 0x20 && b < 0x7F) ? (char) b : '.');
                } else {
                    buffer.append("   ");
                }
            }
            if (chars) buffer.append(text);
            buffer.append('\n');
        }
        return buffer.toString();
    }
}
