package hal8999.sound;

import static org.junit.jupiter.api.Assertions.*;

import device.PlainControlPort;
import hal8999.u80.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChannelTest
{
	@TempDir Path dir;

	private Config config(String text) throws IOException
	{
		Path f = dir.resolve("u80.cfg");
		Files.writeString(f, text);
		Config c = new Config(f.toFile());
		c.audioRates[1] = 32000;
		return c;
	}

	@Test
	void pcmBoardTurnsPortCWritesIntoFilteredSquareWave() throws IOException
	{
		// 1bit PCM on PC1, volume 5 (no shift), LPF 5 (the slowest).
		PlainControlPort port = new PlainControlPort();
		Channel channel = new Channel(config("-ppi3\nPPI:3 5 5 0 0\n"), port, null);
		int[] wave = new int[400];
		for(int i = 0; i < wave.length; i++)
		{
			// A square wave of 200 samples a period: PC1 clear (high, the bit is inverted), then set.
			if(i % 200 == 0) port.writeControl(0x00);
			if(i % 200 == 100) port.writeControl(0x02);
			wave[i] = channel.readLeft();
			assertEquals(wave[i], channel.readRight());
		}
		for(int i = 1; i < 100; i++)
		{
			assertTrue(wave[i] > wave[i - 1] && wave[i] < 32640, "rises without reaching the top at " + i);
			assertTrue(wave[i + 100] < wave[i + 99], "falls at " + (i + 100));
		}
		assertTrue(wave[0] > 0 && wave[0] < 16320, "the first step is a fraction of the edge");
		assertTrue(wave[99] > 30000 && wave[199] < 2600);
		// Setting the bit again through bit set/reset (0x03 = set PC1) holds the level low.
		port.applyBitOp(0x03);
		assertTrue(channel.readLeft() < wave[399]);

		// LPF 0 is no filter: each sample is the port level itself.
		channel.setParameter(1, 0);
		port.writeControl(0x00);
		assertEquals(32640, channel.readLeft());
		channel.setParameter(0, 3);
		assertEquals(32640 >>> 2, channel.readLeft());
		channel.reset();
		assertEquals("1bit PCM (PC1) : LPF", channel.getParameterName(1));
	}

	@Test
	void bothPacingPathsStepTheChannelOncePerSample() throws IOException
	{
		final int[] steps = new int[1];
		Config config = config("");
		SoundEngine engine = new SoundEngine(config);
		engine.addChannel(new Channel(config, new PlainControlPort(), null)
		{
			public int readLeft()
			{
				steps[0]++;
				return 40000;
			}
		});
		// At 2048000 Hz one sample of 32000 Hz is 4096 counts (T-states x 64).
		assertEquals(4096 * 10 + 100, engine.advance(4096 * 10 + 100));
		assertEquals(10, steps[0]);
		engine.advance(4096 - 100);
		assertEquals(11, steps[0]);
		for(int i = 0; i < 1000; i++) engine.mix(2048);
		engine.execute();
		assertEquals(511, steps[0]);
		engine.resetAll();
		engine.advance(4095);
		assertEquals(511, steps[0]);
	}
}
