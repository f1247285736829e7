/*
 * Drives one battle on a saved stage-2 collection, after the rival claims an empty land with an
 * unshielded card and the player challenges it. The test walks the action menu, target choice, the
 * info screen and a skill. It checks that the action mode stops at both ends and that targets move
 * between rival positions. It also checks that damage and initiative follow the packed card stats
 * and that the owner's panel keeps showing the target.
 */
package card;

import static card.CardGame.*;
import static card.GameDriver.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleTest {
    @Test
    public void menusDamageNextActorAndTheTargetPanel() {
        launch();
        // A saved collection of sixteen 小妖 (pair 2: speed 128, skill 227 aimed at the other side); next stage 2.
        for (int i = 0; i < 32; i++) {
            players[1].slots[i] = cardTable[2 + (i & 1)];
        }
        players[1].count = 15;
        openStage(2);
        CardUnit me = players[1], rival = players[2];
        int c = emptyLand(0), k = (cells[c] >> 28 & 3) == 0 ? 26 : 24;
        // Rival 2 claims c with a 狼妖 with no battle skill nor land shield.
        arriveAt(c, () -> giveRival(c, k));
        press(FIRE);
        await("support choice", () -> screenState == 14 && me.phase == 3);
        press(FIRE);
        // My support (position 0) acts first: attack, skill, flee, kept, skill, attack.
        await("my support's turn", () -> screenState == 10 && phase == 1 && attackerCode == 2);
        // The mode starts at 0 and stays between 0 and 2, so RIGHT, RIGHT, RIGHT, LEFT, LEFT gives
        // 1, 2, 2, 1, 0.
        int[] modes = new int[5], keys = { RIGHT, RIGHT, RIGHT, LEFT, LEFT };
        for (int i = 0; i < 5; i++) {
            press(keys[i]);
            modes[i] = actionMode;
        }
        assertArrayEquals(new int[] { 1, 2, 2, 1, 0 }, modes);
        pickTarget();
        // Codes read as twice the side plus the position: 2 and 3 are my positions 0 and 1, and 5
        // is the rival's position 1, whose card is stats[2]. RIGHT moves to 4, position 0.
        assertEquals(5, targetCode);
        press(RIGHT);
        assertEquals(4, targetCode);
        press(LEFT);
        assertEquals(5, targetCode);
        press(UP);
        assertEquals(20, screenState);
        press(UP);
        await("back on the target", () -> screenState == 10 && CardCanvas.step > 1);
        press('1');
        assertEquals(1, phase);
        pickTarget();
        int hp = rival.stats[2] >> 8 & 0xff;
        press(FIRE);
        // Position 0 hits for half its attack; my main (position 1, same speed) acts next.
        await("my main's turn", () -> phase == 1 && attackerCode == 3);
        assertEquals(hp - (me.stats[0] >> 16 & 0xff) / 2, rival.stats[2] >> 8 & 0xff);
        // After acting, initiative is twice 180 minus speed: speed 128 starts at 52 and becomes
        // 104.
        assertEquals(2 * (180 - (me.stats[0] & 0xff)), initiative[0]);
        press(RIGHT);
        pickTarget();
        press(RIGHT);
        int[] aimed = panel();
        press(FIRE);
        await("the skill reaching its target", () -> phase == 3 && CardCanvas.step > 30);
        assertArrayEquals("the owner's panel shows the target", aimed, panel());
    }

    private static void pickTarget() {
        press(FIRE);
        await("target choice", () -> phase == 2 && CardCanvas.step > 1);
    }

    private static int[] panel() {
        Image off = Image.createImage(176, 208);
        display.paint(off.getGraphics());
        int[] rgb = new int[79 * 31];
        // Copies the 79 by 31 block at (97, 177), with row stride 79, from a fresh 176 by 208
        // paint of the display.
        off.getRGB(rgb, 0, 79, 97, 177, 79, 31);
        return rgb;
    }
}
