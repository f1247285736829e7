package game.engine;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import game.engine.app.GameState;

/**
 * A screen geometry aware canvas class with a main loop and an event queue.
 */
public abstract class GameCanvas
    extends GameState
    implements EventListener {
    /// Game events dispatchable through the main loop
    protected EventQueue events;

    protected int fps;
    protected int framePeriod;
    protected int measuredFps;

    /// Set by {@link #requestStop} to halt the run() loop.
    protected boolean stopped;

    public Display display;

    public int width;
    public int height;

    public static final Random random = new Random(System.currentTimeMillis());

    public static final int STATE_SPLASH = 101;
    public static final int STATE_GAME = 102;

    /// Each row is a set of key codes; the column index of a matching key
    /// selects the entry in actionMap.
    protected int[][] keyMap;
    /// A table that maps column indexes of the keyMap table to the codes
    /// returned by mapKey()
    protected int[] actionMap;

    /**
     * Called on every frame
     * @param tm long
     */
    protected abstract void onFrame(long tm);

    protected abstract void onHide();
    protected abstract void onShow();

    public abstract boolean isActive();

    /// Called from run() to initialize this canvas object
    protected void init() throws IOException {
    }

    /**
     * Stop the main loop
     */
    public void requestStop() {
        stopped = true;
    }

    //////////////////////////////////////////////////////////////////////////
    /// @name  Event Handling
    //@{
    public int makeEvent(int id, int param1, int param2) {
        // Packs the event as id in bits 0-7, param1 in 8-19 and param2 in 20-31, each cut to its
        // width. For example, id 3, x 10, y 20 gives 3 | 10<<8 | 20<<20. An all-zero result reads
        // as an empty queue.
        return id & 0xff | (param1 & 0xfff) << 8 | (param2 & 0xfff) << 20;
    }

    public void setFps(int fps) {
        this.fps = fps;
        // A negative fps gives a period of 10 and run() skips onFrame. fps 0 means no sleeping at
        // all. Otherwise the period is 1000000 / fps, so 25 gives 40000.
        framePeriod = (fps < 0) ? 10 : ( (fps == 0) ? 0 : (1000000 / fps));
    }

    public int getFps() {
        return fps;
    }

    public int getMeasuredFps() {
        return measuredFps;
    }

    protected final void pumpEvents() {
        int ev;
        while (!stopped && (ev = events.poll()) != 0) {
            // Reverses makeEvent, sign-extending both 12-bit params. A coordinate above 2047
            // therefore comes back negative.
            handleEvent(ev & 0xff, (ev << 12) >> 20, ev >> 20, this);
        }
    }

    public void run(Display display, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        this.display = display;

        events = new EventQueue(16);

        init();

        display.setCurrent(this);

        long tm = System.currentTimeMillis(); // Current time since epoch
        long lastFpsTm = tm; // Last time we measured fps

        int fpsCount = 0;

        // Each pass pumps events, runs one frame unless fps is negative, updates the fps meter
        // once a second, then sleeps the rest of framePeriod.
        while (!stopped) {
            pumpEvents();
            if (fps >= 0) {
                onFrame(tm); // Do a frame
                ++fpsCount;
            }

            // New enough milliseconds
            long ntm = System.currentTimeMillis();

            // fpsmeter routine
            if (ntm - lastFpsTm >= 1000L) {
                lastFpsTm = ntm;
                measuredFps = fpsCount;
                fpsCount = 0;
            }

            // Sleep a bit, not to eat up too much CPU
            long dt = framePeriod - (int) (ntm - tm);
            // dt is kept within 0 to framePeriod. tm becomes the planned wake time, so the next
            // pass measures elapsed time from there.
            if (dt < 0) {
                dt = 0;
            } else if (dt > framePeriod) {
                dt = framePeriod;
            }

            tm = ntm + dt;
            // Long waits are split into 50 ms sleeps with events pumped in between, so input is
            // not held up for a whole period.
            while (dt > 50) {
                sleepMs(50);
                dt -= 50;
                pumpEvents();
            }

            sleepMs( (int) dt);
        }
    }

    public abstract int handleEvent(int id, int param1, int param2,
                                    Object source);

    protected void keyPressed(int keyCode) {
        events.offer(makeEvent(1, keyCode, 0));
    }

    protected void keyReleased(int keyCode) {
        events.offer(makeEvent(2, keyCode, 0));
    }

    protected void pointerPressed(int x, int y) {
        events.offer(makeEvent(3, x, y));
    }

    protected void pointerDragged(int x, int y) {
        events.offer(makeEvent(5, x, y));
    }

    protected void pointerReleased(int x, int y) {
        events.offer(makeEvent(4, x, y));
    }

    //@}
    //////////////////////////////////////////////////////////////////////////
    /// @name  Canvas delegates
    //@{

    protected void hideNotify() {
        // onHide runs only while the canvas reports itself active.
        if (isActive()) {
            onHide();
        }
    }

    //@}
    //////////////////////////////////////////////////////////////////////////
    /// @name  Static helpers
    //@{

    /**
     * Pause execution for a number of milliseconds, with no reaction to
     * interrupts
     * @param ms int
     */
    public static final void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
            // Just ignore it
        }
    }

    public static final Image loadImage(String filename) {
        try {
            // Names without a leading slash are looked up under /res/. An empty name throws from
            // charAt. A failed load prints the name and returns null.
            if (filename.charAt(0) != '/') {
                filename = "/res/" + filename;
            }
            return Image.createImage(filename);
        } catch (IOException ex) {
            System.out.println("Can't load image \"" + filename + "\"");
        }
        return null;
    }

    public static final boolean rectsOverlap(int x1, int y1, int w1, int h1,
                                             int x2, int y2, int w2, int h2) {
        // The comparisons are strict, so rects that only share an edge do not overlap.
        return (x1 + w1 > x2 && x2 + w2 > x1 && y1 + h1 > y2 && y2 + h2 > y1);
    }

    public static final int min(int a, int b) {
        return (a < b) ? a : b;
    }

    public static final int max(int a, int b) {
        return (a > b) ? a : b;
    }

    public static final int abs(int a) {
        // abs(Integer.MIN_VALUE) overflows and returns Integer.MIN_VALUE.
        return (a > 0) ? a : -a;
    }

    public static final int clamp(int pos, int size, int start, int end) {
        // Returns the end point pos + size, limited to at most end and at least start. For
        // example, pos 90, size 20, start 0, end 100 gives 100.
        return max(start, min(pos + size, end));
    }

    public static final int random(int min, int max) {
        if (min == max) {
            return min;
        }
        // Clearing the sign bit keeps the remainder non-negative. The result lies in [min, max),
        // so (3, 7) gives 3 to 6.
        return min + (random.nextInt() & 0x7fffffff) % (max - min);
    }
    //@}
    //////////////////////////////////////////////////////////////////////////
    /// @name  Input/output
    //@{

    public final void setKeyMap(int[][] keyMap, int[] actions) {
        this.keyMap = keyMap;
        actionMap = actions;
    }

    /**
     * Scans every keyMap row, and the matching column selects the actionMap entry; zero cells are
     * skipped. If nothing matches and keyCode is not positive, the search is repeated once with
     * the game action code. That code is returned if it also finds no match.
     */
    public int mapKey(int keyCode) {
        if (keyMap == null || actionMap == null) {
            return keyCode;
        }

        boolean mapSymbol = true;
        int gameCode = getGameAction(keyCode);

        while (true) {
            for (int i = 0; i < keyMap.length; i++) {
                int[] actionSet = keyMap[i];
                for (int j = 0; j < actionSet.length; j++) {
                    if (actionSet[j] == 0) {
                        continue;
                    } else
                    if (actionSet[j] == keyCode) {
                        return actionMap[j];
                    }
                }
            }

            if (!mapSymbol || keyCode > 0) {
                return keyCode;
            }

            mapSymbol = false;
            if (gameCode <= 0) {
                return keyCode;
            }

            keyCode = gameCode;
        }
    }
    //@}
}
