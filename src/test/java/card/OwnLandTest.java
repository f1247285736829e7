/*
 * Works the own-land menu on a land stored in slot 127. Upgrade raises the level for power <<
 * level gold. Swap exchanges the land card with the first hand card. Sell refunds power shifted by
 * the new level and puts the card under the deck. Back leaves the land owned.
 */
package card;

import static card.CardGame.*;
import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class OwnLandTest {
    @Test
    public void upgradeSwapSellAndBack() {
        startStage1();
        int a = emptyLand(0), b = emptyLand(a + 1), w = cells[a];
        int ar = a / CardCanvas.columns, ac = a % CardCanvas.columns, br = b / CardCanvas.columns, bc = b % CardCanvas.columns;
        CardUnit me = players[1];
        int gold = me.gold, power = (w >> 16 & 7) + 20, lv = w >> 19 & 7;
        // My land, stored as claiming does: pair 0 on a (slot 127), pair 2 on b (slot 126).
        arriveAt(a, () -> {
            claimLand(me, ar, ac, new int[] { cardTable[0], cardTable[1] });
            claimLand(me, br, bc, new int[] { cardTable[2], cardTable[3] });
        });
        assertEquals(17, screenState);
        int[] picks = new int[4], keys = { RIGHT, LEFT, LEFT, RIGHT };
        for (int i = 0; i < 4; i++) {
            press(keys[i]);
            picks[i] = CardCanvas.選定索引;
        }
        // The four entries wrap, so LEFT from entry 0 goes to 3.
        assertArrayEquals(new int[] { 1, 0, 3, 0 }, picks);
        press(FIRE);
        assertEquals(lv + 1, getCellLevel(ar, ac));
        // For example, power bits 3 make power 23: the upgrade at level 0 costs 23, and the later
        // sale at level 1 returns 23 << 1 = 46.
        assertEquals(gold -= power << lv, me.gold);
        assertEquals(22, screenState);
        arriveAt(a, () -> { });
        press(RIGHT);
        press(FIRE);
        int hand = me.slots[0];
        press(FIRE);
        assertEquals(hand, me.slots[2 * 127]);
        assertEquals(cardTable[0], me.slots[0]);
        assertEquals(22, screenState);
        arriveAt(a, () -> { });
        int deck = me.count, lands = me.landCount;
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(gold + (power << lv + 1), me.gold);
        // Mask 0xf8ff00 covers level bits 19-21, owner bits 22-23 and slot bits 8-15, all cleared
        // by the sale.
        assertEquals(0, cells[a] & 0xf8ff00);
        assertEquals(deck + 1, me.count);
        assertEquals(hand, me.slots[2 * me.count]);
        assertEquals(lands - 1, me.landCount);
        // b's card moves up into the freed slot, and its cell follows it.
        assertEquals(127, getCellSlot(br, bc));
        assertEquals(cardTable[2], me.slots[2 * 127]);
        arriveAt(b, () -> { });
        press(LEFT);
        press(FIRE);
        await("the rival's turn", () -> currentPlayer == 2);
        assertEquals(1, getCellOwner(br, bc));
    }
}
