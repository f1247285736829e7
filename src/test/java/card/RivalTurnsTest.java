/*
 * Lets the game run three rival turns while playerMove plays the player's side, tracking turns
 * through changes of currentPlayer. It checks that the first rival turn plays the rob card placed
 * in the rival's hand and takes a fifth of the player's gold. It also checks that the rival's cell
 * changed in at least one turn.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 20: the rival plays its turns on its own, in a row with the player's. */
public class RivalTurnsTest {
    @Test
    public void rivalTakesTurnsWithThePlayerAndPlaysItsSpell() {
        startStage1();
        CardUnit me = CardGame.players[1];
        CardUnit rival = CardGame.players[2];
        // Enough gold that rents cannot end the stage within the test.
        me.gold += 500;
        rival.gold += 500;
        // The rival's hand holds map card 1, which robs a player of a fifth of the gold.
        rival.slots[0] = CardGame.cardTable[26];
        rival.slots[1] = CardGame.cardTable[27];
        long t0 = System.currentTimeMillis();
        int turns = 0;
        int gold = -1;
        int cell = -1;
        boolean moved = false;
        boolean rivalsTurn = false;
        while (turns < 3) {
            assertTrue("rounds within time", System.currentTimeMillis() - t0 < 90000);
            long stuck = System.currentTimeMillis();
            // Screen 21 hands the rival's choice over at once, or the game stops there.
            while (CardGame.screenState == 21 && CardGame.menuState == 1) {
                assertTrue("left screen 21", System.currentTimeMillis() - stuck < 3000);
                pause(10);
            }
            // A rival turn starts when currentPlayer becomes 2 and ends when it returns to 1. The
            // rival's cell at the start is compared with its cell at the end.
            if (!rivalsTurn && CardGame.currentPlayer == 2) {
                rivalsTurn = true;
                cell = rival.cursorX * CardCanvas.columns + rival.cursorY;
                if (gold == -1) {
                    gold = me.gold;
                }
            } else if (rivalsTurn && CardGame.currentPlayer == 1) {
                rivalsTurn = false;
                moved |= cell != rival.cursorX * CardCanvas.columns + rival.cursorY;
                if (turns++ == 0) {
                    // gold is the player's gold when the first rival turn began. With integer
                    // division, 650 loses 130 and drops to 520.
                    assertEquals("the rival's spell robbed the player", gold - gold / 5, me.gold);
                }
            }
            playerMove(me);
            pause(20);
        }
        assertTrue("the rival walked", moved);
    }

    /** The player walks, and leaves or pays wherever it arrives. */
    private static void playerMove(CardUnit me) {
        // Boxes are closed on any turn. When the player is ready after phase 0, LEFT steps the
        // selection to the walk box, and otherwise FIRE acts on the current selection.
        if (CardGame.menuState >= 2) {
            press(FIRE);
        } else if (CardGame.currentPlayer != 1) {
            return;
        } else if (CardGame.screenState == 14 && (CardCanvas.step > 10 || CardGame.waitingInput)) {
            if (me.phase > 0 && me.selectedIndex != me.cardCount - 1) {
                press(LEFT);
            } else {
                press(FIRE);
            }
        } else if (CardGame.screenState == 6) {
            press(FIRE);
            press(RIGHT);
            press(RIGHT);
            press(RIGHT);
            press(FIRE);
        }
    }
}
