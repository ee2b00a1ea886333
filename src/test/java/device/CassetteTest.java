package device;

import static org.junit.jupiter.api.Assertions.*;

import hal8999.sound.SoundEngine;
import hal8999.u80.Config;
import hal8999.u80.sound.CmtMonitorSound;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CassetteTest
{
	@TempDir Path dir;
	private static final byte[] DATA = { 0x00, (byte)0xA5, (byte)0xFF, 0x3C, 0x01 };

	private Config config(String text) throws IOException
	{
		Path f = dir.resolve("u80.cfg");
		Files.writeString(f, text);
		Config c = new Config(f.toFile());
		// At 2048000 Hz one sample of 32000 Hz is 4096 counts: 27/13/7 samples per 1200/2400/4800 Hz.
		c.audioRates[1] = 32000;
		return c;
	}

	@Test
	void byteStreamSavedThroughThe8251LoadsBack() throws IOException
	{
		Config config = config("-delay2\n");
		CassetteStream deck = new CassetteStream(config);
		SerialChannel usart = new SerialChannel(config, deck);
		File tape = dir.resolve("bs.cmt").toFile();
		Files.write(tape.toPath(), new byte[] { 0x55 });
		deck.setSaveFile(tape);
		usart.setControl(0x4E);
		usart.setControl(0x37);
		int sent = 0;
		for(int poll = 0; sent < DATA.length; poll++)
		{
			// Every third poll (delay 2) reports ready; only then does a byte go out.
			if((usart.getStatus() & 0x04) != 0) usart.sendByte(DATA[sent++] & 0xFF);
			assertTrue(poll < 3 * DATA.length);
		}
		deck.setSaveFile(null);
		// Saving appends to what the file held.
		assertArrayEquals(new byte[] { 0x55, 0x00, (byte)0xA5, (byte)0xFF, 0x3C, 0x01 }, Files.readAllBytes(tape.toPath()));

		assertEquals(tape, deck.setInput(tape));
		// A paused deck gives nothing, as an empty one.
		deck.setPaused(true);
		assertEquals(0xFF, usart.receiveByte());
		deck.setPaused(false);
		assertEquals(0x55, usart.receiveByte() & 0xFF);
		for(byte b : DATA) assertEquals(b & 0xFF, usart.receiveByte());
		assertTrue(deck.isEmpty());
		assertEquals(0xFF, usart.receiveByte());
	}

	private CmtMonitorSound sound;
	private SoundEngine engine;

	/** The CPU holds SOD at level (0 or 1) for n samples. */
	private void sod(int level, int n)
	{
		for(int i = 0; i < n; i++)
		{
			sound.write(level << 7);
			engine.advance(4096);
		}
	}

	private void bit(int b)
	{
		if(b == 0)
		{
			sod(0, 13);
			sod(1, 14);
		}
		else
		{
			sod(0, 6);
			sod(1, 7);
			sod(0, 6);
			sod(1, 7);
		}
	}

	@Test
	void tk85FskSaveDecodesToTheBytesWrittenAndLoadsBack() throws IOException
	{
		Config config = config("");
		config.soundParams[0][0][0] = 3;
		CassetteDevice deck = new CassetteDevice(config);
		sound = new CmtMonitorSound(config, new PlainControlPort(), null, deck);
		engine = new SoundEngine(config);
		engine.addChannel(sound);
		File saved = dir.resolve("tk85.cmt").toFile();
		deck.setSaveFile(saved);
		for(int i = 0; i < 50; i++) bit(1);
		// A byte whose stop bit reads as clear is dropped, and the bytes after it still decode.
		for(int i = 0; i < 10; i++) bit(0);
		for(byte d : DATA)
		{
			bit(0);
			for(int i = 0; i < 8; i++) bit((d >> i) & 1);
			bit(1);
		}
		bit(1);
		deck.setSaveFile(null);
		assertArrayEquals(DATA, Files.readAllBytes(saved.toPath()));

		// Loading plays the file as FSK on SID; a second deck decodes it again.
		CassetteDevice check = new CassetteDevice(config);
		File again = dir.resolve("again.cmt").toFile();
		check.setSaveFile(again);
		deck.setInput(saved);
		int monitor = 0;
		while(!deck.isEmpty())
		{
			check.write(sound.read() & 0x80);
			engine.advance(4096);
			monitor = Math.max(monitor, sound.readRight());
		}
		check.setSaveFile(null);
		assertArrayEquals(DATA, Files.readAllBytes(again.toPath()));
		assertEquals(0x1000, monitor);
	}
}
