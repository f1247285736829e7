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

    private static void startStage1() {
        launch();
        stage = 0;
        saveLoadRecords(0);
        press(RIGHT);
        press(FIRE);
        await("intro", () -> menuState == 2);
        closeBoxes();
        await("my turn", () -> screenState == 14 && waitingInput);
    }

    /** From cell i, land with no owner, card or modifier. */
    private static int emptyLand(int i) {
        return (cells[i] & 0x80c0ffe0) == 0x80000000 ? i : emptyLand(i + 1);
    }

    /** Paused (L8): setUp; I stand on cell c, walk done, as the game moves units; L7 resumes. */
    private static void arriveAt(int c, Runnable setUp) {
        press(SOFT_LEFT);
        await("pause", () -> menuState == 0);
        setUp.run();
        players[1].setPosition(players[1].cursorX = c / CardCanvas.columns, players[1].cursorY = c % CardCanvas.columns);
        players[1].direction = -1;
        diceRoll = 0;
        setScreen(13);
        press(SOFT_RIGHT);
        await("arrival", () -> screenState != 13);
    }
}
