/*
 * Static lookup tables and one shared font for the card game: colour sets, fixed rectangle and
 * position lists, key tables, image names and sprite rectangles. Every field is public and static,
 * so any class reads them without an instance, and the arrays not marked final can be reassigned.
 */
package card;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public class CardTables {

    public static int[] colors = {
        0x19347A, 0x142C68, 0x102252, 0x091430
    };
    public static int[] boxRects = { 0x2C, 0x2A, 0x0058, 0x001E, 0x002C, 0x0023,
            0x0058, 0x002D, 0x02, 0x02, 0x00AC, 0x00C8 };
    public static int[] palette = { 0xFAA37F, 0xD04E18, 0xD1FFA4, 0x589A17,
            0xA3C0ED, 0x4386D1, 0xFFF67D, 0xCEA31C };


    public static final int[] decorPositions = {
            9, 8, 109, 0, 30, 92, 97, 79, 130, 84, 126, 128, 75, 145, -25, 153,
            47, 190
    };
    public static final int[] sizes = { 5, 10, 1, 5, 5 };


    /**
     * Two rows of ten entries. Row 0 holds numeric-pad key codes and row 1 holds game-action
     * constants in the same column order, so column 0 pairs KEY_NUM4 with LEFT.
     */
    public static final int[][] keyMap = {
        { Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8,
            Canvas.KEY_NUM5, Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_POUND, 0, 0 },
        { Canvas.LEFT, Canvas.RIGHT, Canvas.UP, Canvas.DOWN, Canvas.FIRE,
            Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_POUND, -6, -7 } };

    /**
     * Ten entries, one per keyMap column; columns 7 and 9 both hold 7.
     */
    public static final int[] actionMap = { 0x0002, 0x0000, 0x0001, 0x0003, 0x0004,
            0x0005, 0x0006, 0x0007, 0x0008, 0x0007 };


    public static final String[] imageNames = { "d", "a", "di", "i", "sp", "cm",
            "bk", "cb", "m", "cover", "mj", "mc", "zi" };


    public static final int[] spriteRects = { 0x001B, 0x0000, 0x0017, 0x0017, 0x0032,
            0x0000, 0x0019, 0x0019, 0x001B, 0x0019, 0x0010, 0x0010, 0x0000,
            0x0000, 0x001B, 0x0019, 0x0000, 0x0019, 0x001B, 0x0013, 0x0000,
            0x0025, 0x0036, 0x001E, 0x001C, 0x0000, 0x0012, 0x0013, 0x0000,
            0x0000, 0x001C, 0x0025, 0x001C, 0x0011, 0x001F, 0x0014 };

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
            Font.SIZE_SMALL);


    public static int[] themeColors = { 0x000000, 0xDDE8FA };

    public static String[] skillKindNames = { "\u5492", "\u6280" };

}
