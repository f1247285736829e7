/*
 * Plays three duels through the real battle loop and checks how each one settles. A loss pays the
 * land's toll and returns the defending card with its wounds. A win takes the land, puts the
 * attacker on it, sends the support under the deck and closes the gap in the rival's land slots.
 * Winning a guarded land leaves other slots alone. HP is set to 1 beforehand to steer each result,
 * and the rival's own AI finally takes a guarded land.
 */
package card;

import static card.CardGame.*;
import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class DuelResultTest {
    @Test
    public void aLostDuelPaysTheTollAWonDuelTakesTheLand() {
        startStage1();
        int a = emptyLand(0), b = emptyLand(a + 1);
        CardUnit me = players[1], rival = players[2];
        int gold = me.gold, rivalGold = rival.gold;
        arriveAt(a, () -> {
            // No battle skills: a slow 道长 on b, not of its terrain (no shield), a quick 树精 on a.
            // As map card 3 leaves them, the owner picks no support.
            giveRival(b, (cells[b] >> 28 & 3) == 0 ? 150 : 144);
            giveRival(a, 14);
            cells[a] |= 0x40;
            cells[b] |= 0x40;
            // Cards hurt in earlier duels: the land card on b and my first hand card.
            setCellHp(rival.slots, 127, 1);
            setCellHp(me.slots, 0, 1);
        });
        // calcRent takes row and column and is read before the duel, so it is the toll about to be
        // charged.
        int toll = calcRent(a / CardCanvas.columns, a % CardCanvas.columns), deck = me.count;
        duel(false);
        await("toll popup", () -> screenState == 22);
        assertEquals(me.ownerName + "付通行税" + toll, message);
        assertEquals(gold - toll, me.gold);
        assertEquals(rivalGold + toll, rival.gold);
        // My fallen card is gone; the rival's land card goes back with its wounds.
        assertEquals(deck - 1, me.count);
        // The defender's battle stats, hurt points included, are written back to its land slot
        // 126.
        assertEquals(rival.stats[2], rival.slots[2 * 126]);
        int landCard = rival.slots[2 * 126];
        arriveAt(b, () -> { });
        int mine = me.slots[0], support = duel(true);
        await("land popup", () -> screenState == 22);
        assertEquals(me.ownerName + "土地掠夺", message);
        assertEquals(1, cells[b] >> 22 & 3);
        // Only the top byte is compared, since the lower bytes, HP among them, may change in
        // battle. support was read before the choice.
        assertEquals(mine >>> 24, me.slots[2 * (cells[b] >> 8 & 0xff)] >>> 24);
        assertEquals(support, me.slots[2 * me.count]);
        // The rival's other land card closes the gap, and its cell follows it.
        assertEquals(127, cells[a] >> 8 & 0xff);
        assertEquals(landCard, rival.slots[2 * 127]);
        // A guarded land (owner 0, a guard card) won: free land and the other guard keep their slots.
        int g = guarded(0), g2 = guarded(g + 1), free = emptyLand(0), slot = cells[g] >> 8 & 0xff, other = cells[g2] >> 8 & 0xff;
        arriveAt(g, () -> {
            int k = (cells[g] >> 28 & 3) == 0 ? 150 : 144;
            players[0].slots[2 * slot] = cardTable[k];
            players[0].slots[2 * slot + 1] = cardTable[k + 1];
            setCellHp(players[0].slots, slot, 1);
        });
        duel(false);
        await("land popup", () -> screenState == 22);
        assertEquals(me.ownerName + "土地掠夺", message);
        assertEquals(other, cells[g2] >> 8 & 0xff);
        arriveAt(free, () -> { });
        assertFalse("a free land takes a card", mustPayRent);
        // The rival wins the other guard's land on its own (aiTurn), as often as it takes.
        press(SOFT_LEFT);
        // aiTurn is repeated with the rival placed on g2 up to 200 times, because one call need
        // not take the land. The loop stops once the rival's land message appears.
        for (int i = 0; i < 200 && !message.equals(rival.ownerName + "土地掠夺"); i++) {
            rival.cursorX = g2 / CardCanvas.columns;
            rival.cursorY = g2 % CardCanvas.columns;
            currentPlayer = 2;
            aiTurn();
        }
        assertEquals(2, cells[g2] >> 22 & 3);
        assertEquals(0, cells[free] >> 8 & 0xff);
    }

    /** Challenges with the first hand card, takes the next as support or none, attacks until the duel ends. */
    private static int duel(boolean withSupport) {
        press(FIRE);
        await("support choice", () -> screenState == 14 && players[1].phase == 3);
        // The challenger has left the hand, so slot 0 now holds the next card, the one offered as
        // support.
        int support = players[1].slots[0];
        if (!withSupport) {
            press(LEFT);
        }
        press(FIRE);
        long end = System.currentTimeMillis() + 30000;
        while (screenState != 11) {
            assertTrue("the duel ends", System.currentTimeMillis() < end);
            // Acts only when a player unit (code bits 1-2 equal to 1) is choosing, pressing FIRE
            // for the first action and FIRE again on the first target shown.
            if (screenState == 10 && phase == 1 && (attackerCode >> 1 & 3) == 1) {
                press(FIRE);
                await("target", () -> phase == 2 && CardCanvas.step > 1);
                press(FIRE);
            }
            pause(20);
        }
        return support;
    }
}
