package hal8999.common.config;

import hal8999.core.input.EmulatorConfig;
import hal8999.util.Log;
import hal8999.util.OptionList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * The settings every part reads, and the config file reader. A subclass sets its defaults in its
 * constructor, then calls load; each line of the file goes to the parse hooks, so values from the
 * file win.
 */
public abstract class Resources implements EmulatorConfig
{
  /** Directory of the config file; relative paths in the file are read from here. */
  public                        File                          baseDir;
  /** Working directory. */
  public                        File                          defaultDir;
  /** ROM and font images by slot (R_80 USR0 - FONT USR1 BAS1 BAS2 R_BS R_B8 R_8A R_85). */
  public                        String[]                      romFiles;
  public                        long[]                        romOffsets;
  /** Palette files of CRT:1 (mono) and CRT:2 (colour). */
  public                        File[]                        paletteFiles;
  /** MODE bits, active-low: all 20 set is every option off. */
  public                        int                           optionBits = 0xfffff;
  /** ENHANCE value; 0 is the plain TK-80. */
  public                        int                           variantFlags;
  /* ----- Set by Computer for the model it builds ------------------------------------------------------ */
  public                        int                           modelId;
  public                        String                        modelName;
  public                        boolean                       isTk80Family;
  public                        boolean                       useWaitStateCpu;
  public                        OptionList                    options;
  public                        int                           screenWidth;
  public                        int                           screenHeight;
  public                        OptionList                    primaryAuxOptions;
  public                        OptionList                    secondaryAuxOptions;
  public                        OptionList                    lockOptions;
  public                        OptionList                    repeatOptions;
  public                        OptionList                    primaryPalette;
  public                        OptionList                    secondaryPalette;
  public                        int                           primaryColorSpec;
  public                        int                           secondaryColorSpec;
  /* ----- Menus and boards ----------------------------------------------------------------------------- */
  /** Speed (x1/4 .. x64). */
  public                        OptionList                    speedOptions;
  /** Debug and trace bits. */
  public                        OptionList                    debugOptions;
  public                        OptionList                    ppiBoard;
  public                        OptionList                    optionBoard;
  /** Rows: the tape monitor sound (one entry), PPI:n, OPT:n. */
  public                        int[][][]                     soundParams;
  public                        OptionList                    strobeOptions;
  public                        String[]                      deviceNames;
  public                        int[]                         deviceIds;
  /** [0] sound output, [1] tape (CMT) sample rate. */
  public                        int[]                         audioRates = { 48000, 48000 };
  /** PC-key map of keyboard slot 0. */
  public                        String[]                      pcKeyMaps = { "/res/keyboard/pckey.map" };
  /* ----- Keyboard images ------------------------------------------------------------------------------ */
  /** Keyboard image in use, -1 for none. */
  public                        int                           imageIndex = -1;
  public                        String[]                      imageFiles = new String[5];
  /** Key colours, -1 for the built-in one. */
  public                        int[]                         colorValues = { -1, -1, -1, -1, -1 };
  /* ---------------------------------------------------------------------------------------------------- */
  private final                 String                        configName;
  private                       String[]                      groups;
  private                       String[]                      romDefaults;
  private                       File[]                        paletteDefaults;
  private                       boolean                       autoFlagsReset;
  /* ==== Constructor ===================================================================================== */
  /**
   * cfgFile is the config file (may be null); name labels the log lines. commandPath has no
   * reader.
   */
  protected Resources(File cfgFile, String name, String commandPath)
  { configName = name;
    defaultDir = new File(System.getProperty("user.dir"));
    baseDir = cfgFile != null ? cfgFile.getAbsoluteFile().getParentFile():defaultDir;
    paletteFiles = new File[2];
    // The mono screen reads entries 0, 7 and 8 of the same palette file as the colour one.
    paletteFiles[0] = new File(baseDir, "./display/default.rgb");
  }
  /**
   * Reads the config file. groups names the keys of soundParams rows 1.. ("PPI" for PPI:n
   * lines).
   */
  protected final void load(File cfgFile, String... groups)
  { this.groups = groups;
    romDefaults = romFiles.clone();
    romOffsets = new long[romFiles.length];
    paletteDefaults = paletteFiles.clone();
    read(cfgFile);
  }
  /** A missing file or a bad line is logged and skipped. */
  private void read(File f)
  { if (f == null)
    { Log.warn(configName, "no config file");
      return;
    }
    Log.logLoad(configName, f);
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), Log.encodingOf(f))))
    { String line;
      while ((line = in.readLine()) != null)
      { StringTokenizer st = new StringTokenizer(line);
        if (!st.hasMoreTokens()) continue;
        String p = st.nextToken();
        try
        { if (p.startsWith("//")) continue;
          if (p.startsWith("-")) parseOptionLine(p, st);
          else parseItem(p, st);
        }
        catch (IOException | NumberFormatException e)
        { Log.error(p, e);
        }
      }
    }
    catch (IOException e)
    { Log.error(configName, e);
    }
  }
  /** "-TK8 dir" is a directory item; any other line of "-" tokens is options. */
  private void parseOptionLine(String p, StringTokenizer st)
  { String s = st.hasMoreTokens() ? st.nextToken():"//";
    if (!s.startsWith("-") && !s.startsWith("//"))
    { File d = new File(Log.resolvePath(baseDir, s));
      setTk80Dir(p, d.isDirectory() ? d:null);
      return;
    }
    if (!autoFlagsReset)
    { resetAutoFlags();
      autoFlagsReset = true;
    }
    parseOption(p);
    for (; !s.startsWith("//"); s = st.hasMoreTokens() ? st.nextToken():"//") parseOption(s);
  }
  /**
   * CRT:1/CRT:2 palette files and the group rows of soundParams; any other key goes to
   * parseRomItem.
   */
  protected boolean parseItem(String p, StringTokenizer st)
  throws IOException
  { String s;
    int row = -1, n = 0;
    if (p.startsWith("CRT:"))
    { n = Log.getInt(p) - 1;
      if (n == 0 || n == 1)
      { if (st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"))
             paletteFiles[n] = new File(Log.resolvePath(baseDir, s));
        else paletteFiles[n] = paletteDefaults[n];
      }
      return(true);
    }
    for (int i = 0; i < groups.length; i++)
    { if (p.startsWith(groups[i] + ":"))
      { row = i + 1;
        n = Log.getInt(p);
      }
    }
    if (row >= 0)
    { // Entries outside the row are ignored; values go in order, and missing ones stay.
      if (n >= 0 && n < soundParams[row].length)
      { int[] v = soundParams[row][n];
        for (int k = 0; k < v.length && st.hasMoreTokens() && !(s = st.nextToken()).startsWith("//"); k++)
          v[k] = Integer.decode(s).intValue();
      }
      return(true);
    }
    parseRomItem(p, st, romDefaults);
    return(true);
  }
  protected abstract void parseRomItem(String p, StringTokenizer st, String[] dfl)
  throws IOException;
  protected abstract void setTk80Dir(String p, File d);
  /** Runs once, before the first option token. */
  protected void resetAutoFlags()
  {
  }
  protected void parseOption(String p)
  { Log.warn(p, "Unknown Option");
  }
}
