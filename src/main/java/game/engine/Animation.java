/*
 * Plays frame sequences packed into int arrays over the items held by ContentNode. play picks a
 * sequence, reads its leading motion word into offsetX and offsetY and resets the cursor. Each
 * update advances the cursor by speed ticks, then moves the node by those offsets, or restarts
 * when looping, or marks it finished and fires event 9. paintSelf decodes the current frame pair
 * into an item, a frame index and a draw offset.
 */
package game.engine;

import javax.microedition.lcdui.Graphics;

/**
 * An animation consists of a sequence (or set of sequences) of frames with
 * frame association IDs. Intended for use with a single frame container
 * (Image, SpriteSheet or a multi-Image list)
 */
public class Animation
    extends ContentNode {
    /**
     * Added to the node's position on each update that leaves the animation running.
     */
    public int offsetX, offsetY;

    /**
     * In each sequence, element 0 is the motion word, followed by pairs of frame word and offset
     * word starting at index 1.
     */
    protected int[][] sequences;

    protected int sequenceIndex;
    protected boolean loop;
    protected int[] currentSequence;

    protected int speed;
    /**
     * Index of the frame word of the current pair; paintSelf reads cursor and cursor + 1.
     */
    protected int cursor;
    /**
     * Ticks spent in the current frame; advance keeps it in [0, duration).
     */
    protected int tick;

    protected boolean finished;
    protected boolean paused;

    public void setSequence(int[] sequence) {
        sequences = new int[1][];
        sequences[0] = sequence;
        play(0, false);
    }

    public void setSequences(int[][] sequences) {
        this.sequences = sequences;
        play(0, false);
    }

    public void play(int idx, boolean loop) {
        if (sequences == null) {
            return;
        }

        // play resets speed to 1, so reset below always starts at index 1; a reverse speed must be
        // set after play.
        speed = 1;

        sequenceIndex = idx;
        this.loop = loop;
        currentSequence = sequences[idx];

        // Extract offsets from the first element of the sequence
        offsetX = (short)(currentSequence[0] & 0xffff);
        // Low 16 bits are signed X and high 16 bits signed Y; for 0x0002FFFF, offsetX = -1 and
        // offsetY = 2.
        offsetY = (short)((currentSequence[0] >> 16) & 0xffff);

        reset();
    }

    public int getFrameOffsetX() {
        // The left shift followed by an arithmetic right shift sign-extends the low 16 bits,
        // matching offsetX.
        return (currentSequence[0] << 16) >> 16;
    }

    public int getFrameOffsetY() {
        return currentSequence[0] >> 16;
    }

    public boolean isFinished() {
        return finished;
    }

    protected void notifyFinished(int sequence) {
        if (listener != null) {
            listener.handleEvent(9, sequence, 0, this);
        }
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void update(long time) {
        if (paused) {
            return;
        }

        // Pausing also skips super.update, so children stop updating too.
        super.update(time);

        if (!finished && currentSequence != null) {
            if (!advance(speed)) {
                if (!loop) {
                    finished = true;
                    notifyFinished(sequenceIndex);
                    return;
                }
                // Restarting sets tick to 0, which drops any ticks left over past the last frame.
                reset();
            }
            // Applied once per update, not scaled by speed, and skipped on the update that
            // finishes.
            move(offsetX, offsetY);
        }
    }

    /**
     * With durations 3 and 2 at cursors 1 and 3 (length 5) and tick 2, advance(1) gives tick 3 ≥
     * 3, so the cursor moves to 3 with tick 0; two more ticks reach the end and return false.
     */
    public boolean advance(int ticks) {
        boolean forward = true;
        if (ticks < 0) {
            forward = false;
            ticks = -ticks;
        }
        tick += forward ? ticks : -ticks;

        // The low 12 bits of a frame word are its duration in ticks.
        int time = (currentSequence[cursor] & 0xfff);
        while (tick < 0 || tick >= time) {
            if (forward) {
                if (cursor < currentSequence.length - 2) {
                    cursor += 2;
                    tick -= time;
                    time = (currentSequence[cursor] & 0xfff);
                } else {
                    return false;
                }
            } else {
                if (cursor > 1) {
                    cursor -= 2;
                    time = (currentSequence[cursor] & 0xfff);
                    tick += time;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public void reset() {
        tick = 0;
        finished = false;
        if (speed >= 0) {
            cursor = 1;
        } else {
            cursor = currentSequence.length - 2;
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    protected void paintSelf(Graphics g) throws NullPointerException {
        if (items == null) {
            return;
        }

        int frameData = 0;
        int offsetData = 0;
        if (currentSequence != null) {
            frameData = currentSequence[cursor];
            offsetData = currentSequence[cursor + 1];
            // Low 12 bits are signed X and bits 12–23 signed Y; Container.paint restores the
            // translation after paintSelf.
            g.translate( (offsetData << 20) >> 20,
                        (offsetData << 8) >> 20);
        }

        // Bits 12–19 select the item, with 0xff meaning nothing is drawn, and bits 20–29 give the
        // frame index.
        int itemIdx = (frameData >> 12) & 0xff;
        if (itemIdx != 0xff) {
            Object item = items[itemIdx];
            int frame = (frameData >> 20) & 0x3ff;
            drawItem(g, item, frame);
        }
    }
}
