/*
 * Renders a 32-column text screen from video RAM at 0xFE00 into the shared pixel buffer, one scan
 * line at a time, driven by CPU cycle counts. emulateCycles adds up cycles until the next line's
 * start in lineStarts. It then fetches glyph rows into lineBuffer as far as skipTable says the
 * fetch has got, lets CPU accesses counted by read and writeVram overwrite columns through
 * lineTable, and draws the finished line. Each character row draws 9 glyph rows and blanks 3 gap
 * lines, 12 in all, and the frame ends once line reaches 192 (16 rows).
 */
package hal8999.u80.display;

import hal8999.u80.Config;

/**
 * Text display that reads 32 characters per row from video RAM starting at
 * 0xFE00; each character row spans 12 scan lines.
 */
public final class TvdKbDisplay extends VideoDisplay {
    /**
     * Glyph-row bits of the 32 columns for the line being fetched, filled left to right up to
     * fillCount.
     */
    private int lineBuffer[];
    /**
     * Last byte read or written through this class; CPU accesses during a fetch paint its glyph
     * into a column.
     */
    private int lastValue;
    /**
     * Cycle spacing between counted CPU accesses when they are replayed onto columns; set by
     * setScanStep.
     */
    private int step;
    /**
     * Next video RAM byte to fetch; reset to the current row's start after each drawn line, so all
     * 9 glyph rows of a character row read the same 32 characters.
     */
    private int videoAddr = 0xFE00;
    private int cycleClock;
    private int nextEvent;
    /**
     * CPU accesses counted during the current fetch, consumed and cleared in emulateCycles.
     */
    private int pendingWrites;
    private int line;
    /**
     * Glyph row 0..8 drawn on the current scan line.
     */
    private int glyphRow;
    /**
     * Columns fetched so far on this line; 32 means no fetch is in progress, so read and writeVram
     * count nothing and the next due line restarts from 0.
     */
    private int fillCount = 32;
    /**
     * Set in initSurface, which runs from the superclass constructor before this class's field
     * initializers; an initializer here would overwrite the configured value.
     */
    private int noise;
    // Cycle count at which each scan line starts.
    private static final int[] lineStarts = new int[263];
    private static final int[] skipTable;
    private static final int[] lineTable;

    static {
        for (int i = 0; i < 262; i++) {
            // Rounded start cycles: i = 1 gives 8322, i = 12 gives 99864.
            lineStarts[i] = (int) (8322.032F * i + 0.5);
        }
        // Equals the amount cycleClock is reduced by at frame end.
        lineStarts[262] = 2180373;

        // skipTable: characters fetched after a given number of cycles into the line.
        // lineTable: character column hit by a video RAM access at that cycle.
        skipTable = new int[9838];
        lineTable = new int[skipTable.length];
        for (int i = 0; i < skipTable.length; i++) {
            // Column reached after i cycles: i = 0..147 gives -1, i = 148 gives 0 (148*32/4718 =
            // 1), i = 4718 gives 31; values above 32 appear near the end of the table.
            int n = ((i << 5) / 4718) - 1;
            skipTable[i] = (n <= 32 ? n : 32);
            // Before the first column an access hits no column and is marked 32.
            lineTable[i] = (n == -1 ? 32 : n);
        }
        // Only the last 128 cycles of each column's range keep the column;
        // earlier ones map to 32 and are ignored.
        int current = 31;
        int runLength = 0;
        for (int i = lineTable.length - 1; i >= 0; i--) {
            int n;
            if ((n = lineTable[i]) != -1) {
                if (n != current) {
                    current = n;
                    runLength = 1;
                } else if (++runLength > 128) {
                    lineTable[i] = 32;
                }
            }
        }
    }

    public TvdKbDisplay(Config conf, int[] videoRam) {
        super(conf, videoRam);
        this.lineBuffer = new int[0x20];
    }

    public final int read(int addr) {
        // Only accesses made while the line is being fetched are counted. With the noise option off, noise is
        // 0 and nothing is counted.
        if (this.fillCount < 0x20) {
            this.pendingWrites += noise;
        }
        // The value is kept in lastValue for column overwrites in emulateCycles.
        return (this.lastValue = this.videoRam[addr]);
    }

    public final void writeVram(int addr, int data) {
        if (this.fillCount < 0x20) {
            this.pendingWrites += noise;
        }
        this.videoRam[addr] = data;
        this.lastValue = data;
    }

    final void initSurface(Config conf) {
        // noise is 0 or 1, so it can be added to pendingWrites once per access.
        noise = conf.noiseFlag ? 1 : 0;
        // One cache entry per column per line: 192 lines × 32 columns = 6144.
        lineCache = new int[6144];
        fontGlyphs = new int[2304];
        int[] charRom = new int[1024];
        // Font bytes come from the fourth configured ROM file at its offset.
        readBytes("FONT", charRom, conf.romFiles[3], conf.romOffsets[3]);
        int chrCode1 = 0;
        int refIndex = 0;
        // Turn each 8-byte glyph into 9 rows; the upper 128 codes repeat the lower ones.
        for (int i = 0; i < 128; i++) {
            // Each row mixes shifted bits of neighbouring bytes; every term is either masked with
            // 127 or a byte shifted right at least once, so bit 7 is always clear and the leftmost
            // pixel of each cell is drawn in colorLow.
            this.fontGlyphs[refIndex] = charRom[chrCode1] & 127;
            for (int i1 = 1; i1 < 8/* srcCharHeight */; i1++) {
                this.fontGlyphs[refIndex + i1] = (charRom[chrCode1 + i1] >>> i1)
                        | ((charRom[chrCode1 + i1 - 1] << (8 - i1)) & 127);
            }
            this.fontGlyphs[refIndex + 8] =
                    (charRom[chrCode1 + 7/* srcCharHeight-1 */]) & 127;

            chrCode1 += 8;
            refIndex += 9;
        }
        System.arraycopy(this.fontGlyphs, 0, this.fontGlyphs, 1152, 1152);
    }

    public final int emulateCycles(int cycles) {
        // Nothing happens until the current line's start cycle is reached; every path returns
        // cycles unchanged.
        if (((this.cycleClock += cycles) < nextEvent)) {
            return cycles;
        }

        // Subtracting the frame length instead of zeroing keeps any overshoot for the next frame.
        if (this.line >= 192) {
            display.endFrame(this.baseColor);
            this.nextEvent = 0;
            this.line = 0;
            this.cycleClock -= 2180373;
            this.glyphRow = 0;
            this.videoAddr = 0xFE00;
            return cycles;
        }

        // 32 left from the previous line means this is the first call since the line became due.
        if (this.fillCount == 0x20) {
            this.fillCount = 0;
        }

        // Cycles since the line became due give how many columns are fetched; e.g. elapsed 4718
        // gives target 31.
        int elapsed = this.cycleClock - nextEvent;
        int target = skipTable[elapsed];
        // Fetch the characters read so far on this line.
        while (this.fillCount < target) {
            this.lineBuffer[this.fillCount++] = this.fontGlyphs[(this.videoRam[this.videoAddr++] * 9)
                        + glyphRow];
        }
        // CPU accesses during the fetch put the bus value into the column being read.
        int offset = elapsed - cycles;
        while (this.pendingWrites > 0) {
            int slot;
            if ((slot = lineTable[offset]) < this.fillCount) {
                this.lineBuffer[slot] = this.fontGlyphs[(this.lastValue * 9) + glyphRow];
            }
            offset += step;
            this.pendingWrites--;
        }
        if (this.fillCount < 0x20) {
            return cycles;
        }
        if (line == 0) {
            display.beginFrame(8, 1);
        }

        // 256 pixels per line, 8 per column; bufferIndex >>> 3 indexes lineCache by line and
        // column.
        int bufferIndex = this.line << 8;
        int colorHigh = this.colorHigh;
        int colorLow = this.colorLow;
        int image;
        if (this.glyphRow < 8) {
            for (int column = 0; column < 32; column++) {
                // Cells whose glyph row matches the cache are skipped, so only changed cells are
                // repainted and invalidated.
                if ((image = this.lineBuffer[column]) == this.lineCache[bufferIndex >>> 3]) {
                    bufferIndex += 8;
                    continue;
                }
                this.pixels[bufferIndex + 0] = (image & 128) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 1] = (image &  64) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 2] = (image &  32) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 3] = (image &  16) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 4] = (image &   8) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 5] = (image &   4) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 6] = (image &   2) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 7] = (image &   1) == 0 ? colorLow : colorHigh;
                display.invalidate(column << 3, this.line);
                this.lineCache[bufferIndex >>> 3] = image;
                bufferIndex += 8;
            }
            this.nextEvent = lineStarts[++this.line];
            this.glyphRow++;
        } else {
            // Read before the loop overwrites the entry: -1 means refresh, attach or selectPalette
            // cleared the cache since this row was last drawn.
            boolean bufferCleared = (this.lineCache[bufferIndex >>> 3] == -1);
            for (int column = 0; column < 32; column++) {
                if ((image = this.lineBuffer[column]) == this.lineCache[bufferIndex >>> 3]) {
                    bufferIndex += 8;
                    continue;
                }
                this.pixels[bufferIndex + 0] = (image & 128) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 1] = (image &  64) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 2] = (image &  32) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 3] = (image &  16) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 4] = (image &   8) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 5] = (image &   4) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 6] = (image &   2) == 0 ? colorLow : colorHigh;
                this.pixels[bufferIndex + 7] = (image &   1) == 0 ? colorLow : colorHigh;
                display.invalidate(column << 3, this.line);
                this.lineCache[bufferIndex >>> 3] = image;
                bufferIndex += 8;
            }

            if (bufferCleared) {
                // Blank the three gap lines below the row the first time it is drawn.
                int end = bufferIndex + 768;
                while (bufferIndex < end) {
                    this.pixels[bufferIndex++] = colorLow;
                }
                display.invalidate(0, this.line + 3);
            }
            // Moves past the ninth row and the three gap lines.
            this.nextEvent = lineStarts[(this.line += 4)];
            this.glyphRow = 0;
        }
        this.videoAddr = 0xFE00 | this.line / 12 << 5;
        return cycles;
    }

    /**
     * Toggles whether CPU video RAM accesses disturb the line being fetched.
     */
    public final boolean toggleNoise() {
        // Returns the new state.
        return ((noise ^= 1) == 1);
    }

    public final void setScanStep(int paramId) {
        if (paramId < 0) {
            // Negative values widen the spacing and positive ones narrow it: -1 gives 640, 0 gives
            // 320, 2 gives 80.
            step = 320 << -paramId;
        } else {
            step = 320 >>> paramId;
        }
    }

    public final String getName() {
        return "TVD-02 & KB-02";
    }

}
