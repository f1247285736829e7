package card;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a stage loaded as the game loads it. */
public class RulesTest {
    static int row, col;

    @BeforeClass
    public static void host() {
        GameDriver.launch();
        // The rules are checked on their own: the main loop stops, as on exit.
        CardMidlet.canvas.requestStop();
    }

    @Before
    public void stage() {
        CardGame.stage = 1;
        CardGame.rebirthCount = 0;
        CardGame.loadLevel(1);
        row = CardGame.players[1].cursorX;
        col = CardGame.players[1].cursorY;
    }

    static int cell() {
        return row * CardCanvas.columns + col;
    }

    @Test
    public void rentDoublesPerLevelAndFollowsTheModifier() {
        int power = CardGame.getCellPower(row, col);
        CardGame.cells[cell()] = CardGame.cells[cell()] & ~0x3800e0 | 2 << 19;
        assertEquals(power * 4, CardGame.calcRent(row, col));
        CardGame.cells[cell()] |= 1 << 5;
        assertEquals(power * 4 * 15 / 10, CardGame.calcRent(row, col));
        CardGame.cells[cell()] = CardGame.cells[cell()] & ~0xe0 | 4 << 5;
        assertEquals(power * 2, CardGame.calcRent(row, col));
    }

    @Test
    public void aCardCostsNoMoreThanItsPoints() {
        assertTrue(CardGame.hasEnoughHp(3 << 24 | 3 << 16));
        assertFalse(CardGame.hasEnoughHp(3 << 24 | 4 << 16));
    }

    @Test
    public void mapCardsThatNeedLandOrAnOwnerAreRefusedElsewhere() {
        assertFalse(CardGame.canSelectCard(row, col, 7));
        assertTrue(CardGame.canSelectCard(row, col, 5));
        assertTrue(CardGame.canSelectCard(row, col, 0));
        CardGame.currentPlayer = 1;
        CardGame.storeCardRecord(CardGame.players[1], row, col, new int[] { CardGame.cardTable[0], CardGame.cardTable[1] });
        assertTrue(CardGame.canSelectCard(row, col, 7));
        int special = CardGame.spawnCells[0];
        int r = special / CardCanvas.columns, c = special % CardCanvas.columns;
        assertFalse(CardGame.canSelectCard(r, c, 5));
        assertTrue(CardGame.canSelectCard(r, c, 1));
    }

    @Test
    public void savedDeckAndStageComeBack() {
        CardUnit p = CardGame.players[1];
        int count = p.count;
        long[] deck = deck(p, count);
        CardGame.saveLoadRecords(0);
        CardGame.players[1] = p = new CardUnit(1);
        CardGame.saveLoadRecords(1);
        assertEquals(2, CardGame.stage);
        assertEquals(count, p.count);
        assertArrayEquals(deck, deck(p, count));
    }

    static long[] deck(CardUnit p, int count) {
        long[] d = new long[count + 1];
        for (int i = 0; i <= count; i++) {
            d[i] = (long) p.slots[2 * i] << 32 | p.slots[2 * i + 1] & 0xffffffffL;
        }
        Arrays.sort(d);
        return d;
    }

    @Test
    public void deathChecksEndTheStage() {
        assertFalse(CardGame.checkAnyDeath());
        CardGame.players[2].gold = 0;
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(2, CardGame.deadPlayer);
        assertEquals(8, CardGame.screenState);
        CardGame.players[2].gold = 100;
        CardGame.players[2].counter = CardGame.targetLands;
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(1, CardGame.deadPlayer);
        CardGame.players[2].counter = 0;
        CardGame.players[1].counter = CardGame.targetLands;
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(-1, CardGame.deadPlayer);
        CardGame.players[1].counter = 0;
        CardGame.players[1].count = -1;
        CardGame.players[1].slots[0] = CardGame.players[1].slots[1] = 0;
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(1, CardGame.deadPlayer);
    }
}
