/*
 * Checks that after launch the texts are loaded, the title screen is current, and a lower-left
 * pixel shows the title's fill colour.
 */
package card;

import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void launchShowsTitleAfterTrialCheck() {
        GameDriver.launch();
        assertNotNull(CardGame.texts[211]);
        assertEquals(1, CardGame.screenState);
        // drawTitle fills the screen with its own colour before the art.
        assertEquals(12967648, GameDriver.pixel(2, 200));
    }
}
