package hal8999.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Console log and number formats; static members only. Until initConsole runs, output goes to
 * System.out.
 */
public final class Log
{
  /** Passed unchanged to DumpUtil.hexDump as its style argument. */
  public static                 int                           dumpStyle;
  private static                PrintStream                   console;
  /** Length of the status line now shown, 0 if none. */
  private static                int                           statusLength;
  /* ==== Constructor ===================================================================================== */
  private Log()
  {
  }
  /**
   * Console output in the console's charset (the default charset without a console); runs once.
   */
  public static synchronized void initConsole()
  { if (console != null) return;
    Charset cs = System.console() != null ? System.console().charset() : Charset.defaultCharset();
    console = new PrintStream(new FileOutputStream(FileDescriptor.out), true, cs);
  }
  private static PrintStream out()
  { return(console != null ? console:System.out);
  }
  /** Ends a status line that is shown, so that normal output starts on a line of its own. */
  private static void endStatus(PrintStream o)
  { if (statusLength > 0)
    { o.print('\n');
      statusLength = 0;
    }
  }
  public static synchronized void print(String s)
  { PrintStream o = out();
    endStatus(o);
    o.print(s);
    o.flush();
  }
  public static synchronized void println(String s)
  { PrintStream o = out();
    endStatus(o);
    o.println(s);
    o.flush();
  }
  /** One trace line: the label (may be blanks) then the text. */
  public static void print(String label, String text)
  { println(label == null ? text:label + text);
  }
  private static void line(String label, String kind, Object msg)
  { println((label == null ? "":label + " : ") + kind + msg);
  }
  public static void info(String label, String msg)
  { line(label, "", msg);
  }
  /** A message the user should act on. */
  public static void notice(String label, String msg)
  { line(label, "*** ", msg);
  }
  public static void warn(String label, Object msg)
  { line(label, "WARNING : ", msg);
  }
  public static void error(String label, Throwable e)
  { line(label, "ERROR : ", e);
  }
  /** Prints the label with ON or OFF. */
  public static void debug(String label, boolean on)
  { line(label, "", on ? "ON":"OFF");
  }
  /**
   * Shows text on a line that is overwritten in place (tape progress). The callers use slot 0
   * only and never keep the line.
   */
  public static synchronized void status(int slot, String text, boolean keep)
  { PrintStream o = out();
    StringBuilder sb = new StringBuilder("\r").append(text);
    // Blanks over the rest of a longer previous line.
    while (sb.length() < statusLength) sb.append(' ');
    o.print(sb);
    statusLength = sb.length();
    o.flush();
  }
  public static void logLoad(String label, File f)
  { info(label, "loading " + f);
  }
  public static void logSave(String label, File f)
  { info(label, "saving " + f);
  }
  /** The file to read; a directory means nothing chosen. */
  public static File resolveLoadFile(String label, File f)
  { return(f);
  }
  /** The file to write; a directory means nothing chosen. */
  public static File resolveSaveFile(String label, File f)
  { return(f);
  }
  /** path itself if absolute (or base is null), else path under base. */
  public static String resolvePath(File base, String path)
  { if (base == null || new File(path).isAbsolute()) return(path);
    return(new File(base, path).getPath());
  }
  /**
   * UTF-8 if the file reads as UTF-8, else Shift_JIS (Windows-31J); UTF-8 if it cannot be read.
   */
  public static String encodingOf(File f)
  { try (InputStream in = new FileInputStream(f))
    { byte[] b = in.readAllBytes();
      try
      { StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b));
      }
      catch (CharacterCodingException e)
      { return("Windows-31J");
      }
    }
    catch (IOException e)
    {
    }
    return("UTF-8");
  }
  /** The trailing decimal digits of a token ("-led2" gives 2); -1 if there are none. */
  public static int getInt(String s)
  { int i = s.length();
    while (i > 0 && Character.isDigit(s.charAt(i - 1))) i--;
    return(i == s.length() ? -1:Integer.parseInt(s.substring(i)));
  }
  /** Exactly 2*bytes upper-case hex digits of the low bits of v. */
  public static String hex(int v, int bytes)
  { char[] c = new char[bytes * 2];
    for (int i = c.length - 1; i >= 0; i--, v >>>= 4) c[i] = Character.toUpperCase(Character.forDigit(v & 15, 16));
    return(new String(c));
  }
  /** s with blanks added on the right up to width; never cut. */
  public static String pad(String s, int width)
  { StringBuilder sb = new StringBuilder(s);
    while (sb.length() < width) sb.append(' ');
    return(sb.toString());
  }
  /** Decimal, right-aligned to width with blanks. */
  public static String pad(int v, int width)
  { return(fill(Integer.toString(v), width, ' '));
  }
  /** Decimal, right-aligned to width with zeros. */
  public static String zeroPad(int v, int width)
  { return(fill(Integer.toString(v), width, '0'));
  }
  private static String fill(String s, int width, char c)
  { StringBuilder sb = new StringBuilder();
    for (int i = s.length(); i < width; i++) sb.append(c);
    return(sb.append(s).toString());
  }
}
