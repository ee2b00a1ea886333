package hal8999.sound;

import device.KeyboardController;
import hal8999.common.sound.TapeDeck;
import hal8999.emu.i8080.disasm.CpuCore;
import hal8999.u80.Config;
import hal8999.util.OptionList;

/**
 * Runs the machine on a worker thread whose body is execute. A pass runs while runRequested is
 * true; at its end the worker parks in pauseWork until the next request. The GUI thread asks
 * with resume and waitIdle, and ends the worker with shutdown.
 */
public abstract class SoundWorker implements Runnable
{
	private static final int[] LEVELS = { 0, 1, 2, 3, 4, 5 };
	protected final SoundEngine engine;
	/** The CPU with its debugger hooks, set by the machine. */
	public CpuCore core;
	/** The keyboard of the machine, for the GUI. */
	public KeyboardController keyboardController;
	/** The tape deck of the machine, for the GUI; null where the machine has none. */
	public TapeDeck tapeDeck;
	/** True while execute runs. */
	protected volatile boolean running;
	protected volatile boolean muted;
	/** The speed shift: below 0 slower, above 0 faster (x1/4 .. x64 = -2 .. 6). */
	protected volatile int speedShift;
	/** True while a run is requested. */
	protected volatile boolean runRequested;
	private Thread thread;
	/** True while no pass runs; guarded by this. */
	private boolean idle = true;
	private boolean exiting;
	/** The debug/trace bits as last applied, active low as in the option list. */
	private int traceBits = 0xff;

	protected SoundWorker(Config config, SoundEngine engine)
	{
		this.engine = engine;
	}

	protected abstract void onReset(boolean reset);

	protected abstract void onExit();

	protected abstract void execute();

	protected abstract boolean onTraceEvent(int id, boolean active);

	/**
	 * The worker thread's body.
	 */
	public final void run()
	{
		try
		{
			execute();
		}
		finally
		{
			onExit();
			synchronized(this)
			{
				running = false;
				idle = true;
				notifyAll();
			}
		}
	}

	/**
	 * Starts the worker. Its first pass binds the displays and parks; resume then runs the
	 * machine. The streams must be attached first.
	 */
	public final synchronized void startWorker()
	{
		exiting = false;
		idle = false;
		thread = new Thread(this, "u80");
		thread.start();
	}

	/**
	 * Requests a run. In trace mode the pass runs traced until the core reports a break.
	 */
	public final synchronized void resume()
	{
		runRequested = true;
		notifyAll();
	}

	public final boolean isRunRequested()
	{
		return runRequested;
	}

	/**
	 * Parks the worker at the end of a pass until a run is requested or the worker ends.
	 */
	protected final void pauseWork() throws InterruptedException
	{
		synchronized(this)
		{
			idle = true;
			notifyAll();
			while(!runRequested && !exiting)
			{
				wait();
			}
			if(exiting) running = false;
			idle = false;
		}
	}

	/**
	 * Clears the run request and blocks until the worker is parked, so the caller may touch the
	 * machine. Returns at once where no worker runs, or on the worker itself.
	 */
	public final void waitIdle()
	{
		if(Thread.currentThread() == thread) return;
		synchronized(this)
		{
			runRequested = false;
			while(!idle)
			{
				try
				{
					wait();
				}
				catch(InterruptedException e)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Resets the machine while the worker is parked, then runs it (true: power-on, false: RESET).
	 */
	public final void resetWith(boolean reset)
	{
		waitIdle();
		onReset(reset);
		resume();
	}

	/**
	 * Ends the worker: the pass stops, execute releases the devices, and this waits for it.
	 */
	public final void shutdown()
	{
		final Thread t;
		synchronized(this)
		{
			exiting = true;
			runRequested = false;
			notifyAll();
			t = thread;
		}
		if(t == null || t == Thread.currentThread()) return;
		try
		{
			t.join();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * id 1: the speed shift. id 2: the debug/trace bits (a clear bit is on); each bit that
	 * changes goes to onTraceEvent, which gives the state kept. A change reaches a running pass
	 * by restarting it.
	 */
	public void selectParameter(int id, int value)
	{
		switch(id)
		{
			case 1:
				speedShift = value;
				restart();
				break;
			case 2:
				for(int i = 0; i < 8; i++)
				{
					final int bit = 1 << i;
					if(((traceBits ^ value) & bit) != 0)
					{
						traceBits = onTraceEvent(i, (value & bit) == 0) ? (traceBits & ~bit) : (traceBits | bit);
					}
				}
				break;
		}
	}

	public final boolean isMuted()
	{
		return muted;
	}

	/**
	 * Muted runs are paced by the clock with the samples dropped.
	 */
	public final void setMuted(boolean on)
	{
		muted = on;
		restart();
	}

	/**
	 * The levels 0 to 5 of the sound parameter id (0 Volume, 1 LPF), current one selected; empty
	 * where the machine's sound has no such parameter.
	 */
	public final OptionList soundOptions(int id)
	{
		final Channel channel = engine.channels.get(0);
		if(channel.getParameterName(id) == null) return new OptionList();
		return new OptionList(LEVELS, "", "", channel.settings[id]);
	}

	public final void setSoundParameter(int id, int value)
	{
		final Channel channel = engine.channels.get(0);
		channel.settings[id] = value;
		channel.setParameter(id, value);
	}

	/**
	 * muted and speedShift are read once per pass, so a running pass is stopped and run again.
	 */
	private void restart()
	{
		if(runRequested)
		{
			waitIdle();
			resume();
		}
	}
}
