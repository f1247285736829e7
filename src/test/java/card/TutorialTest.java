/*
 * Starts the tutorial from the title, checks stage 0 and its deck, then plays it by keys until end
 * screen 8. Boxes are answered with DOWN, the player's input is answered with FIRE or RIGHT, and
 * the duel screen is advanced with FIRE. Along the way it records the first tip shown on screen 16
 * and the die each time walk screen 13 begins. Afterwards all eight tips must be marked, the
 * player must have won, and record 1 of the store must start with 1, the saved stage.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void tutorialShowsTipsWinsItsDuelAndSavesStageOne() throws Exception {
        launch();
        press(FIRE);
        await("stage 0", () -> CardGame.screenState == 2 && CardGame.menuState == 3);
        int[] t = CardGame.cardTable;
        assertEquals(0, CardGame.stage);
        assertEquals(3, CardGame.players[1].count);
        // Four cards of two ints each: cardTable entries 32-33 three times, then 144-145.
        assertArrayEquals(new int[] { t[32], t[33], t[32], t[33], t[32], t[33], t[144], t[145] },
                Arrays.copyOf(CardGame.players[1].slots, 8));
        String firstTip = null;
        List<Integer> rolls = new ArrayList<>();
        // After 90 seconds of wall time, the loop fails as stuck.
        long end = System.currentTimeMillis() + 90000;
        int last = 0;
        while (CardGame.screenState != 8) {
            assertTrue("stuck on screen " + CardGame.screenState, System.currentTimeMillis() < end);
            int screen = CardGame.screenState;
            // Counted only on entering screen 13, so each walk adds one roll.
            if (screen == 13 && last != 13) {
                rolls.add(CardGame.diceRoll);
            }
            last = screen;
            CardUnit u = CardGame.players[CardGame.currentPlayer];
            // menuState 2 or more means a box is up; the first one seen on screen 16 is the first
            // tip.
            if (CardGame.menuState >= 2) {
                if (screen == 16 && firstTip == null) {
                    firstTip = CardGame.message;
                }
                press(DOWN);
            } else if (CardCanvas.step < 3) {
                // A player reads the screen before acting; tips open on its second frame.
                pause(20);
            } else if (screen == 14 && (CardGame.waitingInput || u.phase >= 2)) {
                press(CardGame.canAct ? FIRE : RIGHT);
            } else if (screen == 10 && CardGame.phase < 3) {
                press(FIRE);
            } else {
                pause(20);
            }
        }
        assertEquals(CardGame.texts[175], firstTip);
        // Scripted dice: the second roll makes up seven, the walk to the guarded land.
        assertEquals(7, rolls.get(0) + rolls.get(1));
        for (int i = 0; i < 8; i++) {
            assertEquals("tip " + i, 1, CardGame.tutorialShown[i]);
        }
        assertEquals(-1, CardGame.deadPlayer);
        while (CardGame.screenState == 8) {
            press(FIRE); // skips the end screen's wait
        }
        await("next stage", () -> CardGame.screenState == 2 && CardGame.stage == 1);
        RecordStore rs = RecordStore.openRecordStore("mcard", false);
        // Byte 0 of record 1 holds the saved stage, 1.
        assertEquals(1, rs.getRecord(1)[0]);
        rs.closeRecordStore();
    }
}
