/*
 * Program entry point. It reads the command line and prints a banner, with help if asked for. It
 * exits on -version or -help; otherwise it picks a configuration file, builds a Config from it,
 * and opens and starts the main window.
 */
package hal8999.u80;

import hal8999.util.Log;

import java.io.File;
import java.io.IOException;

public final class u80
{
  /**
   * Each part is padded to 13 characters so the banner row keeps a fixed width.
   */
  public static final String VERSION = new StringBuffer()
  .append(Log.pad("Release 1b96", 13))
  .append(Log.pad("(Ver. 1.b.100)", 13))
  .toString();
  /* ==== Constructor ===================================================================================== */
  private u80()
  {
  }
  /** 
   * Main Program
   */
  public static void main(String[] args)
  { System.setErr(System.out);
    File u80_cfg = null;
    boolean show_version = false;
    boolean showHelp = false;
    // Dash arguments are flags. Any other argument names the configuration file, and the last one
    // wins; if it cannot be made canonical, the error is logged and the earlier choice stands.
    for(int i = 0; i < args.length; i++)
    { if(args[i].startsWith("-"))
      { if(args[i].equals("-version"))
             show_version = true;
        else if(args[i].equals("-help"   )) showHelp = true;
        else Log.warn(args[i], "Unknown Option");
      }
      else try { u80_cfg = new File(args[i]).getCanonicalFile(); } catch (IOException e) { Log.error(null, e); }
    }
    Log.initConsole();
    Log.println("+----------------------------------------------+");
    Log.println("|     u80 - uCOM-80 Training Kit Emulator      |");
    Log.println("|          " + VERSION + "         |");
    Log.println("|    Copyright (c)2014-2017 Hanako Yamamoto    |");
    Log.println("+----------------------------------------------+");
    if(showHelp)
    { Log.println("");
      Log.println("usage : java -jar [-java options] u80.jar [cfg] [-options]");
      Log.println("");
      Log.println("\tcfg\t\tcfg FileName (default : u80.cfg)");
      Log.println("\t-version\tShow Version");
      Log.println("\t-help\t\tShow This Document");
    }
    // Version and help both end the run here with status 1.
    if (show_version || showHelp) System.exit(1);
    // With no file given, _u80.cfg is used when it is readable, and u80.cfg otherwise. The second
    // name is not checked for readability.
    try
    { if (u80_cfg == null)
      { u80_cfg = new File("_u80.cfg").getCanonicalFile();
        if (!u80_cfg.canRead())
          u80_cfg = new File("u80.cfg").getCanonicalFile();
    } } catch (IOException e) { Log.error(null, e); }
    // The Config constructor loads the file before the window is built from it.
    Colors monitor = new Colors(new Config(u80_cfg));
    monitor.setVisible(true);
    monitor.start();
  }
}
