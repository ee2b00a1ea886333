/*
 * Turns analog stick levels into port bits for ControlPort. After setJoystickItem selects an item,
 * tickJoystick counts down CPU T-states and flips one port bit each time the count runs out. The
 * next wait comes from a 1024-entry table indexed by axis 0's level, so the toggle period follows
 * the stick. readJoystickBits instead compares both axes against a threshold and packs them into
 * two bits. Each itemConfigs row gives a choice's minimum and maximum interval, a type and a port
 * bit.
 */
package device;

import hal8999.common.cpu.io.AnalogInput;
import hal8999.util.Log;
import hal8999.util.OptionList;

/**
 * <h1>Joystick Device</h1>
 */
public final class Joystick
{
  /* ----- JoyStick Device ------------------------------------------------------------------------------ */
  private                 static    final   String              itemNames[]                         =
  { "== No Item ==",
    "Paddle (PB2) [I/O:1979.9]",
    "Paddle (PB7) [ASCII:1979.4]",
    "Paddle x2 (PC0,1,PB0-4)"
  };
  /** 項目ごとの設定 { 最小間隔, 最大間隔, 種別, ポートビット } */
  private                 static    final   int[][]             itemConfigs                         =
  {
    { -1,    -1,    -1 },
    { 0x1980, 0x28000, 0, 2 },
    { 0x8000, 0x70000, 0, 7 },
    { -1,    -1,    0, -1 }
  };
  /**
   * The variable <code>port</code>.
   */
  private                           ControlPort           port;
  /**
   * The variable <code>joyDevice</code>.
   */
  private                                     AnalogInput              joyDevice;
  private                                         int                   itemIndex;
  /**
   * The variable <code>stepCounter</code>.
   */
  private                                         int                   stepCounter;
  /**
   * The variable <code>stepTable</code>.
   */
  private                                         int[]                 stepTable;
  private                                         int                   pressMask;
  public static final OptionList createItemChooser()
  { return(new OptionList(itemNames, 0));
  }
  /**
   * Constructor
   */
  public Joystick(ControlPort port)
  {
    // -1 keeps tickJoystick idle until setJoystickItem chooses a pulsing item.
    stepCounter = -1;
    this.port = port;
  }
  /**
   * Terminate
   */
  public final void exit()
  {
    joyDevice = null;
  }
  /**
   * ジョイスティックへのステップ処理
   *
   * @param tStates 処理ステップ数
   *
   * @return 処理ステップ数(そのまま)
   */
  public final int tickJoystick(int tStates)
  {
    if (stepCounter < 0) return(tStates);
    // The count may go below zero, and the new interval is added to it, so the overshoot shortens
    // the next wait rather than being lost.
    if ((stepCounter -= tStates) > 0) return(tStates);
    port.value ^= pressMask;
    // Axis 0's level is used directly as a table index, so it must stay within 0 to 1023.
    stepCounter += stepTable[joyDevice.getLevel(0)];
    return(tStates);
  }
  public final void setJoystickItem(AnalogInput input, int newItem)
  { int[] item;
    // A message is logged only when the choice changes, and item 0 logs a null message.
    if (newItem != itemIndex)
    { if (newItem != 0)
           Log.info("Joystick[DEV]", itemNames[newItem]);
      else Log.info("Joystick[DEV]", null);
    }
    itemIndex = newItem;
    // The bit the old item was toggling is set before pressMask is replaced, so switching items
    // never leaves it cleared.
    port.setValue(port.value | pressMask);
    joyDevice = input;
    if ((item = itemConfigs[newItem])[2] == -1)
    { stepCounter = -1;
      pressMask = 0;
      port.filter = null;
      return;
    }
    int portBit;
    // An item with no port bit, such as the two-paddle entry, does no pulsing and installs this
    // object as the port's filter instead.
    if ((portBit = item[3]) == -1)
    { stepCounter = -1;
      pressMask = 0;
      port.filter = this;
      return;
    }
    /* 軸の値ごとのパルス間隔テーブル */
    if (stepTable == null) stepTable = new int[1024];
    int    base = item[0];
    // Intervals rise linearly from the minimum. For the first paddle item, (163840 - 6528) / 1024
    // is 153 in integer arithmetic, so entry 0 is 6528 and entry 1023 is 163047.
    double d    = (item[1] - base) / stepTable.length;
    for (int v = 0; v < stepTable.length; v++) stepTable[v] = (int)(base + d * v);
    pressMask = 1 << portBit;
    stepCounter = 0;
    port.filter = null;
    return;
  }
  /**
   * ジョイスティック入力値読み取り
   *
   * @param threshold ジョイスティック入力のしきい値
   *
   * @return ジョイスティック入力値
   */
  public final int readJoystickBits(int threshold)
  { return(((((joyDevice.getLevel(0) >>> 5) < threshold) ? 0:1) <<  0) |
           ((((joyDevice.getLevel(1) >>> 5) < threshold) ? 0:1) <<  1));
  }
}
