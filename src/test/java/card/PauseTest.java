/*
 * Pauses with the left soft key and checks that the frame counter stands still, then resumes with
 * the right soft key. It pauses again by showing another screen and resumes with '#'. Finally it
 * quits to the title with two presses of the left soft key.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 21: the left soft key or hiding the app pauses play, '#' resumes, the left soft key again quits. */
public class PauseTest {
    @Test
    public void pauseResumeAndQuitToTheTitle() {
        startStage1();
        press(SOFT_LEFT);
        assertEquals("paused", 0, CardGame.menuState);
        int step = CardCanvas.step;
        pause(500);
        assertEquals("the game stands still", step, CardCanvas.step);
        press(SOFT_RIGHT);
        assertEquals("resumed", 1, CardGame.menuState);
        assertEquals(14, CardGame.screenState);

        display.setCurrent(new Form("away"));
        // The pause after hiding is awaited for up to 3 seconds.
        await("paused while hidden", () -> CardGame.menuState == 0, 3000);
        display.setCurrent(CardMidlet.canvas);
        await("shown", () -> display.getCurrent() == CardMidlet.canvas);
        press('#');
        assertEquals("resumed", 1, CardGame.menuState);

        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals("the title", 1, CardGame.screenState);
        assertEquals(1, CardGame.menuState);
    }
}
