package hal8999.common.sound;

import device.SerialChannel;
import hal8999.common.wave.WaveTable;
import hal8999.u80.Config;
import hal8999.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * A cassette deck: a tape file to load, a file that saving appends to, and a pause switch. A byte
 * deck passes the file's bytes; a wave deck plays them as FSK sample words built from waves.
 */
public abstract class TapeDeck
{
	/** The tape being loaded; null when none is mounted or it has run out. */
	protected WaveTable input;
	protected boolean paused;
	protected boolean active;
	/** Status line throttle and the index of the rotating mark. */
	protected int counter;
	protected int markIndex;
	protected String[] loadMarks = { "LOAD |", "LOAD /", "LOAD -", "LOAD \\" };
	protected String[] saveMarks = { "SAVE |", "SAVE /", "SAVE -", "SAVE \\" };
	/** The file saved bytes are appended to; null when not saving. */
	protected File saveFile;
	/** Opened by the deck on its first saved byte. */
	protected RandomAccessFile saveStream;
	/** The FSK tables of a wave deck, see WaveTable.createTables. */
	protected int[][] waves;
	private final boolean wave;

	/**
	 * type 1 is a wave deck, 0 a byte deck.
	 */
	protected TapeDeck(Config config, int type)
	{
		wave = (type == 1);
	}

	protected TapeDeck(Config config)
	{
		this(config, 0);
	}

	public abstract int read();

	public abstract void write(int d);

	/**
	 * Mounts the tape to load from its start; null ejects it. Returns the file mounted, or null.
	 */
	public final File setInput(File file)
	{
		counter = markIndex = 0;
		input = null;
		if(file == null) return null;
		try
		{
			input = new WaveTable(Files.readAllBytes(file.toPath()), wave);
			Log.info("CMT", "LOAD " + file);
			return file;
		}
		catch(IOException e)
		{
			Log.error("CMT[PLAYER]", e);
			return null;
		}
	}

	/**
	 * Saves from now on to the end of file; null stops saving.
	 */
	public final void setSaveFile(File file)
	{
		closeSave();
		saveFile = file;
	}

	public final void setPaused(boolean on)
	{
		paused = on;
	}

	/**
	 * True when there is nothing to load now: no tape, its end, or the deck paused.
	 */
	public boolean isEmpty()
	{
		return paused || input == null || input.isEnd();
	}

	/**
	 * The deck's motor. Starting it clears what a stopped tape left half done.
	 */
	public void setActive(boolean on)
	{
		if(on && !active) erase();
		active = on;
	}

	/**
	 * Links the deck to the 8251 model, whose receive and transmit sides are then always ready.
	 */
	public void bind(SerialChannel channel)
	{
		channel.setRxIrq();
		channel.setTxIrqEnabled(false);
	}

	public void reset()
	{
		erase();
	}

	/**
	 * Clears the deck state; the next saved byte opens the save file again.
	 */
	protected void erase()
	{
		counter = markIndex = 0;
		closeSave();
	}

	/**
	 * Called after every read: a tape that has run out is taken off.
	 */
	protected void advance()
	{
		if(input.isEnd())
		{
			input = null;
			Log.status(0, "LOAD END", false);
		}
	}

	protected void recordStarted()
	{
		Log.info("CMT", "SAVE " + saveFile);
	}

	private void closeSave()
	{
		if(saveStream == null) return;
		try
		{
			saveStream.close();
		}
		catch(IOException e)
		{
			Log.error("CMT[RECORDER]", e);
		}
		saveStream = null;
	}
}
