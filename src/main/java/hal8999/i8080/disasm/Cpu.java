package hal8999.i8080.disasm;

import hal8999.common.cpu.io.InterruptDevice;

/**
 * The 8080 instruction set shared by every core, with the 8085 opcodes for type 2. run() takes
 * one interrupt or executes one instruction and returns its T-states x64; the memory hooks count
 * the wait states. The interrupt poll comes after the last bus cycle of the previous instruction,
 * which the STEP logic of the interrupt device depends on.
 */
public abstract class Cpu {
    /**
     * T-states per opcode, one base-36 digit each; a conditional instruction holds its not-taken
     * count.
     */
    private static final String CYCLES_8080 = "4a7555744a7555744a7555744a7555744ag555744ag555744ad5aaa44ad55574"
            + "5555557555555575555555755555557555555575555555757777777755555575"
            + "4444447444444474444444744444447444444474444444744444447444444474"
            + "5aaabb7b5aaabh7b5aaabb7b5aaabh7b5aaibb7b55a4bh7b5aa4bb7b55a4bh7b";
    private static final String CYCLES_8085 = "4a764474aa7644747a764474aa7644744ag64474aag644744ad6aaa4aad64474"
            + "4444447444444474444444744444447444444474444444747777775744444474"
            + "4444447444444474444444744444447444444474444444744444447444444474"
            + "6a7a9c7c6a769i7c6a7a9c7c6a7a977c6a7g9c7c66749a7c6a749c7c6674977c";
    /** Sign, zero and parity flags of each byte. */
    private static final int[] SZP = new int[256];

    static {
        for (int i = 0; i < 256; ++i)
            SZP[i] = (i & 0x80) | (i == 0 ? 0x40 : 0) | ((Integer.bitCount(i) & 1) == 0 ? 4 : 0);
    }

    private final InterruptDevice intr;
    private final Memory memory;
    private final IoBus iobus;
    private final Disassembler disassembler;
    private final int type;
    private final int[] cycles = new int[256];
    /** memory and iobus, or the tracer's recording wrappers during a traced step. */
    private Memory bus;
    private IoBus io;
    private int pc, sp, a, f, b, c, d, e, h, l;
    private boolean inte, eiDelay, halted, shown;

    protected Cpu(InterruptDevice intr, Memory memory, IoBus iobus) {
        this.intr = intr;
        this.bus = this.memory = memory;
        this.io = this.iobus = iobus;
        this.type = getType();
        final String table = type == 2 ? CYCLES_8085 : CYCLES_8080;
        for (int i = 0; i < 256; ++i)
            cycles[i] = Character.digit(table.charAt(i), 36);
        this.disassembler = new Disassembler(this, memory, iobus);
    }

    /**
     * 0: Intel 8080 flags; 1: the same with bit 5 set by subtraction for DAA; 2: 8085.
     */
    public abstract int getType();

    public final void reset() {
        pc = 0;
        inte = eiDelay = halted = false;
        disassembler.setInterruptReset(true);
    }

    public final boolean isInterruptEnabled() {
        return inte;
    }

    /**
     * 0 PC, 1 SP, 2 to 9 A F B C D E H L, 10 to 13 PSW BC DE HL.
     */
    public final int getRegister(int i) {
        switch (i) {
        case 0: return pc;
        case 1: return sp;
        case 2: return a;
        case 3: return type == 2 ? f : f | 2;
        case 4: return b;
        case 5: return c;
        case 6: return d;
        case 7: return e;
        case 8: return h;
        case 9: return l;
        case 10: return a << 8 | getRegister(3);
        case 11: return b << 8 | c;
        case 12: return d << 8 | e;
        default: return h << 8 | l;
        }
    }

    public final int run() {
        if (poll()) return interrupt(intr.acknowledge());
        if (halted) {
            bus.haltCycle();
            return 4 << 6;
        }
        return execute() << 6;
    }

    /**
     * One step for the trace log: the Disassembler gets the registers before, the recorded bus
     * cycles and the cpu after. A halted cpu idles without a line.
     */
    public final int traceStep(boolean force) {
        final boolean taken = poll();
        shown = false;
        disassembler.beginStep(inte, taken ? intr.peekVector() : -1);
        if (!taken && halted) {
            bus.haltCycle();
            return 4 << 6;
        }
        for (int i = 0; i < 10; ++i)
            disassembler.registers[i] = getRegister(i);
        int t;
        bus = disassembler.reader;
        io = disassembler.ports;
        try {
            t = taken ? interrupt(intr.acknowledge()) : execute() << 6;
        }
        finally {
            bus = memory;
            io = iobus;
        }
        shown = disassembler.step(force);
        return t;
    }

    /** True when the last traced step printed its line. */
    public final boolean isStepShown() {
        return shown;
    }

    public final int getCommand() {
        return disassembler.getCommand();
    }

    public final int getPosition() {
        return disassembler.getPosition();
    }

    public final String describeRegisters() {
        return disassembler.describeRegisters();
    }

    public final void setLabels(String[] labels) {
        disassembler.setLabels(labels);
    }

    public final boolean updateSkip(int mode) {
        return disassembler.updateSkip(mode);
    }

    public final boolean setDebug(boolean debug) {
        return disassembler.setDebug(debug);
    }

    public final void setTrap(int direction, int token, int value) {
        disassembler.setTrap(direction, token, value);
    }

    public final void clearTraps() {
        disassembler.clearTraps();
    }

    /** The instruction after EI is not interrupted; masked tells the device INTE is off. */
    private boolean poll() {
        final boolean masked = !inte || eiDelay;
        eiDelay = false;
        return intr.poll(masked);
    }

    /**
     * A low byte is the RST on the data bus; 0x100 to 0x400 give the 8085 vectors 3Ch, 34h, 2Ch
     * and 24h, as the Disassembler shows them.
     */
    private int interrupt(int code) {
        halted = inte = false;
        bus.idleCycle();
        push(pc);
        final int index = code >>> 8;
        pc = index == 0 ? code & 0x38 : 8 * (8 - index) + 4;
        return (type == 2 ? 12 : 11) << 6;
    }

    /** RIM: the interrupt masks and pending requests, and INTE in bit 3. */
    protected int rim() {
        return (inte ? 8 : 0) | intr.readMask();
    }

    /** SIM: the mask bits go to the interrupt device. */
    protected void sim(int value) {
        intr.writeMask(value);
    }

    private int imm() {
        final int v = bus.read(pc);
        pc = pc + 1 & 0xffff;
        return v;
    }

    private int word() {
        final int lo = imm();
        return imm() << 8 | lo;
    }

    /** High byte first, as the bus does. */
    private void push(int v) {
        bus.write(sp = sp - 1 & 0xffff, v >>> 8);
        bus.write(sp = sp - 1 & 0xffff, v & 0xff);
    }

    private int pop() {
        final int lo = bus.read(sp);
        final int hi = bus.read(sp + 1 & 0xffff);
        sp = sp + 2 & 0xffff;
        return hi << 8 | lo;
    }

    private int reg(int r) {
        switch (r) {
        case 0: return b;
        case 1: return c;
        case 2: return d;
        case 3: return e;
        case 4: return h;
        case 5: return l;
        case 6: return bus.read(h << 8 | l);
        default: return a;
        }
    }

    private void setReg(int r, int v) {
        switch (r) {
        case 0: b = v; break;
        case 1: c = v; break;
        case 2: d = v; break;
        case 3: e = v; break;
        case 4: h = v; break;
        case 5: l = v; break;
        case 6: bus.write(h << 8 | l, v); break;
        default: a = v; break;
        }
    }

    /** Pair 0 BC, 1 DE, 2 HL, 3 SP. */
    private int pair(int p) {
        switch (p) {
        case 0: return b << 8 | c;
        case 1: return d << 8 | e;
        case 2: return h << 8 | l;
        default: return sp;
        }
    }

    private void setPair(int p, int v) {
        switch (p) {
        case 0: b = v >>> 8; c = v & 0xff; break;
        case 1: d = v >>> 8; e = v & 0xff; break;
        case 2: h = v >>> 8; l = v & 0xff; break;
        default: sp = v; break;
        }
    }

    /** NZ Z NC C PO PE P M. */
    private boolean condition(int cc) {
        final int bit = (cc & 6) == 0 ? 0x40 : (cc & 6) == 2 ? 1 : (cc & 6) == 4 ? 4 : 0x80;
        return ((f & bit) != 0) == ((cc & 1) != 0);
    }

    /**
     * x + y + carry with all flags; sub marks a subtraction done as x + ~v + 1, so the carry out
     * is inverted. Bit 5 is N on type 1 and the 8085's K (sign xor overflow) on type 2, bit 1 the
     * 8085's overflow.
     */
    private int add(int x, int y, int carry, boolean sub) {
        final int r = x + y + carry;
        final int overflow = (~(x ^ y) & (x ^ r) & 0x80) >>> 6;
        final int res = r & 0xff;
        f = SZP[res] | ((x ^ y ^ r) & 0x10) | ((r >>> 8) ^ (sub ? 1 : 0));
        if (type == 1 && sub) f |= 0x20;
        else if (type == 2) f |= overflow | ((res >>> 7) ^ (overflow >>> 1)) << 5;
        return res;
    }

    /** ADD ADC SUB SBB ANA XRA ORA CMP. */
    private void alu(int op, int v) {
        switch (op) {
        case 0: a = add(a, v, 0, false); break;
        case 1: a = add(a, v, f & 1, false); break;
        case 2: a = add(a, v ^ 0xff, 1, true); break;
        case 3: a = add(a, v ^ 0xff, (f & 1) ^ 1, true); break;
        case 4:
            f = SZP[a & v] | (type == 2 ? 0x10 : ((a | v) & 8) << 1);
            a &= v;
            break;
        case 5: f = SZP[a ^= v]; break;
        case 6: f = SZP[a |= v]; break;
        default: add(a, v ^ 0xff, 1, true); break;
        }
    }

    /** INR and DCR keep the carry. */
    private int incDec(int x, boolean dec) {
        final int cy = f & 1;
        final int r = dec ? add(x, 0xfe, 1, true) : add(x, 1, 0, false);
        f = f & ~1 | cy;
        return r;
    }

    /**
     * With bit 5 set on type 1 the last operation was a subtraction, whose AC is clear on a borrow
     * from bit 4: DAA then subtracts the correction.
     */
    private void daa() {
        final boolean sub = type == 1 && (f & 0x20) != 0;
        int cy = f & 1;
        int corr = 0;
        if ((a & 0xf) > 9 || ((f & 0x10) != 0) != sub) corr = 6;
        if (a > 0x99 || cy != 0) {
            corr |= 0x60;
            cy = 1;
        }
        a = sub ? add(a, corr ^ 0xff, 1, true) : add(a, corr, 0, false);
        f = f & ~1 | cy;
    }

    private void call(int addr) {
        push(pc);
        pc = addr;
    }

    /** Executes one instruction and returns its T-states. */
    private int execute() {
        final int op = bus.fetch(pc);
        pc = pc + 1 & 0xffff;
        int t = cycles[op];
        int v;
        switch (op >>> 6) {
        case 1:
            if (op == 0x76) {
                // the halt cycle
                halted = true;
                bus.haltCycle();
            }
            else setReg(op >>> 3 & 7, reg(op & 7));
            return t;
        case 2:
            alu(op >>> 3 & 7, reg(op & 7));
            return t;
        case 0:
            switch (op & 0xf) {
            case 1: setPair(op >>> 4, word()); return t;
            case 3:
            case 0xb:
                v = pair(op >>> 4) + ((op & 8) == 0 ? 1 : 0xffff) & 0xffff;
                setPair(op >>> 4, v);
                if (type == 2) f = f & ~0x20 | (v == ((op & 8) == 0 ? 0 : 0xffff) ? 0x20 : 0);
                return t;
            case 9:
                bus.idleCycle();
                bus.idleCycle();
                v = pair(2) + pair(op >>> 4);
                setPair(2, v & 0xffff);
                f = f & ~1 | v >>> 16;
                return t;
            }
            switch (op & 7) {
            case 4: setReg(op >>> 3 & 7, incDec(reg(op >>> 3 & 7), false)); return t;
            case 5: setReg(op >>> 3 & 7, incDec(reg(op >>> 3 & 7), true)); return t;
            case 6: v = imm(); setReg(op >>> 3 & 7, v); return t;
            }
            switch (op) {
            case 0x00: return t;
            case 0x02: bus.write(pair(0), a); return t;
            case 0x12: bus.write(pair(1), a); return t;
            case 0x0a: a = bus.read(pair(0)); return t;
            case 0x1a: a = bus.read(pair(1)); return t;
            case 0x22:
                v = word();
                bus.write(v, l);
                bus.write(v + 1 & 0xffff, h);
                return t;
            case 0x2a:
                v = word();
                l = bus.read(v);
                h = bus.read(v + 1 & 0xffff);
                return t;
            case 0x32: bus.write(word(), a); return t;
            case 0x3a: a = bus.read(word()); return t;
            case 0x07: v = a >>> 7; a = (a << 1 | v) & 0xff; f = f & ~1 | v; return t;
            case 0x0f: v = a & 1; a = a >>> 1 | v << 7; f = f & ~1 | v; return t;
            case 0x17: v = a >>> 7; a = (a << 1 | f & 1) & 0xff; f = f & ~1 | v; return t;
            case 0x1f: v = a & 1; a = a >>> 1 | (f & 1) << 7; f = f & ~1 | v; return t;
            case 0x27: daa(); return t;
            case 0x2f: a ^= 0xff; return t;
            case 0x37: f |= 1; return t;
            case 0x3f: f ^= 1; return t;
            }
            if (type == 2) return t + execute8085(op);
            return t;
        default:
            break;
        }
        switch (op & 7) {
        case 0:
            if (condition(op >>> 3 & 7)) {
                pc = pop();
                t += 6;
            }
            return t;
        case 2:
            v = word();
            if (condition(op >>> 3 & 7)) {
                pc = v;
                if (type == 2) t += 3;
            }
            return t;
        case 4:
            v = word();
            if (condition(op >>> 3 & 7)) {
                call(v);
                t += type == 2 ? 9 : 6;
            }
            return t;
        case 6: alu(op >>> 3 & 7, imm()); return t;
        case 7: call(op & 0x38); return t;
        }
        if (type == 2 && (op == 0xcb || op == 0xd9 || op == 0xdd || op == 0xed || op == 0xfd))
            return t + execute8085(op);
        switch (op) {
        case 0xc1: setPair(0, pop()); return t;
        case 0xd1: setPair(1, pop()); return t;
        case 0xe1: setPair(2, pop()); return t;
        case 0xf1:
            v = pop();
            a = v >>> 8;
            f = v & (type == 0 ? 0xd5 : type == 1 ? 0xf5 : 0xf7);
            return t;
        case 0xc5: push(pair(0)); return t;
        case 0xd5: push(pair(1)); return t;
        case 0xe5: push(pair(2)); return t;
        case 0xf5: push(getRegister(10)); return t;
        case 0xc9:
        case 0xd9:
            pc = pop();
            return t;
        case 0xc3:
        case 0xcb:
            pc = word();
            return t;
        case 0xcd:
        case 0xdd:
        case 0xed:
        case 0xfd:
            call(word());
            return t;
        case 0xd3: io.write(imm(), a); return t;
        case 0xdb: a = io.read(imm()); return t;
        case 0xe3:
            // Each byte is exchanged in turn, so the trace reads the stack word in order.
            v = bus.read(sp);
            bus.write(sp, l);
            l = v;
            v = bus.read(sp + 1 & 0xffff);
            bus.write(sp + 1 & 0xffff, h);
            h = v;
            return t;
        case 0xe9: pc = pair(2); return t;
        case 0xeb:
            v = d; d = h; h = v;
            v = e; e = l; l = v;
            return t;
        case 0xf9: sp = pair(2); return t;
        case 0xf3: inte = false; return t;
        default:
            inte = eiDelay = true;
            return t;
        }
    }

    /**
     * The 8085 opcodes that are NOPs, JMP, RET or CALL on the 8080; returns the T-states added
     * when a condition holds.
     */
    private int execute8085(int op) {
        int v;
        switch (op) {
        case 0x08:
            // DSUB: HL - BC, the high byte giving the flags but Z for the word.
            v = add(l, c ^ 0xff, 1, true);
            l = v;
            h = add(h, b ^ 0xff, (f & 1) ^ 1, true);
            if (v != 0) f &= ~0x40;
            return 0;
        case 0x10:
            // ARHL: arithmetic shift right of HL into the carry.
            f = f & ~1 | l & 1;
            l = l >>> 1 | (h & 1) << 7;
            h = h >>> 1 | h & 0x80;
            return 0;
        case 0x18:
            // RDEL: DE rotated left through the carry; V tells the sign changed.
            v = d >>> 7;
            d = (d << 1 | e >>> 7) & 0xff;
            e = (e << 1 | f & 1) & 0xff;
            f = f & ~3 | v | ((d >>> 7) ^ v) << 1;
            return 0;
        case 0x20: a = rim(); return 0;
        case 0x30: sim(a); return 0;
        case 0x28: setPair(1, pair(2) + imm() & 0xffff); return 0;
        case 0x38: setPair(1, sp + imm() & 0xffff); return 0;
        case 0xcb:
            if ((f & 2) == 0) return 0;
            call(0x40);
            return 6;
        case 0xd9:
            bus.write(pair(1), l);
            bus.write(pair(1) + 1 & 0xffff, h);
            return 0;
        case 0xed:
            l = bus.read(pair(1));
            h = bus.read(pair(1) + 1 & 0xffff);
            return 0;
        default:
            // JNX5 (DDh) and JX5 (FDh)
            v = word();
            if (((f & 0x20) != 0) != ((op & 0x20) != 0)) return 0;
            pc = v;
            return 3;
        }
    }
}
