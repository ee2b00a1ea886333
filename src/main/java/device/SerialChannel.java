/*
 * Links a serial channel to a cassette stream that it binds to itself, with a poll divider taken
 * from the config. receiveByte returns stream bytes only when the stream is not empty, control bit
 * 2 is set and readPending is nonzero. sendByte has the same readPending requirement. readPending
 * grows with each getStatus poll while status is nonzero.
 */
package device;

import hal8999.u80.Config;

/**
 * Эмулирует контроллер последовательных данных, связанный с кассетным потоком.
 */
public final class SerialChannel {
    
    int readPending;
    int phase;
    private int status;
    private int control;
    private int divider;
    
    private CassetteStream buffer;

    public SerialChannel (Config config, CassetteStream media)
    {
        buffer = media;
        media.bind(this);
        setDivider(config.serialDelay.value);
    }
    
    public final void sendByte (int byteOut) {
        if (readPending == 0) return;
        buffer.write(byteOut);
    }
    
    public final void setControl (int code) {
        // The first write after phase 0 is swallowed. Bit 6 returns to phase 0 and clears
        // readPending, and the code is still stored.
        if (phase == 0) {
            phase = 1;
            return;
        }
        if ((code&64) == 64) {
            readPending = 0;
            phase = 0;
        }
        control = code;
    }
    
    public final int receiveByte() {
        if (buffer.isEmpty()) return 0xFF;
        if ((control & 0x04) == 0) {
            return 0;
        }
        if (readPending == 0) {
            return 0xFF;
        }
        return buffer.read();
    }

    public final int getStatus() {
        if (status == 0) return 0;
        // readPending is tested before it increments. With delay 2 the divider is 3, so polls 1,
        // 4, 7 and so on report bit 2.
        return ((readPending++ %divider == 0) ?
            (status | 0x04) : 0x00);
    }

    public final int setDivider (int delay) {
        // Stores delay + 1 and returns delay.
        return (divider = delay+1) - 1;
    }
    
    public final void clearTxIrq() {
        status &= 0xFD;
    }

    public final void setTxIrqEnabled (boolean enabled) {
        if (enabled) {
            status &= 0xFD;
        } else {
            status |= 2;
        }
    }
    
    public final void clearRxIrq() {
        status &= 0xFE;
    }
    
    public final void setRxIrq() {
        status |= 1;
    }
    
    public final void resetPollCount() {
        readPending = 0;
    }
    
}
