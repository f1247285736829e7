/*
 * Viewport that scrolls its x,y over a bounded area. setBounds and alignRect both end in
 * clampToBounds, which holds the window inside the bounds or centres it when it is larger.
 * alignRect moves the window toward a target rectangle, limited to gridStep per call when gridStep
 * is positive.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * A clamped container that can be used as a viewport inside a larger layout.
 */
public class ClampedContainer
    extends Container {
    protected int boundLeft, boundTop, boundRight, boundBottom;

    protected int gridStep;
    protected int alignOffset;

    /**
     * Sets up the translation and clip of this viewport.
     * @param g Graphics
     * @throws NullPointerException
     */
    public void paint(Graphics g) throws NullPointerException {
        // Sets the translation to (-x, -y), so the clip rectangle at (x, y) lands at the screen
        // origin; children are not painted here.
        g.translate( -x - g.getTranslateX(), -y - g.getTranslateY());
        g.setClip(x, y, width, height);
    }

    public void setBounds(int left, int top, int right, int bottom) {
        boundLeft = left;
        boundTop = top;
        boundRight = right;
        boundBottom = bottom;

        clampToBounds();
    }

    public final int getBoundLeft() {
        return boundLeft;
    }

    public final int getBoundTop() {
        return boundTop;
    }

    public final int getBoundRight() {
        return boundRight;
    }

    public final int getBoundBottom() {
        return boundBottom;
    }

    public void setGridStep(int gridStep) {
        this.gridStep = gridStep;
    }

    public void setAlignOffset(int alignOffset) {
        this.alignOffset = alignOffset;
    }

    public void focus(Entity entity, int align) {
        alignRect(entity.getX(), entity.getY(), entity.getWidth(),
                  entity.getHeight(), align);
    }

    public void alignRect(int rx, int ry, int rw, int rh, int align) {
        // Centres the rectangle in the view. Only exact LEFT, RIGHT, TOP or BOTTOM shift it by
        // alignOffset, so combined anchors such as TOP|LEFT stay centred.
        int ox = (width - rw) >> 1;
        int oy = (height - rh) >> 1;
        switch (align) {
            case Graphics.LEFT:
                ox += alignOffset;
                break;
            case Graphics.RIGHT:
                ox -= alignOffset;
                break;
            case Graphics.TOP:
                oy += alignOffset;
                break;
            case Graphics.BOTTOM:
                oy -= alignOffset;
                break;
            default:
                break;
        }

        int ax = rx - ox - x;
        int ay = ry - oy - y;

        // Limits scrolling per call: with width 100, rw 20, rx 300 and x 0, ax is 260, and
        // gridStep 8 reduces it to 8.
        if (gridStep > 0) {
            ax = GameCanvas.max( -gridStep, GameCanvas.min(ax, gridStep));
            ay = GameCanvas.max( -gridStep, GameCanvas.min(ay, gridStep));
        }

        x += ax;
        y += ay;
        clampToBounds();
    }

    protected void clampToBounds() {
        x = clampAxis(x, width, boundLeft, boundRight);
        y = clampAxis(y, height, boundTop, boundBottom);
    }

    /**
     * b is the span's length, so the allowed range is [a, a + b).
     */
    protected int clampAxis(int pos, int size, int a, int b) {
        if (size > b) {
            // If the window is larger than the span it is centred: a=0, b=100, size=120 gives -10.
            return a - ( (size - b) >> 1);
        } else {
            int pe = pos + size;
            int be = a + b;
            if (pos < a) {
                pos = a;
            } else
            if (pe > be) {
                // For a=0, b=200, size=120 and pos=150, the end 270 exceeds 200, so pos becomes
                // 80.
                pos = be - size;
            }
        }
        return pos;
    }
}
