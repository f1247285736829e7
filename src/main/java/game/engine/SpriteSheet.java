package game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single image sheet for sprite - based animations
 */
public class SpriteSheet {
    /// Image to use as sprite source
    protected Image image;
    /// Array of rects of variable size delimiting the particular sprite frames.
    /// Composition of shorts for region data: [x, y, width, height], 4 elements
    /// per frame
    protected short[] regions;

    /**
     * Create a new, equally sized grid - based spritesheet
     * @param image Image
     * @param frameWidth int
     * @param frameHeight int
     */
    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        // Frames run row by row, left to right. Partial cells at the right or bottom edge are
        // dropped. For example, a 100x40 image with 32x16 frames gives 3 columns by 2 rows, 6
        // frames.
        int totalFrames = (image.getHeight() / frameHeight) *
            (image.getWidth() / frameWidth);

        regions = new short[totalFrames << 2];

        int x = 0;
        int y = 0; // Frame position
        int imagew = image.getWidth();
        int k = 0;
        for (int i = 0; i < totalFrames; i++) {
            regions[k] = (short) x;
            regions[k + 1] = (short) y;
            regions[k + 2] = (short) frameWidth;
            regions[k + 3] = (short) frameHeight;
            k += 4;
            // Goto next frame
            x += frameWidth;
            if (x + frameWidth > imagew) {
                x = 0;
                y += frameHeight;
            }
        }
    }

    public SpriteSheet(Image image, short[] data, int offset, int size) {
        this.image = image;
        // offset and size count frames of 4 shorts each. A negative size takes the rest of data from
        // offset.
        offset <<= 2;
        if (size < 0) {
            size = data.length - offset;
        } else {
            size <<= 2;
        }
        regions = new short[size];
        System.arraycopy(data, offset, regions, 0, size);
    }

    public int getFrameCount() {
        return regions.length >> 2;
    }

    public long getRegion(int idx) {
        idx = idx << 2;
        // Packs x, y, width and height into one long, 16 bits each
        return ( ( (long) regions[idx] << 48) |
                ( ( (long) regions[idx + 1] << 32) & 0x0000FFFF00000000L) |
                ( ( (long) regions[idx + 2] << 16) & 0xFFFFFFFFFFFF0000L)
                | ( (long) regions[idx + 3] & 0x000000000000FFFFL));
    }

    public void drawFrame(Graphics g, int frame, int x, int y) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();

        int idx = frame << 2;
        // Clip to the frame, draw the sheet shifted to it, then restore the clip
        g.clipRect(x, y, regions[idx + 2], regions[idx + 3]);
        g.drawImage(image, x - regions[idx],
                    y - regions[idx + 1], Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public void drawFrameRaw(Graphics g, int frame, int x, int y) {
        int idx = frame << 2;
        // Replaces the clip and leaves it set to the frame, so the caller has to restore its own
        // clip.
        g.setClip(x, y, regions[idx + 2], regions[idx + 3]);
        g.drawImage(image, x - regions[idx],
                    y - regions[idx + 1], Graphics.TOP | Graphics.LEFT);
    }
}
