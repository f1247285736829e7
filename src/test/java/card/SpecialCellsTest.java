/*
 * Walks the player onto one cell of each special type in turn and checks what the cell did once
 * the turn ends. Each time, the unit is placed on the first cell of that type, the rival is jailed
 * so its turn passes at once, and a roll of 0 is made. Types are the top four bits of a cell: 1
 * gold, 2 heal, 3 fate, 4 shop, 5 teleport, 6 jail.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 17: gold, heal, shop, teleport, fate and jail cells act when the player arrives on them. */
public class SpecialCellsTest {
    @Test
    public void specialCellsActOnArrival() {
        launch();
        // Stage 2 is the first whose map holds teleport cells.
        CardGame.stage = 1;
        // Saving at stage 1 makes the continue entry, RIGHT then FIRE on the title, load stage 2.
        CardGame.saveLoadRecords(0);
        press(RIGHT);
        press(FIRE);

        awaitWalk();
        CardUnit u = CardGame.players[1];
        // As a full round of the gold cells raises it.
        u.laps = 1;
        rollZeroOn(1);
        int gold = u.gold;
        awaitTurnEnd();
        // With laps at 1, the gold cell pays 10.
        assertEquals("gold cell pays 10 per lap", gold + 10, u.gold);

        awaitWalk();
        // Hand card 0 drops to 10 hit points in bits 8-15, so any value above 10 shows the heal.
        CardGame.setCellHp(u.slots, 0, 10);
        rollZeroOn(2);
        awaitTurnEnd();
        assertTrue("heal cell heals the hand", (u.slots[0] >> 8 & 0xff) > 10);

        arriveOn(4);
        await("shop", () -> CardGame.screenState == 6);
        press(FIRE);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);

        int from = arriveOn(5);
        awaitTurnEnd();
        int to = u.cursorX * CardCanvas.columns + u.cursorY;
        // Leaving from the first teleport cell must end on a different teleport cell.
        assertTrue("teleported to another teleport cell", to != from && CardGame.cells[to] >>> 28 == 5);

        arriveOn(3);
        gold = u.gold;
        int count = u.count;
        // Waits until screen 7 has drawn an event, numbered 1 to 7.
        await("fate", () -> CardGame.screenState == 7 && CardGame.randomEvent > 0);
        int e = CardGame.randomEvent;
        assertTrue(e <= 7);
        awaitTurnEnd();
        // Expected effects: event 2 gives 20 gold, event 7 takes 20, event 4 takes a card and
        // event 1 puts the unit on a jail cell; the other events change neither gold nor deck.
        assertEquals("fate gold", gold + (e == 2 ? 20 : e == 7 ? -20 : 0), u.gold);
        assertEquals("fate card", count - (e == 4 ? 1 : 0), u.count);
        if (e == 1) {
            assertEquals("fate jail", 6, CardGame.cells[u.cursorX * CardCanvas.columns + u.cursorY] >>> 28);
        }

        arriveOn(6);
        awaitTurnEnd();
        // Low two bits of actionFlags at 1 mark the player; rollZeroOn sets them to 2 to mark the
        // rival.
        assertEquals("jail marks the player to skip turns", 1, CardGame.actionFlags & 3);
    }

    private static void awaitTurnEnd() {
        // A turn ends on screen 16 or when another player's turn begins.
        await("turn end", () -> CardGame.screenState == 16 || CardGame.currentPlayer != 1);
    }

    private static int arriveOn(int type) {
        awaitWalk();
        return rollZeroOn(type);
    }

    /**
     * Stands the unit on the first cell of the type and rolls 0 there (map card 14 lets the player
     * set the roll). Returns the cell.
     */
    private static int rollZeroOn(int type) {
        CardUnit u = CardGame.players[1];
        int i = 0;
        while (CardGame.cells[i] >>> 28 != type) {
            i++;
        }
        u.cursorX = i / CardCanvas.columns;
        u.cursorY = i % CardCanvas.columns;
        u.setPosition(u.cursorX, u.cursorY);
        // The rival sits in jail, as a jail cell marks it, so its turn passes at once.
        CardGame.actionFlags = CardGame.actionFlags & ~3 | 2;
        CardGame.skipTurns = 2;
        CardGame.actionFlags |= 0x40;
        press(FIRE);
        press(FIRE);
        return i;
    }
}
