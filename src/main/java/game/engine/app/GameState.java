/*
 * Puts every subclass canvas into full-screen mode in its constructor, so it covers the whole
 * display from its first paint.
 */
package game.engine.app;

import javax.microedition.lcdui.Canvas;

/**
 * The base of the engine's canvas. The game draws a fixed screen, so the canvas takes the whole
 * display in full-screen mode.
 */
public abstract class GameState extends Canvas {

    public GameState() {
        setFullScreenMode(true);
    }
}
