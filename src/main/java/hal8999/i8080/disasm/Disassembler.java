/*
 * Traces and disassembles 8080-family code. The instance side formats one executed step per call
 * to step, using the CPU's current registers, a registers snapshot filled elsewhere in the
 * package, and the memory and port accesses held by an InstructionReader and IoPorts, and prints
 * an instruction line through Log. It also prints a register line after a reset or after hidden
 * steps, or on every shown step in debug mode. Callers run beginStep before each step, may read
 * getCommand afterwards for trap hits, and call updateSkip to hide later steps until a resume
 * address set by the last shown instruction comes round. The static disassembleOne decodes a plain
 * byte array with no CPU state.
 */
package hal8999.i8080.disasm;

import hal8999.util.Log;

import java.util.Arrays;

public final class Disassembler {
    /**
     * Maps an opcode's register field to an index into the name tables and, for 0 to 9, into the
     * registers array. Row 0 takes the 3-bit field in the order B, C, D, E, H, L, M, A; row 1
     * takes the 2-bit pair field ending in SP; row 2 takes the pair field ending in PSW. Indices
     * 10 to 13 are the pairs and 14 is memory through HL. Example: a MOV source field of 7 gives
     * row 0 entry 2, register A.
     */
    private final static int[][] regIndexTable = { //
            { 4, 5, 6, 7, 8, 9, 14, 2 }, { 11, 12, 13, 1 }, { 11, 12, 13, 10 } };
    /**
     * Indexed by regIndexTable results. The "M(HL:" entry is left open, so callers append the HL
     * address and the closing parenthesis.
     */
    private final static String[] shortRegNames = { "PC", "SP", "A", "F", "B", "C", "D", "E",
            "H", "L", "PSW", "B", "D", "H", "M(HL:" };
    /**
     * Prefixes for text that shows a register beside the memory address it selects, such as
     * "B(BC:" followed by the address and ")" for STAX B. They use the same index order as
     * shortRegNames.
     */
    private static String[] regAddrPrefixes = { "PC(", "SP(", "A(", "F(", "B(", "C(", "D(",
            "E(", "H(", "L(", "PSW(AF:", "B(BC:", "D(DE:", "H(HL:", "M(HL:" };
    /**
     * Names used on the left of assignments. Pairs appear as AF, BC, DE and HL, and index 14 as
     * "(HL:", which destText completes with an address and ")<-".
     */
    private static String[] regDisplayNames = { "PC", "SP", "A", "F", "B", "C", "D", "E", "H",
            "L", "AF", "BC", "DE", "HL", "(HL:" };
    /**
     * Mnemonics are six characters wide, padded with spaces, so operands start in the same column
     * on every line.
     */
    private static String mnemonicJmp = " JMP  ";
    private static String mnemonicRet = " RET  ";
    private static String mnemonicCall = " CALL ";
    private static String mnemonicIn = " IN   ";
    private static String mnemonicOut = " OUT  ";

    /**
     * Indexed by op>>>3&3: 07h gives RLC, 0Fh RRC, 17h RAL and 1Fh RAR.
     */
    private static String[] rotateMnemonics = { " RLC  ", " RRC  ", " RAL  ", " RAR  " };
    private static String[] incDecMnemonics = { " INR  ", " DCR  " };
    private static String[] incPairMnemonics = { " INX  ", " DCX  " };
    /**
     * Indexed by bits 3 to 5 of the opcode. The immediate table below keeps the same order, so in
     * both tables index 7 is the compare, which step shows without an assignment.
     */
    private static String[] aluMnemonics = { " ADD  ", " ADC  ", " SUB  ", " SBB  ", " ANA  ",
            " XRA  ", " ORA  ", " CMP  " };
    private static String[] aluImmMnemonics = { " ADI  ", " ACI  ", " SUI  ", " SBI  ", " ANI  ",
            " XRI  ", " ORI  ", " CPI  " };
    /**
     * The three conditional tables share the condition field op>>>3&7 and the order of
     * flagConditionNames, so one index picks both the mnemonic and the flag test. Example: CCh
     * gives index 1, which is CZ, tested by flagSet(1).
     */
    private static String[] callCondMnemonics = { " CNZ  ", " CZ   ", " CNC  ", " CC   ",
            " CPO  ", " CPE  ", " CP   ", " CM   " };
    private static String[] retCondMnemonics = { " RNZ  ", " RZ   ", " RNC  ", " RC   ", " RPO  ",
            " RPE  ", " RP   ", " RM   " };
    /**
     * Entries 8 and 9 serve only DDh and FDh and lie past the eight entries of the other tables. A
     * leading "*" here and in the inline mnemonics marks opcodes that step decodes only for type
     * 2.
     */
    private static String[] jumpCondMnemonics = { " JNZ  ", " JZ   ", " JNC  ", " JC   ", " JPO  ",
            " JPE  ", " JP   ", " JM   ", "*JNX5 ", "*JX5  " };

    /**
     * Flag display tables for formatBits. Entry 2*i+b is printed for bit 7-i when that bit's value
     * is b, and a null entry drops the bit. Example with type 0 and flags 44h: bit 7 clear gives
     * "P", bit 6 set gives "Z", bit 4 clear gives " ", bit 2 set gives "E" and bit 0 clear gives "
     * ", so the line ends in "[PZ E ]". Type 0 shows five bits, type 1 six and type 2 seven.
     */
    private final static String[] flagNamesType0 = { "P", "M", " ", "Z", null, null, " ", "H",
            null, null, "O", "E", null, null, " ", "C" };
    private final static String[] flagNamesType1 = { "P", "M", " ", "Z", " ", "N", " ", "H", null,
            null, "O", "E", null, null, " ", "C" };
    private final static String[] flagNamesType2 = { "P", "M", " ", "Z", " ", "X", " ", "H", null,
            null, "O", "E", " ", "V", " ", "C" };
    /**
     * Both tables print each bit as 0 or 1 and put "_" before bit 3, which splits the byte into
     * nibbles. defaultBitNames is the fallback for port data and binaryDigits is the operand
     * format, so changing one leaves the other alone.
     */
    private final static String[] defaultBitNames = { //
            "0", "1", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0", "1", "0", "1" };
    private final static String[] binaryDigits = { //
            "0", "1", "0", "1", "0", "1", "0", "1", "_0", "_1", "0", "1", "0", "1", "0", "1" };
    /**
     * Parallel to flagBitIndex: one index picks both the condition text and the bit it tests.
     */
    private final static String[] flagConditionNames = { //
            "<NZ", "< Z", "<NC", "< C", "<PO", "<PE", "< P", "< M", "<NX", "< X", "<NV", "< V" };
    /**
     * Bit position tested for each condition index. Even indices hold when the bit is clear and
     * odd ones when it is set; flagSet works this out by XOR-ing the bit with the low bit of the
     * index.
     */
    private final static int[] flagBitIndex = { 6, 6, 0, 0, 2, 2, 7, 7, 5, 5, 1, 1 };
    /**
     * Indexed by interruptIndex. Entry 0 is INTR, and entries 1 to 4 are the interrupts that step
     * shows with a computed vector.
     */
    private final static String[] interruptNames = { " == Interrupt<INTR> ==",
            " == Interrupt<RST 7.5> ==", " == Interrupt<RST 6.5> ==", " == Interrupt<RST 5.5> ==",
            " == Interrupt<TRAP> ==" };

    /**
     * Queried for the PC, the flags and the values shown after "<-". The registers snapshot
     * supplies operand values and the values shown before "<-".
     */
    private Cpu cpu;
    /**
     * Set once from cpu.getType(). It picks the flag table and the line width, and decides whether
     * the type-2 opcodes decode.
     */
    private int type;
    private String[] flagNames;
    /**
     * Holds the recorded values and addresses for the current step, read through its cursor pos.
     * It also holds the memory trap tables and the memory part of the command bits.
     */
    InstructionReader reader;
    /**
     * Holds the port number and data for the current step, together with the per-port name and
     * trap tables.
     */
    IoPorts ports;

    // interrupt
    private boolean interruptEnabled;
    /**
     * Low byte of the beginStep argument. For INTR it is the opcode that step shows as the RST
     * taken.
     */
    private int interruptLow;
    /**
     * -1 when the step is not an interrupt. Otherwise it is the high byte of the beginStep
     * argument, expected 0 to 4, and it indexes interruptNames, pendingValues and the pendingMask
     * bits.
     */
    private int interruptIndex;

    // state
    int[] registers = new int[10];
    /**
     * PC read from the CPU at the start of the latest step call, whether that step is shown or
     * hidden. updateSkip compares resume slots with it.
     */
    private int pc;
    private int flags;
    /**
     * When true, step shows every instruction. Only updateSkip sets it.
     */
    private boolean showAll;
    /**
     * PC at which hidden stepping ends and showing resumes, or -1 when no such point is set.
     */
    private int skipPosition = -1;
    /**
     * Resume slots 0 to 3 for updateSkip. Each shown step first sets all four slots to its PC, and
     * control-flow instructions then overwrite the slots from 1, 2 or 3 up to the end.
     */
    private int[] positions = new int[4];
    /**
     * Bit n is set when interrupt n has a positive trap value. A step that enters that interrupt
     * is then shown even while skipping.
     */
    private int pendingMask;
    /**
     * -2 after construction or setInterruptReset(true), and -1 after updateSkip or
     * setInterruptReset(false). Otherwise it holds the PC of the last shown step. getPosition
     * returns it.
     */
    private int position = -2;
    /**
     * Trap values for interrupt indices 0 to 4. step copies the entry for the interrupt it enters
     * into commandBits, whatever its sign.
     */
    private int[] pendingValues = new int[5];
    /**
     * Interrupt part of getCommand, cleared by beginStep.
     */
    private int commandBits;
    private boolean debug;
    /**
     * -1 after a reset, 1 after a hidden step and 0 after a shown one. Any value other than 0
     * makes the next shown step print the register line, and 1 also prints the skipped marker.
     */
    private int state = -1;
    /**
     * Prefix for instruction lines and for the skipped marker; setLabels sets it.
     */
    private String logName;
    /**
     * Prefix for register lines. It equals logName unless setLabels is given a third label.
     */
    private String logNameAlt;
    /**
     * Appended to every printed line, and empty when there are no labels.
     */
    private String suffixText;
    /**
     * Reused for register lines by step and describeRegisters, and each of them clears it first.
     */
    private StringBuffer scratch = new StringBuffer();

    /**
     * Joins an instruction and its effect: ":" plus the instruction, padded by Log.pad to 27
     * characters, then "; " and the effect text, which may be empty.
     */
    private static String formatComment(String s, String comment) {
        return new StringBuffer().append(Log.pad(new StringBuffer(":").append(s).toString(), 27))
                .append("; ").append(comment).toString();
    }

    /**
     * The three byteColumns helpers give the hex of one, two or three bytes followed by six, four
     * or two underscores and a space. Each form therefore has the same width when each hex byte
     * takes two characters.
     */
    private static String byteColumnsOne(int a) {
        return new StringBuffer().append(Log.hex(a, 1)).append("______ ").toString();
    }

    private static String byteColumnsTwo(int a, int b) {
        return new StringBuffer().append(Log.hex(a, 1)).append(Log.hex(b, 1)).append("____ ")
                .toString();
    }

    private static String byteColumnsThree(int a, int b, int c) {
        return new StringBuffer().append(Log.hex(a, 1)).append(Log.hex(b, 1)).append(Log.hex(c, 1))
                .append("__ ").toString();
    }

    /**
     * Appends the destination and then ",source", but only when both exist; with only a source,
     * the source is appended alone. Example: " MOV  ", "B", "C" gives " MOV  B,C".
     */
    private static String joinOperands(String head, String dst, String src) {
        final StringBuffer buffer = new StringBuffer().append(head);
        if (dst != null) {
            buffer.append(dst);
            if (src != null) buffer.append(",").append(src);
        }
        else if (src != null) buffer.append(src);
        return buffer.toString();
    }

    /**
     * Walks from bit 7 down to bit 0 and appends names[2*i+bit] for each bit, skipping nulls,
     * between an optional head and an optional tail. names must hold 16 entries. Example with
     * binaryDigits and tail "B": A5h gives "1010_0101B".
     */
    private static String formatBits(int value, String[] names, String head, String tail) {
        StringBuffer sb = new StringBuffer();
        if (head != null) sb.append(head);
        String str;
        for (int i = 0; i < 8; ++i)
            if ((str = names[(i << 1) | ((value >>> (7 - i)) & 1)]) != null) sb.append(str);
        if (tail != null) sb.append(tail);
        return sb.toString();
    }

    /**
     * Builds its own reader over the memory and its own port view over the bus, reads the CPU type
     * once, and starts with no labels.
     */
    Disassembler(Cpu cpu, Memory memory, IoBus iobus) {
        this.cpu = cpu;
        this.type = cpu.getType();
        this.reader = new InstructionReader(memory);
        this.ports = new IoPorts(iobus);

        // Only types 0, 1 and 2 assign flagNames, and step's flag display needs it to be non-null.
        switch (this.type) {
        case 0:
            this.flagNames = flagNamesType0;
            break;
        case 1:
            this.flagNames = flagNamesType1;
            break;
        case 2:
            this.flagNames = flagNamesType2;
            break;
        }

        setLabels(null);
    }

    /**
     * When labels is non-null and its first entry is non-null, the array must hold at least three
     * entries. Entry 0 is the suffix for every line, entry 1 the instruction-line name and entry 2
     * the register-line name, and each name is followed by Resources.blanks[0]. A null entry 1
     * gives the blank alone, and a null entry 2 reuses the instruction-line name.
     */
    final void setLabels(String[] labels) {
        String blankString = Resources.blanks[0];
        if (labels == null || labels[0] == null) {
            this.suffixText = "";
            this.logName = this.logNameAlt = blankString;
        }
        else {
            this.suffixText = labels[0];
            this.logName = labels[1] == null ? blankString
                    : new StringBuffer().append(labels[1]).append(blankString).toString();
            this.logNameAlt = labels[2] == null ? this.logName
                    : new StringBuffer().append(labels[2]).append(blankString).toString();
        }

    }

    /**
     * -1 resets all skip state and 0 shows every step. 1 to 3 resume at a slot filled by
     * fillPositions. Each fill runs to the end of the array, so slot 1 is set only by HLT, slot 2
     * also by calls, RST and interrupts, and slot 3 also by conditional jumps. Returns showAll:
     * true when every step is shown, as where the last shown step set no resume point.
     */
    final boolean updateSkip(int skipMode) {
        // Every call, the reset included, drops the last shown PC that getPosition would return.
        this.position = -1;

        // The reset also sets state to -1, so the next shown step prints the register line.
        if (skipMode == -1) {
            this.showAll = false;
            this.skipPosition = -1;
            this.state = -1;
            return false;
        }

        // Mode 0 keeps state, so a register line follows only if the previous step was hidden.
        if (skipMode == 0) {
            this.showAll = true;
            this.skipPosition = -1;
            return true;
        }

        // A skipMode above 3 or below -1 indexes positions out of range.
        int position = this.positions[skipMode];
        // Skipping starts only when the last step was shown and its slot moved off that step's PC.
        // Example: a shown CALL at 1000h, with the snapshot PC also at 1000h, fills slot 2 with
        // 1003h. updateSkip(2) then hides steps until PC is 1003h, while updateSkip(1) finds slot
        // 1 still at 1000h and shows everything.
        this.showAll = this.state != 0 || (this.state == 0 && position == this.pc);
        this.skipPosition = this.showAll ? -1 : position;
        return this.showAll;
    }

    /**
     * Clears the shown/hidden history, so the next shown step prints the register line. mode
     * chooses whether getPosition returns -2 or -1.
     */
    final void setInterruptReset(boolean mode) {
        this.position = mode ? -2 : -1;
        this.state = -1;
    }

    /**
     * Must run before each step. It records the interrupt flag for the register line and the
     * interrupt being entered, and it clears the command bits of all three sources and the reader
     * cursor, so trap hits from the previous step do not carry over.
     */
    final void beginStep(boolean enabled, int index) {
        this.interruptEnabled = enabled;

        // In the -1 case, interruptLow keeps its old value; step reads interruptLow only for INTR.
        if (index == -1)
            this.interruptIndex = index;
        else {
            // Example: 00D7h enters INTR (index 0), and D7h is shown as RST 2 with vector 10h.
            // 0100h enters interrupt index 1.
            this.interruptIndex = index >>> 8;
            this.interruptLow = index & 0xff;
        }

        this.commandBits = 0;

        reader.commandBits = 0;
        reader.pos = 0;
        this.ports.commandBits = 0;
    }

    /**
     * Direction 6 stores names for input port token and direction 7 for output port token; other
     * directions change nothing. Each array serves as a formatBits table for the port's data byte,
     * so it needs 16 entries. A null array, or a call to clearTraps, falls back to
     * defaultBitNames.
     */
    final void setPortNames(int direction, int token, String[] names) {
        switch (direction) {
        case 6:
        case 7:
            switch (direction) {
            case 6:
                ports.inNames[token] = names;
                break;
            case 7:
                ports.outNames[token] = names;
                break;
            }
            break;
        }
    }

    /**
     * direction selects the table. 0 is the INTR trap; 1 is interrupt token+1; 2 to 5 are the
     * reader's read, write, access and exec tables indexed by token; 6 and 7 are the input and
     * output port tables. Other directions are ignored. For 0 and 1, a value above zero sets the
     * matching pendingMask bit and zero or less clears it, but the value is stored either way.
     */
    final void setTrap(int direction, int token, int value) {
        switch (direction) {
        case 0:
            this.pendingValues[0] = value;
            if (value > 0)
                this.pendingMask |= 1;
            else
                this.pendingMask &= ~1;
            break;
        // Example: setTrap(1, 2, 5) stores 5 in pendingValues[3] and sets bit 3 (value 8), which
        // matches interruptIndex 3.
        case 1:
            this.pendingValues[token + 1] = value;
            final int mask = 1 << (token + 1);
            if (value > 0)
                this.pendingMask |= mask;
            else
                this.pendingMask &= ~mask;
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            switch (direction) {
            case 2:
                reader.readTraps[token] = value;
                break;
            case 3:
                reader.writeTraps[token] = value;
                break;
            case 4:
                reader.accessTraps[token] = value;
                break;
            case 5:
                reader.execTraps[token] = value;
                break;
            }
            break;
        case 6:
        case 7:
            switch (direction) {
            case 6:
                ports.inTraps[token] = value;
                break;
            case 7:
                ports.outTraps[token] = value;
                break;
            }
            break;
        }
    }

    /**
     * Resets every table that setTrap and setPortNames fill, but leaves the command bits, which
     * beginStep clears.
     */
    final void clearTraps() {
        this.pendingMask = 0;
        Arrays.fill(this.pendingValues, 0);

        Arrays.fill(reader.readTraps, 0);
        Arrays.fill(reader.writeTraps, 0);
        Arrays.fill(reader.accessTraps, 0);
        Arrays.fill(reader.execTraps, 0);

        Arrays.fill(ports.inNames, null);
        Arrays.fill(ports.outNames, null);
        Arrays.fill(ports.inTraps, 0);
        Arrays.fill(ports.outTraps, 0);
    }

    /**
     * Returns false when the step is hidden and true after printing it. A step is shown when it is
     * forced, when every step is shown, when PC reaches skipPosition, when it enters an interrupt
     * whose pendingMask bit is set, or when the reader or the ports hold command bits above zero.
     * A forced step still updates state, position and the resume slots.
     */
    final boolean step(boolean forceShow) {
        // Register 0 is the PC. It is stored before the skip test, so updateSkip sees it even for
        // a hidden step.
        int pc = this.cpu.getRegister(0);
        this.pc = pc;
        // Exec traps accumulate with OR, on a shown step or a hidden one, so a hit stays in the
        // reader's command bits until beginStep clears them.
        this.reader.commandBits |= this.reader.execTraps[pc];
        // An interrupt whose pendingMask bit is set makes this test false, so such a step is
        // printed even during a skip.
        if (!forceShow && !showAll && pc != this.skipPosition
                && (this.interruptIndex < 0 || ((this.pendingMask >>> this.interruptIndex) & 1) != 1)) {
            // Command bits of zero or below count as no hit.
            if (!(reader.commandBits > 0) && !(this.ports.commandBits > 0)) {
                this.state = 1;
                return false;
            }
        }

        // Marks the gap left by hidden steps; state 1 is set only by the hidden path above.
        if (this.state == 1) Log.print(this.logName, new StringBuffer("*** skipped ***")
                .append(this.suffixText).toString());

        // The register line uses the registers snapshot and the interrupt flag from beginStep. The
        // first value is the PC, with no label, and pairs are built with the first register as the
        // high byte: PSW from A and F, BC from B and C, and so on.
        if (this.debug || this.state != 0) {
            scratch.delete(0, scratch.length());
            Log.print(
                    this.logNameAlt,
                    scratch.append(Log.hex(this.registers[0], 2)) //
                            .append(" SP:").append(Log.hex(this.registers[1], 2)) //
                            .append(" PSW:")
                            .append(Log.hex(this.registers[2] << 8 | this.registers[3], 2)) //
                            .append(" BC:")
                            .append(Log.hex(this.registers[4] << 8 | this.registers[5], 2)) //
                            .append(" DE:")
                            .append(Log.hex(this.registers[6] << 8 | this.registers[7], 2)) //
                            .append(" HL:")
                            .append(Log.hex(this.registers[8] << 8 | this.registers[9], 2))
                            .append(this.interruptEnabled ? " --:---- --:---- --:---- <EI>"
                                    : " --:---- --:---- --:---- <DI>") //
                            .append(this.suffixText).toString());
        }

        String operation;

        // prepare
        this.flags = this.cpu.getRegister(3);

        // read command
        this.reader.pos = 0;
        // Only interrupt steps set this, and the value is copied even when it is not positive. A
        // non-interrupt step keeps the zero that beginStep set.
        if (this.interruptIndex >= 0) this.commandBits = this.pendingValues[this.interruptIndex];

        int op, token, label, index, destIndex;
        String operand0, operand1;
        boolean binary;

        StringBuffer sb = new StringBuffer();
        StringBuffer line = new StringBuffer();

        // The line starts with the snapshot PC, not with the PC read from the CPU above.
        line.append(Log.hex(this.registers[0], 2)).append(" ");
        // Every resume slot starts at this PC and the cases below overwrite the later slots. A
        // slot left at this PC makes updateSkip show everything.
        this.fillPositions(0, this.pc);

        // the byte columns are formatted below but left out of the line
        decode: switch (this.interruptIndex) {
        // For INTR, interruptLow is shown as the RST it carries: its field op>>>3&7 and its vector
        // op&38h.
        case 0:
            new StringBuffer("**").append(Log.hex(this.interruptLow, 1)).append("____ ");
            operation = formatComment(
                    joinOperands(interruptNames[0], null, null),
                    new StringBuffer().append(Log.hex(this.interruptLow, 1)).append(":RST  ")
                            .append(this.interruptLow >>> 3 & 7).append(":00")
                            .append(Log.hex(this.interruptLow & 0x38, 1)).append("H").toString());
            break;
        case 1:
        case 2:
        case 3:
        case 4:
            // The vector comes from the interrupt index: 8*(8-i)+4 gives 3Ch for index 1, 34h for
            // 2, 2Ch for 3 and 24h for 4.
            label = 8 * (8 - this.interruptIndex) + 4;
            // The first two recorded values are read high byte then low byte as the return address
            // for slots 2 and 3. Java evaluates the left nextByte first, so swapping the two
            // operands would swap the bytes.
            this.fillPositions(2, this.reader.nextByte() << 8 | this.reader.nextByte());
            operation = formatComment(joinOperands(interruptNames[this.interruptIndex], null, null),
                    new StringBuffer("PC<-0").append(Log.hex(label, 2)).append("H").toString());
            break;
        default:
            // The opcode is the reader's first value. Operand bytes and memory accesses follow in
            // the reader's order, and each case below must consume them in that order.
            switch (op = this.reader.nextByte()) {
            case 0:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" NOP  ", null, null), "");
                break decode;
            case 1:
            case 17:
            case 33:
            case 49:
                // Operands come low byte first: token is read first and becomes the low half in
                // hexWordFromBytes, and label becomes the high half. The three-byte cases below
                // use the same order.
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                operand0 = this.regName(1, op >>> 4);
                operation = formatComment(joinOperands(" LXI  ", operand0,
                        hexWordFromBytes(label, token, false)), "");
                break decode;
            case 2:
            case 18:
                byteColumnsOne(op);
                // Both calls to indirectPairText read the address at the cursor without moving it,
                // so the operand and the effect show the same address.
                operation = formatComment(
                        joinOperands(" STAX ", null, this.indirectPairText(op >>> 4)),
                        new StringBuffer().append(this.indirectPairText(op >>> 4)).append("<-")
                                .append(this.registerText(2, false)).toString());
                break decode;
            case 3:
            case 11:
            case 19:
            case 27:
            case 35:
            case 43:
            case 51:
            case 59:
                byteColumnsOne(op);
                index = op >>> 3 & 1;
                // The pair field only takes 0 to 3, so operandText shows the pair's snapshot word
                // and consumes nothing. destText then shows the pair's new value from the CPU.
                operand0 = this.operandText(1, destIndex = op >>> 4, false);
                operation = formatComment(joinOperands(incPairMnemonics[index], null, operand0),
                        this.destText(1, destIndex));
                break decode;
            case 4:
            case 5:
            case 12:
            case 13:
            case 20:
            case 21:
            case 28:
            case 29:
            case 36:
            case 37:
            case 44:
            case 45:
            case 52:
            case 53:
            case 60:
            case 61:
                byteColumnsOne(op);
                index = op & 1;
                // For M (field 6), operandText consumes the value read and destText consumes the
                // value written next, so the reader must hold the read before the write.
                operand0 = this.operandText(0, destIndex = op >>> 3 & 7, false);
                operation = formatComment(joinOperands(incDecMnemonics[index], null, operand0),
                        this.destText(0, destIndex));
                break decode;
            case 6:
            case 14:
            case 22:
            case 30:
            case 38:
            case 46:
            case 54:
            case 62:
                byteColumnsTwo(op, token = this.reader.nextByte());
                // regName shows the HL address for MVI M without consuming a reader value.
                operand0 = this.regName(0, op >>> 3 & 7);
                operation = formatComment(joinOperands(" MVI  ", operand0, hexByteShort(token)), "");
                break decode;
            case 7:
            case 15:
            case 23:
            case 31:
                byteColumnsOne(op);
                // The rotates, DAA and CMA show A's snapshot value before "<-" and the CPU's value
                // after it.
                operation = formatComment(joinOperands(rotateMnemonics[op >>> 3 & 3], null, null),
                        this.assignText(2, false));
                break decode;
            case 8:
                if (this.type == 2) {
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands("*DSUB ", null, null), "****************");
                    break decode;
                }
                break;
            case 9:
            case 25:
            case 41:
            case 57:
                byteColumnsOne(op);
                operand0 = this.operandText(1, op >>> 4, false);
                // DAD shows the added pair from the snapshot, then HL's snapshot and CPU values
                // through assignText(13).
                operation = formatComment(joinOperands(" DAD  ", null, operand0),
                        this.assignText(13, false));
                break decode;
            case 10:
            case 26:
                byteColumnsOne(op);
                // Pair field 0 or 1 picks BC or DE. The operand shows the address at the cursor
                // and then consumes the loaded value, in that order because Java evaluates left to
                // right.
                index = regIndexTable[1][op >>> 4];
                operand0 = new StringBuffer().append(regAddrPrefixes[index])
                        .append(currentByteHex(this.reader)).append("):")
                        .append(nextByteHex(this.reader)).toString();
                operation = formatComment(joinOperands(" LDAX ", null, operand0),
                        this.regAssignText(2));
                break decode;
            case 16:
                if (this.type == 2) {
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands("*ARHL ", null, null), "HL<-????");
                    break decode;
                }
                break;
            case 24:
                if (this.type == 2) {
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands("*RDEL ", null, null), "DE<-????");
                    break decode;
                }
                break;
            case 32:
                // Only type 2 decodes 20h as RIM; types 0 and 1 reach the error line.
                if (this.type == 2) {
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands(" RIM  ", null, null), "****************");
                    break decode;
                }
                break;
            case 34:
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                // SHLD shows the target address from the operands and takes HL from the CPU, not
                // from a reader value.
                operation = formatComment(joinOperands(" SHLD ", null,
                        hexWordFromBytes(label, token, false)), new StringBuffer()
                        .append(memoryRefWord(label, token)).append("<-")
                        .append(regDisplayNames[13]).append(":")
                        .append(hexWord(this.cpu.getRegister(13), false)).toString());
                break decode;
            case 39:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" DAA  ", null, null),
                        this.assignText(2, false));
                break decode;
            case 40:
                if (this.type == 2) {
                    byteColumnsTwo(op, token = this.reader.nextByte());
                    operation = formatComment(joinOperands("*LDHI ", null, hexByteShort(token)),
                            "DE<-HL:????+??");
                    break decode;
                }
                break;
            case 42:
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                operand0 = regDisplayNames[13];
                // LHLD consumes two more values after the operands, low byte first, as nextWordHex
                // reads them.
                operation = formatComment(joinOperands(" LHLD ", null,
                        hexWordFromBytes(label, token, false)), new StringBuffer().append(operand0)
                        .append("<-").append(memoryRefWord(label, token)).append(":")
                        .append(nextWordHex(this.reader)).toString());
                break decode;
            case 47:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" CMA  ", null, null),
                        this.assignText(2, false));
                break decode;
            case 48:
                if (this.type == 2) {
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands(" SIM  ", null, null), "****************");
                    break decode;
                }
                break;
            case 50:
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                // STA shows A from the snapshot.
                operand0 = this.registerText(2, false);
                operation = formatComment(joinOperands(" STA  ", null,
                        hexWordFromBytes(label, token, false)), new StringBuffer()
                        .append(memoryRefWord(label, token)).append("<-").append(operand0)
                        .toString());
                break decode;
            case 55:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" STC  ", null, null), "");
                break decode;
            case 56:
                if (this.type == 2) {
                    byteColumnsTwo(op, token = this.reader.nextByte());
                    operation = formatComment(joinOperands("*LDSI ", null, hexByteShort(token)),
                            "DE<-SP:????+??");
                    break decode;
                }
                break;
            case 58:
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                // LDA consumes one more value after the operands: the byte loaded into A.
                operand0 = regDisplayNames[2];
                operation = formatComment(joinOperands(" LDA  ", null,
                        hexWordFromBytes(label, token, false)), new StringBuffer().append(operand0)
                        .append("<-").append(memoryRefWord(label, token)).append(":")
                        .append(nextByteHex(this.reader)).toString());
                break decode;
            case 63:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" CMC  ", null, null), "");
                break decode;
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 78:
            case 79:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 119:
            case 120:
            case 121:
            case 122:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
                byteColumnsOne(op);
                // A destination M shows only its address, while a source M consumes the value
                // read. 76h, which would be MOV M,M, is HLT and has its own case.
                operand0 = this.regName(0, op >>> 3 & 7);
                operand1 = this.operandText(0, op & 7, false);
                operation = formatComment(joinOperands(" MOV  ", operand0, operand1), "");
                break decode;
            case 118:
                // HLT sets slots 1 to 3 to the byte after it, so each resume mode from 1 to 3
                // waits for PC to reach that address.
                this.fillPositions(1, this.registers[0] + 1);
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" HLT ", null, null), "");
                break decode;
            case 128:
            case 129:
            case 130:
            case 131:
            case 132:
            case 133:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 140:
            case 141:
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
            case 147:
            case 148:
            case 149:
            case 150:
            case 151:
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 168:
            case 169:
            case 170:
            case 171:
            case 172:
            case 173:
            case 174:
            case 175:
            case 176:
            case 177:
            case 178:
            case 179:
            case 180:
            case 181:
            case 182:
            case 183:
            case 184:
            case 185:
            case 186:
            case 187:
            case 188:
            case 189:
            case 190:
            case 191:
                // ANA, XRA and ORA show their operands in binary
                binary = op >= 160 && op < 184;
                byteColumnsOne(op);
                index = op >>> 3 & 7;
                operand0 = this.operandText(0, op & 7, binary);
                // CMP (field 7) shows only A, since a compare does not assign it. The other
                // operations show A's snapshot and CPU values.
                operation = formatComment(joinOperands(aluMnemonics[index], null, operand0),
                        (op & 0x38) == 0x38 ? this.registerText(2, false) : this.assignText(2,
                                binary));
                break decode;
            case 192:
            case 200:
            case 208:
            case 216:
            case 224:
            case 232:
            case 240:
            case 248:
                index = op >>> 3 & 7;
                byteColumnsOne(op);
                // A conditional return shows PC's new value only when flagSet says the condition
                // held.
                operation = formatComment(joinOperands(retCondMnemonics[index], null,
                        this.condText(index)), this.flagSet(index) ? this.regAssignText(0) : "");
                break decode;
            case 193:
            case 209:
            case 225:
            case 241:
                operand0 = this.regName(2, op >>> 4 & 3);
                byteColumnsOne(op);
                // POP shows the stack address at the cursor, then consumes two values as a word,
                // low byte first.
                operation = formatComment(joinOperands(" POP  ", null, operand0), new StringBuffer()
                        .append(operand0)
                        .append("<-")
                        .append(
                                new StringBuffer("(").append(currentByteHex(this.reader))
                                        .append("):").append(nextWordHex(this.reader)).toString())
                        .toString());
                break decode;
            case 194:
            case 202:
            case 210:
            case 218:
            case 226:
            case 234:
            case 242:
            case 250:
                // Only slot 3 gets the fall-through address, three bytes past the snapshot PC;
                // slots 1 and 2 stay at this step's PC.
                this.fillPositions(3, this.registers[0] + 3);
                index = op >>> 3 & 7;
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                operation = formatComment(joinOperands(jumpCondMnemonics[index], null,
                        new StringBuffer().append(this.condText(index))
                                .append(hexWordFromBytes(label, token, false)).toString()), "");
                break decode;
            case 195:
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                operation = formatComment(joinOperands(mnemonicJmp, null,
                        hexWordFromBytes(label, token, false)), "");
                break decode;
            case 196:
            case 204:
            case 212:
            case 220:
            case 228:
            case 236:
            case 244:
            case 252:
                // Slots 2 and 3 get the return address, three bytes past the snapshot PC, so
                // resume modes 2 and 3 hide the called code until PC reaches that address.
                this.fillPositions(2, this.registers[0] + 3);
                index = op >>> 3 & 7;
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                operation = formatComment(joinOperands(callCondMnemonics[index], null, //
                        new StringBuffer().append(this.condText(index))
                                .append(hexWordFromBytes(label, token, false)).toString()), "");
                break decode;
            case 197:
            case 213:
            case 229:
            case 245:
                // PUSH takes the first value as the high byte and the second as the low byte, the
                // reverse of the operand order. It shows the address at the cursor between the two
                // reads.
                token = this.reader.nextByte();
                operand1 = new StringBuffer("(").append(currentByteHex(this.reader)).append(")")
                        .toString();
                label = this.reader.nextByte();
                byteColumnsOne(op);
                operand0 = this.operandText(2, op >>> 4 & 3, false);
                operation = formatComment(joinOperands(" PUSH ", null, operand0), new StringBuffer()
                        .append(operand1).append("<-")
                        .append(hexWordFromBytes(token, label, false)).toString());
                break decode;
            case 198:
            case 206:
            case 214:
            case 222:
            case 230:
            case 238:
            case 246:
            case 254:
                // ANI, XRI and ORI show their operands in binary
                binary = op >= 230 && op < 254;
                byteColumnsTwo(op, token = this.reader.nextByte());
                index = op >>> 3 & 7;
                operation = formatComment(
                        joinOperands(aluImmMnemonics[index], null, hexByte(token, binary)),
                        (op & 0x38) == 0x38 ? this.registerText(2, false) : this.assignText(2,
                                binary));
                break decode;
            case 199:
            case 207:
            case 215:
            case 223:
            case 231:
            case 239:
            case 247:
            case 255:
                // RST resumes one byte past itself, and like a call it fills slots 2 and 3.
                this.fillPositions(2, this.registers[0] + 1);
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" RST  ", null,
                        new StringBuffer().append(op >>> 3 & 7).append(":00")
                                .append(Log.hex(op & 0x38, 1)).append("H").toString()), "");
                break decode;
            case 201:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(mnemonicRet, null, null), this
                        .regAssignText(0));
                break decode;
            case 203:
                if (this.type == 2) {
                    // RSTV fills slots the same way as RST and tests condition 11, which holds
                    // when bit 1 is set.
                    this.fillPositions(2, this.registers[0] + 1);
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands("*RSTV ", null, condText(11)),
                            "if (V) RST 40H");
                    break decode;
                }
                break;
            case 205:
                this.fillPositions(2, this.registers[0] + 3);
                byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader.nextByte());
                operation = formatComment(joinOperands(mnemonicCall, null,
                        hexWordFromBytes(label, token, false)), "");
                break decode;
            case 211:
                byteColumnsTwo(op, token = this.reader.nextByte());
                // OUT shows A from the snapshot. The data bits are named with the output table for
                // ports.port, the port number that ports records, not with the operand token.
                operation = formatComment(joinOperands(mnemonicOut, null, hexByteShort(token)),
                        new StringBuffer().append(portRef(token)).append("<-")
                                .append(this.registerText(2, false)).append(" ")
                                .append(this.portValueText(7)).toString());
                break decode;
            case 217:
                if (this.type == 2) {
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands("*SHLX ", null, null), "****************");
                    break decode;
                }
                break;
            case 219:
                byteColumnsTwo(op, token = this.reader.nextByte());
                // IN shows the data that ports records, then its bits named with the input table
                // for ports.port.
                operation = formatComment(joinOperands(mnemonicIn, null, hexByteShort(token)),
                        new StringBuffer().append(shortRegNames[2]).append("<-")
                                .append(portRef(token)).append(":")
                                .append(hexByte(this.ports.data, false)).append(" ")
                                .append(this.portValueText(6)).toString());
                break decode;
            case 221:
            case 253:
                if (this.type == 2) {
                    // DDh has bit 5 clear and picks *JNX5; FDh has it set and picks *JX5. As the
                    // other conditional jumps, only slot 3 gets the fall-through address.
                    this.fillPositions(3, this.registers[0] + 3);
                    index = 8 | op >>> 5 & 1;
                    byteColumnsThree(op, token = this.reader.nextByte(), label = this.reader
                            .nextByte());
                    operation = formatComment(joinOperands(jumpCondMnemonics[index], null,
                            new StringBuffer().append(this.condText(index))
                                    .append(hexWordFromBytes(label, token, false)).toString()), "");
                    break decode;
                }
                break;
            case 227:
                token = this.reader.nextByte();
                // the middle entry is not shown
                this.reader.nextByte();
                label = this.reader.nextByte();
                byteColumnsOne(op);
                // The word pairs the first value as its low byte with the third as its high byte.
                // addrPairText runs after all three reads, so it shows the address at the cursor
                // at that point.
                operation = formatComment(joinOperands(" XTHL ", null, null), new StringBuffer()
                        .append(this.addrPairText(1)).append(":")
                        .append(hexWordFromBytes(label, token, false)).append("<->")
                        .append(this.pairText(13)).toString());
                break decode;
            case 233:
                byteColumnsOne(op);
                // PCHL and SPHL show HL as getRegister(13) returns it from the CPU, assigned to PC
                // or SP.
                operation = formatComment(joinOperands(" PCHL ", null, null), new StringBuffer()
                        .append(regDisplayNames[0]).append("<-").append(regDisplayNames[13])
                        .append(":").append(hexWord(this.cpu.getRegister(13), false)).toString());
                break decode;
            case 235:
                byteColumnsOne(op);
                // XCHG shows both pairs from the snapshot only.
                operation = formatComment(joinOperands(" XCHG ", null, null), new StringBuffer()
                        .append(pairText(12)).append("<->").append(pairText(13)).toString());
                break decode;
            case 237:
                if (this.type == 2) {
                    byteColumnsOne(op);
                    operation = formatComment(joinOperands("*LHLX ", null, null), "****************");
                    break decode;
                }
                break;
            case 243:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" DI   ", null, null), "");
                break decode;
            case 249:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" SPHL ", null, null), new StringBuffer()
                        .append(regDisplayNames[1]).append("<-").append(regDisplayNames[13])
                        .append(":").append(hexWord(this.cpu.getRegister(13), false)).toString());
                break decode;
            case 251:
                byteColumnsOne(op);
                operation = formatComment(joinOperands(" EI   ", null, null), "");
                break decode;
            default:
                break;
            }
            // undefined opcodes, and those the selected CPU type does not have
            byteColumnsOne(op);
            operation = formatComment(joinOperands("?____ ****** ERROR ******", null, null), "");
            break;
        }

        // The flag bits come from the CPU's F, read before decoding. They follow the instruction,
        // which is padded to 65 characters for type 2 and to 66 otherwise.
        Log.print(logName,
                sb.append(Log.pad(line.append(operation).toString(), type == 2 ? 65 : 66))
                        .append(formatBits(flags, flagNames, "[", "]")).append(suffixText)
                        .toString());

        // A shown step ends with state 0 and position at this PC; the next updateSkip reads both.
        this.state = 0;
        this.position = this.pc;
        return true;
    }

    /**
     * Valid after step and until the next beginStep clears all three parts.
     */
    final int getCommand() {
        return this.commandBits | this.reader.commandBits | this.ports.commandBits;
    }

    /**
     * Returns -2, -1 or the PC of the last shown step, as the methods above set it.
     */
    final int getPosition() {
        return this.position;
    }

    /**
     * Unlike the register line in step, this takes every value from the CPU at the time of the
     * call, the interrupt flag included. Pairs come whole from getRegister(10) to getRegister(13).
     */
    final String describeRegisters() {
        scratch.delete(0, scratch.length());
        return scratch.append(Log.hex(this.cpu.getRegister(0), 2))
                .append(" SP:")
                .append(Log.hex(this.cpu.getRegister(1), 2))
                .append(" PSW:")
                .append(Log.hex(this.cpu.getRegister(10), 2))
                .append(" BC:")
                .append(Log.hex(this.cpu.getRegister(11), 2))
                .append(" DE:")
                .append(Log.hex(this.cpu.getRegister(12), 2))
                .append(" HL:")
                .append(Log.hex(this.cpu.getRegister(13), 2))
                .append(
                        this.cpu.isInterruptEnabled() ? " --:---- --:---- --:---- <EI>"
                                : " --:---- --:---- --:---- <DI>").toString();
    }

    /**
     * Sets every slot from first to 3 to one address. Masking to 16 bits wraps the address: a CALL
     * at FFFEh resumes at 0001h.
     */
    private void fillPositions(int first, int position) {
        position &= 0xffff;
        for (int i = first; i < this.positions.length; ++i)
            this.positions[i] = position;
    }

    /**
     * Name for a register field. For M it appends the address at the reader cursor without
     * consuming a value.
     */
    private String regName(int pair, int select) {
        int register = regIndexTable[pair][select];
        if (select == 6)
            return new StringBuffer().append(shortRegNames[register])
                    .append(currentByteHex(this.reader)).append(")").toString();
        return shortRegNames[register];
    }

    /**
     * Works like regName but also shows the value. For M it consumes the next reader value;
     * otherwise it shows the snapshot through registerText. binary asks for the value in binary.
     */
    private String operandText(int pair, int select, boolean binary) {
        int register = regIndexTable[pair][select];
        if (select == 6)
            return new StringBuffer().append(shortRegNames[register])
                    .append(currentByteHex(this.reader)).append("):").append(//
                            hexByte(this.reader.nextByte(), binary)).toString();
        return registerText(register, binary);
    }

    /**
     * Indices 0 and 1 show a word, 2 to 9 show a byte, and 10 to 13 show a pair built from the
     * snapshot with the first register as the high byte.
     */
    private String registerText(int register, boolean binary) {
        if (register <= 1) return new StringBuffer().append(shortRegNames[register]).append(":")
                .append(hexWord(this.registers[register], binary)).toString();
        if (register < 10) return new StringBuffer().append(shortRegNames[register]).append(":")
                .append(hexByte(this.registers[register], binary)).toString();

        // Example: 11 (BC) gives index 4, so B is the high byte and C the low byte; 13 (HL) gives
        // 8 and 9.
        int index = 2 + ((register - 10) << 1);
        return new StringBuffer().append(shortRegNames[register]).append(":")
                .append(hexWordFromBytes(this.registers[index], this.registers[index + 1],
                        binary)).toString();
    }

    /**
     * Pair text from the snapshot for indices 10 to 13. The layout matches registerText, but the
     * names come from regDisplayNames, such as DE and HL.
     */
    private String pairText(int pair) {
        int index = 2 + ((pair - 10) << 1);
        int value1 = this.registers[index + 1];
        return new StringBuffer().append(regDisplayNames[pair]).append(":")
                .append(hexWordFromBytes(this.registers[index], value1, false)).toString();
    }

    /**
     * Maps pair field 0 or 1 to B(BC: or D(DE: followed by the cursor address.
     */
    private String indirectPairText(int index) {
        return addrPairText(regIndexTable[1][index]);
    }

    private String addrPairText(int pair) {
        return new StringBuffer().append(regAddrPrefixes[pair]).append(currentByteHex(this.reader))
                .append(")").toString();
    }

    /**
     * These helpers read the reader directly: nextByteHex and nextWordHex move the cursor, and
     * currentByteHex does not.
     */
    private static String nextByteHex(InstructionReader reader) {
        return hexByte(reader.nextByte(), false);
    }

    /**
     * Reads the low byte and then the high byte, moving pos by two. Java evaluates the left
     * operand of | first, and that fixes the order.
     */
    private static String nextWordHex(InstructionReader reader) {
        return hexWord(
                reader.values[reader.pos++] | reader.values[reader.pos++] << 8, //
                false);
    }

    /**
     * Shows the address recorded at the cursor as a word.
     */
    private static String currentByteHex(InstructionReader reader) {
        return hexWord(reader.addresses[reader.pos], false);
    }

    /**
     * The binary form uses binaryDigits with a "B" suffix. The other form is "0", the hex from
     * Log.hex and "H".
     */
    private static String hexByte(int number, boolean binary) {
        if (binary) return formatBits(number, binaryDigits, null, "B");

        return new StringBuffer("0") //
                .append(Log.hex(number, 1)).append("H").toString();
    }

    private static String hexByteShort(int number) {
        return hexByte(number, false);
    }

    /**
     * The binary form joins the two bytes with "_", giving four nibble groups. Example: 12ABh
     * gives "0001_0010_1010_1011B".
     */
    private static String hexWord(int number, boolean binary) {
        if (binary) return new StringBuffer()
                .append(formatBits(number >>> 8, binaryDigits, null, null)) //
                .append(formatBits(number & 0xff, binaryDigits, "_", "B")).toString();

        return new StringBuffer("0") //
                .append(Log.hex(number, 2)).append("H").toString();
    }

    /**
     * high is the first argument. For little-endian operands, callers pass the second operand byte
     * as high.
     */
    private static String hexWordFromBytes(int high, int low, boolean binary) {
        return hexWord((high << 8) | low, binary);
    }

    private static String portRef(int number) {
        return new StringBuffer("(").append(hexByte(number, false)).append(")").toString();
    }

    /**
     * A memory address in parentheses, built high byte first as in hexWordFromBytes.
     */
    private static String memoryRefWord(int high, int low) {
        return new StringBuffer("(") //
                .append(hexWordFromBytes(high, low, false)).append(")").toString();
    }

    /**
     * Example: index 1 (Z) with flags 40h: bit 6 is 1, XOR with the index's low bit 1 gives 0, so
     * the text is "< Z:True > ".
     */
    private String condText(int index) {
        if (this.flagSet(index))
            return new StringBuffer().append(flagConditionNames[index]).append(":True > ")
                    .toString();

        return new StringBuffer().append(flagConditionNames[index]).append(":False> ").toString();
    }

    /**
     * For M, the address comes from the cursor and the value written is consumed next. For any
     * other field, the new register value comes from the CPU.
     */
    private String destText(int pair, int select) {
        int register = regIndexTable[pair][select];
        if (select == 6)
            return new StringBuffer().append(regDisplayNames[register]) //
                    .append(currentByteHex(this.reader)) //
                    .append(")<-") //
                    .append(nextByteHex(this.reader)).toString();

        return regAssignText(register);
    }

    /**
     * Takes only the CPU's value. Indices 0, 1 and 10 to 13 are shown as words, and 2 to 9 as
     * bytes.
     */
    private String regAssignText(int register) {
        if (register <= 1) {
            return new StringBuffer().append(regDisplayNames[register]) //
                    .append("<-") //
                    .append(hexWord(this.cpu.getRegister(register), false)).toString();
        }
        if (register < 10) return new StringBuffer().append(regDisplayNames[register]) //
                .append("<-") //
                .append(hexByteShort(this.cpu.getRegister(register))) //
                .toString();

        return new StringBuffer().append(regDisplayNames[register]) //
                .append("<-") //
                .append(hexWord(this.cpu.getRegister(register), false)) //
                .toString();
    }

    /**
     * Shows "name:old<-new", with old from the snapshot, optionally in binary, and new from the
     * CPU in hex.
     */
    private String assignText(int register, boolean binary) {
        if (register <= 1) {
            return new StringBuffer().append(regDisplayNames[register]) //
                    .append(":").append(hexWord(this.registers[register], binary)) //
                    .append("<-") //
                    .append(hexWord(this.cpu.getRegister(register), false)).toString();
        }
        if (register < 10) return new StringBuffer().append(regDisplayNames[register]) //
                .append(":").append(hexByte(this.registers[register], binary)) //
                .append("<-") //
                .append(hexByteShort(this.cpu.getRegister(register))).toString();

        int index = 2 + ((register - 10) << 1);
        return new StringBuffer().append(regDisplayNames[register]) //
                .append(":").append(
                        hexWordFromBytes(this.registers[index], this.registers[index + 1],
                                binary)) //
                .append("<-") //
                .append(hexWord(this.cpu.getRegister(register), false)).toString();
    }

    /**
     * Direction 6 uses the input names and direction 7 the output names for the port that ports
     * records. Any other direction, or a port without names, uses defaultBitNames.
     */
    private String portValueText(int direction) {
        String[] names;
        switch (direction) {
        case 6:
            names = ports.inNames[ports.port];
            break;
        case 7:
            names = ports.outNames[ports.port];
            break;
        default:
            names = null;
            break;
        }

        if (names == null) names = defaultBitNames;

        return formatBits(this.ports.data, names, "[", "]");
    }

    /**
     * Holds for every index in flagBitIndex: even indices are true when the bit is 0, and odd ones
     * when it is 1.
     */
    private boolean flagSet(int index) {
        if ((((this.flags >>> flagBitIndex[index]) ^ index) & 1) == 0) return true;

        return false;
    }

    /**
     * Debug mode prints the register line before every shown step. Returns the new setting.
     */
    final boolean setDebug(boolean debug) {
        return this.debug = debug;
    }

    // ================================================================

    private final static String[] plainRegNames = { "PC", "SP", "A", "F", "B", "C", "D", "E",
            "H", "L", "PSW", "B", "D", "H", "M" };

    /**
     * Static counterpart of regName, with plain names and no addresses; row 0, field 6 gives "M".
     */
    private static String regDisplayName(int pair, int select) {
        int name = regIndexTable[pair][select];
        if (select == 6 && pair != 0)
            return new StringBuffer().append(plainRegNames[name]).append("0**H)").toString();
        return plainRegNames[name];
    }

    /**
     * Gives the same text as hexByte, taken from an array position.
     */
    private static String hexByteAt(int[] array, int index, boolean binary) {
        if (binary) return formatBits(array[index], binaryDigits, null, "B");
        return new StringBuffer("0").append(Log.hex(array[index], 1)).append("H").toString();
    }

    private static String shortHexAt(int[] array, int index) {
        return hexByteAt(array, index, false);
    }

    /**
     * Low byte at index and high byte at index+1. The caller must make sure index+1 is in range,
     * which appendEndOfCode checks.
     */
    private static String hexWordAt(int[] array, int index) {
        return new StringBuffer("0")
                .append(Log.hex(array[index] | (array[index + 1] << 8), 2)).append("H").toString();
    }

    private static void appendMnemonic(StringBuffer sb, String verb) {
        appendInstruction(sb, verb, null, null);
    }

    private static void appendMnemonicArg(StringBuffer sb, String verb, String arg) {
        appendInstruction(sb, verb, null, arg);
    }

    /**
     * Formats like joinOperands, then pads with spaces to 20 characters past where the verb began
     * and adds ";". A longer text gets no padding. Example: " MOV  B,C" is 9 characters long, so
     * 11 spaces come before the ";".
     */
    private static void appendInstruction(StringBuffer sb, String verb, String arg1, String arg2) {
        int pos = sb.length();
        sb.append(verb);
        if (arg1 != null) {
            sb.append(arg1);
            if (arg2 != null) sb.append(",").append(arg2);
        }
        else if (arg2 != null) {
            sb.append(arg2);
        }
        final int limit = pos + 20;
        int len;
        for (len = sb.length(); len < limit; ++len)
            sb.append(" ");
        sb.append(";");
    }

    /**
     * True when pos, the last operand index needed, lies past the array. In that case it writes
     * the "?____" end-of-code text, and the caller sets next to 0.
     */
    private static boolean appendEndOfCode(StringBuffer sb, int[] codes, int pos) {
        if (pos >= codes.length) {
            final String code = "?____ ___________";
            final StringBuffer buffer = sb;
            appendInstruction(buffer, code, null, null);
            return true;
        }
        return false;
    }

    /**
     * Decodes the instruction at pos and appends one line: the address offset+pos, the byte
     * columns, the instruction padded to 20 characters, and ";". Returns the index of the
     * following instruction. pos must lie inside opcodes, or the opcode read throws. When operands
     * run past the end, the return is opcodes.length in followingMode and pos otherwise.
     */
    public static int disassembleOne(StringBuffer sb, int[] opcodes, int pos, int offset,
            boolean followingMode) {
        int current = sb.length();
        // The 13 spaces between the colons are the byte columns, later overwritten at offsets 7,
        // 10 and 13 from the line start. This needs the address text to be four characters wide.
        sb.append(Log.hex(offset + pos, 2)).append(" :             :");
        int next = pos;

        int opcode = opcodes[next++];
        switch (opcode) {
        case 0:// 00
            appendMnemonic(sb, " NOP  ");
            break;
        case 1:// 01
        case 17:// 11
        case 33:// 21
        case 49:// 31
            // Three-byte forms check next+1 and two-byte forms check next, so every operand index
            // read lies inside the array.
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendInstruction(sb, " LXI  ", regDisplayName(1, opcode >>> 4),
                    hexWordAt(opcodes, next));
            next += 2;
            break;
        case 2:// 02
        case 18:// 12
            appendMnemonicArg(sb, " STAX ", regDisplayName(1, opcode >>> 4));
            break;
        case 3:// 03
        case 11:// 0B
        case 19:// 13
        case 27:// 1B
        case 35:// 23
        case 43:// 2B
        case 51:// 33
        case 59:// 3B
            appendMnemonicArg(sb, incPairMnemonics[opcode >>> 3 & 1],
                    regDisplayName(1, opcode >>> 4));
            break;
        case 4:// 04
        case 5:// 05
        case 12:// 0C
        case 13:// 0D
        case 20:// 14
        case 21:// 15
        case 28:// 1C
        case 29:// 1D
        case 36:// 24
        case 37:// 25
        case 44:// 2C
        case 45:// 2D
        case 52:// 34
        case 53:// 35
        case 60:// 3C
        case 61:// 3D
            appendMnemonicArg(sb, incDecMnemonics[opcode & 1],
                    regDisplayName(0, opcode >>> 3 & 7));
            break;
        case 6:// 06
        case 14:// 0E
        case 22:// 16
        case 30:// 1E
        case 38:// 26
        case 46:// 2E
        case 54:// 36
        case 62:// 3E
            if (appendEndOfCode(sb, opcodes, next)) {
                next = 0;
                break;
            }
            appendInstruction(sb, " MVI  ", regDisplayName(0, opcode >>> 3 & 7),
                    hexByteAt(opcodes, next, false));
            ++next;
            break;
        case 7:// 07
        case 15:// 0F
        case 23:// 17
        case 31:// 1F
            appendMnemonic(sb, rotateMnemonics[opcode >>> 3 & 3]);
            break;
        case 8:// 08
            appendMnemonic(sb, "*DSUB ");
            break;
        case 9:// 09
        case 25:// 19
        case 41:// 29
        case 57:// 39
            appendMnemonicArg(sb, " DAD  ", regDisplayName(1, opcode >>> 4));
            break;
        case 10:// 0A
        case 26:// 1A
            appendMnemonicArg(sb, " LDAX ", regDisplayName(1, opcode >>> 4));
            break;
        case 16:// 10
            appendMnemonic(sb, "*ARHL ");
            break;
        case 24:// 18
            appendMnemonic(sb, "*RDEL ");
            break;
        case 32:// 20
            // The "+" prefix marks the 8085's documented opcodes and "*" its undocumented ones; step
            // decodes both only for type 2. This method has no type and decodes them all.
            appendMnemonic(sb, "+RIM  ");
            break;
        case 34:// 22
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, " SHLD ", hexWordAt(opcodes, next));
            next += 2;
            break;
        case 39:// 27
            appendMnemonic(sb, " DAA  ");
            break;
        case 40:// 28
            if (appendEndOfCode(sb, opcodes, next)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, "*LDHI ", shortHexAt(opcodes, next));
            ++next;
            break;
        case 42:// 2A
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, " LHLD ", hexWordAt(opcodes, next));
            next += 2;
            break;
        case 47:// 2F
            appendMnemonic(sb, " CMA  ");
            break;
        case 48:// 30
            appendMnemonic(sb, "+SIM  ");
            break;
        case 50:// 32
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, " STA  ", hexWordAt(opcodes, next));
            next += 2;
            break;
        case 55:// 37
            appendMnemonic(sb, " STC  ");
            break;
        case 56:// 38
            if (appendEndOfCode(sb, opcodes, next)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, "*LDSI ", shortHexAt(opcodes, next));
            ++next;
            break;
        case 58:// 3A
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, " LDA  ", hexWordAt(opcodes, next));
            next += 2;
            break;
        case 63:// 3F
            appendMnemonic(sb, " CMC  ");
            break;
        case 64:
        case 65:
        case 66:
        case 67:
        case 68:
        case 69:
        case 70:
        case 71:
        case 72:
        case 73:
        case 74:
        case 75:
        case 76:
        case 77:
        case 78:
        case 79:
        case 80:
        case 81:
        case 82:
        case 83:
        case 84:
        case 85:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 95:
        case 96:
        case 97:
        case 98:
        case 99:
        case 100:
        case 101:
        case 102:
        case 103:
        case 104:
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
        case 110:
        case 111:
        case 112:
        case 113:
        case 114:
        case 115:
        case 116:
        case 117:
        case 119:
        case 120:
        case 121:
        case 122:
        case 123:
        case 124:
        case 125:
        case 126:
        case 127:
            appendInstruction(sb, " MOV  ", regDisplayName(0, opcode >>> 3 & 7),
                    regDisplayName(0, opcode & 7));
            break;
        case 118:// 76
            appendMnemonic(sb, " HLT  ");
            break;
        case 128:
        case 129:
        case 130:
        case 131:
        case 132:
        case 133:
        case 134:
        case 135:
        case 136:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
        case 143:
        case 144:
        case 145:
        case 146:
        case 147:
        case 148:
        case 149:
        case 150:
        case 151:
        case 152:
        case 153:
        case 154:
        case 155:
        case 156:
        case 157:
        case 158:
        case 159:
        case 160:
        case 161:
        case 162:
        case 163:
        case 164:
        case 165:
        case 166:
        case 167:
        case 168:
        case 169:
        case 170:
        case 171:
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
        case 178:
        case 179:
        case 180:
        case 181:
        case 182:
        case 183:
        case 184:
        case 185:
        case 186:
        case 187:
        case 188:
        case 189:
        case 190:
        case 191:
            appendMnemonicArg(sb, aluMnemonics[opcode >>> 3 & 7],
                    regDisplayName(0, opcode & 7));
            break;
        case 192:// C0
        case 200:// C8
        case 208:// D0
        case 216:// D8
        case 224:// E0
        case 232:// E8
        case 240:// F0
        case 248:// F8
            appendMnemonic(sb, retCondMnemonics[opcode >>> 3 & 7]);
            break;
        case 193:// C1
        case 209:// D1
        case 225:// E1
        case 241:// F1
            appendMnemonicArg(sb, " POP  ", regDisplayName(2, opcode >>> 4 & 3));
            break;
        case 194:// C2
        case 202:// CA
        case 210:// D2
        case 218:// DA
        case 226:// E2
        case 234:// EA
        case 242:// F2
        case 250:// FA
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendInstruction(sb, jumpCondMnemonics[opcode >>> 3 & 7],
                    hexWordAt(opcodes, next), null);
            next += 2;
            break;
        case 195:// C3
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, mnemonicJmp, hexWordAt(opcodes, next));
            next += 2;
            break;
        case 196:// C4
        case 204:// CC
        case 212:// D4
        case 220:// DC
        case 228:// E4
        case 236:// EC
        case 244:// F4
        case 252:// FC
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendInstruction(sb, callCondMnemonics[opcode >>> 3 & 7], hexWordAt(opcodes, next),
                    null);
            next += 2;
            break;
        case 197:// C5
        case 213:// D5
        case 229:// E5
        case 245:// F5
            appendMnemonicArg(sb, " PUSH ", regDisplayName(2, opcode >>> 4 & 3));
            break;
        case 198:// C6
        case 206:// CE
        case 214:// D6
        case 222:// DE
        case 230:// E6
        case 238:// EE
        case 246:// F6
        case 254:// FE
            if (appendEndOfCode(sb, opcodes, next)) {
                next = 0;
                break;
            }
            // ANI, XRI and ORI (230 to 253) show the immediate in binary, matching step.
            appendInstruction(sb, aluImmMnemonics[opcode >>> 3 & 7],
                    hexByteAt(opcodes, next, opcode >= 230 && opcode < 254), null);
            ++next;
            break;
        case 199:// C7
        case 207:// CF
        case 215:// D7
        case 223:// DF
        case 231:// E7
        case 239:// EF
        case 247:// F7
        case 255:// FF
            appendMnemonicArg(sb, " RST  ",
                    new StringBuilder().append(opcode >>> 3 & 7).append(":00")
                            .append(Log.hex(opcode & 0x38, 1)).append("H").toString());
            break;
        case 201:// C9
            appendMnemonic(sb, mnemonicRet);
            break;
        case 203:// CB
            appendMnemonic(sb, "*RSTV ");
            break;
        case 205:// CD
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, mnemonicCall, hexWordAt(opcodes, next));
            next += 2;
            break;
        case 211:// D3
            if (appendEndOfCode(sb, opcodes, next)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, mnemonicOut, hexByteAt(opcodes, next, false));
            ++next;
            break;
        case 217:// D9
            appendMnemonic(sb, "*SHLX ");
            break;
        case 219:// DB
            if (appendEndOfCode(sb, opcodes, next)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, mnemonicIn, hexByteAt(opcodes, next, false));
            ++next;
            break;
        case 221:// DD
        case 253:// FD
            if (appendEndOfCode(sb, opcodes, next + 1)) {
                next = 0;
                break;
            }
            appendMnemonicArg(sb, jumpCondMnemonics[8 | opcode >>> 5 & 1],
                    hexWordAt(opcodes, next));
            next += 2;
            break;
        case 227:// E3
            appendMnemonic(sb, " XTHL ");
            break;
        case 233:// E9
            appendMnemonic(sb, " PCHL ");
            break;
        case 235:// EB
            appendMnemonic(sb, " XCHG ");
            break;
        case 237:// ED
            appendMnemonic(sb, "*LHLX ");
            break;
        case 243:// F3
            appendMnemonic(sb, " DI   ");
            break;
        case 249:// F9
            appendMnemonic(sb, " SPHL ");
            break;
        case 251:// FB
            appendMnemonic(sb, " EI   ");
            break;
        default:
            appendMnemonic(sb, "?____ ___________");
            break;
        }

        // next == 0 marks an instruction cut off by the end of the code
        int end = next;
        // Example: for opcodes {3Eh} and pos 0, MVI needs index 1 and finds none, so next is 0.
        // end then becomes 1, one byte column is written, and the return is 1 in followingMode or
        // 0 otherwise.
        if (end == 0) {
            end = opcodes.length;
            next = followingMode ? end : pos;
        }
        else if (end < 0) next = (end = -end) - 1;

        // Byte columns start 7 characters into the line and are 3 apart, and the bytes from pos to
        // end replace the spaces. Example: MVI at pos 0 of {3Eh, 41h} writes both bytes and
        // returns 2.
        current += 7;
        for (int i = pos; i < end; ++i, current += 3)
            sb.replace(current, current + 2, Log.hex(opcodes[i], 1));

        return next;
    }
}
