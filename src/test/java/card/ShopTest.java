/*
 * Stands the player on the shop cell during a walk and, through key presses, buys the shop's
 * second card, sells the first hand card, then opens the sell list and leaves by its last entry.
 * The shop's stock is players[0]'s slots. A bought card goes to the end of the player's deck, and
 * gold moves by the calcCardValue of the card traded.
 */
package card;

import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 18: in the shop the player buys one of three cards, or sells a hand card; then the next turn. */
public class ShopTest {
    @Test
    public void buyACardThenSellOne() {
        startStage1();

        toShop();
        CardUnit me = CardGame.players[1];
        CardUnit shop = CardGame.players[0];
        int gold = me.gold;
        int count = me.count;
        // RIGHT moves from the first shop entry to the second, stored at slots 2 and 3, so that
        // entry's value is the price to expect.
        int value = CardGame.calcCardValue(shop.slots[2], shop.slots[3]);
        press(FIRE);
        assertEquals("page 1 lists the cards", 1, CardGame.introPhase);
        press(RIGHT);
        press(FIRE);
        assertEquals(count + 1, me.count);
        // The new card sits at the new last index of the deck, count.
        assertEquals(shop.slots[2], me.slots[2 * me.count]);
        assertEquals(gold - value, me.gold);
        assertNotEquals("the next turn", 1, CardGame.currentPlayer);

        toShop();
        // RIGHT then FIRE on the shop's first page opens selling, phase 4.
        press(RIGHT);
        press(FIRE);
        assertEquals("the hand to sell from", 4, me.phase);
        gold = me.gold;
        count = me.count;
        value = CardGame.calcCardValue(me.slots[0], me.slots[1]);
        press(FIRE);
        assertEquals(count - 1, me.count);
        assertEquals(gold + value, me.gold);
        await("the next turn", () -> CardGame.currentPlayer != 1);

        // 退出, the sell list's last entry, sells nothing and ends the visit.
        toShop();
        press(RIGHT);
        press(FIRE);
        gold = me.gold;
        count = me.count;
        // LEFT from the first entry wraps to the last one, the exit entry.
        press(LEFT);
        assertEquals(me.cardCount - 1, me.selectedIndex);
        // Read as the list closes: a jailed rival hands the turn back at once, and I draw.
        display.keyPressed(FIRE);
        display.keyReleased(FIRE);
        await("the list closed", () -> CardGame.screenState != 14, 3000);
        assertEquals(gold, me.gold);
        assertEquals(count, me.count);
    }

    /** On the player's walk, stands the unit on the shop and rolls 0 there (as map card 14 allows). */
    private static void toShop() {
        awaitWalk();
        CardUnit me = CardGame.players[1];
        int i = 0;
        // Finds the first cell of type 4, the shop, by scanning the top four bits.
        while (CardGame.cells[i] >>> 28 != 4) {
            i++;
        }
        me.cursorX = i / CardCanvas.columns;
        me.cursorY = i % CardCanvas.columns;
        me.setPosition(me.cursorX, me.cursorY);
        CardGame.actionFlags |= 0x40;
        press(FIRE);
        press(FIRE);
        await("the shop", () -> CardGame.screenState == 6);
    }
}
