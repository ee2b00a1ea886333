package hal8999.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LogTest
{
  @Test
  void numberFormats()
  { assertEquals("0038", Log.hex(0x38, 2));
    assertEquals("FF", Log.hex(-1, 1));
    assertEquals("  5", Log.pad(5, 3));
    assertEquals("123", Log.pad(123, 2));
    assertEquals("07", Log.zeroPad(7, 2));
    assertEquals("ab  ", Log.pad("ab", 4));
    assertEquals("(Ver. 1.b.100)", Log.pad("(Ver. 1.b.100)", 13));
    assertEquals(2, Log.getInt("-led2"));
    assertEquals(12, Log.getInt("INIT:12"));
    assertEquals(-1, Log.getInt("-full"));
  }

  @Test
  void optionLists()
  { OptionList speed = new OptionList(new String[] { "x1/4", "x1/2", "x1" }, -2, 0);
    speed.select(1);
    assertEquals(-1, speed.value);
    OptionList bits = new OptionList(new String[] { "a", null }, null, 0xff);
    assertEquals(0xfff8, bits.apply(0xfff8));
    assertEquals(0xfff8, bits.value);
    OptionList rates = new OptionList(new int[] { 250, 500 }, "", " cpm", 500);
    assertEquals("500 cpm", rates.items[1]);
    rates.select(0);
    assertEquals(250, rates.value);
    OptionList led = new OptionList(new String[] { "A", "B" }, 1);
    led.select(-1);
    assertEquals(-1, led.value);
  }
}
