/*
 * Starts the u80 main class in a separate headless JVM from target/classes, with one option plus
 * an unknown -x. It checks the exit status and that the combined output holds the release banner
 * and the warning for -x.
 */
package hal8999.u80;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class U80Test
{
  private static String run(String arg, int status) throws Exception
  { Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-Djava.awt.headless=true", "-cp", "target/classes", "hal8999.u80.u80", arg, "-x")
      .redirectErrorStream(true).start();
    // Output is read fully before waitFor, so the child cannot block on a full pipe.
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(status, p.waitFor());
    assertTrue(out.contains("|          Release 1b96 (Ver. 1.b.100)         |"), out);
    assertTrue(out.contains("-x : WARNING : Unknown Option"), out);
    return(out);
  }

  @Test
  void versionPrintsBannerAndExits() throws Exception
  { assertFalse(run("-version", 1).contains("usage"));
  }

  @Test
  void helpPrintsUsageAndExits() throws Exception
  { assertTrue(run("-help", 1).contains("usage : java -jar"));
  }
}
