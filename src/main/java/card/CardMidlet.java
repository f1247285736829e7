package card;

import com.fourthpass.billing.midp.TrialOnLaunches;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import game.ui.SplashScreen;

public class CardMidlet extends MIDlet implements Runnable {
    private static boolean isMasTrialStarted = false;

    public static Display display; // the Display instance of current MIDlet

    public static CardMidlet instance; // MIDLet main instance

    public static CardCanvas canvas; // the game canvas

    public static CardGame state = new CardGame();
    /**
     *
     * Shows the splash screen, initializes the game state and sets up the
     * canvas
     *
     */
    public void run() {
        SplashScreen ss = new SplashScreen();
        display.setCurrent(ss);
        ss.run();

        state.initGame();

        canvas = new CardCanvas();

        try {
            // The canvas is set up with a fixed 176 x 208 size.
            canvas.run(display, 176, 208);
        } catch (IOException ioe) {

        }
    }

    /**
     *
     * MIDLet interface
     *
     * If application is ready to run
     */
    protected void startApp() throws MIDletStateChangeException {
        // Runs the trial check only on the first successful start. A later startApp call, such as
        // a resume after a pause, skips it.
        if(!isMasTrialStarted) {
            // When the trial has expired, return without launching. The flag stays false, so the
            // next startApp checks again.
            if (TrialOnLaunches.expirationOnLaunches(this)) return;
            isMasTrialStarted = true;
			TrialOnLaunches.setIsCheckedExpiration();
        }
        launchGame();
    }

    /**
     *
     * MIDLet interface
     *
     * If application is paused
     */
    protected void pauseApp() {} // pause event handler

    /**
     *
     * MIDLet interface
     *
     * If application is destroyed
     */
    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     *
     * Makes this the current MIDlet and set the current display, creates a new
     * thread in order to initialize and display the start screen in a
     * non-blocking way.
     */
    public void launchGame() {
        // A non-null display means the game is already running. This keeps a second start from
        // spawning another init thread.
        if (display == null) {
            instance = this;
            display = Display.getDisplay(this);
            // Initialization runs on its own thread so startApp returns without waiting for the
            // splash screen and canvas setup.
            new Thread(this).start();
        }
    }


}
