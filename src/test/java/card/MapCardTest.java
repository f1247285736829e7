/*
 * Plays a rob map card from a saved deck of four cards on a rival picked from the list. The used
 * card must lose its cost from its points and go under the deck. A fifth of the rival's gold must
 * pass to the player before the roll.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MapCardTest {
    @Test
    public void robCardOnTheRivalTakesAFifthOfItsGoldThenRolls() {
        launch();
        // A saved deck of four "rob" map cards (code 1, cost 25 of 50 points), next stage 2.
        CardUnit saved = CardGame.players[1];
        for (int i = 0; i < 8; i++) {
            saved.slots[i] = CardGame.cardTable[26 + i % 2];
        }
        saved.count = 3;
        openStage(2);
        CardUnit me = CardGame.players[1], rival = CardGame.players[2];
        assertEquals(4, me.selectedIndex); // the walk box
        press(LEFT);
        assertTrue(CardGame.canAct);
        press(FIRE);
        assertEquals(19, CardGame.screenState);
        assertEquals(1, CardGame.currentAction);
        assertEquals(4, me.cardCount);
        assertEquals("points less cost, under the deck", 25, me.slots[2 * me.count + 1] >>> 24);
        await("rival list", () -> CardGame.screenState == 18);
        press(DOWN);
        press(UP);
        press(DOWN);
        assertEquals(2, CardGame.selectedPlayer);
        press(FIRE);
        await("the roll", () -> CardGame.screenState == 12);
        // Both sides start with 150, so the rival loses 150 / 5 = 30, leaving 180 and 120.
        assertEquals(180, me.gold);
        assertEquals(120, rival.gold);
    }
}
