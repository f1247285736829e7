/*
 * Loads every stage map from 0 to 10 with the game loop stopped and checks that each one is a
 * walkable board. The cells must fill columns × rows, and some of them must be land. Every exit
 * must lead in bounds to a cell of neither type 0 nor 7 that has the matching exit back. Spawn
 * cells must be type 1, and each player must start on land.
 */
package card;

import static org.junit.Assert.*;

import org.junit.Test;

/** Every stage's map, loaded as the game loads it, is a board the pieces can walk. */
public class MapTest {
    @Test
    public void everyMapHasLandAndTwoWayExits() {
        GameDriver.launch();
        // The rules are checked on their own: the main loop stops, as on exit.
        CardMidlet.canvas.requestStop();
        for (int stage = 0; stage <= 10; stage++) {
            // From stage 2 on, the save is first written with the previous stage, as a won stage
            // leaves it, before the level loads.
            if (stage > 1) {
                CardGame.stage = stage - 1;
                CardGame.saveLoadRecords(0);
            }
            CardGame.stage = stage;
            CardGame.loadLevel(stage);
            int w = CardCanvas.columns, h = CardCanvas.rows, land = 0;
            assertEquals(w * h, CardGame.cells.length);
            for (int r = 0; r < h; r++) {
                for (int c = 0; c < w; c++) {
                    int cell = CardGame.cells[r * w + c], type = cell >>> 28;
                    if (type >= 8) {
                        land++;
                    }
                    for (int d = 0; d < 4; d++) {
                        if ((cell >> 24 + d & 1) == 0) {
                            continue;
                        }
                        // Exit bit 24 + d: d 0 goes to the next column, 1 to the row above, 2 to
                        // the previous column and 3 to the row below. The opposite exit is (d + 2)
                        // % 4.
                        int r2 = r + (d == 1 ? -1 : d == 3 ? 1 : 0), c2 = c + (d == 0 ? 1 : d == 2 ? -1 : 0);
                        String at = "map_" + stage + " cell " + r + "," + c + " exit " + d;
                        assertTrue(at, r2 >= 0 && r2 < h && c2 >= 0 && c2 < w);
                        int next = CardGame.cells[r2 * w + c2];
                        assertTrue(at, next >>> 28 != 0 && next >>> 28 != 7);
                        assertEquals(at, 1, next >> 24 + (d + 2) % 4 & 1);
                    }
                }
            }
            assertTrue("map_" + stage, land > 0);
            for (int i = 0; i < CardGame.spawnCells.length; i++) {
                assertEquals("map_" + stage + " spawn " + CardGame.spawnCells[i] + " of " + CardGame.spawnCells.length, 1, CardGame.cells[CardGame.spawnCells[i]] >>> 28);
            }
            for (int p = 1; p < CardGame.playerCount; p++) {
                CardUnit u = CardGame.players[p];
                assertTrue("map_" + stage + " player " + p + " at " + u.cursorX + "," + u.cursorY + " " + Integer.toHexString(CardGame.cells[u.cursorX * w + u.cursorY]), CardGame.cells[u.cursorX * w + u.cursorY] >>> 28 >= 8);
            }
        }
    }
}
