/*
 * Checks CardGame's rule methods directly: the host is launched once and its loop stopped, then
 * every test reloads level 1 at stage 1, so changes to cells and units do not carry over. Cells
 * are packed ints, read here as type in bits 28 and up (class in 28-29), owner in 22-23, level in
 * 19-21, modifier in 5-7 and the guard's hand index in 8-15. Cards are pairs of ints in a unit's
 * slots. The rival tests build a hand, stand players[2] on a cell and run its aiUpdate as if it
 * followed a given screen.
 */
package card;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a stage loaded as the game loads it. */
public class RulesTest {
    /**
     * The player unit's cell after loading; cursorX is the row and cursorY the column.
     */
    static int row, col;

    @BeforeClass
    public static void host() {
        GameDriver.launch();
        // The rules are checked on their own: the main loop stops, as on exit.
        CardMidlet.canvas.requestStop();
    }

    @Before
    public void stage() {
        CardGame.stage = 1;
        CardGame.rebirthCount = 0;
        // rebirthCount is cleared before loading, and the player's start cell is read only after
        // loading.
        CardGame.loadLevel(1);
        row = CardGame.players[1].cursorX;
        col = CardGame.players[1].cursorY;
    }

    /**
     * Flat index of the player's cell, the way cells is indexed.
     */
    static int cell() {
        return row * CardCanvas.columns + col;
    }

    @Test
    public void rentDoublesPerLevelAndFollowsTheModifier() {
        int power = CardGame.getCellPower(row, col);
        // Clearing level bits 19-21 and modifier bits 5-7, then setting level 2, gives 2 squared,
        // 4 times the power: rent doubles per level.
        CardGame.cells[cell()] = CardGame.cells[cell()] & ~0x3800e0 | 2 << 19;
        assertEquals(power * 4, CardGame.calcRent(row, col));
        // Modifier 1 raises the rent by half: with power 10, 40 becomes 60.
        CardGame.cells[cell()] |= 1 << 5;
        assertEquals(power * 4 * 15 / 10, CardGame.calcRent(row, col));
        // Modifier 4 halves it: power 10 gives 20 instead of 40.
        CardGame.cells[cell()] = CardGame.cells[cell()] & ~0xe0 | 4 << 5;
        assertEquals(power * 2, CardGame.calcRent(row, col));
    }

    @Test
    public void aCardCostsNoMoreThanItsPoints() {
        // With 3 in bits 24 and up, a 3 in bits 16-23 passes and a 4 fails, so an equal value is
        // allowed.
        assertTrue(CardGame.canAfford(3 << 24 | 3 << 16));
        assertFalse(CardGame.canAfford(3 << 24 | 4 << 16));
    }

    @Test
    public void mapCardsThatNeedLandOrAnOwnerAreRefusedElsewhere() {
        // On the unowned start cell, card 7 is refused while 5 and 0 are allowed; once player 1
        // owns the cell, 7 is allowed too.
        assertFalse(CardGame.canSelectCard(row, col, 7));
        assertTrue(CardGame.canSelectCard(row, col, 5));
        assertTrue(CardGame.canSelectCard(row, col, 0));
        // The claimer is made the current player first, as during its own turn.
        CardGame.currentPlayer = 1;
        CardGame.claimLand(CardGame.players[1], row, col, new int[] { CardGame.cardTable[0], CardGame.cardTable[1] });
        assertTrue(CardGame.canSelectCard(row, col, 7));
        // spawnCells holds flat indices; the first one is split back into row and column. On it,
        // card 5 is refused and card 1 allowed.
        int special = CardGame.spawnCells[0];
        int r = special / CardCanvas.columns, c = special % CardCanvas.columns;
        assertFalse(CardGame.canSelectCard(r, c, 5));
        assertTrue(CardGame.canSelectCard(r, c, 1));
    }

    @Test
    public void savedDeckAndStageComeBack() {
        CardUnit p = CardGame.players[1];
        int count = p.count;
        long[] deck = deck(p, count);
        // Argument 0 saves and 1 loads; loading a save made at stage 1 gives stage 2.
        CardGame.saveLoadRecords(0);
        // A fresh unit replaces the old one, so the count and deck can only come back from the
        // store.
        CardGame.players[1] = p = new CardUnit(1);
        CardGame.saveLoadRecords(1);
        assertEquals(2, CardGame.stage);
        assertEquals(count, p.count);
        assertArrayEquals(deck, deck(p, count));
    }

    @Test
    public void theNextActorSkipsAFallenCard() {
        CardUnit me = CardGame.players[1], rival = CardGame.players[2];
        Arrays.fill(me.stats, 0);
        Arrays.fill(rival.stats, 0);
        me.stats[0] = me.stats[2] = rival.stats[0] = 50 << 8;
        // The owner's land card starts at 0 hit points, as a rival's failed capture can leave it.
        rival.stats[2] = 0;
        CardGame.initiative = new int[] { 100, 90, 80, 10 };
        // 2 << 1 | 0, that is 4, encodes player 2 and slot 0: the rival's card with 50 hit points
        // acts, not its slot-1 card at 0.
        assertEquals(2 << 1 | 0, CardGame.pickNextActor(1, 2));
    }

    /** A rival's turn, as screen 21 runs it after screen s. */
    static void rivalAt(int c, int s) {
        // c is a flat index, so the division gives the row and the remainder gives the column.
        CardUnit rival = CardGame.players[2];
        rival.cursorX = c / CardCanvas.columns;
        rival.cursorY = c % CardCanvas.columns;
        CardGame.currentPlayer = 2;
        CardGame.previousScreen = s;
        rival.aiUpdate();
    }

    /** A card of class k (bits 28-29, matched against the terrain), with 100 hit points. */
    static int[] card(int k) {
        // Bits 8-15 of the first word hold 100, the hit points; the second word is the same for
        // every class.
        return new int[] { k << 28 | 100 << 8, 50 << 24 | 0x80 };
    }

    /** Entries 0 to n - 1 of u's hand (the last is the pay or leave entry): card at in m, other elsewhere. */
    static void hand(CardUnit u, int n, int[] other, int m, int[] at) {
        // Slots are read as two ints per entry: entry i sits at 2i and 2i + 1.
        u.cardCount = n;
        for (int i = 0; i < n; i++) {
            int[] w = i == m ? at : other;
            u.slots[2 * i] = w[0];
            u.slots[2 * i + 1] = w[1];
        }
    }

    @Test
    public void aRivalClaimsAndSwapsWithACardOfTheTerrain() {
        CardUnit rival = CardGame.players[2];
        // t is the cell's class, bits 28-29; t + 1 & 3 is always another class, so only the card
        // at index 1 matches the terrain.
        int f = GameDriver.emptyLand(0), t = CardGame.cells[f] >> 28 & 3;
        int[] match = card(t), other = card(t + 1 & 3);
        // Free land: of three cards, the middle one is of the terrain.
        hand(rival, 4, other, 1, match);
        // Phase 2 after screen 14, with no rent due: the rival may claim the free land.
        rival.phase = 2;
        CardGame.mustPayRent = false;
        rivalAt(f, 14);
        // The cell now shows owner 2, and its bits 8-15 index the rival's hand entry that holds
        // the matching card.
        assertEquals(2, CardGame.cells[f] >> 22 & 3);
        assertEquals(match[0], rival.slots[2 * (CardGame.cells[f] >> 8 & 0xff)]);
        // Its own land holds a card of another class: the hand card of the terrain goes there.
        int o = GameDriver.emptyLand(f + 1), u = CardGame.cells[o] >> 28 & 3, m = u == 0 ? 1 : 0;
        int[] land = card(u + 1 & 3);
        CardGame.currentPlayer = 2;
        CardGame.claimLand(rival, o / CardCanvas.columns, o % CardCanvas.columns, land);
        hand(rival, 4, land, m, card(u));
        rivalAt(o, 17);
        // After screen 17, the guard card on o is of class u.
        assertEquals(u, rival.slots[2 * (CardGame.cells[o] >> 8 & 0xff)] >> 28 & 3);
        // A swap: the land's former card now sits where the terrain card was in the hand.
        assertEquals(land[0], rival.slots[2 * m]);
    }

    @Test
    public void aRivalWithItsWholeDeckInHandAndNoMapCardRolls() {
        CardUnit rival = CardGame.players[2];
        // Four cards, none a map card, are the whole deck; the exit box is the empty pair past it.
        rival.count = 3;
        // count 3 is the last deck index, so the deck is four cards; entries 0-3 get card(0) and
        // entry 4 a zero pair.
        hand(rival, 5, card(0), 4, new int[2]);
        int[] slots = rival.slots.clone();
        rival.phase = 1;
        rivalAt(cell(), 14);
        // Screen 13 and phase 2 show the rival went on to walk, and the unchanged slots show it
        // played and discarded nothing.
        assertEquals(13, CardGame.screenState);
        assertEquals(2, rival.phase);
        assertArrayEquals(slots, rival.slots);
    }

    @Test
    public void aRivalWithNoCardPaysTheToll() {
        CardUnit me = CardGame.players[1], rival = CardGame.players[2];
        CardGame.currentPlayer = 1;
        CardGame.claimLand(me, row, col, card(0));
        // An empty hand; the index an earlier turn chose is still set.
        rival.cardCount = 1;
        // cardCount 1 leaves only the pay or leave entry, so index 2 lies outside the hand.
        rival.selectedIndex = 2;
        rival.phase = 2;
        CardGame.mustPayRent = true;
        int gold = rival.gold, rent = CardGame.calcRent(row, col);
        rivalAt(cell(), 14);
        // The rent read before the turn is the amount taken; the message joins the rival's name, a
        // fixed word and the rent.
        assertEquals(gold - rent, rival.gold);
        assertEquals(rival.ownerName + "交费" + rent, CardGame.message);
    }

    @Test
    public void aRivalFightsTheGuardOfItsLandWithTheCardItChose() {
        CardUnit guards = CardGame.players[0], rival = CardGame.players[2];
        int g = GameDriver.guarded(0), slot = CardGame.cells[g] >> 8 & 0xff;
        // Values: other guards 357, this guard 80, the rival's first card 202, its others 0. The
        // rival takes the land whatever the die says.
        for (int k = 0; k < guards.slots.length; k += 2) {
            // The guard's own slot gets 1 in bits 8-15 and 80 in bits 16-23; every other guard
            // slot is filled with high values.
            guards.slots[k] = k == 2 * slot ? 1 << 8 : 0xffffff;
            guards.slots[k + 1] = k == 2 * slot ? 80 << 16 : 0xffff0080;
        }
        for (int k = 0; k <= rival.count; k++) {
            rival.slots[2 * k] = k == 0 ? 0xffffff : 1 << 8;
            rival.slots[2 * k + 1] = k == 0 ? 0xff640080 : 0;
        }
        rival.phase = 2;
        CardGame.mustPayRent = true;
        rivalAt(g, 14);
        assertEquals(rival.ownerName + "土地掠夺", CardGame.message);
        assertEquals(2, CardGame.cells[g] >> 22 & 3);
    }

    @Test
    public void aRivalSkillTargetsWhicheverSlotQualifies() {
        CardUnit me = CardGame.players[1], rival = CardGame.players[2];
        // Player 1 is the human side and player 2 the enemy; the attacker code 2 << 1 | 1 is the
        // rival's slot-1 card, whose action skillTarget sets.
        CardGame.humanIndex = 1;
        CardGame.enemyIndex = 2;
        CardGame.attackerCode = 2 << 1 | 1;
        CardGame.phase = 2;
        // 0xc3 aims at the other side's card of rarity 1, here in slot 1.
        me.stats[0] = 50 << 8;
        me.stats[2] = 1 << 30 | 50 << 8;
        // 1 << 1 | 1 is player 1, slot 1, the card marked with bit 30.
        assertEquals(1 << 1 | 1, skillTarget(0xc3));
        // 0x86 aims at its own card at 40 hit points or fewer, here in slot 0.
        rival.stats[0] = 40 << 8;
        rival.stats[2] = 90 << 8;
        assertEquals(2 << 1 | 0, skillTarget(0x86));
    }

    /** The rival's slot-1 card picks the target of its skill (action) on the target screen; the skill stays chosen. */
    static int skillTarget(int action) {
        // stats[3] is the second word of the rival's slot-1 entry, where the action goes;
        // actionMode 1 and step 1 put the target screen at its first step.
        CardGame.players[2].stats[3] = action;
        CardGame.actionMode = 1;
        CardCanvas.step = 1;
        rivalAt(cell(), 10);
        assertEquals(1, CardGame.actionMode);
        return CardGame.targetCode;
    }

    static long[] deck(CardUnit p, int count) {
        long[] d = new long[count + 1];
        for (int i = 0; i <= count; i++) {
            // Each pair becomes one long with the first word high; the mask stops the second
            // word's sign from filling the high half.
            d[i] = (long) p.slots[2 * i] << 32 | p.slots[2 * i + 1] & 0xffffffffL;
        }
        // Sorted so that two decks compare equal whatever their order.
        Arrays.sort(d);
        return d;
    }

    @Test
    public void deathChecksEndTheStage() {
        assertFalse(CardGame.checkAnyDeath());
        CardGame.players[2].gold = 0;
        // Gold 0 ends the stage, with the rival as deadPlayer and screen 8.
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(2, CardGame.deadPlayer);
        assertEquals(8, CardGame.screenState);
        CardGame.players[2].gold = 100;
        // The rival holding targetLands lands makes the player, 1, the loser; the player holding
        // them gives -1. Each condition is undone before the next one is set.
        CardGame.players[2].landCount = CardGame.targetLands;
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(1, CardGame.deadPlayer);
        CardGame.players[2].landCount = 0;
        CardGame.players[1].landCount = CardGame.targetLands;
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(-1, CardGame.deadPlayer);
        CardGame.players[1].landCount = 0;
        // count -1 with an empty first pair is a player with no cards left, and player 1 loses.
        CardGame.players[1].count = -1;
        CardGame.players[1].slots[0] = CardGame.players[1].slots[1] = 0;
        assertTrue(CardGame.checkAnyDeath());
        assertEquals(1, CardGame.deadPlayer);
    }
}
