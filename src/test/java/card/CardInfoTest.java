/*
 * Opens card information in three places and checks that each one closes back to the screen it
 * came from. The three places are a hand card during the walk, the defending land card during
 * support choice, and a target during battle target choice. Each opening must show screenState 20
 * with infoMode 2 for the hand card and 1 for the others. The closing key differs per place.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 19: card information opens on a hand, land and battle card and closes back. */
public class CardInfoTest {
    @Test
    public void infoOpensAndClosesOnHandLandAndBattleCards() {
        launch();
        CardGame.stage = 0;
        CardGame.saveLoadRecords(0);
        press(RIGHT);
        press(FIRE);
        await("the walk", () -> {
            closeBoxes();
            return CardGame.screenState == 14 && CardGame.players[1].phase == 1 && CardGame.waitingInput;
        });
        CardUnit me = CardGame.players[1];
        // A hand card: L1 opens, L3 closes.
        press(LEFT);
        press(UP);
        assertInfo(2);
        press(DOWN);
        assertEquals(14, CardGame.screenState);

        // Arrive on a guarded land (a card on it, no owner) by a roll of 0, as map card 14 allows,
        // and challenge it with a hand card.
        int i = guarded(0);
        // Cell index i splits into row i / columns, held in cursorX, and column i % columns, held
        // in cursorY. GameDriver uses the same layout.
        me.cursorX = i / CardCanvas.columns;
        me.cursorY = i % CardCanvas.columns;
        me.setPosition(me.cursorX, me.cursorY);
        CardGame.actionFlags |= 0x40;
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        await("the toll", () -> CardGame.screenState == 14 && me.phase == 2);
        press(FIRE);
        await("the support card", () -> CardGame.screenState == 14 && me.phase == 3);
        // The land card: L3 opens, L1 closes.
        press(DOWN);
        assertInfo(1);
        press(UP);
        assertEquals(14, CardGame.screenState);
        press(FIRE);

        // A battle target: L1 opens, L1 closes.
        await("the player's attack", () -> CardGame.screenState == 10 && CardGame.phase == 1
                && (CardGame.attackerCode >> 1 & 3) == 1);
        press(FIRE);
        assertEquals(2, CardGame.phase);
        press(UP);
        assertInfo(1);
        press(UP);
        // Closing from battle keeps phase 2, so target choice resumes instead of the action menu.
        assertEquals(10, CardGame.screenState);
        assertEquals(2, CardGame.phase);
    }

    private static void assertInfo(int mode) {
        assertEquals(20, CardGame.screenState);
        assertEquals(mode, CardGame.infoMode);
    }
}
