package hal8999.sound;

import device.Computer;
import hal8999.u80.Config;
import hal8999.util.Log;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Paces emulated time to wall-clock time and plays the channels. Counts are T-states x 64, and a
 * slice is 1/600 s. With an open line and sound on, mix and execute queue the samples and the
 * blocking line write paces the run; otherwise start, advance and throttle pace it with sleeps.
 * Both paths step every channel once per output sample, so the tape moves on either.
 */
public class SoundEngine
{
	/** Wall-clock length of one slice in nanoseconds. */
	private static final long SLICE = 1_000_000_000L / 600;
	final ArrayList<Channel> channels = new ArrayList<Channel>();
	private final int sampleRate;
	private final long unitsPerSecond;
	private final AudioFormat format;
	private final boolean enabled;
	private final byte[] buffer;
	private SourceDataLine line;
	private boolean failed;
	private int position;
	/** Counts times sampleRate not yet turned into samples. */
	private long fraction;
	private long deadline;

	public SoundEngine(Config config)
	{
		sampleRate = config.audioRates[1];
		unitsPerSecond = (long)Computer.detectClock(config) << 6;
		// 16-bit signed stereo, little-endian, at the tape and board sample rate.
		format = new AudioFormat(sampleRate, 16, 2, true, false);
		enabled = AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, format));
		// Room for 10 ms; a slice fills about a sixth of it.
		buffer = new byte[(sampleRate / 100) * 4];
	}

	/**
	 * True when the host offers an output line for the format.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * True when an output line is open, opening it on the first call after exit. A line that
	 * fails to open is not tried again, and the run is paced by the clock.
	 */
	public boolean isReady()
	{
		if(line == null && enabled && !failed)
		{
			try
			{
				line = AudioSystem.getSourceDataLine(format);
				// About 66 ms queued ahead of what plays.
				line.open(format, (sampleRate / 15) * 4);
				line.start();
			}
			catch(LineUnavailableException | IllegalArgumentException e)
			{
				Log.error("Sound", e);
				failed = true;
				line = null;
			}
		}
		return line != null;
	}

	public void addChannel(Channel channel)
	{
		channels.add(channel);
	}

	public void resetAll()
	{
		for(int i = 0; i < channels.size(); i++)
		{
			channels.get(i).reset();
		}
		fraction = 0;
	}

	/**
	 * Starts a clock-paced pass from now, so time spent parked is not caught up. Muting drops
	 * what the line still holds.
	 */
	public void start(boolean muted)
	{
		deadline = System.nanoTime();
		if(muted && line != null) line.flush();
	}

	/**
	 * Called once per slice of emulated time on the clock path. Sleeps only when at least 4 ms
	 * ahead, so the short slices are paced in batches.
	 */
	public void throttle(boolean muted) throws InterruptedException
	{
		deadline += SLICE;
		final long ahead = deadline - System.nanoTime();
		if(ahead >= 4_000_000L)
		{
			Thread.sleep(ahead / 1_000_000L, (int)(ahead % 1_000_000L));
		}
		else if(ahead < -100_000_000L)
		{
			// More than 0.1 s behind: go on from now instead of running fast to catch up.
			deadline = System.nanoTime();
		}
	}

	/**
	 * Clock path: steps the channels once per output sample that units of time hold, and drops
	 * the samples. Returns units unchanged.
	 */
	public int advance(int units)
	{
		fraction += (long)units * sampleRate;
		while(fraction >= unitsPerSecond)
		{
			fraction -= unitsPerSecond;
			for(int i = 0; i < channels.size(); i++)
			{
				final Channel channel = channels.get(i);
				channel.readLeft();
				channel.readRight();
			}
		}
		return units;
	}

	/**
	 * Audio path: as advance, but the samples are queued for execute. Returns units unchanged.
	 */
	public int mix(int units)
	{
		fraction += (long)units * sampleRate;
		while(fraction >= unitsPerSecond)
		{
			fraction -= unitsPerSecond;
			int left = 0;
			int right = 0;
			for(int i = 0; i < channels.size(); i++)
			{
				final Channel channel = channels.get(i);
				left += channel.readLeft();
				right += channel.readRight();
			}
			if(position == buffer.length) execute();
			put(left);
			put(right);
		}
		return units;
	}

	private void put(int v)
	{
		// Channel levels are 0 to 32768; the top one is clipped to the 16-bit range.
		if(v > 32767) v = 32767;
		buffer[position++] = (byte)v;
		buffer[position++] = (byte)(v >> 8);
	}

	/**
	 * Audio path, once per slice: writes the queued samples; the write blocks while the line is
	 * full, which paces the run.
	 */
	public void execute()
	{
		if(line != null && position > 0) line.write(buffer, 0, position);
		position = 0;
	}

	/**
	 * End of a pass: drops what is queued, so nothing stale plays while the machine is parked.
	 */
	public void discardQueued()
	{
		position = 0;
		if(line != null) line.flush();
	}

	/**
	 * Releases the line; the next isReady opens it again.
	 */
	public void exit()
	{
		if(line != null)
		{
			line.close();
			line = null;
		}
		position = 0;
	}

	/**
	 * One low-pass step: moves acc toward input by the table's step for their distance, without
	 * passing input. The index is the distance in units of 128.
	 */
	public static int clampStep(int[] table, int acc, int input)
	{
		final int diff = input - acc;
		if(diff > 0)
		{
			final int step = table[diff >>> 7];
			return (step < diff) ? acc + step : input;
		}
		if(diff < 0)
		{
			final int step = table[(-diff) >>> 7];
			return (step < -diff) ? acc - step : input;
		}
		return acc;
	}

	/**
	 * Fills the step table of an RC low-pass filter with time constant timeConstant (seconds) at
	 * sampleRate: each sample covers 1 - e^(-1/(rate*RC)) of the distance. 0.0 is no filter,
	 * each step reaching the input. Entry i is the step for a distance of (i+1)*128, rounded up.
	 */
	public static void fillTable(int[] table, int sampleRate, double timeConstant)
	{
		final double k = (timeConstant > 0.0) ? 1.0 - Math.exp(-1.0 / (sampleRate * timeConstant)) : 1.0;
		for(int i = 0; i < table.length; i++)
		{
			table[i] = (int)Math.ceil(((i + 1) << 7) * k);
		}
	}
}
