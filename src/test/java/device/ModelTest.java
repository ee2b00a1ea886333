/*
 * Builds each machine variant through Computer from a config file written into a temporary folder,
 * runs a small 8080 program stored as its ROM, and checks either the LED bytes or the first pixels
 * the video adapter drew. start writes every ROM and font file any row may name, then starts and
 * resumes the worker. await parks the worker before each check, so the sinks are read while it is
 * idle. The LED sink snapshots the scanned digits on each strobe, and the video sink only keeps
 * the pixel buffer it is handed.
 */
package device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.i8080.disasm.FrameSink;
import hal8999.sound.SoundEngine;
import hal8999.u80.Config;
import hal8999.u80.display.VideoSink;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each machine variant built by Computer from its config keys runs a program written here; the
 * LED bytes or the pixels its video adapter drew are checked.
 */
class ModelTest {
	/**
	 * Eight digit bytes that several rows store and then expect back unchanged as the LED bytes.
	 */
	static final int[] L = { 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F };

	@TempDir
	File dir;
	Computer computer;
	/**
	 * Replaced as a whole by the LED sink and read by the test thread; volatile so each read sees
	 * the latest snapshot.
	 */
	volatile int[] led = new int[8];
	/**
	 * Stays null until the adapter hands over a buffer, which line0 treats as no match.
	 */
	int[] pixels;

	final FrameSink ledSink = new FrameSink() {
		int[] keys;
		public int setDigits(int[] k) { keys = k; return 0; }
		public void repaintNow() {}
		public void drawDigits() {}
		// A strobe comes after all eight digits were scanned into keys.
		public void highlightDigit(int alt) { led = keys.clone(); }
		public void exit() {}
		public boolean toggleFilter() { return false; }
		public int setDrive(int mode) { return mode; }
	};

	final VideoSink screen = new VideoSink() {
		public void init(int[] p, int bg) { pixels = p; }
		public void setBuffer(int[] p, int bg, boolean resize) { pixels = p; }
		public void fill(int color) {}
		public void beginFrame(int w, int h) {}
		public void invalidate(int x, int y) {}
		public void endFrame(int baseColor) {}
		public void setBorderColor(int c) {}
		public void followBaseColor(int c) {}
		public void save(File f) {}
		public void exit() {}
	};

	/**
	 * Keeps only the low 8 bits of each value, which is how st and prog split an address into its
	 * low and high bytes.
	 */
	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
		return r;
	}

	/** LXI H,a; then MVI M,v; INX H for each value. */
	static byte[] st(int a, int... v) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes(b(0x21, a, a >> 8));
		for (int x : v) o.writeBytes(b(0x36, x, 0x23));
		return o.toByteArray();
	}

	/** The parts in order, then a jump to itself. */
	static byte[] prog(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.writeBytes(p);
		// The jump targets its own address, which equals the program length because the ROM starts
		// at 0000h; e.g. st(0x8000, 0xF0) is 6 bytes, so it ends C3 06 00.
		int end = o.size();
		o.writeBytes(b(0xC3, end, end >> 8));
		return o.toByteArray();
	}

	static Arguments row(String name, String cfg, byte[] program, int[] leds, String line0) {
		return Arguments.of(name, cfg, program, leds, line0);
	}

	/** line0: pixels from x 0 of line 0; X white, . black, R red, G green. */
	static Stream<Arguments> models() {
		int[] l27 = Arrays.copyOfRange(L, 2, 8);
		// In the full-decode row, 11h and 22h are written to 0400h and 0800h and read back as 5Ah,
		// the only byte of ex.rom, and 22h. In the TV interface row each bit is two pixels, high
		// bit first: F0h, 0Fh gives 8 lit, 16 dark, 8 lit.
		return Stream.of(
				row("TK-80 mirrored", "R_80 p.rom", prog(st(0x87F8, L)), L, null),
				row("TK-80 full decode", "ENHANCE 2\nR_80 p.rom\nR_EX:1 ex.rom",
						prog(b(0x3E, 0x11, 0x32, 0x00, 0x04, 0x3E, 0x22, 0x32, 0x00, 0x08,
								0x3A, 0x00, 0x04, 0x32, 0xF8, 0x83, 0x3A, 0x00, 0x08, 0x32, 0xF9, 0x83),
								st(0x83FA, l27)),
						new int[] { 0x5A, 0x22, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F }, null),
				row("TV interface", "ENHANCE 4\nR_80 p.rom", prog(st(0x8000, 0xF0, 0x0F)), null,
						"XXXXXXXX................XXXXXXXX"),
				row("TVD-01/03", "ENHANCE 6\nR_80 p.rom", prog(st(0x8000, 0xF0), b(0x3E, 1, 0xD3, 0xF9)), null,
						"........XXXXXXXX"),
				row("TVD-02 & KB-02", "ENHANCE 8\nR_80 p.rom\nFONT f.fon", prog(st(0xFE00, 1)), null, ".XXXXXXX"),
				row("TK-80BS", "R_80 p.rom\nR_BS bs.rom\nFONT f.fon", prog(st(0x7E00, 1), st(0x83F8, L)), L,
						"XXXXXXXX"),
				row("TK-80BS + BS-CA01", "ENHANCE 2\nR_80 p.rom\nR_BS bs.rom\nFONT f.fon",
						prog(st(0x7DFD, 0x14), st(0x7E00, 1, 0)), null, "RRRRRRRRGGGGGGGG"),
				row("COMPO BS/80", "R_B8 p.rom\nFONT f.fon", prog(st(0x7E00, 1)), null, "XXXXXXXX"),
				row("TK-80A", "R_8A p.rom", prog(st(0x83F8, L)), L, null),
				row("TK-85", "R_85 p.rom", prog(st(0x83F8, L)), L, null));
	}

	Computer start(String cfg, byte[] program) throws IOException {
		// Bytes 8 to 15 are set, so glyph 1 is fully lit; the rows with a FONT key write 1 to
		// video RAM to show it.
		byte[] font = new byte[4096];
		Arrays.fill(font, 8, 16, (byte) 0xFF);
		// The two BASIC ROMs begin with 22h and 11h, so level2BasicSwitch can tell which one is
		// mapped at 0400h.
		byte[] basic = new byte[16];
		basic[0] = 0x22;
		Files.write(new File(dir, "p.rom").toPath(), program);
		Files.write(new File(dir, "f.fon").toPath(), font);
		Files.write(new File(dir, "ex.rom").toPath(), b(0x5A));
		Files.write(new File(dir, "bs.rom").toPath(), b(0xC9));
		Files.write(new File(dir, "bas1.rom").toPath(), b(0x11));
		Files.write(new File(dir, "bas2.rom").toPath(), basic);
		File f = new File(dir, "u80.cfg");
		Files.writeString(f.toPath(), cfg + "\n");
		Config config = new Config(f);
		computer = new Computer(config, new SoundEngine(config));
		computer.attachStreams(ledSink, screen, null, false);
		computer.startWorker();
		computer.resume();
		return computer;
	}

	/** Runs until ok holds (checked while the worker is parked), or fails after 10 s. */
	void await(BooleanSupplier ok, String what) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		for (;;) {
			// Each round parks the worker, checks, resumes and sleeps 20 ms, so the machine runs
			// in bursts until ok holds or 10 s pass.
			computer.waitIdle();
			if (ok.getAsBoolean()) return;
			assertTrue(System.currentTimeMillis() < end, what);
			computer.resume();
			Thread.sleep(20);
		}
	}

	boolean line0(String want) {
		if (pixels == null) return false;
		for (int x = 0; x < want.length(); x++) {
			int c = pixels[x];
			// Full ARGB values are compared; characters other than X, ., R and G are not checked.
			switch (want.charAt(x)) {
			case 'X': if (c != 0xFFFFFFFF) return false; break;
			case '.': if (c != 0xFF000000) return false; break;
			case 'R': if (c != 0xFFFF0000) return false; break;
			case 'G': if (c != 0xFF00FF00) return false; break;
			}
		}
		return true;
	}

	@AfterEach
	void stop() {
		if (computer != null) computer.shutdown();
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("models")
	void runsProgram(String name, String cfg, byte[] program, int[] leds, String line0) throws Exception {
		start(cfg, program);
		if (leds != null) await(() -> Arrays.equals(leds, led), name + " LED " + Arrays.toString(led));
		if (line0 != null) await(() -> line0(line0), name + " pixels");
	}

	@ParameterizedTest
	@ValueSource(strings = { "R_80", "R_8A" })
	void retKeyInterrupts(String rom) throws Exception {
		// Clear the first digit, EI and loop; the RST 7 handler counts in it and enables interrupts again.
		byte[] program = new byte[0x40];
		// LXI SP,83F0h; LXI H,83F8h; MVI M,0; EI; then JMP 0009h loops on itself with HL still on
		// the first digit.
		System.arraycopy(b(0x31, 0xF0, 0x83, 0x21, 0xF8, 0x83, 0x36, 0, 0xFB, 0xC3, 0x09, 0), 0, program, 0, 12);
		System.arraycopy(b(0x34, 0xFB, 0xC9), 0, program, 0x38, 3);
		start(rom + " p.rom", program);
		for (int n = 0; n <= 2; n++) {
			int want = n;
			await(() -> led[0] == want, "handler runs " + n + " " + Arrays.toString(led));
			// Rounds 0 and 1 press and release signal -2, and each press must run the handler
			// once; round 2 only releases, so the count has to stay at 2.
			computer.onSignal(-2, n < 2);
			computer.onSignal(-2, false);
			computer.resume();
		}
		// Gives the worker 100 ms to take any extra interrupt before the count is read.
		Thread.sleep(100);
		computer.waitIdle();
		assertEquals(2, led[0]);
	}

	@Test
	void level2BasicSwitch() throws Exception {
		// Level-2 at start (bit 3 clear); the program keeps copying 0x0400 to the first digit.
		start("MODE 0xFFFF7\nR_80 p.rom\nR_BS bs.rom\nBAS1 bas1.rom\nBAS2 bas2.rom",
				b(0x3A, 0x00, 0x04, 0x32, 0xF8, 0x83, 0xC3, 0x00, 0x00));
		await(() -> led[0] == 0x22, "Level-2");
		// The first switch must show on a plain resume; the switch back is checked only after
		// resetWith(false).
		assertFalse(computer.toggleConfigBit(3));
		computer.resume();
		await(() -> led[0] == 0x11, "Level-1");
		assertTrue(computer.toggleConfigBit(3));
		computer.resetWith(false);
		await(() -> led[0] == 0x22, "Level-2 after reset");
	}
}
