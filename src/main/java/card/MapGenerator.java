/*
 * Builds a card-game board as a width by height grid of packed int cells, either read whole from
 * the map resource chosen by id or generated from the shape, group, chance, count and event
 * settings that loadMap reads. Generation places rectangular shape outlines at random origins. The
 * first groupCount shapes must stay apart, and each one seeds its own group. Later shapes must
 * touch exactly one group and are merged into it through tryPlace. The finished outline grid then
 * passes through initTiles, buildSlots, placeMarks, assignAllTypes and assignEvents in that order,
 * each step relying on state the previous one set, and cards are copied from CardGame.cardTable
 * into CardGame.players slots through sideCursors.
 */
package card;

import game.engine.GameCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * All state lives in public fields shared between the steps, so loadMap must run first: it sets
 * width, height and every setting that generate reads.
 */
public class MapGenerator {
    public final boolean verbose = false;
    /**
     * The top nibble of a cell is its kind: 8 to 11 mark tiles (high bit set, which the code tests
     * with >>> 31), 1 to 6 are the types markCells writes, and 7 marks the non-tile cells
     * placeMarks sets.
     */
    public final int typeNone = 0x00000000;
    public final int typeEight = 0x80000000;
    public final int typeOne = 0x10000000;
    public final int typeTwo = 0x20000000;
    public final int typeThree = 0x30000000;
    public final int typeFour = 0x40000000;
    public final int typeFive = 0x50000000;
    public final int typeSix = 0x60000000;
    public final int flagOccupiedMin = 0x80000000;
    public final int typeNine = 0x90000000;
    public final int typeTen = 0xa0000000;
    public final int typeEleven = 0xb0000000;
    /**
     * Bits 24 to 27 record which orthogonal neighbours are tiles; initTiles sets them.
     */
    public final int neighborRight = 0x01000000;
    public final int neighborUp = 0x02000000;
    public final int neighborLeft = 0x04000000;
    public final int neighborDown = 0x08000000;
    public final int emptyTile = 0x70000000;
    public final int markedTile = 0x70000001;
    public final int blockedTile = 0x70000000;
    public final byte defaultValue = 1;
    public final int fillLimit = 45;
    public final int shapeSize = 5;
    public final int maxCells = 20;
    /**
     * Number of tiles counted by initTiles; it is also the length of each group's block in
     * slotCells.
     */
    public int tileCount = 0;
    /**
     * Next slot pair per player in CardGame.players: player 0 counts up from 1, and players 1 to 3
     * count down from 127, as reset by loadMap.
     */
    public int[] sideCursors = new int[4];
    /**
     * Origin cell index of each shape, indexed by shape number.
     */
    public int[] placements;
    /**
     * Twice the number of the shape being placed, so shapeSizes[shapeIndex] is its width and
     * shapeSizes[shapeIndex + 1] is its height.
     */
    public int shapeIndex;
    /**
     * Ten entries per group listing its shape numbers, with -1 where an entry is free.
     */
    public int[] groupSlots;
    public int attempts;
    public final int maxAttempts = 2000;
    /**
     * Per-group lists of tile cell indices: group g's cells start at g * tileCount, and
     * slotCounts[g] of them are filled.
     */
    public int[] slotCells;
    public int[] slotCounts;
    public int eventIndex;
    public boolean openEdges;
    /**
     * maxCell and minCell hold the group-0 tiles with the largest and smallest col + row; they
     * receive the first two type-one cells.
     */
    public int maxCell;
    public int minCell;
    /**
     * Tiles not yet given a type by markCells; a prebuilt map reads this value directly.
     */
    public int remaining;
    public int[] grid;
    /**
     * Width and height of each shape, stored in pairs.
     */
    public int[] shapeSizes;
    public byte mapFlags;
    public byte width;
    public byte height;
    public byte compressed;
    public byte theme;
    public byte groupCount;
    public byte chanceA;
    public byte chanceB;
    public byte chanceC;
    public byte typeOneCount;
    public byte typeTwoCount;
    public byte typeThreeCount;
    public byte typeFourCount;
    public byte typeFiveCount;
    public byte shapeCount;
    public byte eventCount;
    public byte reserved1;
    public byte reserved2;
    public byte reserved3;
    public byte reserved4;
    public int[] typeOneCells;
    public int[] specialCells;
    public int[] events;

    /**
     * Each group owns ten entries starting at group * 10. When all ten are taken the shape is
     * not recorded, and later overlap checks for that group ignore it.
     */
    public void registerSlot(int group, int shapeId) {
        for (int idx = 0; idx < 10; idx++) {
            if (groupSlots[group * 10 + idx] < 0) {
                groupSlots[group * 10 + idx] = shapeId;
                return;
            }
        }
    }

    /**
     * Draws the current shape's outline at originIdx into a copy of the grid, tagged with
     * groupArg. The copy is committed only if few outline cells overlap existing cells and no
     * outline cell completes a filled 2x2 block; on false the real grid is left untouched.
     */
    public boolean tryPlace(int originIdx, int groupArg) {
        int overlapCount = 0;
        int colStart = originIdx % width;
        int rowStart = originIdx / width;
        // bottom is the row offset of the last outline row, and scanRow is the index of that row's
        // first cell.
        int bottom = shapeSizes[shapeIndex + 1] - 1;
        int scanRow = originIdx + width * bottom;
        // Working on a copy lets every rejection return without undoing earlier writes.
        int[] gridCopy = new int[grid.length];
        System.arraycopy(grid, 0, gridCopy, 0, grid.length);
        for (int col = 0; col < shapeSizes[shapeIndex]; col++) {
            if (gridCopy[col + originIdx] != 0) overlapCount++;
            // For a one-row shape the bottom row is the top row, so those cells are not counted
            // twice.
            if (gridCopy[col + scanRow] != 0 && 0 != bottom) overlapCount++;
            gridCopy[col + scanRow] = gridCopy[col + originIdx] = 0x80000000 | groupArg;
        }
        // Middle rows get only their first and last column.
        for (int row = 1; row < shapeSizes[shapeIndex + 1] - 1; row++) {
            int indexX = (row + rowStart) * width + colStart;
            if (gridCopy[indexX] != 0) overlapCount++;
            // A one-column shape has the same left and right cell, so the right one is not counted
            // a second time.
            if (gridCopy[indexX + shapeSizes[shapeIndex] - 1] != 0 && shapeSizes[shapeIndex] - 1 != 0) overlapCount++;
            gridCopy[indexX] = gridCopy[indexX + shapeSizes[shapeIndex] - 1] = 0x80000000 | groupArg;
        }
        // borderCells is the number of distinct outline cells. A 4x3 shape gives 4*2 + 3*2 - 4 =
        // 10, so it is rejected from 5 overlaps upward (500 > 450) and kept at 4.
        int borderCells = shapeSizes[shapeIndex] == 1 ? shapeSizes[shapeIndex + 1] : (shapeSizes[shapeIndex + 1] == 1 ? shapeSizes[shapeIndex] : shapeSizes[shapeIndex] * 2 + shapeSizes[shapeIndex + 1] * 2 - 4);
        // Reject when more than 45% of the border overlaps existing tiles
        if (overlapCount * 100 > borderCells * 45) return false;
        // Any filled cell inside the outline is cleared, so a shape that overlaps an existing one
        // opens into a single joined area instead of leaving interior walls.
        for (int col = 1; col < shapeSizes[shapeIndex] - 1; col++) {
            for (int row = 1; row < shapeSizes[shapeIndex + 1] - 1; row++) {
                if (gridCopy[cellIndex(colStart + col, rowStart + row)] != 0) gridCopy[cellIndex(colStart + col, rowStart + row)] = 0;
            }
        }
        // Each outline cell is tested for a completed 2x2 block of non-zero cells, which a placed
        // outline must never form.
        for (int col = 0; col < shapeSizes[shapeIndex]; col++) {
            if (hasBlock(col + originIdx, gridCopy) || hasBlock(col + originIdx + width * (shapeSizes[shapeIndex + 1] - 1), gridCopy)) return false;
        }
        for (int row = 1; row < shapeSizes[shapeIndex + 1] - 1; row++) {
            int indexY = (row + rowStart) * width + colStart;
            if (hasBlock(indexY, gridCopy) || hasBlock(indexY + shapeSizes[shapeIndex] - 1, gridCopy)) return false;
        }
        grid = gridCopy;
        return true;
    }

    /**
     * Runs the whole generation from an empty grid, using width, height, groupCount, shapeSizes
     * and the counts and events set by loadMap.
     */
    public void generate() {
        grid = new int[width * height];
        placements = new int[shapeCount];
        shapeIndex = 0;
        tileCount = 0;
        // Every group slot starts at -1, which marks it free for registerSlot and ends the scan in
        // overlapsShape.
        groupSlots = new int[groupCount * 10];
        for (int idx = 0; idx < groupSlots.length; idx++) {
            groupSlots[idx] = -1;
        }
        eventIndex = 0;
        // The value 999 makes the first group-0 tile replace minCell in initTiles.
        minCell = 999;
        maxCell = 0;
        attempts = 0;
        // Restarts from scratch after 2000 failed placement attempts
        do {
            // Once there is one shape per group (groupCount << 1, because each shape takes two
            // shapeSizes entries), the remaining shapes are attached to groups.
            if (shapeIndex >= groupCount << 1) {
                while (shapeIndex < shapeSizes.length) {
                    int origin = GameCanvas.random(0, grid.length);
                    int hits = 0;
                    int lastSlot = -1;
                    // Counts the groups whose shapes the new shape would touch; the origin is
                    // accepted only when exactly one group is touched, so two groups are never
                    // joined.
                    for (int slot = 0; slot < groupCount; slot++) {
                        if (!overlapsShape(origin, slot)) continue;
                        // With openEdges, touching the last group rejects the origin, so that
                        // group keeps only its seed shape.
                        if (openEdges && slot == groupCount - 1) {
                            hits = 0;
                            break;
                        }
                        hits++;
                        lastSlot = slot;
                    }
                    if (hits == 1 && !exceedsBounds(origin) && tryPlace(origin, lastSlot)) {
                        // shapeIndex >> 1 is the shape number; its origin is stored and the shape
                        // is listed under the group it joined.
                        placements[shapeIndex >> 1] = origin;
                        registerSlot(lastSlot, shapeIndex >> 1);
                        shapeIndex += 2;
                    }
                    attempts++;
                    if (attempts > 2000) {
                        // The recursive call starts over with fresh arrays, and the return stops
                        // this call from going on with the old state.
                        generate();
                        return;
                    }
                }
                // These steps run only after every shape is placed, and their order matters:
                // buildSlots needs tileCount from initTiles, and markCells and assignEvent pick
                // their cells from slotCells.
                initTiles();
                buildSlots();
                placeMarks();
                assignAllTypes();
                assignEvents();
                return;
            }
            int origin = GameCanvas.random(0, grid.length);
            // A seed shape must leave the last column and row free and must not touch any shape
            // placed so far (group 4 means all shapes).
            if (!exceedsBounds(origin) && !overlapsShape(origin, 4)) {
                int shapeId = shapeIndex >> 1;
                placeBorder(origin, shapeId);
                placements[shapeId] = origin;
                // A seed shape's number is also its group number, and it is stored in that group's
                // first slot.
                groupSlots[shapeId * 10] = shapeId;
                shapeIndex += 2;
            }
            attempts++;
            if (attempts > 2000) {
                generate();
                return;
            }
        } while (true);
    }

    // Converts a packed card code into an index into CardGame.cardTable
    public int decodePosition(int eventCode) {
        // Bits 4-5 pick a block of 40, bits 6-7 add 0, 2, 4 or 6, and the low nibble adds
        // multiples of 8. The result is always even, and callers read the pair at decoded and
        // decoded + 1; for example, 0x25 gives 2*40 + 0 + 5*8 = 120.
        int cardCol = (eventCode >> 4 & 3) * 40;
        int cardRow = (eventCode >> 5 & 6) + (eventCode & 15) * 8;
        return cardCol + cardRow;
    }

    /**
     * Reads map mapId and then either restores a prebuilt board or stores the generation settings
     * and calls generate.
     */
    public void loadMap(int mapId) {
        int[] cardCount = new int[4];
        // The card cursors are reset before any card is copied.
        sideCursors[0] = 1;
        sideCursors[3] = sideCursors[2] = sideCursors[1] = 127;
        InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/res/map_").append(mapId).append(".dat").toString());
        DataInputStream reader = new DataInputStream(stream);
        try {
            byte info = reader.readByte();
            // First byte: bits 5-7 become mapFlags bits 2-4, and the low five bits give the width,
            // so width is 0 to 31.
            mapFlags = (byte) (info >> 3 & 28);
            width = (byte) (info & 31);
            info = reader.readByte();
            // Second byte: bit 7 is the theme, bits 5-6 fill mapFlags bits 0-1, and the low five
            // bits give the height.
            theme = (byte) (info >> 7 & 1);
            mapFlags |= (byte) (info >> 5 & 3);
            height = (byte) (info & 31);
            compressed = (byte) (reader.readByte() & 1);
            if (compressed == 1) {
                // Prebuilt map: card hands, special cells and the whole grid follow
                remaining = reader.readByte();
                byte packedHead = reader.readByte();
                for (int player = 0; player < 4; player++) {
                    // Two bits per player, with player 0 in the top pair: the shift is 6 - 2 *
                    // player, then & 3, giving up to three cards each.
                    cardCount[player] = packedHead >> 6 - (player << 1) & 3;
                    for (int ptr = 0; ptr < cardCount[player]; ptr++) {
                        int decoded = decodePosition(reader.readByte());
                        CardGame.players[player].slots[sideCursors[player] << 1] = CardGame.cardTable[decoded];
                        CardGame.players[player].slots[(sideCursors[player] << 1) + 1] = CardGame.cardTable[decoded + 1];
                        // Player 0's cursor moves up and the other players' cursors move down, the
                        // same way as in assignSideTiles.
                        sideCursors[player] += player == 0 ? 1 : -1;
                    }
                }
                byte specCounts = reader.readByte();
                // The low two bits count type-one cells, and bits 2-5 count special cells.
                byte c0 = (byte) (specCounts & 3);
                byte c5 = (byte) (specCounts >> 2 & 15);
                typeOneCells = new int[c0];
                specialCells = new int[c5];
                int cell = 0;
                while (cell < c0) {
                    typeOneCells[cell] = reader.readInt();
                    cell++;
                }
                cell = 0;
                while (cell < c5) {
                    specialCells[cell] = reader.readInt();
                    cell++;
                }
                // The grid follows as width * height ints, stored as they are read.
                grid = new int[width * height];
                cell = 0;
                while (cell < grid.length) {
                    grid[cell] = reader.readInt();
                    cell++;
                }
                reader.close();
                return;
            }
            byte settings = reader.readByte();
            // openEdges is on when bit 6 is clear. groupCount has two bits, so there are at most
            // three groups, which keeps every group number within the two low bits a cell stores.
            openEdges = (settings & 64) == 0;
            groupCount = (byte) (settings >> 4 & 3);
            // chanceA, chanceB and chanceC are cumulative thresholds that initTiles compares
            // against a single random roll.
            chanceA = (byte) (settings & 15);
            byte chances = reader.readByte();
            chanceB = (byte) (chances >> 4 & 15);
            chanceC = (byte) (chances & 15);
            byte caps = reader.readByte();
            typeOneCount = (byte) (caps >> 6 & 3);
            typeTwoCount = (byte) (caps >> 4 & 3);
            typeThreeCount = (byte) (caps >> 2 & 3);
            typeFourCount = (byte) (caps & 3);
            typeFiveCount = (byte) (reader.readByte() & 3);
            caps = reader.readByte();
            shapeCount = (byte) (caps >> 4 & 15);
            eventCount = (byte) (caps & 15);
            // Each shape takes one byte, with width in the high nibble and height in the low
            // nibble, stored as two entries.
            shapeSizes = new int[shapeCount << 1];
            int sizeIdx = 0;
            while (sizeIdx < shapeCount) {
                caps = reader.readByte();
                shapeSizes[sizeIdx * 2] = (byte) (caps >> 4 & 15);
                shapeSizes[sizeIdx * 2 + 1] = (byte) (caps & 15);
                sizeIdx++;
            }
            typeOneCells = new int[typeOneCount];
            specialCells = new int[typeFiveCount];
            events = new int[eventCount];
            int evIdx = 0;
            while (evIdx < events.length) {
                // Events are 16-bit codes: bits 10 and up name the player side, bits 6-11 feed
                // assignEvent, and the low byte is passed through decodePosition.
                events[evIdx] = reader.readShort();
                evIdx++;
            }
            reader.close();
            generate();
            return;
        } catch (IOException e) {
            try {
                reader.close();
                stream.close();
            } catch (Exception ignored) {
            }
            return;
        }
    }

    /**
     * Sorts tile cells into slotCells by their low two bits. Each group gets a block of tileCount
     * entries, which is enough even if every tile is in one group, so this must run after
     * initTiles has counted the tiles.
     */
    public void buildSlots() {
        slotCells = new int[groupCount * tileCount];
        slotCounts = new int[groupCount];
        for (int cellIdx = 0; cellIdx < grid.length; cellIdx++) {
            if (grid[cellIdx] >>> 31 == 1) {
                // slotCounts[g]++ both places the cell and advances that group's count.
                slotCells[(grid[cellIdx] & 3) * tileCount + slotCounts[grid[cellIdx] & 3]++] = cellIdx;
            }
        }
    }

    // True when the cell closes a filled 2x2 block with its neighbours
    private boolean hasBlock(int idx, int[] snapshot) {
        // Each test covers one of the four 2x2 squares that have this cell as a corner; a col or
        // row of 0 skips the squares to the left or above.
        int col = idx % width;
        int row = idx / width;
        if ((col != 0) && (row != 0) && (snapshot[cellIndex(col - 1, row - 1)] != 0)
                && (snapshot[cellIndex(col - 1, row)] != 0) && (snapshot[cellIndex(col, row - 1)] != 0)) {
            return true;
        }
        if ((col != 0) && (row != height) && (snapshot[cellIndex(col - 1, row + 1)] != 0)
                && (snapshot[cellIndex(col - 1, row)] != 0) && (snapshot[cellIndex(col, row + 1)] != 0)) {
            return true;
        }
        if ((col != width) && (row != 0) && (snapshot[cellIndex(col + 1, row - 1)] != 0)
                && (snapshot[cellIndex(col + 1, row)] != 0) && (snapshot[cellIndex(col, row - 1)] != 0)) {
            return true;
        }
        if ((col != width) && (row != height) && (snapshot[cellIndex(col + 1, row + 1)] != 0)
                && (snapshot[cellIndex(col + 1, row)] != 0) && (snapshot[cellIndex(col, row + 1)] != 0)) {
            return true;
        }
        return false;
    }

    // group 4 checks against all placed shapes, otherwise against the shapes of that group
    public boolean overlapsShape(int idx, int group) {
        // Spans are treated as col to col + width inclusive, so shapes that overlap or sit edge to
        // edge count as touching; the last four tests exclude a meeting at a single diagonal
        // corner.
        boolean overlapped = false;
        int col = idx % width;
        int row = idx / width;
        if (group == 4) {
            for (int cursor = 0; cursor < shapeIndex; cursor += 2) {
                // Each XOR is true exactly when the new span starts at or before the old span's
                // end and ends at or after its start. For example, with an old shape at column 2
                // of width 3, a new one at column 5 touches it and one at column 6 does not.
                if (((col + shapeSizes[shapeIndex] + 1 > placements[cursor / 2] % width) ^ (col >= placements[cursor / 2] % width + shapeSizes[cursor] + 1))
                        && ((row + shapeSizes[shapeIndex + 1] + 1 > placements[cursor / 2] / width) ^ (row >= placements[cursor / 2] / width + shapeSizes[cursor + 1] + 1))
                        && (col != placements[cursor / 2] % width + shapeSizes[cursor] || row != placements[cursor / 2] / width + shapeSizes[cursor + 1])
                        && (col != placements[cursor / 2] % width + shapeSizes[cursor] || row + shapeSizes[shapeIndex + 1] != placements[cursor / 2] / width)
                        && (col + shapeSizes[shapeIndex] != placements[cursor / 2] % width || row != placements[cursor / 2] / width + shapeSizes[cursor + 1])
                        && (col + shapeSizes[shapeIndex] != placements[cursor / 2] % width || row + shapeSizes[shapeIndex + 1] != placements[cursor / 2] / width)) {
                    overlapped = true;
                    break;
                }
            }
        } else {
            // Scans the group's slots until it reaches a free entry (-1) or has seen ten entries.
            for (int cursor = 0; groupSlots[group * 10 + cursor] >= 0; cursor++) {
                int slot = group * 10 + cursor;
                if (((col + shapeSizes[shapeIndex] + 1 > placements[groupSlots[slot]] % width) ^ (col >= placements[groupSlots[slot]] % width + shapeSizes[groupSlots[slot] * 2] + 1))
                        && ((row + shapeSizes[shapeIndex + 1] + 1 > placements[groupSlots[slot]] / width) ^ (row >= placements[groupSlots[slot]] / width + shapeSizes[groupSlots[slot] * 2 + 1] + 1))
                        && (col != placements[groupSlots[slot]] % width + shapeSizes[groupSlots[slot] * 2] || row != placements[groupSlots[slot]] / width + shapeSizes[groupSlots[slot] * 2 + 1])
                        && (col != placements[groupSlots[slot]] % width + shapeSizes[groupSlots[slot] * 2] || row + shapeSizes[shapeIndex + 1] != placements[groupSlots[slot]] / width)
                        && (col + shapeSizes[shapeIndex] != placements[groupSlots[slot]] % width || row != placements[groupSlots[slot]] / width + shapeSizes[groupSlots[slot] * 2 + 1])
                        && (col + shapeSizes[shapeIndex] != placements[groupSlots[slot]] % width || row + shapeSizes[shapeIndex + 1] != placements[groupSlots[slot]] / width)) {
                    overlapped = true;
                    break;
                }
                overlapped = false;
                // Stopping at ten keeps the scan inside this group's block of groupSlots.
                if (cursor + 1 >= 10) break;
            }
        }
        return overlapped;
    }

    public boolean exceedsBounds(int idx) {
        // True unless one column and one row stay free past the shape. With width 10 and a shape 4
        // wide, origins in columns 0 to 5 pass, because 6 + 4 >= 10.
        return idx % width + shapeSizes[shapeIndex] >= width || idx / width + shapeSizes[shapeIndex + 1] >= height;
    }

    public void placeMarks() {
        int marks = 0;
        // remainingCells is the number of non-tile cells; marks fill 5% of it and hints 20%. For
        // example, 120 cells with 40 tiles leave 80, which gives 4 marks and 16 hints.
        int remainingCells = grid.length - tileCount;
        int markCount = 5;
        while (marks * 100 < remainingCells * markCount) {
            boolean nearTile = false;
            int idx = GameCanvas.random(0, grid.length);
            int col = idx % width;
            int row = idx / width;
            // Marks go only on inner cells that are not yet marked and have no tile in their 3x3
            // neighbourhood; staying inner also keeps the neighbour indices inside the grid.
            if ((col <= 0 || col >= width - 1 || row <= 0 || row >= height - 1) || (grid[idx] == 0x70000000)) continue;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (grid[cellIndex(col + dx, row + dy)] >>> 31 == 1) {
                        nearTile = true;
                        break;
                    }
                }
            }
            if (!nearTile) {
                marks++;
                grid[idx] = 0x70000000;
            }
        }
        int hints = 0;
        markCount = 20;
        while (hints * 100 < remainingCells * markCount) {
            int idx = GameCanvas.random(0, grid.length);
            // Hints can go on any non-tile cell that is not already a mark or a hint, including
            // edge cells.
            if (grid[idx] >>> 31 != 1 && grid[idx] != 0x70000000 && grid[idx] != 0x70000001) {
                hints++;
                grid[idx] = 0x70000001;
            }
        }
    }

    public void assignEvents() {
        // Stops at the end of events or at the first code that is zero or negative.
        while (eventIndex < events.length && events[eventIndex] > 0) {
            if (openEdges) {
                // With openEdges, side-0 events go to the last group and other events to a random
                // draw bounded by groupCount - 1; without openEdges, any group may be drawn.
                if (events[eventIndex] >>> 10 == 0) assignEvent(groupCount - 1);
                else assignEvent(GameCanvas.random(0, groupCount - 1));
            } else assignEvent(GameCanvas.random(0, groupCount));
        }
    }

    public void assignSideTiles(int eventCode, int cellIdx) {
        // Copies the event's card pair into the next slot pair of the player named by bits 10 and
        // up, then stores that slot number in bits 8 and up of the cell, linking the tile to its
        // card.
        int side = eventCode >>> 10;
        int decoded = decodePosition(eventCode);
        CardGame.players[side].slots[sideCursors[side] * 2] = CardGame.cardTable[decoded];
        CardGame.players[side].slots[sideCursors[side] * 2 + 1] = CardGame.cardTable[decoded + 1];
        grid[cellIdx] |= sideCursors[side] << 8;
        sideCursors[side] += side == 0 ? 1 : -1;
    }

    public void initTiles() {
        for (int cellIdx = 0; cellIdx < grid.length; cellIdx++) {
            int col = cellIdx % width;
            int row = cellIdx / width;
            // Only cells whose top nibble is exactly 8 (the outline cells written by placeBorder
            // or tryPlace) are set up here.
            if (grid[cellIdx] >>> 28 != 8) continue;
            // Bits 16-18 get a diagonal band number, |col - row| / 3 mod 8; for example, col 7 and
            // row 1 give 6 / 3 = 2.
            grid[cellIdx] |= (GameCanvas.abs(col - row) / 3 % 8 & 7) << 16;
            // One roll sets the kind: below chanceA it stays 8, below chanceB it becomes 9, below
            // chanceC 10, and otherwise 11. A threshold only adds cases when it is larger than the
            // one before it.
            int rnd = GameCanvas.random(0, 10);
            if (rnd < chanceA) {
                grid[cellIdx] |= flagOccupiedMin;
            } else if (rnd < chanceB) {
                grid[cellIdx] |= typeNine;
            } else if (rnd < chanceC) {
                grid[cellIdx] |= typeTen;
            } else {
                grid[cellIdx] |= typeEleven;
            }
            tileCount++;
            // Neighbour bits are set from the high bit of each of the four orthogonal cells.
            if (col != 0 && grid[cellIndex(col - 1, row)] >>> 31 == 1) {
                grid[cellIdx] |= neighborLeft;
            }
            if (row != 0 && grid[cellIndex(col, row - 1)] >>> 31 == 1) {
                grid[cellIdx] |= neighborUp;
            }
            if (col != width && grid[cellIndex(col + 1, row)] >>> 31 == 1) {
                grid[cellIdx] |= neighborRight;
            }
            if (row != height && grid[cellIndex(col, row + 1)] >>> 31 == 1) {
                grid[cellIdx] |= neighborDown;
            }
            // Among group-0 tiles, the cells with the smallest and largest col + row are tracked;
            // because of the else-if, one cell updates at most one of the two.
            if ((grid[cellIdx] & 3) == 0) {
                if (col + row < minCell % width + minCell / width) minCell = cellIdx;
                else if (col + row > maxCell % width + maxCell / width) maxCell = cellIdx;
            }
        }
    }

    /**
     * Writes the current shape's outline at originIdx straight into the grid, with typeArg (the
     * shape number) as its group and the high bit set. Unlike tryPlace it checks nothing, so
     * callers must already have ruled out overlap.
     */
    public void placeBorder(int originIdx, int typeArg) {
        // scanRow is first the offset from the top row to the bottom row; after originIdx is added
        // it is the bottom-left cell, which ends the side loop.
        int scanRow = (shapeSizes[shapeIndex + 1] - 1) * width;
        typeArg |= 0x80000000;
        for (int col = originIdx; col < shapeSizes[shapeIndex] + originIdx; col++) {
            grid[col + scanRow] = grid[col] = typeArg;
        }
        scanRow += originIdx;
        for (int col = width + originIdx; col < scanRow; col += width) {
            grid[col + shapeSizes[shapeIndex] - 1] = grid[col] = typeArg;
        }
    }

    public void assignEvent(int group) {
        int slotIdx;
        do {
            // Redraws until the cell is still an untyped tile (high bit set) with no event yet
            // (bits 19-20 clear); the group must hold such a cell for the loop to end.
            int rnd = GameCanvas.random(0, slotCounts[group]);
            slotIdx = group * tileCount + rnd;
        } while ((grid[slotCells[slotIdx]] >>> 31 != 1) || ((grid[slotCells[slotIdx]] >>> 19 & 3) != 0));
        // Clears bits 28-29, then stores event bits 10-11 at bits 22-23, bits 8-9 at 19-20 and
        // bits 6-7 at 28-29, so the event sets a top nibble of 8 to 11.
        grid[slotCells[slotIdx]] &= 0xcfffffff;
        grid[slotCells[slotIdx]] |= (events[eventIndex] >>> 10 & 3) << 22 | (events[eventIndex] >>> 8 & 3) << 19 | (events[eventIndex] >>> 6 & 3) << 28;
        assignSideTiles(events[eventIndex], slotCells[slotIdx]);
        eventIndex++;
    }

    public void markCells(int count, int typeFlag, int sideFlag) {
        int placed = 0;
        int group = 0;
        // When there is more than one type-one cell and a single group (or two groups with
        // openEdges), the first two type-one cells go to minCell and maxCell; & 0xfffffff clears
        // the top nibble, tile bit included.
        if (typeFlag == 0x10000000 && typeOneCount > 1 && (groupCount == 1 || groupCount == 2 && openEdges)) {
            grid[minCell] = grid[minCell] & 0xfffffff | typeFlag;
            grid[maxCell] &= 268435455;
            grid[maxCell] |= typeFlag;
            typeOneCells[placed++] = minCell;
            typeOneCells[placed++] = maxCell;
            remaining -= 2;
        }
        while (placed < count) {
            int rnd = GameCanvas.random(0, slotCounts[group]);
            int slotIdx = group * tileCount + rnd;
            // Cells that already have a type lost their high bit, so each tile takes at most one
            // type.
            if (grid[slotCells[slotIdx]] >>> 31 != 1) continue;
            grid[slotCells[slotIdx]] = grid[slotCells[slotIdx]] & 0xfffffff | typeFlag;
            remaining--;
            if (typeFlag == 0x10000000) typeOneCells[placed] = slotCells[slotIdx];
            else if (typeFlag == 0x50000000) specialCells[placed] = slotCells[slotIdx];
            placed++;
            // Groups are used in turn, and a sideFlag of 1 leaves the last group out.
            group = (group + 1) % (groupCount - sideFlag);
        }
    }

    public void assignAllTypes() {
        // With openEdges the last group gets no type one, two, three or six, only types four and
        // five; markCells records cell positions only for types one and five.
        int sidedOpen = openEdges ? 1 : 0;
        remaining = tileCount;
        markCells(typeOneCount, typeOne, sidedOpen);
        markCells(typeFiveCount, typeFive, 0);
        markCells(typeFourCount, typeFour, 0);
        markCells(typeTwoCount, typeTwo, sidedOpen);
        markCells(typeThreeCount, typeThree, sidedOpen);
        markCells(1, typeSix, sidedOpen);
    }

    /**
     * Row-major order: cell (col, row) is row * width + col, with no range check.
     */
    public int cellIndex(int col, int row) {
        return row * width + col;
    }
}
