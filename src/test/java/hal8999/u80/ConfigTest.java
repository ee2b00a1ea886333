/*
 * Checks that Config reads a text file in a JUnit temporary directory. Each key line should land
 * in its array slot or field, and file names should resolve against the config's own directory. A
 * missing file should give defaults, and a malformed line should be dropped while the lines after
 * it still apply. load writes the text and builds a Config from it, and at builds the path a
 * relative name is expected to resolve to.
 */
package hal8999.u80;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest
{
  @TempDir Path dir;

  /**
   * Every call rewrites the same u80.cfg, so a second load in one test replaces the first file's
   * contents.
   */
  private Config load(String text) throws IOException
  { Path f = dir.resolve("u80.cfg");
    Files.writeString(f, text);
    return(new Config(f.toFile()));
  }
  /**
   * Expected paths are compared as strings, so this yields exactly the getPath form of name joined
   * to the temporary directory.
   */
  private String at(String name)
  { return(new File(dir.toFile(), name).getPath());
  }

  @Test
  void everyKeyReachesItsField() throws IOException
  { Files.createDirectory(dir.resolve("tk"));
    // Blank lines and // lines are mixed with real keys, and the switches at the end share one
    // line, to check that comments, empties and several options per line are all handled.
    Config c = load(String.join("\n",
      "// comment line",
      "R_80 tk80.rom 0x10", "USR0 usr0.rom", "FONT font.fon #8", "USR1 usr1.rom", "BAS1 b1.rom",
      "BAS2 b2.rom", "R_BS bs.rom", "R_B8 b8.rom", "R_8A a.rom 010", "R_85 85.rom // the TK-85",
      "", "MODE 0x1FFFFE", "ENHANCE 5",
      "R_EX:3", "INIT:7", "R_EX:2 ex.rom 0x400", "INIT:5 init.bin",
      "LED: led.png", "HEX: hex.png -full", "CRT:1 mono.rgb", "CRT:2 color.rgb",
      "PPI:2 5 6 7 8", "OPT:1 9 10 11 // rest stays",
      "-TK8 tk", "-filter -noise -led2 -vram1 -border3 -ppi3 -opt4"));
    // R_80 fills slot 0, and its offset 0x10 is read as hex.
    assertEquals(at("tk80.rom"), c.romFiles[0]);
    assertEquals(0x10, c.romOffsets[0]);
    assertEquals(at("usr0.rom"), c.romFiles[1]);
    assertEquals("u80.jar", c.romFiles[2]);
    // FONT goes to slot 3, and "#8" is also hex, giving 8.
    assertEquals(at("font.fon"), c.romFiles[3]);
    assertEquals(8, c.romOffsets[3]);
    assertEquals(at("b2.rom"), c.romFiles[6]);
    assertEquals(at("bs.rom"), c.romFiles[7]);
    // "010" on R_8A reads as octal, so slot 9 gets offset 8, not 10.
    assertEquals(8, c.romOffsets[9]);
    // The trailing "// the TK-85" is dropped and only the name is kept.
    assertEquals(at("85.rom"), c.romFiles[10]);
    // The 0x1FFFFE written lands as 0xFFFFE: 0x1FFFFE & 0xFFFFF drops the top bit.
    assertEquals(0xFFFFE, c.optionBits);
    assertEquals(5, c.variantFlags);
    // The :n suffix indexes the array directly, so R_EX:2 fills slot 2, while R_EX:3 with no file
    // leaves slot 3 null.
    assertEquals(at("ex.rom"), c.rexFiles[2]);
    assertEquals(0x400, c.rexOffsets[2]);
    assertNull(c.rexFiles[3]);
    assertEquals(at("init.bin"), c.initFiles[5]);
    // LED: and HEX: names stay as written, not joined to the directory, and -full sets hexFullFlag
    // to -1.
    assertEquals("led.png", c.ledImage);
    assertEquals("hex.png", c.hexFile);
    assertEquals(-1, c.hexFullFlag);
    // CRT:n is one-based, so CRT:1 fills slot 0 and CRT:2 fills slot 1, both kept as File objects.
    assertEquals(new File(at("mono.rgb")), c.paletteFiles[0]);
    assertEquals(new File(at("color.rgb")), c.paletteFiles[1]);
    // PPI:2 lands at soundParams[1][2] and OPT:1 at [2][1]; OPT gets three values and the rest of
    // its 12 stay 0.
    assertArrayEquals(new int[] { 5, 6, 7, 8 }, c.soundParams[1][2]);
    assertArrayEquals(new int[] { 9, 10, 11, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, c.soundParams[2][1]);
    // -TK8 takes the next word as a directory under the config's own directory.
    assertEquals(dir.resolve("tk").toFile(), c.tk80Dir);
    assertTrue(c.filterFlag);
    assertTrue(c.noiseFlag);
    assertEquals(2, c.ledDrive.value);
    assertEquals(1, c.vramMode);
    assertEquals(3, c.borderMode);
    assertEquals(3, c.ppiBoard.value);
    assertEquals(4, c.optionBoard.value);
  }

  @Test
  void defaultsWithoutFile()
  { Config c = new Config(new File(dir.toFile(), "missing.cfg"));
    // With no file, MODE defaults to all 20 bits set, and vramMode (-1) and hexFullFlag (-2) keep
    // their unset markers.
    assertEquals(0xFFFFF, c.optionBits);
    assertEquals(0, c.variantFlags);
    assertEquals("TK-80.ROM", c.romFiles[0]);
    assertNull(c.romFiles[10]);
    assertEquals(-1, c.vramMode);
    assertEquals(-2, c.hexFullFlag);
    assertEquals(2, c.serialDelay.value);
    assertNotNull(c.paletteFiles[0]);
  }

  @Test
  void joystickAndDelayOptions() throws IOException
  { Config c = load("-joy1,2 -delay3\n-delay\n");
    assertEquals(1, c.joy1Keys.value);
    assertEquals(2, c.joy2Keys.value);
    // a bare -delay keeps the serial delay, so SerialChannel never divides by zero
    assertEquals(3, c.serialDelay.value);
    // A bare -joy after -joy1,2 resets both joystick key sets to -1, so the later option wins.
    c = load("-joy1,2\n-joy\n");
    assertEquals(-1, c.joy1Keys.value);
    assertEquals(-1, c.joy2Keys.value);
  }

  @Test
  void badLineIsSkipped() throws IOException
  { Config c = load("MODE zz\nENHANCE 4\n-joy1,x -noise\nR_8A b.rom\n");
    assertEquals(0xFFFFF, c.optionBits);
    assertEquals(4, c.variantFlags);
    assertFalse(c.noiseFlag);
    assertEquals(at("b.rom"), c.romFiles[9]);
  }
}
