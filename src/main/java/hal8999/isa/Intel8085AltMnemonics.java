package hal8999.isa;

import hal8999.errors.Resources;

import java.io.IOException;
import java.util.HashMap;

/**
 * Adds the 8085 opcodes to the Zilog-style set: RIM and SIM keep their names; the undocumented
 * ones (flag 8) are SUB HL,BC (DSUB), SRA HL (ARHL), RL DE (RDEL), LD DE,HL+n (LDHI),
 * LD DE,SP+n (LDSI), LD (DE),HL (SHLX), LD HL,(DE) (LHLX), JP NX5,nn / JP X5,nn and RST V.
 */
public final class Intel8085AltMnemonics extends Intel8080AltMnemonics {

    /** Condition and restart names beyond the 8080 codes. */
    private static final String[] EXTRA = { "NX5", "X5", "V" };

    private static final HashMap<String, int[][]> OPS = new HashMap<String, int[][]>();

    static {
        put(OPS, "RIM", new int[][] { { 0x20, 0 } });
        put(OPS, "SIM", new int[][] { { 0x30, 0 } });
        put(OPS, "SUB", new int[][] { { 0x08, 8, 18, 16 } });
        put(OPS, "SRA", new int[][] { { 0x10, 8, 18 } });
        put(OPS, "RL", new int[][] { { 0x18, 8, 17 } });
        put(OPS, "LD", new int[][] { { 0x28, 8, 17, 0xA0000 | 18 }, { 0x38, 8, 17, 0xA0000 | 19 },
            { 0xD9, 8, 22, 18 }, { 0xED, 8, 18, 22 } });
        put(OPS, "JP", new int[][] { { 0xDD, 8, 32, 0x60000 }, { 0xFD, 8, 33, 0x60000 } });
        put(OPS, "RST", new int[][] { { 0xCB, 8, 34 } });
    }

    @Override
    protected final boolean encodeMnemonic(String name) throws Resources, IOException {
        if (super.encodeMnemonic(name)) return true;
        int[][] rows = OPS.get(name);
        return rows != null && encodeOperands(rows);
    }

    @Override
    protected final int registerCode(String name) {
        int code = super.registerCode(name);
        if (code == 0x010000)
            for (int i = 0; i < EXTRA.length; i++)
                if (EXTRA[i].equalsIgnoreCase(name.trim())) return 32 + i;
        return code;
    }
}
