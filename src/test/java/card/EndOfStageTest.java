/*
 * Wins stage 1 by handing the player the required lands during a pause. It checks the gold bonus,
 * the saved record and the reward cards. Then it opens stage 2 and loses it by emptying the
 * player's gold. The save is read back from the "mcard" store after each result, and a loss must
 * leave the next stage at 2.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndOfStageTest {
    @Test
    public void enoughLandWinsTheStageAndSavesThenGoldGoneLosesToTheTitle() throws Exception {
        startStage1();
        CardUnit p = CardGame.players[1];
        int[] power = { 0 };
        // count is the last deck index, so cards is the deck size plus four, the total the saved
        // record must hold.
        int lands = CardGame.targetLands, gold = p.gold, cards = p.count + 1 + 4;
        endTurn(() -> {
            // The player holds the lands the stage asks for, each claimed as phase 2 does.
            for (int c = 0, n = 0; n < lands; c++) {
                // A negative cell has the land bit 31 set; the mask picks owner bits 22-23 and
                // slot bits 8-15, so only unowned lands without a card qualify.
                if (CardGame.cells[c] < 0 && (CardGame.cells[c] & 0xc0ff00) == 0) {
                    int[] card = { p.slots[0], p.slots[1] };
                    p.selectedIndex = 0;
                    CardGame.removeCard(p, false);
                    CardGame.claimLand(p, c / CardCanvas.columns, c % CardCanvas.columns, card);
                    power[0] += CardGame.getCellPower(c / CardCanvas.columns, c % CardCanvas.columns);
                    n++;
                }
            }
        });
        await("the win", () -> CardGame.screenState == 8 && CardGame.deadPlayer == -1 && CardGame.resultShown);
        assertEquals("gold per owned cell", gold + power[0], p.gold);
        int[] rewards = CardGame.rewardCards.clone();
        while (CardGame.screenState == 8) {
            press(FIRE);
        }
        await("stage 2", () -> CardGame.screenState == 2 && CardGame.stage == 2);
        byte[] rec = record();
        // As read here, byte 0 is the next stage, byte 1 the last card index, and bytes 4 to 83
        // one count per table pair.
        assertEquals(2, rec[0]);
        assertEquals(cards - 1, rec[1]);
        int sum = 0;
        for (int i = 4; i < 84; i++) {
            sum += rec[i];
        }
        assertEquals(cards, sum);
        for (int r : rewards) {
            assertTrue("reward card saved", rec[4 + r / 2] > 0);
        }
        await("stage 2 introduction", () -> CardGame.menuState == 2);
        closeBoxes();
        await("stage 2 turn", () -> CardGame.screenState == 14);
        endTurn(() -> CardGame.players[1].gold = 0);
        await("the loss", () -> CardGame.screenState == 8 && CardGame.deadPlayer == 1);
        assertEquals("唐三藏失败", CardGame.message);
        await("title", () -> CardGame.screenState == 1);
        assertEquals(2, record()[0]);
    }

    /** Pauses, changes the game as a turn would, ends the turn and resumes. */
    private static void endTurn(Runnable turn) {
        press(SOFT_LEFT);
        await("pause", () -> CardGame.menuState == 0);
        turn.run();
        CardGame.setScreen(16);
        press(SOFT_RIGHT);
    }

    private static byte[] record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("mcard", false);
        byte[] rec = rs.getRecord(1);
        rs.closeRecordStore();
        return rec;
    }
}
