/*
 * Challenges a rival land whose card matches the terrain and checks the opening battle state. Both
 * supports must sit in stats[0], and initiative must come from speed. The defender's card must be
 * unchanged, and the land shield must scale with the land's level.
 */
package card;

import static card.CardGame.*;
import static card.GameDriver.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class DuelSetupTest {
    @Test
    public void bothSidesPickASupportCardThenTheBattleStarts() {
        startStage1();
        int c = emptyLand(0), w = cells[c];
        CardUnit me = players[1], rival = players[2];
        // Rival 2 claims c with pair 24 + 2t, a 狼妖 of class t: it matches the terrain, so the land shields it.
        int k = 24 + 2 * (w >> 28 & 3);
        arriveAt(c, () -> giveRival(c, k));
        press(FIRE);
        await("support choice", () -> screenState == 14 && me.phase == 3);
        int support = me.slots[0];
        press(FIRE);
        await("battle", () -> screenState == 10);
        assertEquals(support, me.stats[0]);
        assertEquals(180 - (support & 0xff), initiative[0]);
        assertEquals(cardTable[k], rival.stats[2]);
        // Level bits 19-21: level 0 gives a shield of 20, level 2 gives 60.
        assertEquals(20 * ((w >> 19 & 7) + 1), landShield);
        // The rival picks one of its hand cards.
        assertNotEquals(0, rival.stats[0] >> 8 & 0xff);
        assertEquals(180 - (rival.stats[0] & 0xff), initiative[2]);
    }
}
