/*
 * Adds the 8085 mnemonics on top of the 8080 encoder. encodeMnemonic first hands the name to the
 * 8080 encoder and tries the extra names only when that returns false. Plain 8085 instructions go
 * through emitOpcode, the undocumented ones through emitUndocumentedOpcode, and those with
 * operands through encodeOperands. describe appends one line to the parent's list.
 */
package hal8999.isa;

import hal8999.errors.Resources;

import java.io.IOException;

public final class Intel8085Mnemonics extends Intel8080Mnemonics {

    @Override
    public final String[] describe() {
        String[] pre = super.describe();
        String[] desc = new String[pre.length + 1];
        for (int i = 0; i < pre.length; i++)
            desc[i] = pre[i];

        desc[pre.length] = " + 8085 - IntelMnemonic : Rev.0c";

        return desc;
    }

    /**
     * Rows follow the parent's layout, but the second column is 8 here instead of the parent's 0.
     */
    private static final int[][] LDHI_OPS = {
        {0x28, 8, 0x50000}, // byte operand
    };

    private static final int[][] LDSI_OPS = {
        {0x38, 8, 0x50000}, // byte operand
    };

    private static final int[][] JNX5_OPS = {
        {0xDD, 8, 0x60000}, // word operand
    };

    private static final int[][] JX5_OPS = {
        {0xFD, 8, 0x60000}, // word operand
    };

    @Override
    protected final boolean encodeMnemonic(String name) throws Resources, IOException {
        // Names the 8080 encoder accepts return here, and only names it rejects fall through to
        // the 8085 checks.
        if (super.encodeMnemonic(name)) return true;

        /***** TRANSFER INSTRUCTIONS *****/

        if (name.equals("RIM")) return emitOpcode(0x20);

        if (name.equals("SIM")) return emitOpcode(0x30);

        /***** ALU INSTRUCTIONS *****/

        if (name.equals("DSUB")) return emitUndocumentedOpcode(0x08);

        if (name.equals("ARHL")) return emitUndocumentedOpcode(0x10);

        if (name.equals("RDEL")) return emitUndocumentedOpcode(0x18);

        /***** MISCELLANEOUS INSTRUCTIONS *****/

        if (name.equals("LDHI")) return encodeOperands(LDHI_OPS);

        if (name.equals("LDSI")) return encodeOperands(LDSI_OPS);

        if (name.equals("SHLX")) return emitUndocumentedOpcode(0xD9);

        if (name.equals("LHLX")) return emitUndocumentedOpcode(0xED);

        if (name.equals("JNX5")) return encodeOperands(JNX5_OPS);

        if (name.equals("JX5")) return encodeOperands(JX5_OPS);

        if (name.equals("RSTV")) return emitUndocumentedOpcode(0xCB);

        // False reports a name neither table knows.
        return false;
    }
}
