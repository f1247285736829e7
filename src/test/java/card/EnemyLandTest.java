package card;

import static card.CardGame.*;
import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class EnemyLandTest {
    @Test
    public void payBoxPaysTheTollAndACardChallenges() {
        startStage1();
        int c = emptyLand(0), w = cells[c];
        CardUnit me = players[1], rival = players[2];
        // Rival 2 claims c, as claiming stores a card.
        arriveAt(c, () -> {
            currentPlayer = 2;
            storeCardRecord(rival, c / CardCanvas.columns, c % CardCanvas.columns, new int[] { cardTable[0], cardTable[1] });
            currentPlayer = 1;
        });
        assertTrue(mustPayRent);
        // (power + 20) * 2 ^ level; the cell has no modifier.
        int toll = ((w >> 16 & 7) + 20) << (w >> 19 & 7), gold = me.gold, rivalGold = rival.gold;
        press(LEFT);
        press(FIRE);
        assertEquals(gold - toll, me.gold);
        assertEquals(rivalGold + toll, rival.gold);
        assertEquals(22, screenState);
        assertEquals(me.ownerName + "付通行税" + toll, message);
        arriveAt(c, () -> { });
        int card = me.slots[0];
        press(FIRE);
        assertEquals(9, screenState);
        assertEquals(card, me.stats[2]);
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
