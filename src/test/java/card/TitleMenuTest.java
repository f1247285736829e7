/*
 * LEFT from entry 0 wraps to 3 and RIGHT from 3 back to 0, and FIRE on entry 2 opens screen 3.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest {
    @Test
    public void arrowsWrapOverFourEntriesAndFirePicks() {
        launch();
        press(LEFT);
        assertEquals(3, CardGame.menuAction);
        press(RIGHT);
        assertEquals(0, CardGame.menuAction);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, CardGame.menuAction);
        press(FIRE);
        assertEquals(3, CardGame.screenState);
    }
}
