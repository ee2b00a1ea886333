package hal8999.u80.sound;

import hal8999.sound.Channel;
import hal8999.u80.Config;
import device.CassetteDevice;
import device.ControlPort;
import hal8999.u80.memory.BaseMemory;

public final class CmtMonitorSound extends Channel {
    private CassetteDevice tape;
    private int state;
    private int oneLevel;
    private int outputLevel;
    private int samplesLeft;
    private int samplesPerAccess;
    private int writeBit;
    private int readValue;
    private int lastSample;


    public CmtMonitorSound(Config conf, ControlPort ppi,
            BaseMemory bus, CassetteDevice tape) {
        super(conf, ppi, bus);
        settings = conf.soundParams[0][0];
        // Each tape access stays audible for a hundredth of a second.
        samplesPerAccess = sampleRate / 100;

        // Starts idle, so readSample and readLeft return 0 and leave the tape alone until read
        // or write is called.
        state = -1/* idle */;
        this.tape = tape;
        setParameter(0, settings[0]);
    }

    public final void reset() {
        samplesLeft = 0;
        state = -1/* idle */;
        outputLevel = readValue = writeBit = 0;
    }

    /**
     * Current sample on the tape.
     */
    public final int readSample() {
        int level;
        if (state == -1/* idle */) {
            level = 0;
        } else {
            if (state == 0/* reading */) {
                // The tape word carries two values. The low 8 bits are the data byte, kept for the
                // next read(). Bits 8 to 15 are the audio level.
                int data = tape.read();
                readValue = data & 0xFF;
                level = data & 0xFF00;
            } else {
                tape.write(writeBit);
                level = outputLevel;
            }
            // Each read or write keeps the tape active for samplesPerAccess samples. The counter
            // restarts on every access, so steady access keeps the tape running.
            if (--samplesLeft <= 0) {
                state = -1/* idle */;
                tape.setActive(false);
            }
        }
        return level;
    }

    /**
     * Same stepping as readSample, but this also keeps the level for readRight.
     */
    public final int readLeft() {
        int level;
        if (state == -1/* idle */) {
            level = 0;
        } else {
            if (state == 0/* reading */) {
                int data = tape.read();
                readValue = data & 0xFF;
                level = data & 0xFF00;
            } else {
                tape.write(writeBit);
                level = outputLevel;
            }
            if (--samplesLeft <= 0) {
                state = -1/* idle */;
                tape.setActive(false);
            }
        }
        return (lastSample = level);
    }

    public final int readRight() {
        // Returns the level from the latest readLeft without touching the tape.
        return lastSample;
    }

    public final void setParameter(int hash, int v) {
        switch (hash) {
            // PrepareLeaderRecord
        case 0:
            oneLevel = tape.setWaveLevel(v);
            break;
        }
    }

    public final String getParameterName(int hash) {
        switch (hash) {
        case 0:
            return "CMT Monitor";
        }
        return null;
    }

    public final int read() {
        state = 0;/* reading */
        samplesLeft = samplesPerAccess;
        tape.setActive(true);
        // Returns the byte latched by an earlier sample step, not a new tape read. It is 0 after
        // clear.
        return readValue;
    }

    public final void write(int value) {
        state = 1;/* writing */
        samplesLeft = samplesPerAccess;
        tape.setActive(true);

        writeBit = value & 0x80;
        // Bit 7 clear outputs oneLevel, and bit 7 set outputs silence.
        outputLevel = (writeBit == 0) ? oneLevel : 0;
    }
}
