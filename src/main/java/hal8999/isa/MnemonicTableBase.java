package hal8999.isa;

import hal8999.errors.Resources;
import hal8999.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two-pass assembler engine. A subclass names the mnemonics (encodeMnemonic) and classifies each
 * operand (registerCode); this class reads the lines, keeps the labels and the location counter,
 * evaluates values and writes the bytes into an image indexed by address.
 * A line is [LABEL:] [NAME [OPERAND[,OPERAND...]]] [; comment]. Directives: ORG, EQU (NAME EQU v),
 * DB (values or 'text'), DW, END. Values: 10, 0AH, 1010B, 'c', $ (address of the line) and labels,
 * joined with + and -.
 * Operand columns of a row: a register code (equal to registerCode), 0x50000 byte and 0x60000 word
 * (registerCode 0x010000), 0x70000 byte and 0x80000 word in parentheses (0x020000), 0x9000n value n
 * (0x010000), 0xA00rr byte after "reg+" where rr is the register code (0x030000 | rr).
 */
public abstract class MnemonicTableBase {

    private final HashMap<String, Integer> labels = new HashMap<String, Integer>();
    private int[] image;
    private int address;
    private int lineAddress;
    private boolean lastPass;
    private String[] operands;
    private boolean operandsTried;
    private int low;
    private int high;
    private int undocumented;

    public String[] describe() {
        return new String[] { "MnemonicTableBase : ORG EQU DB DW END, LABEL:, 10 0AH 1010B 'c' $ + -" };
    }

    /** Gets the mnemonic in upper case; false when the name is unknown or no operand row matched. */
    protected abstract boolean encodeMnemonic(String name) throws Resources, IOException;

    /** 0xFF0000 for a missing operand, 0x010000 for a value, else a register code. */
    protected abstract int registerCode(String operand);

    /**
     * Assembles a source file into dest (indexed by address) from start; returns first address |
     * length << 16, or 0 when nothing was written or the source has an error (logged).
     */
    public int assembleFile(String name, File file, int[] dest, int start) {
        String label = (name == null) ? "Assembler" : name;
        try {
            Log.logLoad(label, file);
            return assemble(dest, new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1), start);
        } catch (Resources | IOException e) {
            Log.error(label, e);
            return 0;
        }
    }

    /** Same as assembleFile for source text, from address 0 unless it sets ORG. */
    public int assembleText(int[] dest, String text) {
        try {
            return assemble(dest, text, 0);
        } catch (Resources | IOException e) {
            Log.error("Assembler", e);
            return 0;
        }
    }

    final int assemble(int[] dest, String text, int start) throws Resources, IOException {
        String[] lines = text.split("\r\n|\r|\n");
        labels.clear();
        image = dest;
        for (int pass = 0; pass < 2; pass++) {
            lastPass = (pass == 1);
            address = start;
            low = 0x10000;
            high = 0;
            undocumented = 0;
            for (int i = 0; i < lines.length; i++) {
                try {
                    if (!assembleLine(lines[i])) break;
                } catch (Resources e) {
                    throw new Resources("line " + (i + 1) + ": " + lines[i].trim() + " : " + e.getMessage());
                }
            }
        }
        if (undocumented > 0) Log.warn("Assembler", undocumented + " undocumented opcode(s)");
        return (high > low) ? low | ((high - low) << 16) : 0;
    }

    /** Returns false at END. */
    private boolean assembleLine(String text) throws Resources, IOException {
        lineAddress = address;
        String[] parts = split(text, ';', 2);
        String s = parts[0].trim();
        String label = null;
        int p = firstBlank(s);
        if (p > 0 && s.charAt(p - 1) == ':') {
            label = s.substring(0, p - 1);
            s = s.substring(p).trim();
        } else if (p < s.length() && s.substring(p).trim().toUpperCase().matches("EQU(\\s.*)?")) {
            label = s.substring(0, p);
            s = s.substring(p).trim();
        }
        p = firstBlank(s);
        String name = s.substring(0, p).toUpperCase();
        String rest = s.substring(p).trim();
        operands = rest.isEmpty() ? new String[0] : split(rest, ',', 0);
        if (name.equals("EQU")) {
            if (label == null || operands.length != 1) throw new Resources("EQU needs a label and a value");
            define(label, value(operands[0]));
            return true;
        }
        if (label != null) define(label, address);
        if (name.isEmpty()) return true;
        if (name.equals("END")) return false;
        if (name.equals("ORG")) {
            if (operands.length != 1) throw new Resources("ORG needs one value");
            address = lineAddress = value(operands[0]) & 0xFFFF;
        } else if (name.equals("DB")) {
            for (String op : operands) {
                if (op.length() > 3 && op.charAt(0) == '\'' && op.endsWith("'")) {
                    for (int i = 1; i < op.length() - 1; i++)
                        emit(op.charAt(i));
                } else emit(byteValue(op));
            }
        } else if (name.equals("DW")) {
            for (String op : operands)
                emitWord(value(op));
        } else {
            operandsTried = false;
            if (!encodeMnemonic(name)) throw new Resources(operandsTried ? "bad operand" : "unknown mnemonic");
        }
        return true;
    }

    /** One opcode byte; false when operands were given. */
    protected boolean emitOpcode(int op) {
        operandsTried = true;
        if (operands.length != 0) return false;
        emit(op);
        return true;
    }

    /** Same as emitOpcode for an opcode outside the documented set; the count is logged. */
    protected boolean emitUndocumentedOpcode(int op) {
        if (!emitOpcode(op)) return false;
        if (lastPass) undocumented++;
        return true;
    }

    /**
     * Emits the first row {opcode, flags, expected...} whose columns match the operands; flags bit
     * 3 marks an undocumented opcode. Returns false when no row matches.
     */
    protected boolean encodeOperands(int[][] rows) throws Resources {
        operandsTried = true;
        next: for (int[] row : rows) {
            if (row.length - 2 < operands.length) continue;
            for (int i = 2; i < row.length; i++) {
                int code = registerCode((i - 2 < operands.length) ? operands[i - 2] : null);
                int want = row[i];
                int kind = want >>> 16;
                if (kind == 0) {
                    if (code != want) continue next;
                } else if (kind == 7 || kind == 8) {
                    if (code != 0x020000) continue next;
                } else if (kind == 10) {
                    if (code != (0x030000 | (want & 0xFFFF))) continue next;
                } else if (code != 0x010000 || (kind == 9 && value(operands[i - 2]) != (want & 0xFFFF))) {
                    continue next;
                }
            }
            emit(row[0]);
            if ((row[1] & 8) != 0 && lastPass) undocumented++;
            for (int i = 2; i < row.length; i++) {
                String op = operands[i - 2];
                switch (row[i] >>> 16) {
                case 5:
                    emit(byteValue(op));
                    break;
                case 6:
                    emitWord(value(op));
                    break;
                case 7:
                    emit(byteValue(op.substring(1, op.length() - 1)));
                    break;
                case 8:
                    emitWord(value(op.substring(1, op.length() - 1)));
                    break;
                case 10:
                    emit(byteValue(op.substring(op.indexOf('+') + 1)));
                    break;
                }
            }
            return true;
        }
        return false;
    }

    private void define(String label, int value) throws Resources {
        String key = label.trim().toUpperCase();
        if (!key.matches("[A-Z_?@.][A-Z0-9_?@.]*")) throw new Resources("bad label: " + label);
        if (!lastPass && labels.containsKey(key)) throw new Resources("duplicate label: " + label);
        labels.put(key, value);
    }

    private void emit(int value) {
        if (lastPass) {
            int a = address & 0xFFFF;
            image[a] = value & 0xFF;
            if (a < low) low = a;
            if (a >= high) high = a + 1;
        }
        address++;
    }

    private void emitWord(int value) {
        emit(value);
        emit(value >> 8);
    }

    private int byteValue(String text) throws Resources {
        int v = value(text);
        if (v < -256 || v > 255) throw new Resources("value out of range: " + text);
        return v & 0xFF;
    }

    /** Terms joined with + and -; undefined labels count 0 until the last pass. */
    private int value(String text) throws Resources {
        int result = 0;
        int sign = 1;
        boolean haveTerm = false;
        int n = text.length();
        for (int i = 0; i < n;) {
            char c = text.charAt(i);
            if (c == ' ' || c == '\t') {
                i++;
            } else if (c == '+' || c == '-') {
                if (c == '-') sign = -sign;
                haveTerm = false;
                i++;
            } else if (haveTerm) {
                throw new Resources("bad value: " + text);
            } else {
                int v;
                if (c == '$') {
                    v = lineAddress;
                    i++;
                } else if (c == '\'' && i + 2 < n && text.charAt(i + 2) == '\'') {
                    v = text.charAt(i + 1);
                    i += 3;
                } else {
                    int j = i;
                    while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || "_?@.".indexOf(text.charAt(j)) >= 0))
                        j++;
                    if (j == i) throw new Resources("bad value: " + text);
                    v = term(text.substring(i, j));
                    i = j;
                }
                result += sign * v;
                sign = 1;
                haveTerm = true;
            }
        }
        if (!haveTerm) throw new Resources("bad value: " + text);
        return result;
    }

    private int term(String text) throws Resources {
        String t = text.toUpperCase();
        if (Character.isDigit(t.charAt(0))) {
            char last = t.charAt(t.length() - 1);
            int radix = (last == 'H') ? 16 : (last == 'B') ? 2 : 10;
            try {
                return Integer.parseInt((radix != 10) ? t.substring(0, t.length() - 1) : t, radix);
            } catch (NumberFormatException e) {
                throw new Resources("bad number: " + text);
            }
        }
        Integer v = labels.get(t);
        if (v == null) {
            if (lastPass) throw new Resources("undefined label: " + text);
            return 0;
        }
        return v;
    }

    private static int firstBlank(String s) {
        int i = 0;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)))
            i++;
        return i;
    }

    /** Splits at sep outside quotes, trimming each part; limit 2 keeps the rest in one part. */
    private static String[] split(String s, char sep, int limit) {
        ArrayList<String> list = new ArrayList<String>();
        boolean quote = false;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') quote = !quote;
            else if (c == sep && !quote && list.size() + 1 != limit) {
                list.add(s.substring(from, i).trim());
                from = i + 1;
            }
        }
        list.add(s.substring(from).trim());
        return list.toArray(new String[list.size()]);
    }
}
