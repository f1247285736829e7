/*
 * Puts the player twice on a land owned by the rival. Choosing the pay box moves the toll from the
 * player to the rival. Pressing FIRE on the first hand card starts a challenge, with that card as
 * the player's position-1 battler.
 */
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
        arriveAt(c, () -> giveRival(c, 0));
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
}
