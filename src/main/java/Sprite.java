/*
 * Plays frame animations drawn from one image through packed short tables. cells holds four values
 * per entry (source x, y, width, height); modules[frame] holds four per piece (cell entry, flags,
 * x offset, y offset); frames[seq] lists the frame ids of each sequence. setSequence picks a
 * sequence, nextFrame advances it and reports wrapping, and paint draws the current frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    Image image;
    short[] cells;
    short[][] modules;
    short[][] frames;
    int currentSeq;
    int frameIndex;
    int originX;
    int originY;
    int offsetX;
    int offsetY;
    int spareA;
    int spareB;
    boolean finished;
    int currentFrame;

    public Sprite(Image image, short[] cells, short[][] modules, short[][] frames) {
        load(image, cells, modules, frames);
    }

    public void load(Image image, short[] cells, short[][] modules, short[][] frames) {
        int errStep = 0;
        try {
            // Negative values are masked to their low byte, so bytes stored as signed read as
            // 0-255; the passed array is changed in place.
            int length = cells.length;
            while (--length >= 0) {
                if (cells[length] < 0) {
                    cells[length] &= 0xff;
                }
            }
            this.image = image;
            this.cells = cells;
            this.modules = modules;
            this.frames = frames;
            finished = false;
            errStep = 1;
            // With no sequence table, a single sequence showing frame 0 is used.
            if (this.frames == null || this.frames.length == 0) {
                this.frames = (new short[][] { { 0 } });
            }
            errStep = 2;
            setSequence(0);
        } catch (Exception ex) {
            System.out.println(
                "spriteErro:" + errStep + ex.toString());
        }
    }

    void paint(Graphics graphics, int x, int y) {
        if (currentSeq < 0 || currentSeq >= frames.length) {
            return;
        }
        if (frames[currentSeq].length == 0) {
            return;
        }
        // frameIndex is -1 after setSequence, so a paint before nextFrame shows the first frame.
        if (frameIndex < 0) {
            frameIndex = 0;
        }
        paintFrame(graphics, x, y, frames[currentSeq][frameIndex]);
    }

    void paintAt(Graphics graphics) {
        paint(graphics, originX + offsetX, originY + offsetY);
    }

    void paintFrame(Graphics graphics, int x, int y, int frame) {
        int cell = 0;
        try {
            int count = modules[frame].length >> 2;
            for (int i = 0; i < count; i++) {
                int base = i << 2;
                cell = modules[frame][base++];
                // Cell entry n starts at cells[4n].
                cell = (cell < 0 ? cell & 0xff : cell) << 2;
                short flags = modules[frame][base++];
                short dx = modules[frame][base++];
                short dy = modules[frame][base];
                int srcX = cells[cell++];
                if (srcX < 0) {
                    srcX &= 0xff;
                }
                int srcY = cells[cell++];
                if (srcY < 0) {
                    srcY &= 0xff;
                }
                short w = cells[cell++];
                short h = cells[cell];
                Battle.drawRotatedImage(graphics, image, dx + x, dy + y, srcX, srcY, w, h, flags);
                // The clip is reset to 240x320 after every piece.
                graphics.setClip(0, 0, 240, 320);
            }
        } catch (Exception ex) {
            System.out.println("moduleStartID=" + cell);
            System.out.println(ex.toString());
        }
    }

    void nextFrame() {
        if (currentSeq < 0 || currentSeq >= frames.length) {
            return;
        }
        if (frames[currentSeq].length == 0) {
            return;
        }
        // finished is true only on the tick that wraps from the last frame to the first: with 3
        // frames the index goes -1, 0, 1, 2, then 0 with finished set.
        finished = frameIndex == frames[currentSeq].length - 1;
        frameIndex = frameIndex != frames[currentSeq].length - 1 && frameIndex >= 0 ? frameIndex + 1 : 0;
        currentFrame = frames[currentSeq][frameIndex];
    }

    int frameCount() {
        return frames[currentSeq].length;
    }

    void setSequence(int seq) {
        if (seq >= frames.length || seq < 0) {
            return;
        }
        currentSeq = seq;
        finished = false;
        // -1 makes the next nextFrame call show index 0.
        frameIndex = -1;
        currentFrame = frames[currentSeq][0];
    }
}
