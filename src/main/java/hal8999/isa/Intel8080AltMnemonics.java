package hal8999.isa;

import hal8999.errors.Resources;

import java.io.IOException;
import java.util.HashMap;

/**
 * Zilog-style names for the 8080 opcodes (assembler type 4): LD, EX, ADD A,r, JP cc,nn, (HL) for
 * M and so on. Rows are built by rule, one table per mnemonic, in the same {opcode, flags,
 * expected...} layout as Intel8080Mnemonics.
 */
public class Intel8080AltMnemonics extends MnemonicTableBase {

    /** Codes 0-7 B C D E H L (HL) A, as in the Intel tables. */
    static final int[] R = { 0, 1, 2, 3, 4, 5, 6, 7 };
    /** BC DE HL SP (16-19); AF is 20, (BC) 21, (DE) 22, (SP) 23. */
    static final int[] RR = { 16, 17, 18, 19 };
    static final int[] QQ = { 16, 17, 18, 20 };
    /** NZ Z NC C PO PE P M; C is the register code of C. */
    static final int[] CC = { 24, 25, 26, 1, 28, 29, 30, 31 };
    private static final String[] NAMES = { "B", "C", "D", "E", "H", "L", "(HL)", "A", null, null, null, null, null,
            null, null, null, "BC", "DE", "HL", "SP", "AF", "(BC)", "(DE)", "(SP)", "NZ", "Z", "NC", null, "PO", "PE", "P", "M" };

    private static final HashMap<String, int[][]> OPS = new HashMap<String, int[][]>();

    /** One row per code: opcode base + i*step, columns where -1 stands for codes[i]. */
    static int[][] rows(int base, int step, int[] codes, int... columns) {
        int[][] rows = new int[codes.length][];
        for (int i = 0; i < codes.length; i++) {
            rows[i] = new int[columns.length + 2];
            rows[i][0] = base + i * step;
            for (int j = 0; j < columns.length; j++)
                rows[i][j + 2] = (columns[j] == -1) ? codes[i] : columns[j];
        }
        return rows;
    }

    static int[][] join(int[][]... tables) {
        int n = 0;
        for (int[][] t : tables)
            n += t.length;
        int[][] all = new int[n][];
        n = 0;
        for (int[][] t : tables)
            for (int[] row : t)
                all[n++] = row;
        return all;
    }

    static void put(HashMap<String, int[][]> map, String name, int[][]... tables) {
        int[][] old = map.get(name);
        map.put(name, (old == null) ? join(tables) : join(old, join(tables)));
    }

    static {
        int[][] moves = new int[63][];
        for (int d = 0, n = 0; d < 8; d++)
            for (int s = 0; s < 8; s++)
                if (d != 6 || s != 6) moves[n++] = new int[] { 0x40 + d * 8 + s, 0, d, s };
        put(OPS, "LD", moves, rows(0x06, 8, R, -1, 0x50000), rows(0x01, 16, RR, -1, 0x60000), new int[][] {
            { 0x0A, 0, 7, 21 }, { 0x1A, 0, 7, 22 }, { 0x02, 0, 21, 7 }, { 0x12, 0, 22, 7 },
            { 0x3A, 0, 7, 0x80000 }, { 0x32, 0, 0x80000, 7 }, { 0x2A, 0, 18, 0x80000 },
            { 0x22, 0, 0x80000, 18 }, { 0xF9, 0, 19, 18 } });
        put(OPS, "PUSH", rows(0xC5, 16, QQ, -1));
        put(OPS, "POP", rows(0xC1, 16, QQ, -1));
        put(OPS, "EX", new int[][] { { 0xEB, 0, 17, 18 }, { 0xE3, 0, 23, 18 } });
        // ADD ADC SUB SBC AND XOR OR CP: r at 80h + i*8, n at C6h + i*8; ADD, ADC and SBC name A first.
        String[] alu = { "ADD", "ADC", "SUB", "SBC", "AND", "XOR", "OR", "CP" };
        for (int i = 0; i < alu.length; i++) {
            if (i == 0 || i == 1 || i == 3) put(OPS, alu[i], rows(0x80 + i * 8, 1, R, 7, -1), rows(0xC6 + i * 8, 0, new int[1], 7, 0x50000));
            else put(OPS, alu[i], rows(0x80 + i * 8, 1, R, -1), rows(0xC6 + i * 8, 0, new int[1], 0x50000));
        }
        put(OPS, "ADD", rows(0x09, 16, RR, 18, -1));
        put(OPS, "INC", rows(0x04, 8, R, -1), rows(0x03, 16, RR, -1));
        put(OPS, "DEC", rows(0x05, 8, R, -1), rows(0x0B, 16, RR, -1));
        put(OPS, "JP", rows(0xC3, 0, new int[1], 0x60000), rows(0xC2, 8, CC, -1, 0x60000), new int[][] { { 0xE9, 0, 6 } });
        put(OPS, "CALL", rows(0xCD, 0, new int[1], 0x60000), rows(0xC4, 8, CC, -1, 0x60000));
        put(OPS, "RET", new int[][] { { 0xC9, 0 } }, rows(0xC0, 8, CC, -1));
        put(OPS, "RST", rows(0xC7, 8, new int[] { 0x90000, 0x90008, 0x90010, 0x90018, 0x90020, 0x90028, 0x90030, 0x90038 }, -1));
        put(OPS, "IN", new int[][] { { 0xDB, 0, 7, 0x70000 } });
        put(OPS, "OUT", new int[][] { { 0xD3, 0, 0x70000, 7 } });
        String[] single = { "NOP", "RLCA", "RRCA", "RLA", "RRA", "DAA", "CPL", "SCF", "CCF", "HALT", "DI", "EI" };
        int[] codes = { 0x00, 0x07, 0x0F, 0x17, 0x1F, 0x27, 0x2F, 0x37, 0x3F, 0x76, 0xF3, 0xFB };
        for (int i = 0; i < single.length; i++)
            put(OPS, single[i], new int[][] { { codes[i], 0 } });
    }

    @Override
    protected boolean encodeMnemonic(String name) throws Resources, IOException {
        int[][] rows = OPS.get(name);
        return rows != null && encodeOperands(rows);
    }

    /**
     * The names of NAMES give their index; "(value)" gives 0x020000, "reg+value" gives 0x030000 |
     * reg, anything else is a value (0x010000).
     */
    @Override
    protected int registerCode(String name) {
        if (name == null) return 0xFF0000;
        name = name.toUpperCase().replace(" ", "");
        for (int i = 0; i < NAMES.length; i++)
            if (name.equals(NAMES[i])) return i;
        if (name.startsWith("(") && name.endsWith(")")) return 0x020000;
        int p = name.indexOf('+');
        if (p > 0) {
            int code = registerCode(name.substring(0, p));
            if (code < 0x10000) return 0x030000 | code;
        }
        return 0x010000;
    }
}
