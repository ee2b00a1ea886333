package hal8999.sound;

import device.ControlPort;
import hal8999.u80.Config;
import hal8999.u80.memory.BaseMemory;
import hal8999.u80.sound.ControlHandler;
import hal8999.u80.sound.Pcm2chSound;
import hal8999.u80.sound.Pcm2chSplitSound;
import hal8999.u80.sound.PcmMonoSound;

/**
 * The sound of one machine: the board that -ppi names on its keyboard PPI. The engine steps it
 * once per output sample, with readLeft then readRight.
 */
public class Channel
{
	/** Output samples per second, the rate of the engine and of the tape. */
	protected int sampleRate;
	/** The Volume/LPF row of soundParams the parameters started from; null for the Null Board. */
	protected int[] settings;
	private final ControlHandler handler;

	public Channel(Config config, ControlPort ppi, BaseMemory bus)
	{
		sampleRate = config.audioRates[1];
		final int board = config.ppiBoard.value;
		switch(board)
		{
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				settings = config.soundParams[1][board];
				handler = new PcmMonoSound(sampleRate, board - 2, settings);
				break;
			case 7:
				settings = config.soundParams[1][board];
				handler = new Pcm2chSound(sampleRate, settings);
				break;
			case 8:
				settings = config.soundParams[1][board];
				handler = new Pcm2chSplitSound(sampleRate, settings);
				break;
			default:
				// The CMT IF (1) and the 8ch PCM (9) have no model, so they act as the Null Board.
				handler = new ControlHandler();
				break;
		}
		// The port calls its handler on every write, so one is always bound.
		ppi.bindHandler(handler);
	}

	public int readLeft()
	{
		return handler.readLeft();
	}

	public int readRight()
	{
		return handler.readRight();
	}

	public void reset()
	{
		handler.reset();
	}

	public void setParameter(int id, int v)
	{
		handler.setParameter(id, v);
	}

	public String getParameterName(int id)
	{
		return handler.getParameterName(id);
	}
}
