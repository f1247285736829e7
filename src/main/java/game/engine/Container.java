/*
 * Tree node that holds children in a Vector kept in descending layer order and forwards events to
 * an optional listener. update and paint both walk the children, and both do nothing when the
 * container is hidden. paint translates to the node's x,y, draws children with a higher layer than
 * this node, then paintSelf, then the remaining children, and finally restores the caller's
 * translation.
 */
package game.engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A visual container that can draw itself and also has an associated event
 * listener.
 */
public class Container
    extends Entity
    implements EventListener {

    protected int layer;

    protected EventListener listener;

    /**
     * Created on the first addChild; while it is null, the count is 0 and getChild returns null.
     */
    protected Vector children;

    public Container() {
        visible = true;
    }

    public final int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final EventListener getListener() {
        return listener;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public int dispatchEvent(int id, int param1, int param2, Object source) {
        if (listener != null) {
            // A null source is replaced by this container, so listeners always get a sender.
            return listener.handleEvent(id, param1, param2,
                                        source == null ? this : source);
        }
        return 0;
    }

    public int handleEvent(int id, int param1, int param2, Object source) {
        return 0;
    }

    public int getChildCount() {
        return (children == null) ? 0 : children.size();
    }

    public Container getChild(int idx) {
        return (children == null) ? null : (Container)children.elementAt(idx);
    }

    public int addChild(Container child) {
        if (children == null) {
            children = new Vector();
        }
        int layer = child.getLayer();
        int i = children.size() - 1;
        // Scans from the end and skips children with a lower layer, so the list stays in
        // non-increasing layer order and equal layers keep their insertion order. The order is set
        // only here; later setLayer calls do not re-sort.
        while (i >= 0 && layer > ( (Container) children.elementAt(i)).
               getLayer()) {
            --i;
        }
        children.insertElementAt(child, i + 1);
        // Returns the insertion index; adding layers 1 and 3 to a list [2] gives [3, 2, 1] and
        // returns 0 for layer 3.
        return i + 1;
    }

    public void removeChild(Object child) {
        if (children == null) {
            return;
        }
        children.removeElement(child);
    }

    public void removeChildAt(int idx) {
        if (children == null) {
            return;
        }
        children.removeElementAt(idx);
    }

    public void update(long time) {
        if (!visible) {
            return;
        }

        if (children != null) {
            int size = children.size();
            // The size is read once before the loop, and children update in list order.
            for (int i = 0; i < size; i++) {
                ( (Container) children.elementAt(i)).update(time);
            }
        }
    }

    protected void paintSelf(Graphics g) {
        // Overridden by real implementations
    }

    /**
     * Implements a default Container paint operation - translate to our (x,y)
     * and render children with a higher layer first, then this container,
     * then the remaining children.
     * @param g Graphics
     * @throws NullPointerException
     */
    public void paint(Graphics g) throws NullPointerException {
        if (!visible) {
            return;
        }

        if (g == null) {
            throw new NullPointerException();
        }

        int dx = g.getTranslateX();
        int dy = g.getTranslateY();

        g.translate(x, y);


        int i = 0;
        int size = 0;
        if (children != null) {
            size = children.size();
            while (i < size) {
                Container c = (Container) children.elementAt(i);
                // Because of the sort, children with a higher layer form a prefix and are drawn
                // before, and so beneath, this node's own content.
                if (c.layer > layer) {
                    c.paint(g);
                    ++i;
                } else {
                    break;
                }
            }
        }

        paintSelf(g);

        while (i < size) {
            ( (Container) children.elementAt(i)).paint(g);
            ++i;
        }

        // Undoes this node's translation and anything paintSelf added, leaving the caller's
        // translation as it was.
        g.translate(dx - g.getTranslateX(), dy - g.getTranslateY());
    }
}
