/*
 * Runs the game MIDlet under MicroEmulator's headless launcher in the test JVM, so tests set and
 * read CardGame's static fields directly and send keys through the display. Each test calls launch
 * first. press waits after each key, and await polls a condition until a timeout. arriveAt and
 * giveRival change the board only while the game is paused, so the changes take effect when play
 * resumes.
 */
package card;

import java.util.function.BooleanSupplier;

import static card.CardGame.*;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator, in this JVM, and drives it through the display. */
public final class GameDriver {
    /**
     * Negative game-action key codes as the display receives them. Digit and '#' keys are passed
     * as their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    public static DisplayAccess display;

    /** Launches the MIDlet behind the trial check and waits for the title screen. */
    public static void launch() {
        System.setProperty("java.awt.headless", "true");
        // Saves go to an in-memory record store instead of files, and the MIDlet's classes come
        // from the system class loader.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "card.CardMidlet" });
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        await("title screen", () -> display.getCurrent() instanceof CardCanvas && CardGame.screenState == 1);
    }

    /** Presses and releases a key, then lets the game run two frames. */
    public static void press(int key) {
        display.keyPressed(key);
        display.keyReleased(key);
        pause(300);
    }

    public static void await(String what, BooleanSupplier done) {
        await(what, done, 30000);
    }

    public static void await(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms. On timeout the error names what was awaited and the current screen
        // and menu state.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen "
                        + CardGame.screenState + ", mode " + CardGame.menuState + ")");
            }
            pause(20);
        }
    }

    /** Closes every message box that is up (the scrolling box pages on L4). */
    public static void closeBoxes() {
        // menuState 2 and above means a box is up. The limit of 40 presses keeps a box that never
        // closes from hanging the test.
        for (int i = 0; i < 40 && CardGame.menuState >= 2; i++) {
            press(FIRE);
        }
    }

    /** The colour of a pixel of the screen as the display paints it. */
    public static int pixel(int x, int y) {
        Image off = Image.createImage(176, 208);
        display.paint(off.getGraphics());
        int[] rgb = new int[1];
        off.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    public static void startStage1() {
        launch();
        openStage(1);
    }

    /** Saves "next stage n" as a won stage does, opens it from title entry 1, waits for the first turn. */
    public static void openStage(int n) {
        stage = n - 1;
        saveLoadRecords(0);
        press(RIGHT);
        press(FIRE);
        await("intro", () -> menuState == 2);
        closeBoxes();
        await("my turn", () -> screenState == 14 && waitingInput);
    }

    /** Waits for the player's walk (discarding on the way) and points at the walk box. */
    public static void awaitWalk() {
        await("player's walk", () -> {
            closeBoxes();
            // This runs inside the polled condition: it closes boxes and, in the discard phase
            // (phase 0), presses FIRE to discard the selected card, which moves the turn along.
            if (screenState == 14 && currentPlayer == 1 && players[1].phase == 0 && waitingInput) {
                press(FIRE);
            }
            return screenState == 14 && currentPlayer == 1 && players[1].phase == 1 && waitingInput;
        }, 60000);
        CardUnit u = players[1];
        while (u.selectedIndex != u.cardCount - 1) {
            press(LEFT);
        }
    }

    /** From cell i, land with no owner, card or modifier. */
    public static int emptyLand(int i) {
        // Mask 0x80c0ffe0 keeps land bit 31, owner bits 22-23, slot bits 8-15 and bits 5-7, and
        // only the land bit may be set. The search recurses one cell at a time, so such a cell
        // must exist at or after i.
        return (cells[i] & 0x80c0ffe0) == 0x80000000 ? i : emptyLand(i + 1);
    }

    /** From cell i, guarded land: owner 0 and a guard card's slot. */
    public static int guarded(int i) {
        return (cells[i] & 0x80c00000) == 0x80000000 && (cells[i] & 0xff00) != 0 ? i : guarded(i + 1);
    }

    /** Paused (L8): setUp; I stand on cell c, walk done, as the game moves units; L7 resumes. */
    public static void arriveAt(int c, Runnable setUp) {
        press(SOFT_LEFT);
        await("pause", () -> menuState == 0);
        setUp.run();
        // cursorX takes c's row and cursorY its column, and setPosition gets the same pair.
        players[1].setPosition(players[1].cursorX = c / CardCanvas.columns, players[1].cursorY = c % CardCanvas.columns);
        players[1].direction = -1;
        diceRoll = 0;
        setScreen(13);
        press(SOFT_RIGHT);
        await("arrival", () -> screenState != 13);
    }

    /** Rival 2 claims cell c with table pair k, as claiming stores a card. */
    public static void giveRival(int c, int k) {
        // claimLand runs with currentPlayer 2, as in the rival's turn, and the player's turn
        // number is restored afterwards.
        currentPlayer = 2;
        claimLand(players[2], c / CardCanvas.columns, c % CardCanvas.columns, new int[] { cardTable[k], cardTable[k + 1] });
        currentPlayer = 1;
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
