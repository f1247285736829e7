/*
 * Claims an empty, toll-free land with the first hand card. It then checks that the player owns
 * the land, the cell's slot holds that card, the deck loses one card and play passes to the rival.
 */
package card;

import static card.CardGame.*;
import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OccupyLandTest {
    @Test
    public void fireOnAHandCardClaimsTheEmptyLand() {
        startStage1();
        int c = emptyLand(0);
        CardUnit me = players[1];
        arriveAt(c, () -> { });
        assertFalse(mustPayRent);
        int card = me.slots[0], deck = me.count;
        press(FIRE);
        assertEquals(1, cells[c] >> 22 & 3);
        assertEquals(card, me.slots[2 * (cells[c] >> 8 & 0xff)]);
        assertEquals(deck - 1, me.count);
        assertEquals(22, screenState);
        assertEquals("占领土地", message);
        await("the rival's turn", () -> currentPlayer == 2);
    }
}
