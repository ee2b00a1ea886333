package device;

import hal8999.common.cpu.io.InterruptDevice;
import hal8999.util.Log;

/**
 * <h1>Interrupt Device</h1>
 */
 public class InterruptBase extends InterruptDevice
 { private boolean stepEnabled;
   /**
    * Single pending flag; the data bus value is always 0xff.
    */
   private boolean                    pendingInterrupt;
   
   public boolean interruptReady;
   protected InterruptBase()
   {
   }
   /**
    * コンストラクタ
    *
    * @param r  INTモード
    */
   public InterruptBase(int r)
   {
     setStepMode(r);
     reset();
   }
   /**
    * ステップモードの設定。
    * @param r INTモード
    */
   public void setStepMode(int r)
   {
     // Step mode is on when bit 0 of r is 0; turning it off drops a pending request.
     Log.debug("StepMode", stepEnabled = (r & 1) == 0);
     if (!stepEnabled) { pendingInterrupt = false; }
   }
   /**
    * ディバイスREADYの設定。
    * @param ready READYフラグ
    */
   public void setDeviceReady(boolean ready)
   {
   }
   /**
    * リセット
    */
   public void reset()
   { pendingInterrupt = false;
     interruptReady = true;
   }
   /**
    * 割り込み
    */
   public void interrupt()
   {
     pendingInterrupt = true;
   }
   /**
    * RETキー: the 8080 has one interrupt input, so it raises the same request as INT.
    */
   public void raiseNmi()
   {
     interrupt();
   }
   /**
    * 割り込みを得て、新しい割り込みをセットする。
    */
   protected final boolean takeInterruptPending()
   { boolean v;
     // Reports a request only while interruptReady is set. Afterwards the flag is re-armed in step
     // mode, so the next call fires again; otherwise it is cleared.
     v = pendingInterrupt;
     v = v && interruptReady;
     pendingInterrupt = stepEnabled;
     return(v);
   }
   protected int acknowledgeInterrupt()
   {
     // Clears the request and puts 0xff on the data bus.
     pendingInterrupt = false;
     return(0x00ff);
   }
   /**
    * 割り込み応答
    *
    * @return データバス値
    */
   protected int peekInterruptVector()
   {
     return(0x00ff);
   }
 }
