/*
 * Opens help from the title and checks that one DOWN sets scrollOffset to -15, that two UPs stop
 * at 0, and that SOFT_LEFT returns to the title.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpScrollsAndLeftSoftKeyGoesBack() {
        launch();
        press(RIGHT);
        press(RIGHT);
        press(SOFT_LEFT);
        assertEquals(3, CardGame.screenState);
        press(DOWN);
        assertEquals(-15, CardGame.scrollOffset);
        press(UP);
        press(UP);
        assertEquals(0, CardGame.scrollOffset);
        press(SOFT_LEFT);
        assertEquals(1, CardGame.screenState);
    }
}
