/*
 * Prioritised interrupt controller built on request bits in pendingBits: interrupt sets bit 0,
 * raiseNmi sets bit 4, and a countdown stepped by pollInterrupt can set bit 1. The mask and
 * acknowledge logic also read bits 2 and 3. enableMask gates bits 0 to 3 and always keeps bit 0
 * open, while the NMI bit bypasses it. pollInterrupt reports whether any request is pending, and
 * acknowledgeInterrupt clears the highest one and returns its code.
 */
package device;

import hal8999.util.Log;

/**
 * <h1>Interrupt Device</h1>
 */
public final class MaskedInterrupt extends InterruptBase
{
  private int onDelay;
  private int inputLevel;
  private int countdown;
  private int pendingBits;
  private int enableMask;
  /**
   * コンストラクタ
   *
   * @param r  INTモード
   */
  public MaskedInterrupt(int r)
  {
    setStepMode (r);
    reset();
  }
  /**
   * ステップモードの設定。
   * @param r INTモード
   */
  public final void setStepMode(int r)
  {
    boolean stepEnabled = (r & 1) == 0;
    Log.debug("StepMode", stepEnabled);
    if (stepEnabled)
    { onDelay = 2; countdown = inputLevel;
    }
    else
    { onDelay = 0; countdown = 0;
      pendingBits &= ~2;
    }
  }
  public final void setDeviceReady(boolean ready)
  {
    if (ready)
    { countdown = 2;
      inputLevel = 2;
    }
    else
    { countdown = 0;
      inputLevel = 0;
      pendingBits &= ~2;
    }
  }
  /**
   * リセット
   */
  public final void reset()
  {
    countdown = 0;
    enableMask = 1;
    pendingBits = 0;
  }
  /**
   * 割り込み
   */
  public final void interrupt()
  {
    pendingBits |=  1;
  }
  /**
   * 割り込み(NMI要求セット)
   */
  public final void raiseNmi()
  {
    pendingBits |= 16;
  }
  /**
   * 割り込みマスクの設定。
   *
   * @param p マスク設定値
   */
  protected final void setMask(int p)
  {
    if ((p & 16) == 16) pendingBits &= ~2;
    // The enables are reloaded only when p has bit 3 set, using the inverted low three bits: p =
    // 0x0C gives (4 ^ 7) << 1 | 1 = 7, which opens bits 0 to 2.
    if ((p &  8) ==  8) enableMask = ((p & 7) ^ 7) << 1 | 1;
  }
  /**
   * 割り込みマスクの取得
   *
   * @return マスク値
   */
  protected final int getMask()
  {
    // Pending bits 1 to 3 are returned in bits 4 to 6, and the setMask inversion is undone, so
    // enableMask 7 reads back as 4.
    return((pendingBits & 0x0e) << 3 | (enableMask >>> 1) ^ 7);
  }
  /**
   * 割り込み取得
   *
   * @param masked NMI以外の割り込みを無視する場合true
   *
   * @return 割り込み要求
   */
  protected final boolean pollInterrupt(boolean masked)
  {
    // The NMI is reported even when masked is set; masked blocks the others and also stops the
    // countdown.
    if ((pendingBits & 16) == 16) return(true);
    if (masked) return(false);
    if (countdown > 0 && --countdown == 0)
      pendingBits |= onDelay;
    if ((pendingBits & enableMask) != 0) return(true);
    return(false);
  }
  /**
   * 割り込みを得て、新しい割り込みをセットする。
   */
  protected final int acknowledgeInterrupt()
  { int m;
    // Priority runs NMI, then enabled bits 3, 2 and 1. If none of these holds, bit 0 is cleared
    // and 0x00ff is returned even when bit 0 was not pending.
    if ((pendingBits & 16) == 16)
         { pendingBits &= ~ 16; return(0x0400); }
    if (((m = (pendingBits & enableMask)) &  8) ==  8)
         { pendingBits &= ~  8; return(0x0300); }
    else
    if ((m & 4) ==  4)
         { pendingBits &= ~  4; return(0x0200); }
    else
    if ((m & 2) ==  2)
         { pendingBits &= ~  2; return(0x0100); }
    else { pendingBits &= ~  1; return(0x00ff); }
  }
  /**
   * 割り込み応答
   *
   * @return データバス値
   */
  protected final int peekInterruptVector()
  { int m;
    // Uses the same priority as acknowledgeInterrupt but leaves pendingBits unchanged.
    if ((pendingBits & 16) == 16)
         return(0x0400);
    if (((m = (pendingBits & enableMask)) &  8) ==  8)
         return(0x0300);
    else
    if ((m & 4) ==  4)
         return(0x0200);
    else
    if ((m & 2) ==  2)
         return(0x0100);
    else return(0x00ff);
  }
}
