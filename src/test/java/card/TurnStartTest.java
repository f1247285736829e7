/*
 * Pauses stage 1, sets up the state a jail card on the rival leaves, ends the player's turn and
 * resumes. The rival's turn must then be skipped without moving it. The player's next turn must
 * start with one more card, in the discard phase, with a top bar showing one gold digit and two
 * card-count digits.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TurnStartTest {
    @Test
    public void jailedRivalIsSkippedAndThePlayerDrawsWithTheTopBarShowingGoldAndCards() {
        startStage1();
        CardUnit p = CardGame.players[1], rival = CardGame.players[2];
        int hand = p.cardCount, x = rival.cursorX, y = rival.cursorY;
        press(SOFT_LEFT);
        await("pause", () -> CardGame.menuState == 0);
        // As a jail card played on the rival does; the player pays 95 and ends the turn.
        CardGame.actionFlags = 2;
        CardGame.skipTurns = 2;
        p.gold -= 95;
        CardGame.setScreen(16);
        press(SOFT_RIGHT);
        await("the player's next turn", () -> CardGame.screenState == 14);
        assertEquals(1, CardGame.currentPlayer);
        assertEquals("the rival's turn was skipped once", 1, CardGame.skipTurns);
        assertEquals(x, rival.cursorX);
        assertEquals(y, rival.cursorY);
        assertEquals(hand + 1, p.cardCount);
        assertEquals("more than four cards: discard first", 0, p.phase);
        assertEquals(1, digits(83)); // gold 5
        assertEquals(2, digits(156)); // 16 cards
    }

    /** Counts the digits the top bar draws from x on, six pixels apart, over its blue. */
    private static int digits(int x) {
        int n = 0;
        // The sample point sits 2 pixels into each 6-pixel digit cell, at y 11; the first cell
        // whose pixel shows the bar's blue ends the count. Gold 5 drawn from x 83 gives 1.
        while (pixel(x + 6 * n + 2, 11) != 0x162c62) {
            n++;
        }
        return n;
    }
}
