/*
 * Abstract base holding a position, a size and a visibility flag for everything drawable.
 * Subclasses provide paint; visible starts false here, and Container sets it true in its
 * constructor.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * Base visual entity.
 */
public abstract class Entity {
    /// Current dimensions and position of the entity
    protected int width, height, x, y;
    /// TRUE if currently visible
    protected boolean visible;

    public final int getHeight() {
        return height;
    }

    public final int getWidth() {
        return width;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final boolean isVisible() {
        return visible;
    }

    /**
     * Relative move; Animation calls it with its per-update offsets.
     */
    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public abstract void paint(Graphics g) throws NullPointerException;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
