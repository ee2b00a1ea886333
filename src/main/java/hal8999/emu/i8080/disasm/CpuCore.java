package hal8999.emu.i8080.disasm;

import hal8999.i8080.disasm.Cpu;
import hal8999.i8080.disasm.Memory;
import hal8999.sound.SoundWorker;
import hal8999.u80.memory.BaseMemory;
import hal8999.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The tracer and debugger front end of a cpu. While tracing, the worker runs traceStep instead of
 * Cpu.run and stops its pass when isBreakHit: after a single step, on a trap or breakpoint, or, in
 * a step-over mode, at the resume point.
 */
public final class CpuCore {
    private final Cpu cpu;
    private final BaseMemory memory;
    private final String title;
    private volatile boolean tracing;
    private volatile boolean stepRequested;
    private volatile boolean breakOnShow;
    private volatile boolean stepOver;
    private boolean breakHit;
    private DebuggerWindow window;

    /**
     * label heads every trace line, for example "uPD8080 ".
     */
    public CpuCore(Cpu cpu, BaseMemory memory, String title, String label) {
        this.cpu = cpu;
        this.memory = memory;
        this.title = title;
        cpu.setLabels(new String[] { "", label, null });
    }

    public boolean isTracing() {
        return tracing;
    }

    /** Trace on: the worker runs traceStep, which logs the lines the skip mode shows. */
    public void setTracing(boolean on) {
        tracing = on;
    }

    public int traceStep() {
        final boolean force = stepRequested;
        stepRequested = false;
        final int cycles = cpu.traceStep(force);
        breakHit = force || cpu.getCommand() != 0 || breakOnShow && cpu.isStepShown();
        if (force && stepOver) {
            // Step over: run on to the resume point the shown call, RST or interrupt left, if any.
            stepOver = false;
            breakOnShow = true;
            breakHit = cpu.updateSkip(2) || cpu.getCommand() != 0;
        }
        return cycles;
    }

    public boolean isBreakHit() {
        return breakHit;
    }

    /** Memory changed outside the cpu: the debugger window re-reads its view. */
    public void refresh() {
        if (window != null) window.refresh();
    }

    /**
     * Turns tracing on and makes the next traced step print its line and break; the worker's
     * step() then runs exactly one instruction, or with over on to the next instruction in line.
     */
    public void singleStep(boolean over) {
        tracing = true;
        stepRequested = true;
        stepOver = over;
    }

    /**
     * -1 logs nothing until a trap, 0 logs every step; 1 to 3 break at a resume point: 1 after
     * HLT, 2 after a call, RST or interrupt returns (step over), 3 also after a conditional jump.
     */
    public void updateSkip(int mode) {
        breakOnShow = mode > 0;
        cpu.updateSkip(mode);
    }

    /** The register header on every trace line. */
    public void setDebug(boolean on) {
        cpu.setDebug(on);
    }

    /**
     * direction 2 read, 3 write, 4 read or write, 5 breakpoint (token = address), 6 IN, 7 OUT
     * (token = port), 0 INTR, 1 the 8085 interrupt token+1 (RST 7.5, 6.5, 5.5, TRAP); value 0
     * clears.
     */
    public void setTrap(int direction, int token, int value) {
        cpu.setTrap(direction, token, value);
    }

    /** Clears every breakpoint and trap. */
    public void clearTraps() {
        cpu.clearTraps();
    }

    public String describeRegisters() {
        return cpu.describeRegisters();
    }

    /** Opens the debugger window, made once; worker runs the machine it steps. */
    public void showDebugger(SoundWorker worker) {
        if (window == null) window = new DebuggerWindow(this, memory, worker, title);
        window.setVisible(true);
        window.toFront();
    }

    /** The pc of the last logged step, -1 after updateSkip, -2 after a reset. */
    public int getPosition() {
        return cpu.getPosition();
    }

    /**
     * Reads the file as a raw image into dest from start. Returns start | length << 16, or 0 when
     * nothing was read.
     */
    public static int readBinary(String name, File file, int[] dest, int start) {
        Memory.loadFile(name == null ? "Binary" : name, dest, start, dest.length - start,
                file.getPath(), 0);
        final int length = (int) Math.min(file.length(), dest.length - start);
        return length == 0 ? 0 : start | length << 16;
    }

    /**
     * Reads an Intel HEX file into dest, each record at start plus its address. Returns the first
     * address | length << 16 of the span written, or 0 when the file is refused (a bad checksum
     * or record) or has no data.
     */
    public static int readIntelHex(String name, File file, int[] dest, int start) {
        final String label = name == null ? "Intel HEX" : name;
        Log.logLoad(label, file);
        int first = Integer.MAX_VALUE;
        int end = 0;
        try (BufferedReader in = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith(":")) continue;
                // count, address high and low, type, data..., checksum
                final int[] rec = new int[(line.length() - 1) / 2];
                int sum = 0;
                for (int i = 0; i < rec.length; ++i)
                    sum += rec[i] = Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
                if (rec.length < 5 || rec[0] != rec.length - 5)
                    throw new IOException("bad record " + line);
                if ((sum & 0xff) != 0) throw new IOException("checksum error " + line);
                if (rec[3] == 1) break;
                if (rec[3] != 0) continue;
                final int address = start + (rec[1] << 8 | rec[2]);
                for (int i = 0; i < rec[0]; ++i)
                    dest[address + i] = rec[4 + i];
                first = Math.min(first, address);
                end = Math.max(end, address + rec[0]);
            }
        }
        catch (IOException | NumberFormatException | IndexOutOfBoundsException e) {
            Log.error(label, e);
            return 0;
        }
        return end == 0 ? 0 : first | end - first << 16;
    }
}
