package hal8999.emu.i8080.disasm;

import hal8999.sound.SoundWorker;
import hal8999.u80.memory.BaseMemory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The debugger: a memory area shown as a hex dump or a disassembly (bytes edited in either view are
 * written back), an assembler line and source files (Intel or Zilog-style), the registers, trace,
 * step, step over, run and stop, breakpoints and read/write/IN/OUT traps, the register and memory
 * trace logs. Trace lines go to the console log.
 */
public final class DebuggerWindow extends JDialog {

    /** Trap kinds and their Disassembler directions; 5 is the breakpoint. */
    private static final String[] TRAPS = { "Break", "Read", "Write", "Read/Write", "IN", "OUT" };
    private static final int[] DIRECTIONS = { 5, 2, 3, 4, 6, 7 };
    /** A dumped line: address, then the bytes up to the next colon. */
    private static final Pattern LINE = Pattern.compile("^([0-9A-Fa-f]{4}) :((?: [0-9A-Fa-f]{2})+)");

    private final CpuCore core;
    private final BaseMemory memory;
    private final SoundWorker worker;
    private final int[][] areas;
    private final JComboBox<String> area;
    private final JTextField address = new JTextField("0000", 5);
    private final JTextField length = new JTextField("100", 4);
    private final JComboBox<String> view = new JComboBox<String>(new String[] { "Hex", "Disassembly" });
    private final JTextField source = new JTextField(20);
    private final JComboBox<String> syntax = new JComboBox<String>(new String[] { "Intel", "Zilog" });
    private final JComboBox<String> trap = new JComboBox<String>(TRAPS);
    private final JTextField trapAt = new JTextField("0000", 5);
    private final JCheckBox trace = new JCheckBox("Trace");
    private final JTextArea text = new JTextArea(24, 80);
    private final JLabel status = new JLabel(" ");
    private final JLabel registers = new JLabel(" ");
    /** The breakpoints and traps set, as kind << 16 | address. */
    private final HashSet<Integer> traps = new HashSet<Integer>();
    private int[] data;
    private int base;
    private boolean wasRunning;
    private final Timer timer;

    public DebuggerWindow(CpuCore core, BaseMemory memory, SoundWorker worker, String title) {
        super(mainFrame(), title + " : Debugger", false);
        this.core = core;
        this.memory = memory;
        this.worker = worker;
        areas = memory.getAreas();
        area = new JComboBox<String>(memory.getAreaNames());
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        registers.setFont(text.getFont());
        trace.addActionListener(e -> {
            if (worker.isRunRequested()) run();
        });

        JPanel top = new JPanel(new GridLayout(4, 1));
        top.add(row(area, new JLabel("Address"), address, new JLabel("Length"), length, view,
                button("Show", () -> showView()), button("Write", () -> write())));
        top.add(row(new JLabel("Asm"), source, syntax, button("Assemble", () -> assemble(null)),
                button("Source...", () -> loadSource())));
        JCheckBox registerLog = new JCheckBox("Register log");
        registerLog.addActionListener(e -> core.setDebug(registerLog.isSelected()));
        JCheckBox memoryLog = new JCheckBox("Memory trace");
        memoryLog.addActionListener(e -> memory.setDebug(memoryLog.isSelected()));
        top.add(row(trace, registerLog, memoryLog, button("Step", () -> step(false)),
                button("Step over", () -> step(true)), button("Run", () -> run()), button("Stop", () -> worker.waitIdle())));
        top.add(row(trap, new JLabel("at"), trapAt, button("Set", () -> setTrap(true)),
                button("Clear", () -> setTrap(false))));
        JPanel bottom = new JPanel(new GridLayout(2, 1));
        bottom.add(registers);
        bottom.add(status);
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(text), BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
        pack();
        // The registers follow the run while the window shows; a run that stops re-reads the view.
        timer = new Timer(250, e -> {
            if (!isShowing()) {
                ((Timer) e.getSource()).stop();
                return;
            }
            boolean running = worker.isRunRequested();
            registers.setText(running ? "RUN" : core.describeRegisters());
            if (wasRunning && !running) showView();
            wasRunning = running;
        });
        showView();
    }

    /** The visible main frame, so that the debugger closes with it. */
    private static Frame mainFrame() {
        for (Frame f : Frame.getFrames())
            if (f.isVisible()) return f;
        return null;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) timer.start();
    }

    private static JPanel row(JComponent... parts) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (JComponent c : parts)
            panel.add(c);
        return panel;
    }

    private JButton button(String name, Runnable action) {
        JButton b = new JButton(name);
        b.addActionListener(e -> {
            try {
                action.run();
            } catch (NumberFormatException x) {
                status.setText("bad hex number: " + x.getMessage());
            }
        });
        return b;
    }

    private static int hex(JTextField field) {
        return Integer.parseInt(field.getText().trim(), 16);
    }

    /** Memory changed outside the window: re-reads the view. */
    public void refresh() {
        SwingUtilities.invokeLater(() -> showView());
    }

    /** Reads the area and dumps length bytes from the address. */
    private void showView() {
        int[] entry = areas[area.getSelectedIndex()];
        data = new int[entry[1]];
        base = memory.copyMemory(data, entry[0]);
        int start = Math.floorMod(hex(address) - base, entry[1]);
        int len = Math.min(hex(length), entry[1] - start);
        text.setText(memory.formatDump(data, start, base, len, view.getSelectedIndex() * 3));
        text.setCaretPosition(0);
        status.setText(" ");
    }

    /** Writes the bytes of every dumped line back into the area. */
    private void write() {
        int first = data.length;
        int last = -1;
        for (String line : text.getText().split("\n")) {
            Matcher m = LINE.matcher(line);
            if (!m.find()) continue;
            int at = Integer.parseInt(m.group(1), 16) - base;
            for (String b : m.group(2).trim().split(" ")) {
                int i = Math.floorMod(at++, data.length);
                data[i] = Integer.parseInt(b, 16);
                first = Math.min(first, i);
                last = Math.max(last, i);
            }
        }
        if (last < 0) return;
        memory.restoreMemory(areas[area.getSelectedIndex()][0], data, first, last - first + 1);
        showView();
        status.setText("written " + (last - first + 1) + " bytes");
    }

    /** The assembler line, or the source file, assembled at the address into the current map. */
    private void assemble(File file) {
        int[] map = new int[0x10000];
        memory.copyMemory(map, 0);
        int type = 3 + syntax.getSelectedIndex();
        int at = hex(address);
        int span = (file == null) ? memory.assembleText(map, "ORG 0" + Integer.toHexString(at) + "H\n" + source.getText(), type)
                : memory.assembleFile(file.getName(), file, map, at, type);
        if (span == 0) {
            status.setText("nothing assembled (the log tells why)");
            return;
        }
        memory.restoreMemory(0, map, span & 0xFFFF, span >>> 16);
        if (file == null) address.setText(Integer.toHexString(((span & 0xFFFF) + (span >>> 16)) & 0xFFFF).toUpperCase());
        showView();
        status.setText("assembled " + (span >>> 16) + " bytes at " + Integer.toHexString(span & 0xFFFF).toUpperCase());
    }

    private void loadSource() {
        JFileChooser chooser = new JFileChooser(".");
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) assemble(chooser.getSelectedFile());
    }

    /** One instruction, or with over a whole call, RST or interrupt; the worker runs the pass. */
    private void step(boolean over) {
        worker.waitIdle();
        core.updateSkip(trace.isSelected() ? 0 : -1);
        core.singleStep(over);
        worker.resume();
    }

    /**
     * Traced with Trace checked (every step logged) or with a breakpoint or trap set (quiet until
     * one is hit), else at full speed.
     */
    private void run() {
        worker.waitIdle();
        core.setTracing(trace.isSelected() || !traps.isEmpty());
        core.updateSkip(trace.isSelected() ? 0 : -1);
        worker.resume();
    }

    private void setTrap(boolean on) {
        int kind = trap.getSelectedIndex();
        int at = hex(trapAt) & ((kind >= 4) ? 0xFF : 0xFFFF);
        if (on) traps.add(kind << 16 | at);
        else traps.remove(kind << 16 | at);
        core.setTrap(DIRECTIONS[kind], at, on ? 1 : 0);
        status.setText(TRAPS[kind] + " " + Integer.toHexString(at).toUpperCase() + (on ? " set" : " cleared"));
    }
}
