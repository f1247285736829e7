/*
 * Plays the first walk of stage 1 and checks its timing and where it ends. While screen 12 shows,
 * the die value is sampled to see it change. While screen 13 shows, each change of the player
 * unit's cell is recorded along with the animation step it happened on. The path must be as long
 * as the roll, and the screen after arrival must match the arrived cell's type. Every gold spawn
 * cell walked over before the last cell must be marked visited.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class RollMoveTest {
    @Test
    public void dieSpinsThenThePieceWalksACellEveryFourFramesAndArrives() {
        startStage1();
        CardUnit p = CardGame.players[1];
        press(FIRE); // on the walk box
        Set<Integer> faces = new HashSet<>();
        // The loop ends when the screen leaves 12, so at least two different values must turn up
        // during the spin.
        while (CardGame.screenState == 12) {
            faces.add(CardGame.diceRoll);
            pause(10);
        }
        assertTrue("the die spins: " + faces, faces.size() >= 2);
        // The flat cell index takes cursorX as the row, so w is the row length.
        int roll = CardGame.diceRoll, w = CardCanvas.columns, cell = p.cursorX * w + p.cursorY;
        assertTrue(roll >= 1 && roll <= 6);
        List<Integer> path = new ArrayList<>();
        while (CardGame.screenState == 13) {
            int c = p.cursorX * w + p.cursorY;
            if (c != cell) {
                // Move n, counted from 0, must happen at step 4n + 3, give or take 1: the first at
                // step 2 to 4, the second at 6 to 8.
                assertEquals("a cell every four frames", 4 * path.size() + 3, CardCanvas.step, 1);
                path.add(cell = c);
            }
            pause(10);
        }
        assertEquals(roll, path.size());
        // The cell type is the top four bits of the packed cell word.
        int type = CardGame.cells[cell] >>> 28;
        // Expected screen by type: types 1, 2, 5 and 6 lead to 16, type 3 to 7, and type 4 to 6,
        // while type 7 and above expect 14; type 0 is given -1.
        int[] next = { -1, 16, 16, 7, 6, 16, 16 };
        assertEquals("arrival on a cell of type " + type, type < 7 ? next[type] : 14, CardGame.screenState);
        // On cells of type 8 and above, the unit must also be in phase 2.
        if (type >= 8) {
            assertEquals(2, p.phase);
        }
        // The last cell is left out because it is the arrival cell; a gold spawn cell walked over
        // must show as visited unless a lap is already done.
        for (int c : path.subList(0, roll - 1)) {
            for (int k = 0; k < CardGame.spawnCells.length; k++) {
                if (CardGame.spawnCells[k] == c && CardGame.cells[c] >>> 28 == 1) {
                    assertTrue("gold cell passed", p.visited[k] == 1 || p.laps > 0);
                }
            }
        }
    }
}
