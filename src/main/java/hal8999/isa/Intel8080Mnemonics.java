package hal8999.isa;

import hal8999.errors.Resources;

import java.io.IOException;

/**
 * Encodes 8080 mnemonics from operand tables. Each row starts with an opcode and a second column,
 * then holds one expected code per operand. Register codes must equal what registerCode returns,
 * so the tables and registerCode change together.
 */
public class Intel8080Mnemonics extends MnemonicTableBase {

    /**
     * Appends one line after the base lines, so the chain reads base first. If the base returns 2
     * lines, this returns 3.
     */
    @Override
    public String[] describe() {
        String[] pre = super.describe();
        String[] desc = new String[pre.length + 1];
        for (int i = 0; i < pre.length; i++)
            desc[i] = pre[i];

        desc[pre.length] = " + 8080 - IntelMnemonic : Rev.0c";

        return desc;
    }

    /**
     * Rows are {opcode, 0, destination, source}, and opcode = 0x40 + dest*8 + src. For example,
     * MOV D,M = 0x40 + 16 + 6 = 0x56. M,M has no row because 0x76 is HLT, which has its own
     * branch, so MOV M,M matches no row here.
     */
    private static final int[][] MOV_OPS = {
        {0x40, 0, 0, 0}, // B, B
        {0x41, 0, 0, 1}, // B, C
        {0x42, 0, 0, 2}, // B, D
        {0x43, 0, 0, 3}, // B, E
        {0x44, 0, 0, 4}, // B, H
        {0x45, 0, 0, 5}, // B, L
        {0x46, 0, 0, 6}, // B, M
        {0x47, 0, 0, 7}, // B, A

        {0x48, 0, 1, 0}, // C, B
        {0x49, 0, 1, 1}, // C, C
        {0x4A, 0, 1, 2}, // C, D
        {0x4B, 0, 1, 3}, // C, E
        {0x4C, 0, 1, 4}, // C, H
        {0x4D, 0, 1, 5}, // C, L
        {0x4E, 0, 1, 6}, // C, M
        {0x4F, 0, 1, 7}, // C, A

        {0x50, 0, 2, 0}, // D, B
        {0x51, 0, 2, 1}, // D, C
        {0x52, 0, 2, 2}, // D, D
        {0x53, 0, 2, 3}, // D, E
        {0x54, 0, 2, 4}, // D, H
        {0x55, 0, 2, 5}, // D, L
        {0x56, 0, 2, 6}, // D, M
        {0x57, 0, 2, 7}, // D, A

        {0x58, 0, 3, 0}, // E, B
        {0x59, 0, 3, 1}, // E, C
        {0x5A, 0, 3, 2}, // E, D
        {0x5B, 0, 3, 3}, // E, E
        {0x5C, 0, 3, 4}, // E, H
        {0x5D, 0, 3, 5}, // E, L
        {0x5E, 0, 3, 6}, // E, M
        {0x5F, 0, 3, 7}, // E, A

        {0x60, 0, 4, 0}, // H, B
        {0x61, 0, 4, 1}, // H, C
        {0x62, 0, 4, 2}, // H, D
        {0x63, 0, 4, 3}, // H, E
        {0x64, 0, 4, 4}, // H, H
        {0x65, 0, 4, 5}, // H, L
        {0x66, 0, 4, 6}, // H, M
        {0x67, 0, 4, 7}, // H, A

        {0x68, 0, 5, 0}, // L, B
        {0x69, 0, 5, 1}, // L, C
        {0x6A, 0, 5, 2}, // L, D
        {0x6B, 0, 5, 3}, // L, E
        {0x6C, 0, 5, 4}, // L, H
        {0x6D, 0, 5, 5}, // L, L
        {0x6E, 0, 5, 6}, // L, M
        {0x6F, 0, 5, 7}, // L, A

        {0x70, 0, 6, 0}, // M, B
        {0x71, 0, 6, 1}, // M, C
        {0x72, 0, 6, 2}, // M, D
        {0x73, 0, 6, 3}, // M, E
        {0x74, 0, 6, 4}, // M, H
        {0x75, 0, 6, 5}, // M, L
        {0x77, 0, 6, 7}, // M, A

        {0x78, 0, 7, 0}, // A, B
        {0x79, 0, 7, 1}, // A, C
        {0x7A, 0, 7, 2}, // A, D
        {0x7B, 0, 7, 3}, // A, E
        {0x7C, 0, 7, 4}, // A, H
        {0x7D, 0, 7, 5}, // A, L
        {0x7E, 0, 7, 6}, // A, M
        {0x7F, 0, 7, 7}, // A, A
    };

    /**
     * The opcode is 0x06 + register*8, so A (7) gives 0x06 + 56 = 0x3E. The last column, 0x50000,
     * marks a byte operand.
     */
    private static final int[][] MVI_OPS = {
        {0x06, 0, 0, 0x50000}, // B
        {0x0E, 0, 1, 0x50000}, // C
        {0x16, 0, 2, 0x50000}, // D
        {0x1E, 0, 3, 0x50000}, // E
        {0x26, 0, 4, 0x50000}, // H
        {0x2E, 0, 5, 0x50000}, // L
        {0x36, 0, 6, 0x50000}, // M
        {0x3E, 0, 7, 0x50000}, // A
    };

    private static final int[][] LDA_OPS = {
        {0x3A, 0, 0x60000}, // word operand
    };

    /**
     * Only the B and D pairs exist. A pair is named by its first register's code (B = 0, D = 2),
     * the same code registerCode gives for that letter.
     */
    private static final int[][] LDAX_OPS = {
        {0x0A, 0, 0}, // B
        {0x1A, 0, 2}, // D
    };

    private static final int[][] STA_OPS = {
        {0x32, 0, 0x60000}, // word operand
    };

    private static final int[][] STAX_OPS = {
        {0x02, 0, 0}, // B
        {0x12, 0, 2}, // D
    };

    /**
     * For B, D and H the opcode is 0x01 + code*8: 0x01, 0x11, 0x21. SP uses code 19, which does
     * not fit that formula, so its opcode is written out.
     */
    private static final int[][] LXI_OPS = {
        {0x01, 0, 0, 0x60000}, // BC
        {0x11, 0, 2, 0x60000}, // DE
        {0x21, 0, 4, 0x60000}, // HL
        {0x31, 0, 19, 0x60000}, // SP
    };

    private static final int[][] LHLD_OPS = {
        {0x2A, 0, 0x60000}, // word operand
    };

    private static final int[][] SHLD_OPS = {
        {0x22, 0, 0x60000}, // word operand
    };

    /**
     * The opcode is 0x80 + source code, e.g. ADD M = 0x80 + 6 = 0x86. ADC, SUB, SBB, ANA, XRA, ORA
     * and CMP follow the same layout with bases 0x88 to 0xB8.
     */
    private static final int[][] ADD_OPS = {
        {0x80, 0, 0}, // B
        {0x81, 0, 1}, // C
        {0x82, 0, 2}, // D
        {0x83, 0, 3}, // E
        {0x84, 0, 4}, // H
        {0x85, 0, 5}, // L
        {0x86, 0, 6}, // M
        {0x87, 0, 7}, // A
    };

    private static final int[][] ADI_OPS = {
        {0xC6, 0, 0x50000}, // byte operand
    };

    /**
     * Same pair layout as LXI with base 0x09. H (4) gives 0x09 + 32 = 0x29, and SP is written out.
     */
    private static final int[][] DAD_OPS = {
        {0x09, 0, 0}, // B
        {0x19, 0, 2}, // D
        {0x29, 0, 4}, // H
        {0x39, 0, 19}, // SP
    };

    private static final int[][] ADC_OPS = {
        {0x88, 0, 0}, // B
        {0x89, 0, 1}, // C
        {0x8A, 0, 2}, // D
        {0x8B, 0, 3}, // E
        {0x8C, 0, 4}, // H
        {0x8D, 0, 5}, // L
        {0x8E, 0, 6}, // M
        {0x8F, 0, 7}, // A
    };

    private static final int[][] ACI_OPS = {
        {0xCE, 0, 0x50000}, // byte operand
    };

    private static final int[][] SUB_OPS = {
        {0x90, 0, 0}, // B
        {0x91, 0, 1}, // C
        {0x92, 0, 2}, // D
        {0x93, 0, 3}, // E
        {0x94, 0, 4}, // H
        {0x95, 0, 5}, // L
        {0x96, 0, 6}, // M
        {0x97, 0, 7}, // A
    };

    private static final int[][] SUI_OPS = {
        {0xD6, 0, 0x50000}, // byte operand
    };

    private static final int[][] SBB_OPS = {
        {0x98, 0, 0}, // B
        {0x99, 0, 1}, // C
        {0x9A, 0, 2}, // D
        {0x9B, 0, 3}, // E
        {0x9C, 0, 4}, // H
        {0x9D, 0, 5}, // L
        {0x9E, 0, 6}, // M
        {0x9F, 0, 7}, // A
    };

    private static final int[][] SBI_OPS = {
        {0xDE, 0, 0x50000}, // byte operand
    };

    private static final int[][] ANA_OPS = {
        {0xA0, 0, 0}, // B
        {0xA1, 0, 1}, // C
        {0xA2, 0, 2}, // D
        {0xA3, 0, 3}, // E
        {0xA4, 0, 4}, // H
        {0xA5, 0, 5}, // L
        {0xA6, 0, 6}, // M
        {0xA7, 0, 7}, // A
    };

    private static final int[][] ANI_OPS = {
        {0xE6, 0, 0x50000}, // byte operand
    };

    private static final int[][] XRA_OPS = {
        {0xA8, 0, 0}, // B
        {0xA9, 0, 1}, // C
        {0xAA, 0, 2}, // D
        {0xAB, 0, 3}, // E
        {0xAC, 0, 4}, // H
        {0xAD, 0, 5}, // L
        {0xAE, 0, 6}, // M
        {0xAF, 0, 7}, // A
    };

    private static final int[][] XRI_OPS = {
        {0xEE, 0, 0x50000}, // byte operand
    };

    private static final int[][] ORA_OPS = {
        {0xB0, 0, 0}, // B
        {0xB1, 0, 1}, // C
        {0xB2, 0, 2}, // D
        {0xB3, 0, 3}, // E
        {0xB4, 0, 4}, // H
        {0xB5, 0, 5}, // L
        {0xB6, 0, 6}, // M
        {0xB7, 0, 7}, // A
    };

    private static final int[][] ORI_OPS = {
        {0xF6, 0, 0x50000}, // byte operand
    };

    private static final int[][] CMP_OPS = {
        {0xB8, 0, 0}, // B
        {0xB9, 0, 1}, // C
        {0xBA, 0, 2}, // D
        {0xBB, 0, 3}, // E
        {0xBC, 0, 4}, // H
        {0xBD, 0, 5}, // L
        {0xBE, 0, 6}, // M
        {0xBF, 0, 7}, // A
    };

    private static final int[][] CPI_OPS = {
        {0xFE, 0, 0x50000}, // byte operand
    };

    /**
     * The opcode is 0x04 + register*8, so INR A = 0x3C. DCR uses the same layout from 0x05.
     */
    private static final int[][] INR_OPS = {
        {0x04, 0, 0}, // B
        {0x0C, 0, 1}, // C
        {0x14, 0, 2}, // D
        {0x1C, 0, 3}, // E
        {0x24, 0, 4}, // H
        {0x2C, 0, 5}, // L
        {0x34, 0, 6}, // M
        {0x3C, 0, 7}, // A
    };

    /**
     * Same pair layout as DAD with base 0x03. INX H = 0x03 + 32 = 0x23.
     */
    private static final int[][] INX_OPS = {
        {0x03, 0, 0}, // B
        {0x13, 0, 2}, // D
        {0x23, 0, 4}, // H
        {0x33, 0, 19}, // SP
    };

    private static final int[][] DCR_OPS = {
        {0x05, 0, 0}, // B
        {0x0D, 0, 1}, // C
        {0x15, 0, 2}, // D
        {0x1D, 0, 3}, // E
        {0x25, 0, 4}, // H
        {0x2D, 0, 5}, // L
        {0x35, 0, 6}, // M
        {0x3D, 0, 7}, // A
    };

    private static final int[][] DCX_OPS = {
        {0x0B, 0, 0}, // B
        {0x1B, 0, 2}, // D
        {0x2B, 0, 4}, // H
        {0x3B, 0, 19}, // SP
    };

    /**
     * Jumps and calls each have a single row with a word operand, so only the opcode differs.
     */
    private static final int[][] JMP_OPS = {
        {0xC3, 0, 0x60000}, // word operand
    };

    private static final int[][] JNZ_OPS = {
        {0xC2, 0, 0x60000}, // word operand
    };

    private static final int[][] JZ_OPS = {
        {0xCA, 0, 0x60000}, // word operand
    };

    private static final int[][] JNC_OPS = {
        {0xD2, 0, 0x60000}, // word operand
    };

    private static final int[][] JC_OPS = {
        {0xDA, 0, 0x60000}, // word operand
    };

    private static final int[][] JPO_OPS = {
        {0xE2, 0, 0x60000}, // word operand
    };

    private static final int[][] JPE_OPS = {
        {0xEA, 0, 0x60000}, // word operand
    };

    private static final int[][] JP_OPS = {
        {0xF2, 0, 0x60000}, // word operand
    };

    private static final int[][] JM_OPS = {
        {0xFA, 0, 0x60000}, // word operand
    };

    private static final int[][] CALL_OPS = {
        {0xCD, 0, 0x60000}, // word operand
    };

    private static final int[][] CNZ_OPS = {
        {0xC4, 0, 0x60000}, // word operand
    };

    private static final int[][] CZ_OPS = {
        {0xCC, 0, 0x60000}, // word operand
    };

    private static final int[][] CNC_OPS = {
        {0xD4, 0, 0x60000}, // word operand
    };

    private static final int[][] CC_OPS = {
        {0xDC, 0, 0x60000}, // word operand
    };

    private static final int[][] CPO_OPS = {
        {0xE4, 0, 0x60000}, // word operand
    };

    private static final int[][] CPE_OPS = {
        {0xEC, 0, 0x60000}, // word operand
    };

    private static final int[][] CP_OPS = {
        {0xF4, 0, 0x60000}, // word operand
    };

    private static final int[][] CM_OPS = {
        {0xFC, 0, 0x60000}, // word operand
    };

    /**
     * PSW (20) occupies the last pair slot here and in PUSH. SP (19) has no row, so POP SP and
     * PUSH SP match nothing.
     */
    private static final int[][] POP_OPS = {
        {0xC1, 0, 0}, // B
        {0xD1, 0, 2}, // D
        {0xE1, 0, 4}, // H
        {0xF1, 0, 20}, // PSW
    };

    private static final int[][] PUSH_OPS = {
        {0xC5, 0, 0}, // B
        {0xD5, 0, 2}, // D
        {0xE5, 0, 4}, // H
        {0xF5, 0, 20}, // PSW
    };

    private static final int[][] IN_OPS = {
        {0xDB, 0, 0x50000}, // byte operand
    };

    private static final int[][] OUT_OPS = {
        {0xD3, 0, 0x50000}, // byte operand
    };

    /**
     * The low bits of the operand code carry the restart number n, and opcode = 0xC7 + n*8. For
     * example, RST 3 = 0xC7 + 24 = 0xDF.
     */
    private static final int[][] RST_OPS = {
        {0xC7, 0, 0x90000}, // 0
        {0xCF, 0, 0x90001}, // 1
        {0xD7, 0, 0x90002}, // 2
        {0xDF, 0, 0x90003}, // 3
        {0xE7, 0, 0x90004}, // 4
        {0xEF, 0, 0x90005}, // 5
        {0xF7, 0, 0x90006}, // 6
        {0xFF, 0, 0x90007}, // 7
    };

    /**
     * Returns false for any name not listed, which lets a subclass try its own set after this one.
     * Matching is exact and case-sensitive, so names must arrive in upper case. Otherwise the
     * result of emitOpcode or encodeOperands is returned unchanged.
     */
    @Override
    protected boolean encodeMnemonic(String name) throws Resources, IOException {

        /***** TRANSFER INSTRUCTIONS *****/

        if (name.equals("NOP")) return emitOpcode(0x00);

        if (name.equals("MOV")) return encodeOperands(MOV_OPS);

        if (name.equals("MVI")) return encodeOperands(MVI_OPS);

        if (name.equals("LDA")) return encodeOperands(LDA_OPS);

        if (name.equals("LDAX")) return encodeOperands(LDAX_OPS);

        if (name.equals("STA")) return encodeOperands(STA_OPS);

        if (name.equals("STAX")) return encodeOperands(STAX_OPS);

        if (name.equals("LXI")) return encodeOperands(LXI_OPS);

        if (name.equals("LHLD")) return encodeOperands(LHLD_OPS);

        if (name.equals("SHLD")) return encodeOperands(SHLD_OPS);

        if (name.equals("PCHL")) return emitOpcode(0xE9);

        if (name.equals("SPHL")) return emitOpcode(0xF9);

        /***** ALU INSTRUCTIONS *****/

        if (name.equals("ADD")) return encodeOperands(ADD_OPS);

        if (name.equals("ADI")) return encodeOperands(ADI_OPS);

        if (name.equals("DAD")) return encodeOperands(DAD_OPS);

        if (name.equals("ADC")) return encodeOperands(ADC_OPS);

        if (name.equals("ACI")) return encodeOperands(ACI_OPS);

        if (name.equals("SUB")) return encodeOperands(SUB_OPS);

        if (name.equals("SUI")) return encodeOperands(SUI_OPS);

        if (name.equals("SBB")) return encodeOperands(SBB_OPS);

        if (name.equals("SBI")) return encodeOperands(SBI_OPS);

        if (name.equals("ANA")) return encodeOperands(ANA_OPS);

        if (name.equals("ANI")) return encodeOperands(ANI_OPS);

        if (name.equals("XRA")) return encodeOperands(XRA_OPS);

        if (name.equals("XRI")) return encodeOperands(XRI_OPS);

        if (name.equals("ORA")) return encodeOperands(ORA_OPS);

        if (name.equals("ORI")) return encodeOperands(ORI_OPS);

        if (name.equals("CMP")) return encodeOperands(CMP_OPS);

        if (name.equals("CPI")) return encodeOperands(CPI_OPS);

        if (name.equals("INR")) return encodeOperands(INR_OPS);

        if (name.equals("INX")) return encodeOperands(INX_OPS);

        if (name.equals("DCR")) return encodeOperands(DCR_OPS);

        if (name.equals("DCX")) return encodeOperands(DCX_OPS);

        /***** ROTATE INSTRUCTIONS *****/

        if (name.equals("RLC")) return emitOpcode(0x07);

        if (name.equals("RRC")) return emitOpcode(0x0F);

        if (name.equals("RAL")) return emitOpcode(0x17);

        if (name.equals("RAR")) return emitOpcode(0x1F);

        /***** RETURN INSTRUCTIONS *****/

        if (name.equals("RET")) return emitOpcode(0xC9);

        if (name.equals("RNZ")) return emitOpcode(0xC0);

        if (name.equals("RZ")) return emitOpcode(0xC8);

        if (name.equals("RNC")) return emitOpcode(0xD0);

        if (name.equals("RC")) return emitOpcode(0xD8);

        if (name.equals("RPO")) return emitOpcode(0xE0);

        if (name.equals("RPE")) return emitOpcode(0xE8);

        if (name.equals("RP")) return emitOpcode(0xF0);

        if (name.equals("RM")) return emitOpcode(0xF8);

        /***** BRANCH INSTRUCTIONS *****/

        if (name.equals("JMP")) return encodeOperands(JMP_OPS);

        if (name.equals("JNZ")) return encodeOperands(JNZ_OPS);

        if (name.equals("JZ")) return encodeOperands(JZ_OPS);

        if (name.equals("JNC")) return encodeOperands(JNC_OPS);

        if (name.equals("JC")) return encodeOperands(JC_OPS);

        if (name.equals("JPO")) return encodeOperands(JPO_OPS);

        if (name.equals("JPE")) return encodeOperands(JPE_OPS);

        if (name.equals("JP")) return encodeOperands(JP_OPS);

        if (name.equals("JM")) return encodeOperands(JM_OPS);

        if (name.equals("CALL")) return encodeOperands(CALL_OPS);

        if (name.equals("CNZ")) return encodeOperands(CNZ_OPS);

        if (name.equals("CZ")) return encodeOperands(CZ_OPS);

        if (name.equals("CNC")) return encodeOperands(CNC_OPS);

        if (name.equals("CC")) return encodeOperands(CC_OPS);

        if (name.equals("CPO")) return encodeOperands(CPO_OPS);

        if (name.equals("CPE")) return encodeOperands(CPE_OPS);

        if (name.equals("CP")) return encodeOperands(CP_OPS);

        if (name.equals("CM")) return encodeOperands(CM_OPS);

        /***** STACK INSTRUCTIONS *****/

        if (name.equals("POP")) return encodeOperands(POP_OPS);

        if (name.equals("PUSH")) return encodeOperands(PUSH_OPS);

        /***** IO INSTRUCTIONS *****/

        if (name.equals("IN")) return encodeOperands(IN_OPS);

        if (name.equals("OUT")) return encodeOperands(OUT_OPS);

        /***** MISCELLANEOUS INSTRUCTIONS *****/

        if (name.equals("DAA")) return emitOpcode(0x27);

        if (name.equals("CMA")) return emitOpcode(0x2F);

        if (name.equals("STC")) return emitOpcode(0x37);

        if (name.equals("CMC")) return emitOpcode(0x3F);

        if (name.equals("XTHL")) return emitOpcode(0xE3);

        if (name.equals("XCHG")) return emitOpcode(0xEB);

        if (name.equals("HLT")) return emitOpcode(0x76);

        if (name.equals("DI")) return emitOpcode(0xF3);

        if (name.equals("EI")) return emitOpcode(0xFB);

        /***** RESTART INSTRUCTION *****/

        if (name.equals("RST")) return encodeOperands(RST_OPS);

        return false;
    }

    /**
     * Codes 0 to 7 follow the order B, C, D, E, H, L, M, A used in the opcode formulas above. Both
     * sentinels lie outside 0 to 7, 19 and 20, so they can never match a register column.
     */
    @Override
    protected final int registerCode(String name) {
        // no operand given
        if (name == null) return 0xFF0000;

        // Register names are accepted in any case, unlike mnemonics.
        name = name.toUpperCase();

        if (name.equals("B")) return 0;
        if (name.equals("C")) return 1;
        if (name.equals("D")) return 2;
        if (name.equals("E")) return 3;
        if (name.equals("H")) return 4;
        if (name.equals("L")) return 5;
        if (name.equals("M")) return 6;
        if (name.equals("A")) return 7;

        // SP and PSW sit above 7 so they can never collide with a single-register code in a table.
        if (name.equals("SP")) return 19;
        if (name.equals("PSW")) return 20;

        // not a register name
        return 0x010000;
    }
}
