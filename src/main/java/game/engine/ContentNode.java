package game.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A content container. Holds a single item (an Image, SpriteSheet or Entity)
 * or a list of items. Can be used as a core element for simple animations.
 */
public class ContentNode
    extends Container {
    protected Object[] items;

    public void setItem(Object item) {
        items = new Object[1];
        items[0] = item;
    }

    public void setItems(Object[] items) {
        this.items = items;
    }

    /**
     * Draws one item at the current origin. An Object[] item is drawn element by element with the
     * same frame, nested arrays included. Any other type is skipped without error.
     */
    protected void drawItem(Graphics g, Object item, int frame) {
        if (item instanceof SpriteSheet) {
            ((SpriteSheet)item).drawFrame(g, frame, 0, 0);
        } else
        if (item instanceof Image) {
            g.drawImage( (Image) item, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else
        if (item instanceof Entity) {
            ((Entity)item).paint(g);
        } else
        if (item instanceof Object[]) {
            Object[] arr = (Object[]) item;
            for (int i = 0; i < arr.length; i++) {
                drawItem(g, arr[i], frame);
            }
        }
    }

    protected void paintSelf(Graphics g) throws NullPointerException {
        // Only the first item is drawn, always with frame 0. A null list draws nothing.
        if (items != null)
            drawItem(g, items[0], 0);
    }
}
