package hal8999.emu.i8080.disasm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import device.CassetteDevice;
import device.InterruptBase;
import device.KeyboardController;
import device.MaskedInterrupt;
import device.TimerControlPort;
import hal8999.i8080.disasm.Cpu;
import hal8999.u80.Config;
import hal8999.u80.device.ports.Tk85Ports;
import hal8999.u80.display.PulseGenerator;
import hal8999.u80.memory.BaseMemory;
import hal8999.u80.memory.Tk85Memory;
import hal8999.u80.ports.Tk80Ports;
import hal8999.u80.sound.CmtMonitorSound;
import device.ControlPort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 8080 and 8085 programs written here, run on the memory maps and interrupt logic as Computer
 * builds them.
 */
class CpuTest {
	@TempDir
	File dir;
	int[] ram = new int[0x10000];
	BaseMemory memory;

	Config config(String key, int... program) throws IOException {
		byte[] b = new byte[program.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) program[i];
		Files.write(new File(dir, "p.rom").toPath(), b);
		File f = new File(dir, "u80.cfg");
		Files.writeString(f.toPath(), key + " p.rom\n");
		return new Config(f);
	}

	/** A TK-80: bits is the option word (bit 0 clear = STEP, bits 1-2 set = no waits). */
	Cpu tk80(boolean wait, int bits, int... program) throws IOException {
		Config config = config("R_80", program);
		InterruptBase intr = new InterruptBase(bits);
		memory = new BaseMemory(config, bits, ram, intr);
		Tk80Ports ports = new Tk80Ports(memory, new ControlPort(new PulseGenerator(ram, 2048000)));
		return wait ? new WaitStateCpu(intr, memory, ports) : new BasicCpu(intr, memory, ports);
	}

	/** Runs until the cpu stops at pc (HLT at pc - 1); returns T-states x64 including waits. */
	static int runTo(Cpu cpu, BaseMemory memory, int pc) {
		int t = 0;
		for (int n = 0; cpu.getRegister(0) != pc; n++) {
			assertTrue(n < 10000, "runaway at " + Integer.toHexString(cpu.getRegister(0)));
			t += cpu.run() + memory.takeWaitCount();
		}
		return t;
	}

	@Test
	void programComputesAndLightsLeds() throws IOException {
		Cpu cpu = tk80(false, 0xFFFF,
				0x31, 0xF0, 0x83, // LXI SP,83F0h
				0xAF, 0x06, 0x0A, // XRA A; MVI B,10
				0x80, 0x27, 0x05, 0xC2, 0x06, 0x00, // L: ADD B; DAA; DCR B; JNZ L (BCD 10+9+..+1)
				0x21, 0xFF, 0x83, 0x4F, 0xCD, 0x24, 0x00, // LXI H,83FFh; MOV C,A; CALL SEG
				0x2B, 0x79, 0x0F, 0x0F, 0x0F, 0x0F, 0xCD, 0x24, 0x00, // DCX H; MOV A,C; RRC x4; CALL SEG
				0xDB, 0xFB, 0x32, 0xF8, 0x83, 0x76, // IN 0FBh; STA 83F8h; HLT
				0x00, 0x00,
				0xE6, 0x0F, 0xE5, 0x21, 0x30, 0x00, // 0024 SEG: ANI 0Fh; PUSH H; LXI H,TABLE
				0x85, 0x6F, 0x7E, 0xE1, 0x77, 0xC9, // ADD L; MOV L,A; MOV A,M; POP H; MOV M,A; RET
				0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F); // 0030 TABLE
		cpu.reset();
		runTo(cpu, memory, 0x22);
		assertEquals(0x6D, ram[0x83FF]);
		assertEquals(0x6D, ram[0x83FE]);
		assertEquals(0xFF, ram[0x83F8]);
		assertEquals(0x55, cpu.getRegister(5));
		assertEquals(0x83F0, cpu.getRegister(1));
	}

	@Test
	void cyclesAreTStatesTimes64AndWaitsComeFromMemory() throws IOException {
		Cpu cpu = tk80(false, 0xFFF9, 0x31, 0x00, 0x84, 0xE5, 0x76);
		cpu.reset();
		assertEquals(10 << 6, cpu.run()); // LXI: 3 ROM cycles
		assertEquals(3 * 64, memory.takeWaitCount());
		assertEquals(11 << 6, cpu.run()); // PUSH: 1 ROM + 2 RAM cycles
		assertEquals(3 * 64, memory.takeWaitCount());
	}

	/** MVI A,a; op n; DAA (when daa); HLT: returns A << 8 | F. */
	int alu(boolean type1, int a, int op, int n, boolean daa) throws IOException {
		Cpu cpu = daa ? tk80(type1, 0xFFFF, 0x3E, a, op, n, 0x27, 0x76)
				: tk80(type1, 0xFFFF, 0x3E, a, op, n, 0x76, 0x76);
		cpu.reset();
		runTo(cpu, memory, daa ? 6 : 5);
		return cpu.getRegister(10);
	}

	@Test
	void flagsAndDaa() throws IOException {
		assertEquals(0x0056, alu(false, 0x3E, 0xD6, 0x3E, false)); // SUI: Z AC P, no borrow
		assertEquals(0x8092, alu(false, 0x7F, 0xC6, 0x01, false)); // ADI: S AC
		assertEquals(0x0187, alu(false, 0x01, 0xFE, 0x02, false)); // CPI: S P CY
		assertEquals(0x01A7, alu(true, 0x01, 0xFE, 0x02, false)); // type 1 adds N
		assertEquals(0x0057, alu(false, 0x99, 0xC6, 0x01, true)); // 99+1 -> 00, CY
		assertEquals(0x2702, alu(false, 0x19, 0xC6, 0x08, true) & 0xFF03); // 19+8 -> 27 (AC)
		assertEquals(0x3300, alu(false, 0x42, 0xD6, 0x15, true) & 0xFF21); // 8080: no decimal SUB
		assertEquals(0x2720, alu(true, 0x42, 0xD6, 0x15, true) & 0xFF21); // type 1: 42-15 = 27
		assertEquals(0x7321, alu(true, 0x15, 0xD6, 0x42, true) & 0xFF21); // 15-42 = 73, borrow
	}

	/** Like the monitor: EI; RET into the program, whose first instruction then gets the INT. */
	int[] stepRun(int bits) throws IOException {
		int[] p = new int[0x3A];
		int[] head = { 0x31, 0x00, 0x84, 0x21, 0x10, 0x00, 0xE5, 0xFB, 0xC9 };
		System.arraycopy(head, 0, p, 0, head.length);
		int[] user = { 0x06, 0x01, 0x0E, 0x02, 0x16, 0x03, 0x76 }; // MVI B,1; MVI C,2; MVI D,3; HLT
		System.arraycopy(user, 0, p, 0x10, user.length);
		p[0x38] = 0x76; // RST 7: HLT
		Cpu cpu = tk80(false, bits, p);
		cpu.reset();
		for (int n = 0; n < 30; n++) cpu.run();
		return new int[] { cpu.getRegister(0), cpu.getRegister(11), ram[0x83FF] << 8 | ram[0x83FE] };
	}

	@Test
	void stepInterruptComesAfterOneInstruction() throws IOException {
		int[] r = stepRun(0xFFFE);
		assertEquals(0x39, r[0]);
		assertEquals(0x0100, r[1]); // B set, C not yet
		assertEquals(0x0012, r[2]); // return address after MVI B,1
		r = stepRun(0xFFFF);
		assertEquals(0x17, r[0]);
		assertEquals(0x0102, r[1]);
	}

	@Test
	void cpu8085UsesRimSimAndTakesRst75() throws IOException {
		int[] p = new int[0x42];
		int[] main = { 0x31, 0x00, 0x84, 0x3E, 0x0E, 0x30, 0xFB, 0x20, 0x32, 0x00, 0x83, // SIM 0Eh; EI; RIM
				0x3E, 0x80, 0xD3, 0xFA, // OUT 0FAh: the step timer starts
				0x04, 0x04, 0xC3, 0x11, 0x00 }; // INR B; L: INR B; JMP L
		System.arraycopy(main, 0, p, 0, main.length);
		int[] handler = { 0x20, 0x32, 0x01, 0x83, 0x76 }; // 003C: RIM; STA 8301h; HLT
		System.arraycopy(handler, 0, p, 0x3C, handler.length);
		Config config = config("R_85", p);
		MaskedInterrupt intr = new MaskedInterrupt(0xFFFE);
		TimerControlPort port = new TimerControlPort(intr);
		new KeyboardController(config, port);
		memory = new Tk85Memory(config, 0xFFFF, ram);
		Tk85Ports ports = new Tk85Ports(memory, port);
		CmtMonitorSound sound = new CmtMonitorSound(config, port, memory, new CassetteDevice(config));
		Cpu cpu = new Cpu8085(intr, memory, ports, sound);
		cpu.reset();
		runTo(cpu, memory, 0x41);
		assertEquals(0x0E, ram[0x8300]); // IE and the masks written
		assertEquals(0x06, ram[0x8301]); // in the handler IE is off
		assertEquals(1, cpu.getRegister(4));
		assertEquals(0x0010, ram[0x83FF] << 8 | ram[0x83FE]);
		assertEquals(2, cpu.getType());
	}

	@Test
	void tracedStepPrintsItsLine() throws IOException {
		Cpu cpu = tk80(false, 0xFFFF, 0x06, 0x42, 0x76);
		CpuCore core = new CpuCore(cpu, memory, "u80", "uPD8080 ");
		cpu.reset();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			core.singleStep(false);
			assertEquals(7 << 6, core.traceStep());
			assertTrue(core.isBreakHit());
		} finally {
			System.setOut(out);
		}
		String log = buf.toString();
		assertTrue(log.contains("uPD8080  0000 : MVI  B,042H"), log);
		assertEquals(0x42, cpu.getRegister(4));
		assertEquals(2, core.getPosition()); // the pc after the step
	}

	@Test
	void readCheckedLoadsIntelHexAndRefusesBadChecksum() throws IOException {
		File f = new File(dir, "p.hex");
		Files.writeString(f.toPath(), ":0300100001020AE0\n:02001400FFEEFD\n:00000001FF\n");
		int[] dest = new int[0x10000];
		assertEquals(0x0010 | 6 << 16, CpuCore.readIntelHex(null, f, dest, 0));
		assertEquals(0x0A, dest[0x12]);
		assertEquals(0xEE, dest[0x15]);
		Files.writeString(f.toPath(), ":0300100001020AE1\n:00000001FF\n");
		assertEquals(0, CpuCore.readIntelHex(null, f, new int[0x10000], 0));
		f = new File(dir, "p.bin");
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(0x8000 | 3 << 16, CpuCore.readBinary(null, f, dest, 0x8000));
		assertEquals(3, dest[0x8002]);
	}
}
