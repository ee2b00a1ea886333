/*
 * Byte-level tape deck: read returns the next input byte and redraws a load-progress status every
 * 256 reads, and write appends each byte to the save file, opening it on first use. Both use the
 * base deck's counter and markIndex to cycle four progress marks.
 */
package device;

import hal8999.common.sound.TapeDeck;
import hal8999.u80.Config;
import hal8999.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class CassetteStream extends TapeDeck
{
  /**
   * Creates a new <code>CassetteStream</code>.
   */
  public CassetteStream(Config config)
  {
    super(config);
  }
  /**
   * (non-Javadoc)
   * @see TapeDeck#read()
   */
  public final int read()
  {
    int d = input.read();
    if (counter == 0)
    { Log.status(0, new StringBuffer().append(loadMarks[markIndex]).append(Log.pad(input.percent(), 3)).append("%").toString(), false);
      markIndex = (markIndex + 1) & 3;
    }
    // Masking with 0xff wraps the counter every 256 bytes, and the status is redrawn each time it
    // returns to 0.
    counter = (counter + 1) & 0xff;
    advance();
    return(d);
  }
  /**
   * (non-Javadoc)
   * @see TapeDeck#write(int)
   */
  public final void write(int d)
  {
    /* ---------------------------------------------------------------------------------------------------- */
    if(saveFile == null) return;
    try
    { if(saveStream == null)
      { saveStream = new RandomAccessFile(saveFile, "rw");
        // Seeking to the current length makes a new recording append to whatever the file already
        // holds.
        saveStream.seek(saveStream.length());
        recordStarted();
      }
      saveStream.write(d);
      if(counter == 0)
      { Log.status(0, saveMarks[markIndex], false);
        markIndex = (markIndex + 1) & 3;
      }
      counter = (counter + 1) & 0xff;
    }
    catch(IOException e)
    { Log.error("CMT[RECORDER]", e);
    }
  }
}
