/*
 * From the title, LEFT wraps to the last menu entry, and FIRE there must end the MIDlet and clear
 * CardMidlet.canvas.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void lastTitleEntryEndsTheMidlet() {
        launch();
        press(LEFT);
        press(FIRE);
        await("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != CardMidlet.instance);
        assertNull(CardMidlet.canvas);
    }
}
