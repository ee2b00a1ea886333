package hal8999.u80.display;

import java.io.File;

/**
 * The CRT screen a VideoDisplay draws into: it shows the shared pixel buffer, repaints the 8x1
 * cells marked between beginFrame and endFrame, and saves the picture.
 */
public interface VideoSink {
    void init(int[] pixels, int background);

    void setBuffer(int[] pixels, int background, boolean resize);

    void fill(int color);

    void beginFrame(int cellWidth, int cellHeight);

    void invalidate(int x, int y);

    void endFrame(int baseColor);

    void setBorderColor(int borderColor);

    void followBaseColor(int backgroundColor);

    void save(File file);

    void exit();
}
