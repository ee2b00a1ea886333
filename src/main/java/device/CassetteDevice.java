package device;

import hal8999.common.sound.TapeDeck;
import hal8999.common.wave.WaveTable;
import hal8999.u80.Config;
import hal8999.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Tape deck that decodes written sample levels into bytes by measuring pulse lengths.
 */
public final class CassetteDevice extends TapeDeck
{
  private int                         zeroRun                    = 0;
  private int                         pulseCount                = 0;
  private int                         cycleCount;
  private int                         mark                  = 0;
  private int                         bitIndex;
  private int                         byteValue;
  private int                         halfCycleLimit;
  private int                         syncCycles;
  private int                         markLimit;
  /**
   * The function <code>fillWave</code>. Generate a square wave.
   *
   * @param buf the wave buffer.
   * @param hi the level written for the high half.
   * @param lo not used.
   * @param total the number of cycles in the buffer.
   */
  private static void fillWave(int[] buf, int hi, boolean lo, int total)
  { int i;
    double         incr; /* increment */
    // Phase step per sample, so the buffer holds total cycles; a 40-sample buffer with total 1
    // steps by 2π/40.
    incr = (2*Math.PI) * total / buf.length;
    // The phase starts at π, so the first half of each cycle is 0 and the second half is hi. Where
    // the sine lies within ±0.01 of zero, the cosine decides, so rounding near a crossing cannot
    // flip the level.
    for (i = 0; i < buf.length; i++)
    { if      (Math.sin((Math.PI) + incr * i) < -0.01)    buf[i] = 0;    /* スレッシュ対策 */ 
      else if (Math.sin((Math.PI) + incr * i) > +0.01)    buf[i] = hi;
      else if (Math.cos((Math.PI) + incr * i) > 0.0) buf[i] = hi;
      else                                         buf[i] = 0;
    }
  }
  public CassetteDevice(Config config)
  {
    super(config, 1);
    cycleCount = 0;
    bitIndex = -1;
    byteValue = 0x0000;
    int rate = config.audioRates[1];
    // Samples per cycle at 1200, 2400 and 4800 Hz; at 48000 Hz these are 40, 20 and 10.
    waves = WaveTable.createTables(
      (int)Math.round(rate / 1200.0),
      (int)Math.round(rate / 2400.0),
      (int)Math.round(rate / 4800.0));
    // Pulses longer than a quarter of tables 0 and 2 combined count as long; all others count as
    // short.
    halfCycleLimit = (waves[0].length + waves[2].length) / 4;
    syncCycles     = 1;
    markLimit      = 2;
  }
  /**
   * (non-Javadoc)
   * @see TapeDeck#read()
   */
  public final int read()
  {
    // Returns 0 when there is no input or the deck is paused. The status line is refreshed once
    // per 16384 reads, as the counter wraps at 0x4000.
    if (input == null || paused) return(0x00);
    int d = input.read();
    if (counter == 0)
    { Log.status(0, new StringBuffer().append(loadMarks[markIndex]).append(Log.pad(input.percent(), 3)).append("%").toString(), false);
      markIndex = (markIndex + 1) & 3;
    }
    counter = (counter + 1) & 0x3fff;
    advance();
    return(d);
  }
  /**
   * (non-Javadoc)
   * @see TapeDeck#write(int)
   */
  public final void write(int d)
  { if(d == 0x80)
    { if(pulseCount > 0) zeroRun++;
      // A 0x80 sample is a gap; it counts only after a pulse has started.
      return;
    }
    if(zeroRun == 0)
    { pulseCount++;
      return;
    }
    // A non-gap sample after a gap ends the previous pulse. Its length decides long or short,
    // and the current sample starts the next pulse, hence 1.
    int length = pulseCount;
    zeroRun = 0;
    pulseCount = 1;
    // A long pulse discards an unfinished run of short pulses. Every syncCycles long pulses leave
    // the current bit clear and move to the next; the first one moves bitIndex from -1 to 0.
    if (length > halfCycleLimit)
    { if(mark > 0) { mark = 0; return; }
      if(++cycleCount == syncCycles)
      { bitIndex++;
        cycleCount = 0;
      }
    }
    else
    { if(cycleCount > 0) { cycleCount = 0; return; }
      // Short pulses are ignored until a long pulse has started a byte. markLimit short pulses in
      // a row set the current bit.
      if(bitIndex == -1) return;
      if(++mark == markLimit)
      { byteValue |= (1 << bitIndex);
        bitIndex++;
        mark = 0;
      }
    }
    // A byte is emitted only once bitIndex reaches 9 and bit 8 is set; bits 0 to 7 are the data.
    // Either way the decoder then waits for the next start bit.
    if(bitIndex < 9) return;
    d = byteValue;
    byteValue = 0x0000;
    bitIndex = -1;
    mark = 0;
    cycleCount = 0;
    if ((d & 0x100) == 0x000) return;
    d &= 0x0ff;
    /* ---------------------------------------------------------------------------------------------------- */
    if(saveFile == null) return;
    // The stream is opened once, at the end of the file so recordings append, and recordStarted
    // runs only on that open.
    try
    { if(saveStream == null)
      { saveStream = new RandomAccessFile(saveFile, "rw");
        saveStream.seek(saveStream.length());
        recordStarted();
      }
      saveStream.write(d);
      if(counter == 0)
      { Log.status(0, saveMarks[markIndex], false);
        markIndex = (markIndex + 1) & 3;
      }
      // Status is refreshed once per 16 bytes saved.
      counter = (counter + 1) & 0x0f;
    }
    catch(IOException e)
    { Log.error("CMT[RECORDER]", e);
    }
  }
  /**
   * The function <code>setWaveLevel</code>. Regenerates the output wave tables for the given level.
   *
   * @param base the output level.
   * @return the wave level used.
   */
  public final int setWaveLevel(int base)
  { if (base > 0) base = (0x4000 >>> (5 - base));
    // For base 1 to 5, base was first scaled to 0x4000 >>> (5 - base): 0x400 for 1 up to 0x4000
    // for 5. 0x80 is set in every case, so base 0 gives 0x80. Tables 1 and 4 get two cycles, the
    // others one.
    base = base | 0x80;
    fillWave(waves[0], base, false, 1); /* 001 */
    fillWave(waves[1], base, false, 2); /* 010 */
    fillWave(waves[2], base, false, 1); /* 001 */
    fillWave(waves[3], base, false, 1); /* 001 */
    fillWave(waves[4], base, false, 2); /* 010 */
    fillWave(waves[5], base, false, 1); /* 001 */
    WaveTable.update(waves);
    return(base);
  }
  /**
   * CMTソフトリセット
   */
  public final void reset()
  { super.reset();
    // After the TapeDeck reset, the deck is also made inactive.
    setActive(false);
  }
  /**
   * Erase
   */
  protected final void erase()
  { zeroRun = 0;
    // Clears the pulse decoder, so a partial byte is not carried past an erase.
    pulseCount = 0;
    mark = 0;
    cycleCount = 0;
    bitIndex = -1;
    byteValue = 0x0000;
    super.erase();
  }
}
