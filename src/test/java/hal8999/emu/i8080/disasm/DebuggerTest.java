package hal8999.emu.i8080.disasm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.ControlPort;
import device.InterruptBase;
import hal8999.i8080.disasm.Cpu;
import hal8999.u80.Config;
import hal8999.u80.display.PulseGenerator;
import hal8999.u80.memory.BaseMemory;
import hal8999.u80.ports.Tk80Ports;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the debugger window does, through the memory's debugger interface and CpuCore. */
class DebuggerTest {
	@TempDir
	File dir;
	int[] ram = new int[0x10000];
	BaseMemory memory;
	Cpu cpu;
	CpuCore core;

	void tk80() throws Exception {
		Files.write(new File(dir, "p.rom").toPath(), new byte[1024]);
		File f = new File(dir, "u80.cfg");
		Files.writeString(f.toPath(), "R_80 p.rom\n");
		InterruptBase intr = new InterruptBase(0xFFFF);
		memory = new BaseMemory(new Config(f), 0xFFFF, ram, intr);
		cpu = new BasicCpu(intr, memory, new Tk80Ports(memory, new ControlPort(new PulseGenerator(ram, 2048000))));
		core = new CpuCore(cpu, memory, "u80", "uPD8080 ");
	}

	/** Assembles into the current map as the window's assembler line does. */
	void assemble(String text, int type) {
		int[] map = new int[0x10000];
		memory.copyMemory(map, 0);
		int v = memory.assembleText(map, text, type);
		assertTrue(v != 0, text);
		memory.restoreMemory(0, map, v & 0xFFFF, v >>> 16);
	}

	/** A run as the window starts it, skip -1 quiet or 0 with Trace checked; over: Step over. */
	int runToBreak(int skip, boolean over) {
		core.setTracing(true);
		core.updateSkip(skip);
		if (over) core.singleStep(true);
		for (int n = 0; n < 1000; n++) {
			core.traceStep();
			if (core.isBreakHit()) return cpu.getRegister(0);
		}
		return -1;
	}

	@Test
	void assembledProgramStopsOnWriteTrapAndBreakpoint() throws Exception {
		tk80();
		assemble("LXI SP,8100H\nLXI H,8010H\nMVI A,5\nLOOP: CALL INCR\nJMP STORE\nNOP\nSTORE: MOV M,A\nJMP LOOP\n"
				+ "INCR: INR A\nRET", 3);
		cpu.reset();
		core.setTrap(3, 0x8010, 1);
		assertEquals(0x10, runToBreak(-1, false)); // after MOV M,A at 000Fh
		assertEquals(6, ram[0x8010]);
		core.clearTraps();
		assemble(" ORG 0EH\n LD (HL),B", 4); // NOP becomes LD (HL),B: the same bytes as MOV M,B
		assertEquals(0x70, ram[0x0E]);
		core.setTrap(5, 0x0F, 1); // breakpoint
		assertEquals(0x0F, runToBreak(-1, false)); // the pc is the breakpoint, MOV M,A not yet run
		assertEquals(6, ram[0x8010]);
		assertEquals(7, cpu.getRegister(2));
		assertEquals(0x0F, runToBreak(0, false)); // with Trace checked too
		assertEquals(8, cpu.getRegister(2));
		core.clearTraps();
		core.setTrap(5, 0x08, 1);
		assertEquals(0x08, runToBreak(-1, false));
		core.clearTraps();
		assertEquals(0x0B, runToBreak(-1, true)); // Step over the CALL: INCR has run
		assertEquals(9, cpu.getRegister(2));
		assertEquals(0x0F, runToBreak(-1, true)); // Step over JMP STORE: one instruction
	}

	@Test
	void hexAndDisassemblyDumps() throws Exception {
		tk80();
		int[] data = { 0x3E, 0x41, 0xC3, 0x00, 0x80 };
		assertEquals("addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F : 0123456789ABCDEF\n"
				+ "8000 : 3E 41 C3 00 80                                  : >A...\n",
				memory.formatDump(data, 0, 0x8000, 5, 0));
		String[] lines = memory.formatDump(data, 0, 0x8000, 5, 3).split("\n");
		assertEquals(3, lines.length);
		assertEquals("8000 : 3E 41       : MVI  A,041H", lines[1].substring(0, 32));
		assertEquals("8002 : C3 00 80    : JMP  08000H", lines[2].substring(0, 32));
	}
}
