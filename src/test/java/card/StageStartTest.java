/*
 * Saves a four-card deck at stage 1, picks the continue entry on the title, and checks the loaded
 * stage 2: its message, the player's gold and deck, one rival with its own deck and gold, a filled
 * shop and a 13 by 13 board. After the opening boxes close, the first turn must be the player's,
 * with four cards drawn.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class StageStartTest {
    @Test
    public void continueLoadsTheSavedStageAndDeckAndStartsTheFirstTurn() {
        launch();
        // A stage-1 deck of four cards, saved the way the end of stage 1 saves it.
        int[] t = CardGame.cardTable, deck = { t[24], t[25], t[24], t[25], t[24], t[25], t[56], t[57] };
        CardUnit p = CardGame.players[1];
        System.arraycopy(deck, 0, p.slots, 0, 8);
        // count is the last deck index, so 3 means four cards.
        p.count = 3;
        CardGame.stage = 1;
        CardGame.saveLoadRecords(0);
        press(RIGHT);
        press(FIRE);
        await("stage introduction", () -> CardGame.screenState == 2 && CardGame.menuState == 2);
        assertEquals(2, CardGame.stage);
        assertEquals(CardGame.texts[187], CardGame.message);
        p = CardGame.players[1];
        assertEquals(150, p.gold);
        assertEquals(3, p.count);
        // Compared sorted, since the loaded deck may come back in another order.
        assertEquals(sorted(deck), sorted(Arrays.copyOf(p.slots, 8)));
        // Map 2 brings the first rival only, with the stage's gold and a deck of 13.
        assertEquals(3, CardGame.playerCount);
        assertEquals("牛魔王", CardGame.players[2].ownerName);
        assertEquals(150, CardGame.players[2].gold);
        // count 12 means a deck of 13.
        assertEquals(12, CardGame.players[2].count);
        for (int i = 0; i < 6; i++) {
            // The shop's first three entries, six ints, must all be set.
            assertNotEquals("shop stock", 0, CardGame.players[0].slots[i]);
        }
        assertEquals(13 * 13, CardGame.cells.length);
        closeBoxes();
        await("first turn", () -> CardGame.screenState == 14);
        assertEquals(1, CardGame.currentPlayer);
        assertEquals(1, p.phase);
        assertEquals(5, p.cardCount); // four cards drawn and the walk box
    }

    private static String sorted(int[] a) {
        int[] b = a.clone();
        Arrays.sort(b);
        return Arrays.toString(b);
    }
}
