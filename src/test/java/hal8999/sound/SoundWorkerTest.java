/*
 * Runs a TK-80 whose ROM is a one-instruction loop, through Computer and a SoundEngine subclass
 * that counts how each slice of time is paced. isReady selects between the audio path (execute)
 * and the clock path (throttle). Muting stops execute from being used, and the speed parameter
 * shifts the counts handed to advance or mix. pass clears the counters, resumes the machine, waits
 * for 60 slices and parks it before the test reads them.
 */
package hal8999.sound;

import static org.junit.jupiter.api.Assertions.*;

import device.Computer;
import hal8999.i8080.disasm.FrameSink;
import hal8999.u80.Config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoundWorkerTest
{
	@TempDir Path dir;

	/** Counts the slices of each pacing path and the least count one instruction gave. */
	static final class PacingEngine extends SoundEngine
	{
		volatile boolean ready;
		int clockSlices;
		int audioSlices;
		/**
		 * Smallest count passed to advance or mix during one pass; pass resets it to
		 * Integer.MAX_VALUE.
		 */
		int least;
		CountDownLatch filled;

		PacingEngine(Config config)
		{
			super(config);
		}

		public boolean isReady()
		{
			return ready;
		}

		public void throttle(boolean muted)
		{
			clockSlices++;
			slice();
		}

		public void execute()
		{
			super.execute();
			audioSlices++;
			slice();
		}

		public int advance(int units)
		{
			least = Math.min(least, units);
			return super.advance(units);
		}

		public int mix(int units)
		{
			least = Math.min(least, units);
			return super.mix(units);
		}

		private void slice()
		{
			// Uses == so the latch fires once, at exactly 60 slices of either kind.
			if(clockSlices + audioSlices == 60) filled.countDown();
		}
	}

	static final class Leds implements FrameSink
	{
		public int setDigits(int[] codes) { return 0; }
		public void repaintNow() {}
		public void drawDigits() {}
		public void highlightDigit(int alt) {}
		public void exit() {}
		public boolean toggleFilter() { return false; }
		public int setDrive(int mode) { return mode; }
	}

	private static void pass(Computer computer, PacingEngine engine) throws InterruptedException
	{
		engine.clockSlices = engine.audioSlices = 0;
		engine.least = Integer.MAX_VALUE;
		engine.filled = new CountDownLatch(1);
		computer.resume();
		assertTrue(engine.filled.await(60, TimeUnit.SECONDS));
		computer.waitIdle();
		// The path the worker chose has to agree with what isReady reported.
		assertTrue(computer.isAudioPaced() == engine.ready);
	}

	@Test
	void muteAndSpeedSelectThePacingPathAndShift() throws Exception
	{
		// TK-80 ROM: JMP 0000, 10 T-states, 640 counts an instruction.
		Files.write(dir.resolve("tk80.rom"), new byte[] { (byte)0xC3, 0x00, 0x00 });
		Files.writeString(dir.resolve("u80.cfg"), "R_80 tk80.rom\n");
		Config config = new Config(dir.resolve("u80.cfg").toFile());
		PacingEngine engine = new PacingEngine(config);
		Computer computer = new Computer(config, engine);
		computer.attachStreams(new Leds(), null, null, false);
		computer.startWorker();

		engine.ready = true;
		pass(computer, engine);
		assertEquals(0, engine.clockSlices);
		// 640 is the 10 T-states of JMP times 64, unshifted at normal speed.
		assertEquals(640, engine.least);

		computer.setMuted(true);
		pass(computer, engine);
		assertEquals(0, engine.audioSlices);
		assertTrue(computer.isMuted());

		computer.setMuted(false);
		engine.ready = false;
		pass(computer, engine);
		assertEquals(0, engine.audioSlices);
		assertEquals(640, engine.least);

		// x4 shifts each count right by 2, x1/4 left by 2.
		computer.selectParameter(1, 2);
		pass(computer, engine);
		// 640 >> 2 = 160; below, 640 << 2 = 2560.
		assertEquals(160, engine.least);
		computer.selectParameter(1, -2);
		pass(computer, engine);
		assertEquals(2560, engine.least);

		// A running pass takes a new speed when it is set: the pass is restarted.
		computer.resume();
		// A speed set while a run is requested leaves the request standing; shutdown is what
		// clears it.
		computer.selectParameter(1, 0);
		assertTrue(computer.isRunRequested());
		computer.shutdown();
		assertFalse(computer.isRunRequested());
	}
}
