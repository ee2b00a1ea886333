/*
 * Holds the emulator's settings. The constructor fills every field with a default and then loads
 * the configuration file. Resources dispatches keyword lines to parseItem and parseRomItem, and
 * option tokens to parseOption; keys not handled here fall through to the superclass. Throughout,
 * a value token that is missing or starts with "//" counts as absent, and most keys then reset
 * their field to its default. File paths are resolved against baseDir, and numbers go through
 * Integer.decode or Long.decode, so hex written with 0x is accepted.
 */
package hal8999.u80;

import hal8999.common.config.Resources;
import device.Computer;
import device.Joystick;
import device.KeyboardController;
import hal8999.u80.display.VideoDisplay;
import hal8999.util.Log;
import hal8999.util.OptionList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class Config extends Resources
{
  /** Filter Flag */
  public                        boolean                       filterFlag;
  /** LED Type */
  public                        OptionList                    ledDrive;
  /** Noise Flag */
  public                        boolean                       noiseFlag;
  /** V-RAM MODE */
  public                        int                           vramMode;
  /** Border MODE */
  public                        int                           borderMode;
  /* ----- Joystick ------------------------------------------------------------------------------------- */
  /** JoyStick#1 */
  public                        OptionList                    joy1Keys;
  /** JoyStick#2 */
  public                        OptionList                    joy2Keys;
  /* ----- HEX Load ------------------------------------------------------------------------------------- */
  public                        String                        hexFile;
  public                        int                           hexFullFlag;
  /* ----- TK-80 Directory ------------------------------------------------------------------------------ */
  public                        File                          tk80Dir;
  /* ----- Config --------------------------------------------------------------------------------------- */
  public                        boolean                       isTvInterface;
  public                        boolean                       isTvd01;
  public                        boolean                       isTvd02;
  public                        boolean                       isCompoBs80;
  public                        boolean                       isTk80a;
  public                        boolean                       isTk85;
  public                        String                        ledImage;
  /* ----- REX/INIT File Patch -------------------------------------------------------------------------- */
  public                        String[]                      rexFiles;
  public                        long[]                        rexOffsets;
  public                        String[]                      initFiles;
  public                        long[]                        initOffsets;
  /* ---------------------------------------------------------------------------------------------------- */
  public                        boolean                       isTk80bs;
  public                        boolean                       traceEnabled;
  public                        boolean                       soundEnabled;
  public                        OptionList                    screenOption;
  public                        OptionList                    frameOption;
  public                        OptionList                    scaleOption;
  public                        OptionList                    serialDelay;
  /* ==================================================================================================== */
  public Config(File cfgFile)
  {
    // The superclass receives the file, a name and a command path before any field here is set.
    super(cfgFile, "u80cfg", "./u80.cmd");
    
    filterFlag   = false;
    ledDrive  = DisplayPanel.driveOptions();
    noiseFlag     = false;
    frameOption = VideoDisplay.getFrameSkipOptions();
    vramMode   = -1;
    borderMode = -1;
    /* ----- HEX Load ----------------------------------------------------------------------------------- */
    { hexFile     = null;
      // -2 marks that no -full option was given; a HEX: line resets it to the same value.
      hexFullFlag = -2;
    }
    /* ---------------------------------------------------------------------------------------------------- */
    serialDelay = new OptionList(new int[]
    {
      0,
      1,
      2,
      3,
      4
    }, "", "", 2);
    /* ----- JoyStick ----------------------------------------------------------------------------------- */
    joy2Keys = Joystick.createItemChooser();
    joy1Keys = Colors.createJoyOptions();
    /* ---------------------------------------------------------------------------------------------------- */
    romFiles = new String[]
    {
      "TK-80.ROM",
      null,
      "u80.jar",
      "TVD-02.FON",
      null,
      null,
      null,
      null,
      null,
      null,
      null
    };
    speedOptions = Computer.buildOptions(8);
    debugOptions = Computer.buildOptions(9);
    // Each board list's length sizes the matching sound-parameter group below, so adding a name
    // here adds its parameter row automatically.
    ppiBoard = new OptionList(new String[] { "== Null Board ==", "CMT IF (PB0:save / PC0:load)", "1bit-1ch PCM (PC0)", "1bit-1ch PCM (PC1)", "1bit-1ch PCM (PC2)", "1bit-1ch PCM (PC3)", "1bit-1ch PCM (PC4)", "1bit-2ch PCM (PC1,2)", "1bit-2ch PCM (PC1:L / PC2:R)", "1bit-8ch PCM (PB0-7)"     }, 0 );
    optionBoard = new OptionList(new String[] { "== Null Board ==", "Sound BASIC (PPI@TKBS:PB6,7)", "Sound Effector (PPI@TKBS:PB0-5)", "Sound Generator (PPI2@M02K:GrA)", "Space Invaders (PPI@TK80BS:7DF0-3)"     }, 0 );
    // Three groups of parameters: one row of 4, then one row of 4 per PPI board choice, then one
    // row of 12 per option board choice.
    soundParams = new int[][][]
    {
      new int[1][4],
      new int[ppiBoard.items.length][4],
      new int[optionBoard.items.length][12],
    };
    paletteFiles[1] = new File(baseDir, "./display/default.rgb");
    strobeOptions = KeyboardController.createOptions(3);
    
    // Five device slots, each id starting at -1.
    deviceNames = new String[5];
    deviceIds = new int[5];
    Arrays.fill(deviceIds, -1);
    /* ---------------------------------------------------------------------------------------------------- */
    tk80Dir = defaultDir;
    // load runs last, once every default above is in place.
    load(cfgFile, "PPI", "OPT");
  }
  /**
   * TK-80初期化ファイルディレクトリ設定
   */
  protected final void setTk80Dir(String p, File d)
  {
    // Only the -TK8 key is handled here, and a null directory falls back to defaultDir.
    if      (p.equals("-TK8")) tk80Dir = d != null ? d:defaultDir;
  }
  /**
   * コンフィグファイル設定項目追加
   */
  protected final boolean parseItem(String p, StringTokenizer st)
  throws IOException
  {
    if (p.equals("MODE"))
    { String s;
      if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
           optionBits = Integer.decode(s).intValue()&0xfffff;
      else optionBits = 0xfffff;
    }
    else if (p.equals("ENHANCE"))
    { String s;
      if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
           variantFlags = Integer.decode(s).intValue();
      else variantFlags = 0;
    }
    else if (p.startsWith("R_EX:"))
    { int n;
      // The slot number comes from the key through Log.getInt, and slots outside 0 to 31 are
      // ignored without a message.
      if ((n = Log.getInt(p)) >= 0 && n <  32)
      { String s;
        if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
        { if (rexFiles == null)
          { rexFiles   = new String[32];
            // Both arrays are allocated together on the first path given, so a slot can only be
            // cleared after some slot has been set.
            rexOffsets = new          long[32];
          }
          rexFiles[n] = Log.resolvePath(baseDir, s);
          // The optional second token is the file offset, defaulting to 0L.
          if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
               rexOffsets[n] = Long.decode(s).longValue();
          else rexOffsets[n] = 0L;
        }
        else if (rexFiles != null)
        { rexFiles[n] = null;
          rexOffsets[n] = 0L;
        }
      }
    }
    else if (p.startsWith("INIT:"))
    { int n;
      // Same scheme as R_EX:, but with 64 slots.
      if ((n = Log.getInt(p)) >= 0 && n < 64)
      { String s;
        if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
        { if (initFiles == null)
          { initFiles   = new String[64];
            initOffsets = new          long[64];
          }
          initFiles[n] = Log.resolvePath(baseDir, s);
          if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
               initOffsets[n] = Long.decode(s).longValue();
          else initOffsets[n] = 0L;
        }
        else if (initFiles != null)
        { initFiles[n] = null;
          initOffsets[n] = 0L;
        }
      }
    }
    else if (p.startsWith("LED:"))
    { String s;
      // The LED image name is stored as written, not resolved against baseDir.
      if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
           ledImage = s;
      else ledImage = null;
    }
    else if (p.startsWith("HEX:"))
    { hexFile = null;
      hexFullFlag = -2;
      String s;
      // Tokens beginning with -full set the flag through Log.getInt. Any other token becomes the
      // hex file, so the last one wins. It is not resolved against baseDir.
      while (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
      { if (s.startsWith("-full")) hexFullFlag = Log.getInt(s);
        else                            { hexFile = s; }
      }
    }
    else
    { return(super.parseItem(p, st));
    }
    return(true);
  }
  /**
   * 自動コンフィグFlag初期化
   */
  protected final void resetAutoFlags()
  {
    // Only the two flags that parseOption can switch on are reset here, so each automatic
    // configuration pass starts from off.
    super.resetAutoFlags();
    filterFlag = false;
    noiseFlag = false;
  }
  /**
   * 自動コンフィグオプション設定項目追加
   */
  protected final void parseOption(String p)
  {
    // Prefix tests are checked in order, and the first match wins. A token that matches none is
    // passed to the superclass.
    if      (p.equals("-filter"                )) filterFlag  = true;
    else if (p.startsWith(    "-led"           )) ledDrive .select(Log.getInt(p));
    else if (p.equals(        "-noise"         )) noiseFlag    = true;
    else if (p.startsWith(    "-vram"          )) vramMode    = Log.getInt(p);
    else if (p.startsWith(    "-border"        )) borderMode    = Log.getInt(p);
    else if (p.startsWith(    "-joy"           ))
    { StringTokenizer st = new StringTokenizer(p, ",");
      String s;
      // Both joystick choices are reset first, so "-joy" alone deselects them. With "-joy1,2" the
      // first field is "-joy1", which still carries the prefix and goes through Log.getInt. The
      // bare "2" goes through Integer.parseInt.
      joy1Keys.select(-1);
      joy2Keys.select(-1);
      if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
      { joy1Keys.select(Log.getInt(s));
        if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
          joy2Keys.select(Integer.parseInt(s));
      }
    }
    else if (p.startsWith(    "-delay"         )) serialDelay.select(Log.getInt(p));
    else if (p.startsWith(    "-ppi"  )) ppiBoard.select(Log.getInt(p));
    else if (p.startsWith(    "-opt"  )) optionBoard.select(Log.getInt(p));
    else
    { super.parseOption(p);
    }
  }
  /**
   * ROMファイル設定項目
   */
  protected final void parseRomItem(String p, StringTokenizer st, String[] dfl)
  throws IOException
  { int n = -1;
    // Keys map to romFiles slots. Slot 2 has no key, so its default is never replaced, and an
    // unknown key leaves n at -1 and does nothing.
    if      (p.equals("R_80")) n =  0;
    else if (p.equals("USR0")) n =  1;
    else if (p.equals("FONT")) n =  3;
    else if (p.equals("USR1")) n =  4;
    else if (p.equals("BAS1")) n =  5;
    else if (p.equals("BAS2")) n =  6;
    else if (p.equals("R_BS")) n =  7;
    else if (p.equals("R_B8")) n =  8;
    else if (p.equals("R_8A")) n =  9;
    else if (p.equals("R_85")) n = 10;
    if (n != -1)
    { String s;
      // A missing path restores the default from dfl and clears the offset. A given path may carry
      // an optional offset, defaulting to 0L.
      if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
      { romFiles[n] = Log.resolvePath(baseDir, s);
        if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
             romOffsets[n] = Long.decode(s).longValue();
        else romOffsets[n] = 0L;
      }
      else
      { romFiles[n] = dfl[n];
        romOffsets[n] = 0L;
      }
    }
  }
}
