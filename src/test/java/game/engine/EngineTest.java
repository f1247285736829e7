/*
 * Checks engine parts on their own after launching the host once: the bounded event queue, event
 * packing through a canvas, key mapping, the clamped view, animation playback and sprite sheet
 * frames.
 */
package game.engine;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

import card.CardCanvas;
import card.GameDriver;

public class EngineTest {
    @BeforeClass
    public static void host() {
        GameDriver.launch();
    }

    @Test
    public void eventQueueKeepsOrderDropsWhenFullAndWraps() {
        // Capacity 2: a third offer is refused, a poll frees room, order stays first in first out
        // across the wrap, and a poll on an empty queue gives 0.
        EventQueue q = new EventQueue(2);
        assertTrue(q.offer(1));
        assertTrue(q.offer(2));
        assertFalse(q.offer(3));
        assertEquals(1, q.poll());
        assertTrue(q.offer(4));
        assertEquals(2, q.poll());
        assertEquals(4, q.poll());
        assertEquals(0, q.poll());
    }

    @Test
    public void pumpedEventsComeBackWithNegativeCoordinates() {
        final int[] seen = new int[3];
        CardCanvas c = new CardCanvas() {
            public int handleEvent(int id, int p1, int p2, Object source) {
                seen[0] = id;
                seen[1] = p1;
                seen[2] = p2;
                return 0;
            }
        };
        c.events = new EventQueue(4);
        // makeEvent packs the id and two coordinates into one queue value, and pumpEvents hands
        // them to handleEvent; the negative -5 and -7 must come back as they went in.
        c.events.offer(c.makeEvent(3, -5, 300));
        c.pumpEvents();
        assertArrayEquals(new int[] { 3, -5, 300 }, seen);
        c.events.offer(c.makeEvent(5, 40, -7));
        c.pumpEvents();
        assertArrayEquals(new int[] { 5, 40, -7 }, seen);
    }

    @Test
    public void mapKeyTakesDigitsSoftKeysAndGameActions() {
        CardCanvas c = new CardCanvas();
        // Digit 6 and RIGHT give 0, DOWN gives 3 and FIRE 4, '#' and SOFT_RIGHT give 7 and
        // SOFT_LEFT 8; a key with no mapping, such as '9', comes back unchanged.
        assertEquals(0, c.mapKey('6'));
        assertEquals(0, c.mapKey(GameDriver.RIGHT));
        assertEquals(3, c.mapKey(GameDriver.DOWN));
        assertEquals(4, c.mapKey(GameDriver.FIRE));
        assertEquals(7, c.mapKey('#'));
        assertEquals(7, c.mapKey(GameDriver.SOFT_RIGHT));
        assertEquals(8, c.mapKey(GameDriver.SOFT_LEFT));
        assertEquals('9', c.mapKey('9'));
    }

    @Test
    public void clampedViewStaysInBoundsAndStepsByGrid() {
        ClampedContainer v = new ClampedContainer();
        v.setBounds(0, 0, 1000, 1000);
        v.setSize(176, 208);
        // A 176 by 208 view inside 1000 by 1000 bounds: centring at 995 would overrun, so x clamps
        // to 1000 - 176 = 824 and y to 1000 - 208 = 792.
        v.alignRect(990, 990, 10, 10, Graphics.HCENTER);
        assertEquals(824, v.getX());
        assertEquals(792, v.getY());
        // A rect left of the bounds clamps both coordinates to 0.
        v.alignRect(-50, 20, 10, 10, Graphics.HCENTER);
        assertEquals(0, v.getX());
        assertEquals(0, v.getY());
        v.setGridStep(8);
        v.alignRect(500, 500, 10, 10, Graphics.HCENTER);
        assertEquals(8, v.getX());
        assertEquals(8, v.getY());
        v.setBounds(0, 0, 100, 1000);
        // Bounds 100 wide are narrower than the 176 view, so x becomes (100 - 176) / 2 = -38,
        // centring the bounds in the view.
        assertEquals(-38, v.getX());
    }

    @Test
    public void animationAdvancesMovesAndFinishesOnce() {
        final int[] finished = new int[1];
        Animation a = new Animation();
        a.setListener(new EventListener() {
            public int handleEvent(int id, int p1, int p2, Object source) {
                // finished[0] sums the ids the listener receives, which must total 9 by the
                // finish.
                finished[0] += id;
                return 0;
            }
        });
        a.setSequence(new int[] { (2 << 16) | 1, 3, 0, 2, 0 });
        a.advance(4);
        assertEquals(3, a.cursor);
        assertEquals(1, a.tick);
        a.reset();
        for (int i = 0; i < 4; i++) {
            a.update(0);
        }
        assertFalse(a.isFinished());
        assertEquals(4, a.getX());
        assertEquals(8, a.getY());
        a.update(0);
        a.update(0);
        assertTrue(a.isFinished());
        assertEquals(9, finished[0]);
        assertEquals(4, a.getX());
        // A negative speed plays backward, from the last pair to the first.
        a.setSpeed(-1);
        a.reset();
        a.update(0);
        assertEquals(1, a.cursor);
    }

    @Test
    public void unitSheetIsAGridOfEightFrames() {
        SpriteSheet s = new SpriteSheet(GameCanvas.loadImage("a1.png"), 18, 25);
        assertEquals(8, s.getFrameCount());
        // The region packs x, y, width and height into 16-bit fields, high field first: frame 3 is
        // at 18, 25 and measures 18 by 25.
        assertEquals((18L << 48) | (25L << 32) | (18L << 16) | 25L, s.getRegion(3));
        // A negative size takes the frames from the offset to the end.
        assertEquals(1, new SpriteSheet(null, new short[8], 1, -1).getFrameCount());
    }
}
