/*
 * Paints the whole canvas black, and run() asks for a repaint and then blocks the calling thread
 * for about a second, ignoring an interrupt.
 */
package game.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A plain splash screen shown while the game loads. run() keeps it up for a short while.
 */
public class SplashScreen extends Canvas {

    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    public void run() {
        repaint();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
    }
}
