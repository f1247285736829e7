/*
 * Ends a turn while the rival skips turns, so the player draws to six cards and must discard
 * before walking. The chosen fifth card must end up at the bottom of the deck, with the cards
 * after it moved up one pair.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class DiscardTest {
    @Test
    public void fifthCardInHandIsChosenAndPutUnderTheDeck() {
        startStage1();
        press(SOFT_LEFT);
        await("pause", () -> CardGame.menuState == 0);
        // The rival is jailed, as a jail card does, and the player ends the turn.
        CardGame.actionFlags = 2;
        CardGame.skipTurns = 2;
        CardGame.setScreen(16);
        press(SOFT_RIGHT);
        CardUnit p = CardGame.players[1];
        await("discard", () -> CardGame.screenState == 14 && p.phase == 0 && CardGame.waitingInput);
        assertEquals(6, p.cardCount);
        int[] slots = p.slots.clone();
        press(LEFT); // wraps to the fifth card
        press(LEFT);
        press(RIGHT);
        assertEquals(4, p.selectedIndex);
        press(FIRE);
        await("the walk", () -> p.phase == 1);
        assertEquals(5, p.cardCount);
        // count is the index of the last deck card, so the discarded pair lands at slots 2 * count
        // and 2 * count + 1. Old slots 10 onward shift down to slot 8.
        int n = 2 * p.count;
        assertArrayEquals(Arrays.copyOfRange(slots, 8, 10), Arrays.copyOfRange(p.slots, n, n + 2));
        assertArrayEquals(Arrays.copyOf(slots, 8), Arrays.copyOf(p.slots, 8));
        assertArrayEquals(Arrays.copyOfRange(slots, 10, n + 2), Arrays.copyOfRange(p.slots, 8, n));
    }
}
