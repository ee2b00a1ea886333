package hal8999.common.wave;

/**
 * A tape being played. A byte tape gives its bytes one by one; a wave tape gives one sample word
 * per output sample, sending the bytes as FSK from the published tables: a leader of 2400 Hz
 * cycles, then per byte a start bit (0), 8 data bits from bit 0 and a stop bit (1), where a 0 is
 * one 1200 Hz cycle and a 1 two 2400 Hz cycles, then a short trailer that ends the last pulse.
 */
public final class WaveTable
{
	/** Leader and trailer lengths in 2400 Hz cycles: one second and a tenth. */
	private static final int LEADER = 2400;
	private static final int TRAILER = 240;
	/** The tables a wave tape plays, as update last published them. */
	private static int[][] tables;
	private final byte[] data;
	private final boolean wave;
	/** Bytes given, or for a wave tape cycles (symbols) started. */
	private int position;
	private final int length;
	private int[] table;
	private int sample;

	public WaveTable(byte[] data, boolean wave)
	{
		this.data = data;
		this.wave = wave;
		length = wave ? LEADER + data.length * 10 + TRAILER : data.length;
	}

	/**
	 * Six tables of a, a, b, b, b and c samples, for a, b and c samples per cycle at 1200, 2400
	 * and 4800 Hz: a 0 bit, a 1 bit and a leader cycle, then the same at double speed.
	 */
	public static int[][] createTables(int a, int b, int c)
	{
		return new int[][] { new int[a], new int[a], new int[b], new int[b], new int[b], new int[c] };
	}

	/**
	 * Publishes refilled tables to the wave tapes.
	 */
	public static void update(int[][] waves)
	{
		tables = waves;
	}

	/**
	 * The next byte, or the next sample word of a wave tape (0 past the end).
	 */
	public int read()
	{
		if(!wave) return data[position++] & 0xFF;
		if(table == null || sample == table.length)
		{
			if(position == length) return 0;
			table = symbol(position++);
			sample = 0;
		}
		return table[sample++];
	}

	private int[] symbol(int n)
	{
		if(n < LEADER || n >= LEADER + data.length * 10) return tables[2];
		n -= LEADER;
		final int bit = n % 10;
		if(bit == 0) return tables[0];
		if(bit == 9) return tables[1];
		return tables[((data[n / 10] >>> (bit - 1)) & 1)];
	}

	public int percent()
	{
		return (int)(position * 100L / length);
	}

	public boolean isEnd()
	{
		return (position == length) && (!wave || table == null || sample == table.length);
	}
}
