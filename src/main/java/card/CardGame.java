/*
 * Runs a turn-based board game in which units walk an isometric grid of packed cell words, play
 * cards, buy, upgrade and seize land, and fight two-card duels, with all state held in static
 * fields. updateGame is called once per frame: it raises CardCanvas.step and branches on
 * screenState, and setScreen changes screen, records previousScreen and usually resets step, so
 * each screen's logic is a sequence keyed by step. A card is a pair of ints; each unit keeps its
 * deck in slots pairs 0..count and its land cards from pair 127 down to limit + 1, and copies its
 * duel cards into stats. A duel runs from initDuel through screen 9 card picks, a screen 10 loop
 * of pickNextActor, prepareBattle, useActiveSkill and applySkill, to resolveBattle on screen 11.
 * The drawing methods read the same fields, and saveLoadRecords keeps player 1's deck in a record
 * store.
 */
package card;

import game.engine.GameCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class CardGame {
    /**
     * True while the first opponent added from mapFlags bit 1 holds slot 2. drawStatusIcons reads
     * it: with no such opponent and a stage other than 0, owner 2 draws unit 3's icon, because in
     * that case unit 3 was moved into slot 2.
     */
    public static boolean hasBoss;
    /**
     * Index 0 holds the shop stock read by buyCard and drawShop and never takes a turn, since
     * screen 16 skips it. Turn players are 1 to playerCount - 1. Each unit's deck is slots pairs
     * 0..count and its land cards are pairs limit + 1..127.
     */
    public static CardUnit[] players;
    /**
     * Initiative of the last chosen actor. 241 is the "nobody can act" mark: pickNextActor starts
     * its search at 241, and screen 10 ends the duel when minInitiative reaches it.
     */
    public static int minInitiative;
    /**
     * Duel card code: the player index shifted left by one, OR'd with the position (0 or 1). Code
     * 5 is player 2, position 1. Every duel method decodes it as code >> 1 & 3 and code & 1.
     */
    public static int attackerCode;
    /**
     * 0 is a normal attack and 1 a skill. 2 is the third menu entry, which screen 10 runs by
     * jumping phase 3 to step 100 with no effect on the cards.
     */
    public static int actionMode;
    /**
     * Damage of the current normal attack. prepareBattle sets it from energy, the passive flags
     * then scale it, and step 101 of screen 10 subtracts it.
     */
    public static int damage;
    /**
     * Set once the 20-frame intro of screen 9 is over. Each card pick goes through screen 14 and
     * back, and setScreen(9) resets step, so this flag is what lets the picks go on.
     */
    public static boolean turnEnded;
    /**
     * Set when the forced discard on screen 14 finishes. initDuel and resolveBattle clear it.
     */
    public static boolean turnPending;
    /**
     * Whether the card under the hand cursor may be played. Screen 14 recomputes it every frame,
     * and drawHand lifts the selected card by 10 pixels only while it is true.
     */
    public static boolean canAct;
    /**
     * True while runRandomEvent events 3, 5 and 6 have found a cell owned by the current player.
     * It is cleared at step 19.
     */
    public static boolean selecting;
    /**
     * On screen 14, true draws every hand card. False hides the card at focusIndex.
     */
    public static boolean waitingInput;
    /**
     * Set when a chance skill or a gold steal takes effect. After step 101, drawBattleUi shows a
     * failure message for chance skills if it is still false. It is reset when the next actor is
     * picked.
     */
    public static boolean eventTriggered;
    /**
     * Four battle slots indexed (player == humanIndex ? 0 : 2) + position, so 0-1 are the visiting
     * side and 2-3 the owner. pickNextActor picks the lowest value, so smaller means sooner.
     */
    public static int[] initiative;
    /**
     * Same four slots as initiative. This is the attack power of each card for this duel, seeded
     * from bits 16-23 of the card's first word. Skills change the value here, not in the card.
     */
    public static int[] energy;
    /**
     * Guards initDuel so screen 9 runs it once per duel. resolveBattle and loadLevel clear it.
     */
    public static boolean battleReady = false;
    /**
     * Holds 1 - side for the side whose position-1 card fell, so 1 means the owner won (the
     * visiting card fell, or time ran out) and 0 means the visitor won. resolveBattle and screen
     * 11 rely on that sense.
     */
    public static int winnerSide;
    /**
     * Chooses where screen 22 goes after its 10 frames: 4 returns to the dice roll and any other
     * value starts the next turn. Screen 22 then resets it to 0.
     */
    public static int popupType;
    /**
     * Steps left to move. setScreen(12) zeroes it, screen 12 rolls it, and screen 13 treats 0 or
     * less as arrival.
     */
    public static int diceRoll;
    /**
     * Second roll added to diceRoll while bit 5 of actionFlags is set.
     */
    public static int rollBonus;
    /**
     * Per-frame camera pan, set to distance divided by a frame count when an animation starts.
     * dragDy is the vertical part.
     */
    public static int dragDx;
    public static int dragDy;
    public static int[] cardTable;
    /**
     * Index of the unit whose turn it is. Screen 16 advances it and skips 0, and the duel screens
     * point it at whichever side is picking a card.
     */
    public static int currentPlayer;
    /**
     * Cell chosen by runRandomEvent events 1, 3, 5 and 6. It is kept so step 19 can act on that
     * cell after the camera pan.
     */
    public static int cursorRow;
    public static int cursorCol;
    /**
     * loadLevel builds a new one per level and sets this field to null at its end, once the grid,
     * size and cell lists have been copied out.
     */
    public static MapGenerator level;
    /**
     * Text for drawMessageBox; null hides the box. Most screens set it for a few frames and clear
     * it on leaving.
     */
    public static String message;
    /**
     * Loaded from the save and capped at 1. loadLevel adds rebirthCount * 10 to the stage number
     * when it sizes the opponents' decks.
     */
    public static int rebirthCount;
    /**
     * Duel sub-state on screen 10: 0 slides the actor in, 1 is the command menu, 2 the target
     * pointer, 3 the action animation and 4 the end-of-action upkeep. Skills 226, 229 and 230 set
     * 4 directly.
     */
    public static int phase;
    /**
     * Four cardTable indices, each the first word of a pair, chosen on the win screen and added to
     * player 1's deck before saving.
     */
    public static int[] rewardCards;
    /**
     * On screen 8, false while the result text plays and true once it is done, when the next
     * frames move on.
     */
    public static boolean resultShown;
    /**
     * Level number. 0 is the tutorial, with a fixed deck, scripted dice and tutorial prompts. 1 to
     * 10 are played in turn, and winning level 10 goes back to 1.
     */
    public static int stage;
    /**
     * Index of the last tutorial message shown by showTutorial.
     */
    public static int menuChoice;
    /**
     * Result read by screen 8: 1 means player 1 lost, a value above 1 means that opponent lost,
     * and -1 means player 1 won.
     */
    public static int deadPlayer;
    /**
     * Hand index that drawHand hides while waitingInput is false; -1 means none.
     */
    public static int focusIndex;
    /**
     * Unit that drawPlayers leaves out during a move animation; -1 draws every unit.
     */
    public static int pickedIndex;
    /**
     * Step at which a timed wait began, or -1 when none is running. handleCellAction waits until
     * step passes it by 10, and the discard on screen 14 waits 2.
     */
    public static int waitStart;
    /**
     * Message box style for drawMessageBox, a 1-based index into groups of four
     * CardTables.boxRects entries. 2 is the scrolling box used by showTutorial and the stage
     * intro. 3 is the box loadLevel(0) opens the tutorial with.
     */
    public static int menuState;
    /**
     * Current screen number, which updateGame branches on. Every assignment to it in this class is
     * in setScreen.
     */
    public static int screenState;
    /**
     * Extra hit points shielding the owner's position-1 card. Damage is taken from it first;
     * see step 101 in updateGame.
     */
    public static int landShield;
    /**
     * Height in pixels of the text drawWrappedText drew last, 15 per line. drawMessageBox resets
     * it for the scrolling box.
     */
    public static int lineOffset;
    /**
     * Vertical shift of the text in the scrolling box. It is reset to 0 whenever a new long
     * message is shown.
     */
    public static int scrollOffset;
    /**
     * Screen shown before the last setScreen call. setScreen(6), drawCardInfo and screen 14 setup
     * branch on it.
     */
    public static int previousScreen;
    /**
     * Event 1-7 for screen 7, or -1 until its first frame picks one. setScreen(7) and the end of
     * runRandomEvent reset it.
     */
    public static int randomEvent;
    /**
     * Title menu index: 0 tutorial, 1 continue from the save, 2 screen 3, 3 quit. handleMenuChoice
     * acts on it and drawTitle highlights it.
     */
    public static int menuAction;
    /**
     * Indices (row * columns + col) of the level's type-1 cells, parallel to each unit's visited
     * array.
     */
    public static int[] spawnCells;
    /**
     * Gold spent or earned by the last upgrade, card sale or land sale, kept for the popup text.
     */
    public static int lastCost;
    /**
     * 0 makes handleCellAction wait 10 frames and then leave for another screen. 1 applies cell
     * types 1 and 2 at once with no screen change. Both reset it to -1 when done.
     */
    public static int pendingAction;
    /**
     * Map colour theme from the level. paint uses CardTables.themeColors[theme] and drawFade uses
     * [1 - theme].
     */
    public static int theme;
    /**
     * Shop view: 0 is the banner over the map and 1 the full-screen card list. setScreen(6) picks
     * 1 only when returning from screen 20.
     */
    public static int introPhase;
    /**
     * 1 makes drawCardInfo read the card name from the duel stats words and turns its arrow to
     * point up.
     */
    public static int infoMode = 0;
    /**
     * Countdown for the player named in bits 0-1 of actionFlags. Screen 16 lowers it on each
     * skipped turn, and once it reaches 0, setScreen(13) clears those bits and resets it to 2.
     */
    public static int skipTurns;
    public static int cause;
    /**
     * Tutorial counter, -1 at level start. pickNextActor raises it toward 2, and canUseSkill
     * refuses skills while it is 0.
     */
    public static int movesLeft;
    /**
     * First tutorial roll, which screen 12 reuses so the tutorial dice follow a set pattern.
     */
    public static int savedRoll;
    /**
     * One flag per tutorial message 0-8, which loadLevel(0) clears. Screens show a message only
     * while its flag is 0.
     */
    public static int[] tutorialShown;
    /**
     * Tutorial roll counter running from 1 to 4; see screen 12 in updateGame.
     */
    public static int rollPhase;
    public static int turnCounter;
    /**
     * Land count that wins the level, set by loadLevel. A value of -1 would turn the check in
     * checkAnyDeath off.
     */
    public static int targetLands;
    /**
     * Land card slot of the duel cell. initDuel reads it to load the owner's position-1 card.
     */
    public static int landSlot;
    public static Image[] backgrounds;
    public static Image[] extraImages;
    /**
     * Set on arrival when the cell has an owner or a land card. Screen 14 then shows the toll
     * label and tutorial 3.
     */
    public static boolean mustPayRent;
    /**
     * Scratch hit points of the card being hit. prepareBattle loads it, step 101 subtracts the
     * damage, and the result is written back only when positive. useActiveSkill reuses it the same
     * way for 192-194.
     */
    public static int targetHp;
    /**
     * One int per map cell, stored row by row with CardCanvas.columns cells per row; the bit
     * layout is given above getCellLevel. The array is the level's grid object itself, not a copy.
     */
    public static int[] cells;
    /**
     * The unit whose turn started the duel, set from currentPlayer in initDuel; not always
     * players[1]. enemyIndex is the owner of the cell it stands on.
     */
    public static int humanIndex;
    /**
     * 0 when the cell has no owner. Screen 9 then skips the owner's card pick.
     */
    public static int enemyIndex;
    /**
     * Bits 0-1 name a player whose turns are skipped while skipTurns counts down; 0 means
     * none, because index 0 never takes a turn. Bit 1 + player makes that player's rolls 1-3. Bit
     * 5 adds rollBonus to the next roll. Bit 6 freezes the roll on screen 12.
     */
    public static int actionFlags;
    /**
     * Number of used entries in players, counting the shop unit at 0. loadLevel leaves it at 2, 3
     * or 4.
     */
    public static int playerCount;
    /**
     * Game strings from Text.txt, one per line. Code indexes fixed ranges: names from 11, card and
     * skill texts from 31, cell captions from 163 and tutorials from 175.
     */
    public static String[] texts;
    /**
     * Code of the card or skill being run: the map card code in runMapCard and drawByState, and
     * the skill byte in useActiveSkill.
     */
    public static int currentAction;
    /**
     * Output of computeCellPos, read right after each call. cellDrawY is the vertical part.
     */
    public static int cellDrawX;
    public static int cellDrawY;
    public static String statusTop;
    /**
     * Code of the card being hit, packed the same way as attackerCode.
     */
    public static int targetCode;
    /**
     * Player chosen for a map card; 0 means none yet. setScreen(18) starts the picker at 1.
     */
    public static int selectedPlayer;
    /**
     * Row and column pairs of the level's special cells. Cell type 5 moves a unit to one of them.
     */
    public static short[] spawnPositions;

    static {
        // Entries are created by initGame and loadLevel; here the array is still empty.
        players = new CardUnit[4];
        currentPlayer = 0;
        selectedPlayer = 0;
        currentAction = 0;
        introPhase = 0;
        turnCounter = 0;
        actionMode = 0;
        playerCount = 0;
        diceRoll = 0;
        rollBonus = 0;
        initiative = new int[4];
        energy = new int[4];
        cursorRow = 0;
        cursorCol = 0;
        selecting = false;
        winnerSide = 0;
        message = null;
        statusTop = null;
        minInitiative = 0;
        // -1 marks no timed wait; see waitStart.
        waitStart = -1;
        // -1 means no cell action is pending.
        pendingAction = -1;
        popupType = 0;
        lastCost = 0;
        randomEvent = -1;
        pickedIndex = -1;
        cause = 0;
        mustPayRent = false;
        canAct = false;
        turnPending = false;
        // Room for 212 lines, which loadTexts fills in file order.
        texts = new String[212];
        targetLands = 0;
        extraImages = new Image[3];
        skipTurns = 2;
        hasBoss = false;
        turnEnded = false;
        backgrounds = new Image[4];
        // 160 ints form 80 two-word cards in the same layout as CardUnit.slots. Lookups index them
        // as a * 40 + b * 8 + c * 2, with a from 0 to 3, b from 0 to 3 and c from 0 to 3, plus a
        // fifth row at offset 32 within each group of 40.
        cardTable = new int[]{1331329, 1176371362, 269766784, 1175388387, 538202239, 1176699044, 806637694, 1175388367,
                18766461, 504955043, 287201916, 504299751, 555637371, 503972033, 824072826, 504299523, 35228755,
                840171744, 303664210, 839844066, 572099665, 840171686, 840535120, 839843983, 52651111, 839843851,
                321086566, 840499201, 589522021, 840499405, 857957476, 839844007, 70091376, 839844032, 338529391,
                840171724, 606964846, 840171658, 875400301, 839844068, 1075073118, 1176043657, 1343508573, 1175388300,
                1611944028, 1175716001, 1880379483, 1175060615, 1092510831, 839843981, 1360946286, 839843971,
                1629381741, 839844047, 1897817196, 839516390, 1109945974, 1007616133, 1378381429, 1008271585,
                1646816884, 1007616192, 1915252339, 1007943812, 1126400616, 672727241, 1394836071, 673382529,
                1663271526, 672071814, 1931706981, 672071808, 1144158332, 1008271589, 1412593787, 1008599202,
                1681029242, 1007943819, 1949464697, 1007943810, -2145824660, 1176699077, -1877389205, 1175388367,
                -1608953750, 1175388386, -1340518295, 1176043680, -2128059276, 672399555, -1859623821, 672399525,
                -1591188366, 672071816, -1322752911, 673054914, -2111929765, 504955105, -1843494310, 503972033,
                -1575058855, 504299658, -1306623400, 504299651, -2095152528, 672399560, -1826717073, 672071822,
                -1558281618, 672727236, -1289846163, 672727203, -2078045076, 1344471239, -1809609621, 1344143554,
                -1541174166, 1343815886, -1272738711, 1342832640, -1071094669, 840171652, -802659214, 839516166,
                -534223759, 839516353, -265788304, 839843971, -1055628190, 1175388169, -787192735, 1175388165,
                -518757280, 1175715981, -250321825, 1176698893, -1038525829, 1343815817, -770090374, 1343815694,
                -501654919, 1343815840, -233219464, 1342832833, -1021413281, 1343488008, -752977826, 1342832775,
                -484542371, 1343815883, -216106916, 1342832647, -1003325321, 1008599202, -734889866, 1007943880,
                -466454411, 1007616002, -198018956, 1007616198};
        tutorialShown = new int[9];
        // Tutorial dice start at their first pattern step.
        rollPhase = 1;
        movesLeft = -1;
        savedRoll = 0;
        menuState = 1;
        scrollOffset = 0;
        lineOffset = 0;
        stage = 1;
        rebirthCount = 0;
        menuChoice = 0;
        // loadLevel creates a fresh map per level and drops it once read.
        level = new MapGenerator();
        theme = 0;
        deadPlayer = -1;
        rewardCards = new int[4];
        menuAction = 0;
        resultShown = false;
        eventTriggered = false;
        focusIndex = -1;
        waitingInput = false;
    }

    /**
     * Copies shop card i, pair i of players[0].slots, to the end of the current player's deck and
     * takes calcCardValue in gold. count marks the last deck pair, so it is raised before the
     * copy. At 127 the call does nothing, because pair 127 is the last of 128. Gold is subtracted
     * as it is, with no comparison against the price here.
     */
    public static void buyCard(int i) {
        CardUnit cardunit = players[currentPlayer];
        if (players[currentPlayer].count >= 127) {
            return;
        }
        cardunit.count++;
        cardunit.slots[2 * cardunit.count] = players[0].slots[2 * i];
        cardunit.slots[2 * cardunit.count + 1] = players[0].slots[2 * i + 1];
        cardunit.gold -= calcCardValue(players[0].slots[2 * i], players[0].slots[2 * i + 1]);
    }

    /**
     * Reads the acting card's second word and status word. A skill needs bit 7 of its code set, a
     * cost (bits 16-23) no higher than current mp (bits 24-31), and status bit 8 clear. In the
     * tutorial it also needs movesLeft above 0. Bit 8 is the flag skill 224 sets: (224 >> 6 & 1) *
     * 8 + (224 & 0xf) = 8.
     */
    public static boolean canUseSkill() {
        if (stage == 0 && movesLeft == 0 || (players[attackerCode >> 1 & 3].stats[2 * (attackerCode & 1) + 1] >> 7 & 1) == 0
                || !canAfford(players[attackerCode >> 1 & 3].stats[2 * (attackerCode & 1) + 1])
                || (players[attackerCode >> 1 & 3].stats[4 + (attackerCode & 1)] >> 8 & 1) == 1) {
            return false;
        }
        return true;
    }

    public static boolean canAfford(int i) {
        // Example: a word with cost 30 in bits 16-23 and mp 40 in bits 24-31 returns true, and mp
        // 25 returns false.
        return (i >> 16 & 0xff) <= (i >> 24 & 0xff);
    }

    /**
     * Switches screen and records the old one in previousScreen. Most cases reset CardCanvas.step,
     * so the new screen's branch in updateGame starts at step 1 on the next frame. Cases 6, 17, 18
     * and 21 keep the current step.
     */
    public static void setScreen(int i) {
        switch (i) {
            case 1:
                previousScreen = screenState;
                screenState = 1;
                CardCanvas.step = 0;
                menuState = 1;
                break;
            case 2:
                previousScreen = screenState;
                screenState = 2;
                CardCanvas.step = 0;
                break;
            case 3:
                previousScreen = screenState;
                screenState = 3;
                CardCanvas.step = 0;
                break;
            case 6:
                previousScreen = screenState;
                screenState = 6;
                // Coming back from screen 20 keeps the shop in its card-list view with the cursor
                // where it was.
                if (previousScreen == 20) {
                    introPhase = 1;
                    break;
                }
                introPhase = 0;
                CardCanvas.選定索引 = 0;
                break;
            case 7:
                previousScreen = screenState;
                screenState = i;
                CardCanvas.step = 0;
                randomEvent = -1;
                break;
            case 8:
                previousScreen = screenState;
                screenState = i;
                CardCanvas.step = 0;
                break;
            case 9:
                previousScreen = screenState;
                screenState = 9;
                CardCanvas.step = 0;
                break;
            case 10:
                previousScreen = screenState;
                screenState = 10;
                CardCanvas.step = 0;
                break;
            case 11:
                previousScreen = screenState;
                screenState = i;
                CardCanvas.step = 0;
                focusIndex = -1;
                break;
            case 12:
                previousScreen = screenState;
                screenState = 12;
                diceRoll = 0;
                CardCanvas.step = 0;
                message = null;
                break;
            case 13:
                previousScreen = screenState;
                // Starts at -1, so the first updateGame frame of screen 13 sees step 0.
                CardCanvas.step = -1;
                screenState = 13;
                // A unit with no heading (-1, as after a warp) chooses one from the cell's exits.
                // Otherwise it goes on walking its current heading.
                if (players[currentPlayer].direction == -1) {
                    chooseHeading(players[currentPlayer].cursorX, players[currentPlayer].cursorY, players[currentPlayer]);
                } else {
                    players[currentPlayer].play(players[currentPlayer].direction, true);
                }
                // Ends a skip once skipTurns has run down, so bits 0-1 of actionFlags name nobody
                // again.
                if (skipTurns == 0) {
                    actionFlags &= ~3;
                    skipTurns = 2;
                }
                break;
            case 14:
                // Phase 6 shows another player's hand, whose shown size is capped at 5.
                if (players[currentPlayer].phase == 6 && players[selectedPlayer].cardCount > 5) {
                    players[selectedPlayer].cardCount = 5;
                }
                // Returns from screen 20 keep the cursor. Other entries put it on the first card,
                // or, in walk phase outside the tutorial, on the last entry, the deck frame at x
                // 158.
                if (screenState != 20) {
                    CardCanvas.選定索引 = 0;
                    setPointerPos(6 + CardCanvas.camera.getX(), 141 + CardCanvas.camera.getY() - 16);
                }
                if (players[currentPlayer].phase == 1 && screenState != 20 && stage != 0) {
                    CardCanvas.選定索引 = players[currentPlayer].cardCount - 1;
                    setPointerPos(158 + CardCanvas.camera.getX(), 141 + CardCanvas.camera.getY() - 16);
                }
                previousScreen = screenState;
                CardCanvas.step = 0;
                screenState = 14;
                players[currentPlayer].selectedIndex = CardCanvas.選定索引;
                statusTop = "退出";
                // Phases 0 and 1 hide one card while it is dealt in: index 4 on the discard
                // screen, otherwise the newest card at cardCount - 2.
                if (players[currentPlayer].phase < 2 && previousScreen != 20) {
                    focusIndex = players[currentPlayer].phase == 0 ? 4 : players[currentPlayer].cardCount - 2;
                    waitingInput = false;
                }
                if (players[currentPlayer].phase == 3) {
                    focusIndex = -1;
                }
                break;
            case 16:
                previousScreen = screenState;
                screenState = 16;
                // Advances in turn and skips the shop unit 0. With playerCount 3 and currentPlayer
                // 2, (2 + 1) % 3 = 0, so play passes to 1.
                currentPlayer = (currentPlayer + 1) % playerCount;
                if (currentPlayer == 0) {
                    currentPlayer++;
                }
                CardCanvas.step = 0;
                break;
            case 17:
                if (screenState != 20) {
                    CardCanvas.選定索引 = 0;
                }
                previousScreen = screenState;
                screenState = 17;
                break;
            case 18:
                previousScreen = screenState;
                screenState = 18;
                selectedPlayer = 1;
                break;
            case 19:
                previousScreen = screenState;
                screenState = 19;
                CardCanvas.step = 0;
                break;
            case 20:
                previousScreen = screenState;
                screenState = 20;
                CardCanvas.step = 0;
                break;
            case 21:
                previousScreen = screenState;
                screenState = 21;
                break;
            case 22:
                previousScreen = screenState;
                screenState = 22;
                CardCanvas.step = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Isometric projection with 32 by 16 tiles. With 10 rows, cell (2, 3) lands at x 160 and
     * y 112.
     */
    public static void computeCellPos(int row, int col) {
        cellDrawX = (CardCanvas.rows - 1 - row + col) * 32 / 2;
        cellDrawY = (CardCanvas.rows - 1 + row + col) * 16 / 2;
    }

    /**
     * Reacts to a status flag: acts only when players[player].stats[4 + slot] has the bit for code.
     * player and slot come from whichever code the caller passes, so some cases treat that unit as the
     * target and others as the attacker.
     */
    public static void applySkill(int code, int player, int slot) {
        CardUnit cardunit = players[player];
        CardUnit cardunit1 = null;
        try {
            cardunit1 = players[attackerCode >> 1 & 3];
        } catch (Exception e) {
        }
        // Code 0 means no skill.
        if (code == 0) {
            return;
        }
        // Flag bit: (code >> 6 & 1) * 8 + (code & 0xf). Code 225 (0xE1) gives bit 9, code
        // 160 gives bit 0, and 226 gives bit 10. useActiveSkill sets the same bits.
        if ((cardunit.stats[4 + slot] >> (code >> 6 & 1) * 8 + (code & 0xf) & 1) == 1) {
            switch (code) {
                // Counter: the attacker loses half of the damage just dealt. Screen 10 calls this
                // with the target as player, so cardunit is the target and cardunit1 the attacker.
                // Writing 0 first and then only a positive value floors the result at 0, because
                // setCellHp wraps negative numbers. Damage 30 against attacker hit points 40
                // leaves 25.
                case 160: {
                    int half = damage / 2;
                    int hp = (cardunit1.stats[2 * (attackerCode & 1)] >> 8 & 0xff) - half;
                    setCellHp(cardunit1.stats, attackerCode & 1, 0);
                    if (hp > 0) {
                        setCellHp(cardunit1.stats, attackerCode & 1, hp);
                    }
                    break;
                }
                case 161:
                    damage /= 2;
                    break;
                case 162:
                    // Blocks the hit when the target carries flag bit 2 (code 162) and the
                    // attacker does not.
                    if ((cardunit1.stats[4 + (attackerCode & 1)] >> 2 & 1) == 0
                            && (cardunit.stats[4 + (targetCode & 1)] >> 2 & 1) == 1) {
                        damage = 0;
                    }
                    break;
                case 163: {
                    // prepareBattle calls this with the attacker as player, so gold moves from the
                    // target's owner to the attacker. The amount is damage / 5, no more than that
                    // owner holds: damage 48 takes 9.
                    int gold = GameCanvas.min(damage / 5, players[targetCode >> 1 & 3].gold);
                    cardunit.gold += gold;
                    players[targetCode >> 1 & 3].gold -= gold;
                    message = cardunit.ownerName + "获得金钱" + gold;
                    eventTriggered = true;
                    break;
                }
                case 164:
                    // End-of-action heal: the actor regains the damage of its normal attack.
                    if (actionMode == 0) {
                        int hp = (cardunit.stats[(attackerCode & 1) * 2] >> 8 & 0xff) + damage;
                        setCellHp(cardunit.stats, attackerCode & 1, hp);
                    }
                    break;
                case 165:
                case 166: {
                    // Immunity by the class bits (28-29) of the attacker's card: 165 blocks class
                    // 0 and 166 blocks class 2.
                    int element = getCardClass(players[attackerCode >> 1 & 3].stats[2 * (attackerCode & 1)]);
                    if (code == 165 && element == 0 || code == 166 && element == 2) {
                        damage = 0;
                    }
                    break;
                }
                case 167: {
                    // Heals the flagged actor by 20 after each of its actions; setCellHp caps the
                    // total at 255.
                    int hp = cardunit.stats[(attackerCode & 1) * 2] >> 8 & 0xff;
                    hp += 20;
                    setCellHp(cardunit.stats, attackerCode & 1, hp);
                    break;
                }
                case 224:
                    // Picks a random live card among the four duel slots as the new target and
                    // forces a normal attack with phase 3. pickNextActor calls this only for a
                    // live actor, and the actor is one of those slots, so the loop always has a
                    // card to land on.
                    do {
                        targetCode = (GameCanvas.random(0, 2) == 0 ? humanIndex : enemyIndex) << 1 | GameCanvas.random(0, 2);
                    } while ((players[targetCode >> 1 & 3].stats[2 * (targetCode & 1)] >> 8 & 0xff) == 0);
                    actionMode = 0;
                    phase = 3;
                    break;
                case 225:
                    // 40 becomes 60. prepareBattle runs this last, after 161 has halved the
                    // damage.
                    damage = damage * 3 / 2;
                    break;
                case 226:
                case 229:
                    // Skips the actor's action, because phase 4 goes straight to end-of-action
                    // upkeep.
                    phase = 4;
                    break;
                case 227: {
                    // The flagged actor loses 20 hit points after each action, floored at 0 as in
                    // case 160.
                    int hp = cardunit1.stats[2 * (attackerCode & 1)] >> 8 & 0xff;
                    hp -= 20;
                    setCellHp(cardunit1.stats, attackerCode & 1, 0);
                    if (hp > 0) {
                        setCellHp(cardunit1.stats, attackerCode & 1, hp);
                    }
                    break;
                }
                case 231: {
                    // The flagged actor loses 20 mp from bits 24-31, floored at 0. The lower 24
                    // bits are kept.
                    int maxMp = cardunit1.stats[2 * (attackerCode & 1) + 1] >> 24 & 0xff;
                    maxMp -= 20;
                    int clamped = maxMp > 0 ? maxMp : 0;
                    cardunit1.stats[2 * (attackerCode & 1) + 1] &= 0xffffff;
                    cardunit1.stats[2 * (attackerCode & 1) + 1] |= clamped << 24;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Checks each turn player from 1 upward and stops at the first one that ends the level,
     * passing the result to screen 8 in deadPlayer.
     */
    public static boolean checkAnyDeath() {
        for (int i = 1; i < playerCount; i++) {
            CardUnit cardunit = players[i];
            if (cardunit.gold <= 0) {
                System.out.println("checkdeath 0");
                deadPlayer = i;
                setScreen(8);
                return true;
            }
            // Cards held is count + 1 deck cards plus 127 - limit land cards, the same sum
            // drawTopBar shows. 0 means the player has none left.
            if (cardunit.count + 1 + 128 - cardunit.limit - 1 == 0 && cardunit.slots[0] == 0 && cardunit.slots[1] == 0) {
                System.out.println("checkdeath 1");
                deadPlayer = i;
                setScreen(8);
                return true;
            }
            // Reaching targetLands wins. If player 1 reaches it, deadPlayer is -1 (player 1 won);
            // if an opponent does, deadPlayer is 1 (player 1 lost).
            if (cardunit.landCount >= targetLands && targetLands != -1) {
                System.out.println("checkdeath 2");
                if (i == 1) {
                    deadPlayer = -1;
                    setScreen(8);
                } else {
                    deadPlayer = 1;
                    setScreen(8);
                }
                return true;
            }
        }
        return false;
    }

    public static int isCellBlocked(int row, int col) {
        // Bits 5-6 both set is the value 3 that runMapCard writes for map card 13 (0x60).
        if ((cells[row * CardCanvas.columns + col] >> 5 & 3) == 3) {
            return 1;
        }
        return 0;
    }

    /**
     * Sets up a normal attack from code i on code j: loads the target's hit points into targetHp and
     * the base damage into damage, then applies the passive flags in a fixed order.
     */
    public static void prepareBattle(int i, int j) {
        CardUnit cardunit = players[j >> 1 & 3];
        // Flag bit 10 (code 226) wipes every status flag of the target when it is hit. Step 101 of
        // screen 10 does the same.
        if ((cardunit.stats[4 + (j & 1)] >> 10 & 1) == 1) {
            cardunit.stats[4 + (j & 1)] = 0;
        }
        targetHp = cardunit.stats[(j & 1) * 2] >> 8 & 0xff;
        // Base damage is the attacker's energy, and a position-0 card deals half, since 2 - 0 = 2
        // and 2 - 1 = 1. Energy 60 at position 0 gives 30.
        damage = energy[((i >> 1 & 3) == humanIndex ? 0 : 2) + (i & 1)];
        damage /= 2 - (i & 1);
        // Order matters: 161 halves before 225 multiplies, so 40 becomes 20 and then 30, and 163
        // steals gold from the damage already cut. These calls read the attackerCode and
        // targetCode fields, not i and j, so callers pass those same codes.
        applySkill(161, targetCode >> 1 & 3, targetCode & 1);
        applySkill(162, targetCode >> 1 & 3, targetCode & 1);
        applySkill(163, attackerCode >> 1 & 3, attackerCode & 1);
        applySkill(165, targetCode >> 1 & 3, targetCode & 1);
        applySkill(166, targetCode >> 1 & 3, targetCode & 1);
        applySkill(225, targetCode >> 1 & 3, targetCode & 1);
    }

    /**
     * Runs event 1-7 of screen 7 over several frames keyed by CardCanvas.step. Instant events set
     * action to 1, which returns to screen 16 at the end. Events 1, 3, 5 and 6 move the camera
     * first.
     */
    public static void runRandomEvent(int event) {
        int row = 0;
        int col = 0;
        CardUnit cardunit1 = players[currentPlayer];
        int action = 0;
        switch (event) {
            case 1:
                // Event 1 warps the unit to a type-6 cell and skips its next turns. From step 13
                // drawPlayers hides the unit while the camera pans.
                if (CardCanvas.step > 10 && CardCanvas.step < 30) {
                    if (CardCanvas.step > 12) {
                        pickedIndex = currentPlayer;
                    }
                    if (CardCanvas.step == 15) {
                        computeCellPos(cardunit1.cursorX, cardunit1.cursorY);
                        int fromX = cellDrawX;
                        int fromY = cellDrawY;
                        // Takes the first type-6 cell in row order. With none, row and col stay 0.
                        for (int i = 0; i < cells.length; i++) {
                            if ((cells[i] >> 28 & 0xf) != 6) {
                                continue;
                            }
                            row = i / CardCanvas.columns;
                            col = i % CardCanvas.columns;
                            cursorRow = row;
                            cursorCol = col;
                            cardunit1.cursorX = cursorRow;
                            cardunit1.cursorY = cursorCol;
                            cardunit1.setPosition(row, col);
                            cardunit1.direction = -1;
                            break;
                        }
                        computeCellPos(row, col);
                        int dx = cellDrawX - fromX;
                        int dy = cellDrawY - fromY;
                        // Pans over the 9 frames 16-24, with each frame's share of the distance
                        // rounded toward zero.
                        dragDx = dx / 9;
                        dragDy = dy / 9;
                    } else if (CardCanvas.step > 15 && CardCanvas.step < 25) {
                        CardCanvas.camera.setPosition(CardCanvas.camera.getX() + dragDx, CardCanvas.camera.getY() + dragDy);
                    } else if (CardCanvas.step == 25) {
                        CardCanvas.camera.focus(cardunit1, 4);
                    } else if (CardCanvas.step == 29) {
                        pickedIndex = -1;
                        // Names the current player in bits 0-1 of actionFlags, so screen 16 skips
                        // its turns.
                        actionFlags &= ~3;
                        actionFlags |= currentPlayer & 3;
                        skipTurns = 2;
                        action = 1;
                    }
                }
                break;
            case 2:
                cardunit1.gold += 20;
                action = 1;
                break;
            case 3:
            case 5:
            case 6:
                // Events 3, 5 and 6 act on one land of the current player. The loop keeps the last
                // match in row order, and with no match the next turn starts at once.
                if (CardCanvas.step == 12) {
                    for (int i = 0; i < cells.length; i++) {
                        if ((cells[i] >> 22 & 3) == currentPlayer) {
                            selecting = true;
                            cursorRow = row = i / CardCanvas.columns;
                            cursorCol = col = i % CardCanvas.columns;
                        }
                    }
                    if (!selecting) {
                        setScreen(16);
                    }
                    computeCellPos(row, col);
                    int fromX = cellDrawX;
                    int fromY = cellDrawY;
                    computeCellPos(cardunit1.cursorX, cardunit1.cursorY);
                    // Pan per frame over frames 14-18, from the unit toward the chosen cell. Five
                    // frames of a tenth each cover half the distance.
                    dragDx = (fromX - cellDrawX) / 10;
                    dragDy = (fromY - cellDrawY) / 10;
                } else if (CardCanvas.step < 19 && CardCanvas.step > 13 && selecting) {
                    CardCanvas.camera.setPosition(CardCanvas.camera.getX() + dragDx, CardCanvas.camera.getY() + dragDy);
                } else if (CardCanvas.step == 19) {
                    if (event == 3 && selecting) {
                        // Event 3 returns the land card to the deck and frees the cell, event 5
                        // raises the level up to 3, and event 6 lowers it down to 0.
                        returnLandCard(cursorRow, cursorCol, cells[cursorRow * CardCanvas.columns + cursorCol] >> 8 & 0xff);
                    } else if (event == 5 && selecting) {
                        if (getCellLevel(cursorRow, cursorCol) != 3) {
                            setCellLevel(getCellLevel(cursorRow, cursorCol) + 1, cursorRow, cursorCol);
                        }
                    } else if (event == 6 && selecting && getCellLevel(cursorRow, cursorCol) != 0) {
                        setCellLevel(getCellLevel(cursorRow, cursorCol) - 1, cursorRow, cursorCol);
                    }
                    selecting = false;
                    setScreen(16);
                }
                break;
            case 4:
                // Event 4 discards a random hand card, at an index below cardCount - 1, the number
                // of cards shown.
                cardunit1.selectedIndex = GameCanvas.random(0, cardunit1.cardCount - 1);
                removeCard(cardunit1, false);
                action = 1;
                break;
            case 7:
                cardunit1.gold -= 20;
                action = 1;
                break;
            default:
                break;
        }
        if (action == 1) {
            setScreen(16);
            message = null;
            randomEvent = -1;
        }
    }

    /**
     * Applies the acting card's skill from code i to code j, then charges the caster its cost.
     * Heals, energy changes and timing changes act at once. Codes 160-167, 225, 227 and 231 only
     * set a flag bit that applySkill reads later. Several codes from 195 to 229 succeed by chance
     * and set eventTriggered when they do.
     */
    public static void useActiveSkill(int i, int j) {
        CardUnit attacker = players[i >> 1 & 3];
        CardUnit defender = players[j >> 1 & 3];
        // The skill byte comes from attackerCode, which screen 10 also passes as i.
        currentAction = attacker.stats[(attackerCode & 1) * 2 + 1] & 0xff;
        switch (currentAction) {
            case 128: {
                // Heals 40; setCellHp caps the total at 255.
                int hp = defender.stats[2 * (j & 1)] >> 8 & 0xff;
                hp += 40;
                setCellHp(defender.stats, j & 1, hp);
                break;
            }
            case 129: {
                int hp = defender.stats[(j & 1) * 2] >> 8 & 0xff;
                setCellHp(defender.stats, j & 1, hp + 80);
                // Zeroes j's energy before case 131 runs. When j is targetCode, as screen 10
                // passes it, the 1.5 multiplier then leaves it at 0.
                energy[((j >> 1 & 3) == humanIndex ? 0 : 2) + (j & 1)] = 0;
            }
            // no break: continues into case 131
            case 131: {
                int index = ((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1);
                // Energy 40 becomes 60.
                energy[index] = energy[index] * 3 / 2;
                break;
            }
            case 130:
                energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] += 20;
                break;
            case 132: {
                // Moves half of the energy and hit points of the other position on the attacker's
                // side into card j. With energy 40 and hit points 60 on that card, j gains 20 and
                // 30 and the card keeps 20 and 30.
                int indexFrom = ((i >> 1 & 3) == humanIndex ? 0 : 2) + (1 - (j & 1));
                int indexTo = ((j >> 1 & 3) == humanIndex ? 0 : 2) + (j & 1);
                energy[indexTo] += energy[indexFrom] / 2;
                energy[indexFrom] = energy[indexFrom] / 2;
                int hpFrom = attacker.stats[2 * (1 - (j & 1))] >> 8 & 0xff;
                int hpTo = (defender.stats[2 * (j & 1)] >> 8 & 0xff) + hpFrom / 2;
                setCellHp(attacker.stats, 1 - (j & 1), hpFrom / 2);
                setCellHp(defender.stats, j & 1, hpTo);
                break;
            }
            case 133: {
                int hp = defender.stats[2 * (j & 1)] >> 8 & 0xff;
                int count = 0;
                // Heals 20 for each shown hand card whose class bits 28-29 are 2. The loop stops
                // below cardCount - 1, the same count drawHand shows.
                for (int k = 0; k < defender.cardCount - 1; k++) {
                    if ((defender.slots[2 * k] >> 28 & 3) == 2) {
                        count++;
                    }
                }
                setCellHp(defender.stats, j & 1, hp + count * 20);
                break;
            }
            case 134: {
                // Replaces the hit points with GameCanvas.random(30, 141), whatever they were
                // before.
                int hp = GameCanvas.random(30, 141);
                setCellHp(defender.stats, j & 1, hp);
                break;
            }
            case 135: {
                // Turns mp into hit points at two for one and empties mp: hit points 50 with mp 20
                // become 90.
                int hp = (defender.stats[2 * (targetCode & 1)] >> 8 & 0xff)
                        + (defender.stats[2 * (targetCode & 1) + 1] >> 24 & 0xff) * 2;
                setCellHp(defender.stats, targetCode & 1, hp);
                defender.stats[2 * (targetCode & 1) + 1] &= 0xffffff;
                break;
            }
            case 136: {
                int id = defender.stats[2 * (targetCode & 1)] >> 24 & 0xff;
                int hp = defender.stats[2 * (targetCode & 1)] >> 8 & 0xff;
                // Restores half of the hit points missing against the card's cardTable value: 40
                // with a table value of 100 becomes 70.
                int newHp = hp + ((cardTable[(id >> 6 & 3) * 40 + (id & 0xf) * 8 + (id >> 4 & 3) * 2] >> 8 & 0xff) - hp) / 2;
                setCellHp(defender.stats, targetCode & 1, newHp);
                break;
            }
            case 137: {
                int hp = defender.stats[2 * (targetCode & 1)] >> 8 & 0xff;
                setCellHp(defender.stats, targetCode & 1, hp + 60);
                break;
            }
            case 138: {
                // Doubles energy at a cost of 40 hit points, floored at 0.
                energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] *= 2;
                int hp = defender.stats[2 * (targetCode & 1)] >> 8 & 0xff;
                int newHp = hp < 40 ? 0 : hp - 40;
                setCellHp(defender.stats, targetCode & 1, newHp);
                break;
            }
            case 139: {
                int hp = defender.stats[2 * (targetCode & 1)] >> 8 & 0xff;
                // Adds 20 hit points for each shown hand card of the defender.
                setCellHp(defender.stats, targetCode & 1, hp + (defender.cardCount - 1) * 20);
                break;
            }
            case 140:
                // Sets energy to 15 per shown hand card of the target's owner: 4 cards give 60.
                energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] = (players[targetCode >> 1 & 3].cardCount - 1) * 15;
                break;
            case 141:
                if ((attackerCode >> 1 & 3) == enemyIndex) {
                    // Only the owner's shield is doubled.
                    landShield *= 2;
                }
                break;
            case 142:
                // Adds 5 energy per lap of the target's owner.
                energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] += players[targetCode >> 1 & 3].laps * 5;
                break;
            case 143:
                // Lower initiative acts sooner, so -20 speeds card j up. Code 202 does the
                // opposite.
                initiative[((j >> 1 & 3) == humanIndex ? 0 : 2) + (j & 1)] -= 20;
                break;
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 166:
            case 167:
            case 225:
            case 227:
            case 231:
                // Marks card j with the bit applySkill tests: 163 sets bit 3 and 225 sets bit 9.
                defender.stats[4 + (j & 1)] |= 1 << (currentAction >> 6 & 1) * 8 + (currentAction & 0xf);
                break;
            case 192:
            case 193:
                // Fixed damage, 40 for 192 and 30 for 193, floored at 0 by clearing before
                // writing.
                targetHp = defender.stats[2 * (j & 1)] >> 8 & 0xff;
                if (currentAction == 192) {
                    targetHp -= 40;
                } else if (currentAction == 193) {
                    targetHp -= 30;
                }
                setCellHp(defender.stats, targetCode & 1, 0);
                if (targetHp > 0) {
                    setCellHp(defender.stats, j & 1, targetHp);
                }
                break;
            case 194: {
                // Damage equal to the target's mp.
                int mp = defender.stats[2 * (targetCode & 1) + 1] >> 24 & 0xff;
                targetHp = (defender.stats[2 * (targetCode & 1)] >> 8 & 0xff) - mp;
                setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, 0);
                if (targetHp > 0) {
                    setCellHp(defender.stats, j & 1, targetHp);
                }
                break;
            }
            case 195:
                // Against a class-1 card, 3 of the 4 results of random(0, 4) knock it out.
                if ((defender.stats[2 * (j & 1)] >> 28 & 3) == 1 && GameCanvas.random(0, 4) < 3) {
                    eventTriggered = true;
                    setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, 0);
                }
                break;
            case 196:
                if (GameCanvas.random(0, 2) == 1) {
                    eventTriggered = true;
                    setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, 0);
                }
                break;
            case 197:
                // Half the time, captures card j into the attacker's deck while count differs from
                // limit and the card is alive. The card then leaves the duel.
                if (GameCanvas.random(0, 2) == 1 && attacker.count != attacker.limit && (defender.stats[2 * (j & 1)] >> 8 & 0xff) != 0) {
                    eventTriggered = true;
                    attacker.slots[2 * ++attacker.count] = defender.stats[2 * (j & 1)];
                    attacker.slots[2 * attacker.count + 1] = defender.stats[2 * (j & 1) + 1];
                    setCellHp(defender.stats, j & 1, 0);
                }
                break;
            case 198:
                // Sends the defender's position-0 card back to its deck. If the targeted side's
                // position 0 is then empty, the target moves to position 0 of the attacker's other
                // side: humanIndex + enemyIndex minus the attacker's player, for example 1 + 2 - 1
                // = 2.
                if (GameCanvas.random(0, 4) < 3 && (defender.stats[0] >> 8 & 0xff) != 0) {
                    eventTriggered = true;
                    defender.slots[2 * ++defender.count] = defender.stats[0];
                    defender.slots[2 * defender.count + 1] = defender.stats[1];
                    setCellHp(players[targetCode >> 1 & 3].stats, 0, 0);
                    if ((players[targetCode >> 1 & 3].stats[0] >> 8 & 0xff) == 0) {
                        targetCode = (humanIndex + enemyIndex - (attackerCode >> 1 & 3)) << 1 | 0;
                    }
                }
                break;
            case 199:
                if (GameCanvas.random(0, 2) == 1) {
                    eventTriggered = true;
                    // Half the time the attacker earns the target's calcCardValue in gold and the
                    // target is knocked out.
                    int value = calcCardValue(defender.stats[2 * (j & 1)], defender.stats[2 * (j & 1) + 1]);
                    message = players[attackerCode >> 1 & 3].ownerName + "获得金钱" + value;
                    attacker.gold += value;
                    setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, 0);
                }
                break;
            case 200:
                // Removes the owner's shield.
                if ((targetCode >> 1 & 3) == enemyIndex) {
                    landShield = 0;
                }
                break;
            case 201: {
                // Steals gold equal to a tenth of the target's hit points, no more than its owner
                // holds: 85 hit points take 8.
                int gold = GameCanvas.min((defender.stats[(j & 1) * 2] >> 8 & 0xff) / 10, defender.gold);
                attacker.gold += gold;
                defender.gold -= gold;
                eventTriggered = true;
                message = attacker.ownerName + "获得金钱" + gold;
                break;
            }
            case 202:
                initiative[((j >> 1 & 3) == humanIndex ? 0 : 2) + (j & 1)] += 20;
                break;
            case 203:
                energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] = 0;
                break;
            case 204:
                if (getCardClass(defender.stats[2 * (targetCode & 1)]) == 3 && GameCanvas.random(0, 4) < 3) {
                    eventTriggered = true;
                    setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, 0);
                }
                break;
            case 205:
                // Knocks out a card with energy 20 or less, 3 times in 4.
                if (energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] <= 20 && GameCanvas.random(0, 4) < 3) {
                    eventTriggered = true;
                    setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, 0);
                }
                break;
            case 206: {
                int mpAttacker = energy[((attackerCode >> 1 & 3) == humanIndex ? 0 : 2) + (attackerCode & 1)];
                int mpTarget = energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)];
                // Moves half the target's energy to the attacker: 30 and 50 become 55 and 25.
                int newAttacker = mpAttacker + mpTarget / 2;
                int newTarget = mpTarget / 2;
                energy[((attackerCode >> 1 & 3) == humanIndex ? 0 : 2) + (attackerCode & 1)] = newAttacker;
                energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] = newTarget;
                break;
            }
            case 207: {
                int e = energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)];
                e -= 10;
                energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)] = e < 0 ? 0 : e;
                break;
            }
            case 224:
            case 226:
            case 228:
                // Status skills that can fail: 3 in 4 for 224, 226 and 228, and half the time for
                // 229.
                if (GameCanvas.random(0, 4) < 3) {
                    eventTriggered = true;
                    defender.stats[4 + (j & 1)] |= 1 << (currentAction >> 6 & 1) * 8 + (currentAction & 0xf);
                }
                break;
            case 229:
                if (GameCanvas.random(0, 2) == 1) {
                    eventTriggered = true;
                    defender.stats[4 + (j & 1)] |= 1 << (currentAction >> 6 & 1) * 8 + (currentAction & 0xf);
                }
                break;
            case 230:
                // Clears every status word on both sides and ends the action.
                for (int k = 0; k < 2; k++) {
                    players[humanIndex].stats[4 + k] = 0;
                }
                for (int k = 0; k < 2; k++) {
                    players[enemyIndex].stats[4 + k] = 0;
                }
                phase = 4;
                break;
            default:
                break;
        }
        // Charges the caster i: mp minus cost, floored at 0. mp 50 with cost 20 leaves 30.
        int cost = players[i >> 1 & 3].stats[2 * (i & 1) + 1] >> 16 & 0xff;
        int mpLeft = (players[i >> 1 & 3].stats[2 * (i & 1) + 1] >> 24 & 0xff) - cost;
        int s = mpLeft > 0 ? mpLeft : 0;
        players[i >> 1 & 3].stats[2 * (i & 1) + 1] &= 0xffffff;
        players[i >> 1 & 3].stats[2 * (i & 1) + 1] |= (s & 0xff) << 24;
    }

    /**
     * Runs the map card currentAction over the frames of screen 19. Each case checks
     * CardCanvas.step to stage camera moves and effects, then leaves through setScreen. Cards that
     * need a player open the picker (screen 18) while selectedPlayer is 0.
     */
    public static void runMapCard() {
        CardUnit cardunit = null;
        try {
            cardunit = players[currentPlayer];
        } catch (Exception e) {
        }
        // Default caption for the first 10 frames. The text for map card code c is at 31 + 2c, as
        // getCardTextIndex computes.
        if (CardCanvas.step < 10) {
            message = texts[31 + 2 * currentAction];
        }
        switch (currentAction) {
            case 0:
                if (CardCanvas.step < 10 && selectedPlayer == 0) {
                    return;
                }
                if (selectedPlayer == 0) {
                    setScreen(18);
                    return;
                }
                // Card 0 warps the chosen player to a type-6 cell and marks it for skipped turns.
                actionFlags &= ~3;
                actionFlags |= selectedPlayer & 3;
                skipTurns = 2;
                if (CardCanvas.step < 5) {
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                }
                if (CardCanvas.step == 5) {
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                    // The loop keeps the last type-6 cell found. The unit's cursor moves now, but
                    // setPosition waits until step 11, after the pan.
                    for (int j = 0; j < cells.length; j++) {
                        if ((cells[j] >> 28 & 0xf) == 6) {
                            computeCellPos(players[selectedPlayer].cursorX, players[selectedPlayer].cursorY);
                            int fromX = cellDrawX;
                            int fromY = cellDrawY;
                            computeCellPos(j / CardCanvas.columns, j % CardCanvas.columns);
                            // Pan per frame over frames 6-9, subtracted, so the camera moves from
                            // the unit toward the target cell by 4 fifths of the distance.
                            dragDx = (fromX - cellDrawX) / 5;
                            dragDy = (fromY - cellDrawY) / 5;
                            players[selectedPlayer].cursorX = j / CardCanvas.columns;
                            players[selectedPlayer].cursorY = j % CardCanvas.columns;
                            players[selectedPlayer].direction = -1;
                        }
                    }
                    return;
                }
                if (CardCanvas.step > 5 && CardCanvas.step < 10) {
                    CardCanvas.camera.setPosition(CardCanvas.camera.getX() - dragDx, CardCanvas.camera.getY() - dragDy);
                    return;
                }
                if (CardCanvas.step == 11) {
                    players[selectedPlayer].setPosition(players[selectedPlayer].cursorX, players[selectedPlayer].cursorY);
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                    return;
                }
                if (CardCanvas.step == 20) {
                    actionFlags &= ~3;
                    actionFlags |= selectedPlayer & 3;
                    message = null;
                    // Warping yourself ends the turn, while warping another player goes on to your
                    // roll.
                    if (selectedPlayer == currentPlayer) {
                        setScreen(16);
                    } else {
                        setScreen(12);
                    }
                    selectedPlayer = 0;
                }
                return;
            case 1:
                if (selectedPlayer == 0 && CardCanvas.step < 10) {
                    CardCanvas.camera.focus(players[currentPlayer], 4);
                    return;
                }
                if (selectedPlayer == 0 && CardCanvas.step >= 10) {
                    setScreen(18);
                    return;
                }
                if (CardCanvas.step < 5) {
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                    return;
                }
                if (CardCanvas.step == 15) {
                    CardCanvas.camera.focus(players[currentPlayer], 4);
                    // Card 1 takes a fifth of the chosen player's gold: 57 gives 11.
                    int amount = players[selectedPlayer].gold / 5;
                    players[currentPlayer].gold += amount;
                    players[selectedPlayer].gold -= amount;
                    message = players[currentPlayer].ownerName + "获得金钱" + amount;
                    return;
                }
                if (CardCanvas.step >= 15 && CardCanvas.step < 20) {
                    CardCanvas.camera.focus(players[currentPlayer], 4);
                    return;
                }
                if (CardCanvas.step >= 20) {
                    selectedPlayer = 0;
                    message = null;
                    setScreen(12);
                }
                return;
            case 2:
                if (selectedPlayer == 0) {
                    if (CardCanvas.step >= 10) {
                        setScreen(18);
                    }
                    return;
                }
                if (CardCanvas.step < 10) {
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                    message = players[selectedPlayer].ownerName + "遗失一张卡片";
                    return;
                }
                setScreen(12);
                return;
            case 3:
                if (CardCanvas.step >= 20) {
                    // Card 3 writes 2 into bits 5-7 of the cell (0x40). In a duel there, screen 9
                    // lets the owner skip its position-0 pick.
                    cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] &= ~0xe0;
                    cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] |= 0x40;
                    setScreen(12);
                }
                return;
            case 4:
                if (selectedPlayer == 0) {
                    if (CardCanvas.step >= 10) {
                        setScreen(18);
                    }
                    return;
                }
                if (CardCanvas.step > 10) {
                    setScreen(12);
                }
                return;
            case 5:
                break;
            case 6:
                if (CardCanvas.step > 10) {
                    waitStart = -1;
                    // Card 6 sets bit 5, so the next roll adds rollBonus.
                    actionFlags |= 0x20;
                    setScreen(12);
                }
                return;
            case 7: {
                int i = cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY];
                if (CardCanvas.step >= 15) {
                    // Card 7 restores the land card on this cell to its cardTable hit points. i is
                    // the cell word, which gives the owner (bits 22-23) and the slot (bits 8-15).
                    int id = players[i >> 22 & 3].slots[2 * (i >> 8 & 0xff)] >> 24 & 0xff;
                    int maxHp = cardTable[(id >> 6 & 3) * 40 + (id & 0xf) * 8 + (id >> 4 & 3) * 2] >> 8 & 0xff;
                    players[i >> 22 & 3].slots[2 * (i >> 8 & 0xff)] &= ~0xff00;
                    players[i >> 22 & 3].slots[2 * (i >> 8 & 0xff)] |= (maxHp & 0xff) << 8;
                    setScreen(12);
                }
                return;
            }
            case 8:
                if (CardCanvas.step == 10) {
                    // Pays 10 gold per lap.
                    cardunit.gold += cardunit.laps * 10;
                    message = cardunit.ownerName + "获得金钱" + cardunit.laps * 10;
                    return;
                }
                if (CardCanvas.step >= 20) {
                    message = null;
                    setScreen(12);
                }
                return;
            case 9:
                if (CardCanvas.step >= 20 && CardCanvas.step < 30) {
                    // Card 9 writes 1 into bits 5-7 (0x20), which raises the rent ratio to 15.
                    // setScreen(12) zeroes step, so the shared tail below does not overwrite it.
                    cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] &= ~0xe0;
                    cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] |= 0x20;
                    setScreen(12);
                    break;
                }
                if (CardCanvas.step >= 30 && CardCanvas.step < 40) {
                    message = "租金";
                }
                break;
            case 10:
                if (CardCanvas.step >= 20) {
                    // Card 10 clears bits 5-7, back to normal rent.
                    cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] &= ~0xe0;
                    setScreen(12);
                }
                return;
            case 11:
                if (CardCanvas.step >= 10) {
                    setScreen(18);
                }
                return;
            case 12:
                if (selectedPlayer == 0) {
                    if (CardCanvas.step >= 10) {
                        setScreen(18);
                    }
                    return;
                }
                if (CardCanvas.step < 10) {
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                    return;
                }
                if (CardCanvas.step == 10) {
                    computeCellPos(players[selectedPlayer].cursorX, players[selectedPlayer].cursorY);
                    int fromX = cellDrawX;
                    int fromY = cellDrawY;
                    // Card 12 drops the chosen player on a random land cell. The camera follows
                    // over frames 11-14 while the unit is hidden until step 15.
                    placeUnit(players[selectedPlayer]);
                    computeCellPos(players[selectedPlayer].cursorX, players[selectedPlayer].cursorY);
                    dragDx = (cellDrawX - fromX) / 5;
                    dragDy = (cellDrawY - fromY) / 5;
                    pickedIndex = selectedPlayer;
                    return;
                }
                if (CardCanvas.step > 10 && CardCanvas.step < 15) {
                    CardCanvas.camera.setPosition(CardCanvas.camera.getX() + dragDx, CardCanvas.camera.getY() + dragDy);
                    return;
                }
                if (CardCanvas.step >= 15 && CardCanvas.step < 20) {
                    pickedIndex = -1;
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                    return;
                }
                if (CardCanvas.step >= 20) {
                    setScreen(12);
                }
                return;
            case 13:
                if (CardCanvas.step >= 20) {
                    cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] &= ~0xe0;
                    // Card 13 writes 3 into bits 5-7 (0x60), the value isCellBlocked reports.
                    cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] |= 0x60;
                    setScreen(12);
                }
                return;
            case 14:
                if (CardCanvas.step > 10) {
                    // Card 14 sets bit 6, which stops screen 12 from rolling.
                    actionFlags |= 0x40;
                    waitStart = -1;
                    setScreen(12);
                }
                return;
            default:
                return;
        }
        // cases 5 and 9 end here
        if (CardCanvas.step >= 20) {
            cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] &= ~0xe0;
            cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] |= 0x80;
            setScreen(12);
        }
    }

    /**
     * Handles landing on a special cell of type 1-6. With pendingAction 0 it shows the cell's
     * caption for 10 frames counted from waitStart, then acts and leaves. With 1, types 1 and 2
     * act at once and return with no screen change.
     */
    public static final void handleCellAction(int actionType) {
        if (actionType != 1) {
            // The caption for type t is at 164 + 2(t - 1). Type 1 builds its own caption.
            message = texts[163 + 2 * (actionType - 1) + 1];
        }
        switch (actionType) {
            case 1: {
                // Pays 10 per lap plus 2 per land owned: 2 laps and 3 lands give 26.
                int moneyReward = 10 * players[currentPlayer].laps + 2 * players[currentPlayer].landCount;
                if (pendingAction == 0) {
                    if (waitStart == -1) {
                        waitStart = CardCanvas.step;
                        message = "获得金钱" + moneyReward;
                    }
                } else if (pendingAction == 1) {
                    message = "获得金钱" + moneyReward;
                }
                if (pendingAction == 0 && CardCanvas.step > 10 + waitStart || pendingAction == 1) {
                    players[currentPlayer].gold += moneyReward;
                    int index = -1;
                    // Finds this cell in spawnCells. The unit must stand on one of them, since
                    // otherwise index stays -1.
                    for (int k = 0; k < players[currentPlayer].visited.length; k++) {
                        if (spawnCells[k] == players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY) {
                            index = k;
                        }
                    }
                    players[currentPlayer].visited[index] = 1;
                    int notFull = 0;
                    // Once every type-1 cell is visited, laps rises by one and the visits reset.
                    for (int k = 0; k < players[currentPlayer].visited.length; k++) {
                        if (players[currentPlayer].visited[k] == 0 && notFull == 0) {
                            notFull = 1;
                        }
                    }
                    if (notFull == 0) {
                        players[currentPlayer].laps++;
                        for (int k = 0; k < players[currentPlayer].visited.length; k++) {
                            players[currentPlayer].visited[k] = 0;
                        }
                    }
                    waitStart = -1;
                    if (pendingAction == 0) {
                        pendingAction = -1;
                        message = null;
                        setScreen(16);
                    }
                }
                break;
            }
            case 2:
                if (pendingAction == 0 && waitStart == -1) {
                    waitStart = CardCanvas.step;
                }
                if (pendingAction == 0 && CardCanvas.step > waitStart + 10 || pendingAction == 1) {
                    // Heals land cards (pairs 127 down to limit + 1) and then deck cards (pairs 0
                    // to count) by a fifth of their cardTable values, capped at those values. A
                    // knocked-out card keeps 0 hit points but still regains mp. A maximum of 100
                    // with 90 hit points gives 100.
                    for (int c = 127; c > players[currentPlayer].limit; c--) {
                        int k = players[currentPlayer].slots[2 * c] >> 24 & 0xff;
                        int maxHp = cardTable[(k >> 6 & 3) * 40 + (k & 0xf) * 8 + (k >> 4 & 3) * 2] >> 8 & 0xff;
                        int hp = players[currentPlayer].slots[c * 2] >> 8 & 0xff;
                        if (hp != 0) {
                            int healed = hp + maxHp / 5;
                            int capped = maxHp > healed ? healed : maxHp;
                            setCellHp(players[currentPlayer].slots, c, capped);
                        }
                        int maxMp = cardTable[(k >> 6 & 3) * 40 + (k & 0xf) * 8 + (k >> 4 & 3) * 2 + 1] >> 24 & 0xff;
                        int mp = (players[currentPlayer].slots[c * 2 + 1] >> 24 & 0xff) + maxMp / 5;
                        int cappedMp = maxMp > mp ? mp : maxMp;
                        players[currentPlayer].slots[c * 2 + 1] &= 0xffffff;
                        players[currentPlayer].slots[c * 2 + 1] |= (cappedMp & 0xff) << 24;
                    }
                    for (int c = 0; c <= players[currentPlayer].count; c++) {
                        int k = players[currentPlayer].slots[2 * c] >> 24 & 0xff;
                        int maxHp = cardTable[(k >> 6 & 3) * 40 + (k & 0xf) * 8 + (k >> 4 & 3) * 2] >> 8 & 0xff;
                        int hp = players[currentPlayer].slots[c * 2] >> 8 & 0xff;
                        if (hp != 0) {
                            int healed = hp + maxHp / 5;
                            int capped = maxHp > healed ? healed : maxHp;
                            setCellHp(players[currentPlayer].slots, c, capped);
                        }
                        int maxMp = cardTable[(k >> 6 & 3) * 40 + (k & 0xf) * 8 + (k >> 4 & 3) * 2 + 1] >> 24 & 0xff;
                        int mp = (players[currentPlayer].slots[c * 2 + 1] >> 24 & 0xff) + maxMp / 5;
                        int cappedMp = maxMp > mp ? mp : maxMp;
                        players[currentPlayer].slots[c * 2 + 1] &= 0xffffff;
                        players[currentPlayer].slots[c * 2 + 1] |= (cappedMp & 0xff) << 24;
                    }
                    if (pendingAction == 0) {
                        message = null;
                        setScreen(16);
                    }
                    waitStart = -1;
                    pendingAction = -1;
                }
                break;
            case 3:
                if (pendingAction == 0) {
                    if (waitStart == -1) {
                        waitStart = CardCanvas.step;
                    }
                    if (CardCanvas.step > 10 + waitStart) {
                        waitStart = -1;
                        pendingAction = -1;
                        message = null;
                        setScreen(7);
                    }
                }
                break;
            case 4:
                if (pendingAction == 0) {
                    if (waitStart == -1) {
                        waitStart = CardCanvas.step;
                    }
                    if (CardCanvas.step > 10 + waitStart) {
                        waitStart = -1;
                        pendingAction = -1;
                        message = null;
                        setScreen(6);
                    }
                }
                break;
            case 5:
                if (pendingAction == 0) {
                    if (waitStart == -1) {
                        waitStart = CardCanvas.step;
                    }
                    if (CardCanvas.step > 10 + waitStart) {
                        waitStart = -1;
                        pendingAction = -1;
                        message = null;
                        int c;
                        do {
                            // Picks a random special cell other than the one the unit stands on,
                            // so the level needs at least two of them.
                            c = 2 * GameCanvas.random(0, spawnPositions.length / 2);
                        } while (spawnPositions[c] == players[currentPlayer].cursorX && spawnPositions[c + 1] == players[currentPlayer].cursorY);
                        players[currentPlayer].cursorX = spawnPositions[c];
                        players[currentPlayer].cursorY = spawnPositions[c + 1];
                        players[currentPlayer].setPosition(spawnPositions[c], spawnPositions[c + 1]);
                        players[currentPlayer].direction = -1;
                        setScreen(16);
                    }
                }
                break;
            case 6:
                if (pendingAction == 0) {
                    if (waitStart == -1) {
                        waitStart = CardCanvas.step;
                    }
                    if (CardCanvas.step > 10 + waitStart) {
                        waitStart = -1;
                        pendingAction = -1;
                        message = null;
                        // Type 6 makes the current player the skipped one.
                        actionFlags &= ~3;
                        actionFlags |= currentPlayer & 3;
                        skipTurns = 2;
                        setScreen(16);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows tutorial message index in the scrolling box from step 2 on. tutorialShown is not
     * changed here.
     */
    public static void showTutorial(int index) {
        if (CardCanvas.step > 1) {
            menuState = 2;
            message = texts[175 + index];
            scrollOffset = 0;
            menuChoice = index;
        }
    }

    /**
     * Draws the duel view for screens 9, 10 and 11 over the terrain background and the cards.
     */
    public static final void renderScene(Graphics g) {
        drawDuelBackground(g);
        drawCardSlots(g);
        // Screen 9 intro: a panel naming both position-1 cards, shown until the visitor has made
        // its pick.
        if (screenState == 9 && CardCanvas.step < 20 && CardCanvas.step > 1 && !players[humanIndex].doneThisTurn) {
            g.setColor(13543519);
            g.fillRect(28, 121, 120, 29);
            g.setColor(16765062);
            g.fillRect(26, 119, 124, 2);
            g.fillRect(26, 121, 2, 29);
            g.setColor(12876552);
            g.fillRect(148, 121, 2, 29);
            g.fillRect(26, 150, 124, 2);
            g.setColor(2048670);
            g.fillRect(29, 132, 118, 16);
            g.setColor(16777215);
            // Name index is 11 + 5 times bits 30-31, plus bits 24-27 of the first word, as in
            // cardName.
            g.drawString(texts[11 + (players[humanIndex].stats[2] >> 30 & 3) * 5 + (players[humanIndex].stats[2] >> 24 & 0xf)], 54, 135,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString(texts[11 + (players[enemyIndex].stats[2] >> 30 & 3) * 5 + (players[enemyIndex].stats[2] >> 24 & 0xf)], 120, 135,
                    Graphics.TOP | Graphics.HCENTER);
            drawCardSlots(g);
        } else if (screenState == 10) {
            g.setColor(16761344);
            g.drawArc(49, 11, 11, 11, 0, 360);
            g.drawLine(54, 16, 54, 10);
            g.drawLine(54, 16, 59, 16);
            g.setColor(16244222);
            // Time left before minInitiative reaches 241: minInitiative 0 gives 64 pixels and 240 gives 0.
            g.fillRect(64, 15, 65 * (240 - minInitiative) / 241, 4);
            g.setColor(0);
            // Phase 1 shows the command menu; later phases show the status panels.
            if (phase != 0) {
                if (phase == 1) {
                    drawAttackMenu(g);
                } else if (phase == 2) {
                    drawBattleUi(g);
                } else {
                    drawBattleUi(g);
                }
            }
        } else if (screenState == 11) {
            g.setColor(13543519);
            g.fillRect(28, 121, 120, 29);
            g.setColor(16765062);
            g.fillRect(28, 121, 120, 2);
            g.fillRect(28, 121, 2, 29);
            g.setColor(12876552);
            g.fillRect(146, 121, 2, 29);
            g.fillRect(28, 149, 120, 2);
            g.setColor(2048670);
            g.fillRect(29, 132, 118, 16);
            drawCardSlots(g);
            g.setColor(16777215);
            // winnerSide 0 shows text 161 on the visitor's side and 162 on the owner's; winnerSide
            // 1 swaps them.
            g.drawString(texts[161 + winnerSide], 54, 135, Graphics.TOP | Graphics.HCENTER);
            g.drawString(texts[162 - winnerSide], 120, 135, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Draws the three commands and a caption for the one actionMode highlights.
     */
    public static void drawAttackMenu(Graphics g) {
        String s = null;
        g.setColor(1453154);
        g.fillRect(2, 154, 56, 19);
        g.fillRect(2, 173, 172, 33);
        g.setColor(16757760);
        g.drawRect(3, 155, 54, 17);
        g.drawRect(3, 174, 170, 31);
        g.setColor(9606553);
        g.drawString("攻", 7, 158, Graphics.TOP | Graphics.LEFT);
        g.drawString("逃", 41, 158, Graphics.TOP | Graphics.LEFT);
        g.drawString(CardTables.skillKindNames[1], 24, 158, Graphics.TOP | Graphics.LEFT);
        if (actionMode == 0) {
            g.setColor(16777215);
            g.drawString("攻", 7, 158, Graphics.TOP | Graphics.LEFT);
            g.drawString("普通攻击", 6, 177, Graphics.TOP | Graphics.LEFT);
        } else if (actionMode == 1) {
            g.setColor(16777215);
            g.drawString(CardTables.skillKindNames[1], 24, 158, Graphics.TOP | Graphics.LEFT);
            int skill = players[attackerCode >> 1 & 3].stats[(attackerCode & 1) * 2 + 1] & 0xff;
            int j;
            // Caption index as in getCardTextIndex, plus 1 for the description. For skill 130 the
            // group (130 >> 5 & 3) is 0 with base 77 and the low nibble is 2, so its text is 81
            // and its description 82.
            if (skill < 127) {
                j = 2 * (skill & 0x7f);
                j += 31;
            } else {
                j = skillTextBase(skill >> 5 & 3) + (players[attackerCode >> 1 & 3].stats[(attackerCode & 1) * 2 + 1] & 0xf) * 2;
            }
            try {
                s = texts[j + 1];
            } catch (Exception e) {
            }
            g.setColor(16777215);
            drawWrappedText(g, s, 6, 177, 0);
        } else if (actionMode == 2) {
            g.setColor(16777215);
            g.drawString("逃", 41, 158, Graphics.TOP | Graphics.LEFT);
            g.drawString("逃跑,50%机率失败", 6, 177, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the two status panels and the phase-3 animation. j and k pick which position of the
     * visitor and of the owner to show; both are 1 unless the action involves a position-0 card.
     */
    public static void drawBattleUi(Graphics g) {
        int j = 1;
        int k = 1;
        if (phase == 2) {
            if (actionMode != 0 && ((players[attackerCode >> 1 & 3].stats[2 * (attackerCode & 1) + 1] & 0xff) >> 6 & 1) != 1) {
                if ((attackerCode >> 1 & 3) == humanIndex) {
                    j = targetCode & 1;
                } else {
                    k = targetCode & 1;
                }
            } else if ((attackerCode >> 1 & 3) == humanIndex) {
                j = attackerCode & 1;
                k = targetCode & 1;
            } else {
                j = targetCode & 1;
                k = attackerCode & 1;
            }
        } else if (phase == 3) {
            if (actionMode == 0) {
                if ((attackerCode >> 1 & 3) == humanIndex) {
                    j = attackerCode & 1;
                    k = targetCode & 1;
                } else {
                    j = targetCode & 1;
                    k = attackerCode & 1;
                }
            } else if (actionMode == 1) {
                if (CardCanvas.step < 30) {
                    if ((attackerCode >> 1 & 3) == humanIndex) {
                        j = attackerCode & 1;
                    } else if ((attackerCode >> 1 & 3) == enemyIndex) {
                        k = attackerCode & 1;
                    }
                } else if (CardCanvas.step > 30) {
                    if ((targetCode >> 1 & 3) == humanIndex) {
                        j = targetCode & 1;
                    } else if ((targetCode >> 1 & 3) == enemyIndex) {
                        k = targetCode & 1;
                    }
                }
            } else if (actionMode == 2) {
                message = "逃跑失败";
                drawMessageBox(g, 0);
            }
        }
        int humanClass = players[humanIndex].stats[j * 2] >> 28 & 3;
        g.setColor(CardTables.palette[humanClass * 2 + 1]);
        g.fillRect(1, 177, 78, 17);
        g.setColor(CardTables.palette[humanClass * 2]);
        g.fillRect(1, 194, 78, 17);
        drawStatIcon(g, 8, 178, 1);
        drawNumber(g, players[humanIndex].stats[j * 2] >> 8 & 0xff, 20, 179);
        g.setColor(0);
        g.drawString(cardName(players[humanIndex], j, 1), 38, 195, Graphics.TOP | Graphics.HCENTER);
        g.setClip(5, 187, 70, 6);
        g.setColor(661562);
        g.fillRect(5, 187, 70, 6);
        g.setColor(7075898);
        // The bar maps 200 hit points to 68 pixels: 100 gives 34.
        g.fillRect(6, 188, (players[humanIndex].stats[j * 2] >> 8 & 0xff) * 68 / 200, 4);
        g.setClip(0, 0, 176, 208);
        int enemyClass = players[enemyIndex].stats[k * 2] >> 28 & 3;
        g.setColor(CardTables.palette[enemyClass * 2 + 1]);
        g.fillRect(97, 177, 78, 17);
        g.setColor(CardTables.palette[enemyClass * 2]);
        g.fillRect(97, 194, 78, 17);
        drawStatIcon(g, 102, 178, 1);
        drawNumber(g, players[enemyIndex].stats[k * 2] >> 8 & 0xff, 111, 179);
        // The shield shows as extra hit points on the owner's position-1 card only.
        if (landShield != 0 && (k & 1) == 1) {
            drawOutlinedText(g, "+", 136, 176, 0, 16776960);
            drawNumber(g, landShield, 146, 179);
        }
        g.setColor(0);
        g.drawString(cardName(players[enemyIndex], k, 1), 137, 195, Graphics.TOP | Graphics.HCENTER);
        g.setClip(101, 187, 70, 6);
        g.setColor(661562);
        g.fillRect(101, 187, 70, 6);
        g.setColor(7075898);
        g.fillRect(102, 188, (players[enemyIndex].stats[k * 2] >> 8 & 0xff) * 68 / 200, 4);
        if (landShield != 0 && k == 1) {
            g.setColor(16281115);
            g.fillRect(102 + (players[enemyIndex].stats[k * 2] >> 8 & 0xff) * 68 / 200, 188, landShield * 68 / 200, 4);
        }
        g.setClip(0, 0, 176, 208);
        if (phase == 3 && CardCanvas.step > 5) {
            if (actionMode == 1) {
                if (CardCanvas.step < 20) {
                    // Skill animation: bars over the caster before step 20, the skill name during
                    // steps 21-29, and rings on the target during steps 31-49.
                    drawHighlightBars(g);
                } else if (CardCanvas.step < 30 && CardCanvas.step > 20) {
                    int skill = players[attackerCode >> 1 & 3].stats[(attackerCode & 1) * 2 + 1] & 0xff;
                    int index;
                    if (skill < 127) {
                        index = 2 * (skill & 0x7f);
                        index += 31;
                    } else {
                        index = skillTextBase(skill >> 5 & 3) + (players[attackerCode >> 1 & 3].stats[(attackerCode & 1) * 2 + 1] & 0xf) * 2;
                    }
                    message = texts[index];
                    drawMessageBox(g, 0);
                } else if (CardCanvas.step > 30 && CardCanvas.step < 50) {
                    if (currentAction != 230) {
                        drawSelectRing(g);
                    } else {
                        // Skill 230 rings every live card by setting targetCode to each of them in
                        // turn, so targetCode is left at the owner's position 1.
                        targetCode = humanIndex << 1 | 0;
                        if ((players[targetCode >> 1 & 3].stats[2 * (targetCode & 1)] >> 8 & 0xff) != 0) {
                            drawSelectRing(g);
                        }
                        targetCode = humanIndex << 1 | 1;
                        if ((players[targetCode >> 1 & 3].stats[2 * (targetCode & 1)] >> 8 & 0xff) != 0) {
                            drawSelectRing(g);
                        }
                        targetCode = enemyIndex << 1 | 0;
                        if ((players[targetCode >> 1 & 3].stats[2 * (targetCode & 1)] >> 8 & 0xff) != 0) {
                            drawSelectRing(g);
                        }
                        targetCode = enemyIndex << 1 | 1;
                        if ((players[targetCode >> 1 & 3].stats[2 * (targetCode & 1)] >> 8 & 0xff) != 0) {
                            drawSelectRing(g);
                        }
                    }
                }
                // Step 101 applied the skill. After it, chance skills that did not fire show a
                // failure message, and the gold skills 199 and 201 show the amount.
                if (CardCanvas.step > 101 && !eventTriggered) {
                    System.out.println("TTTTTTTTTTTTTTTTTTTTTTTT");
                    if (actionMode == 1 && (currentAction == 195 || currentAction == 196 || currentAction == 197
                            || currentAction == 198 || currentAction == 199 || currentAction == 204 || currentAction == 205
                            || currentAction == 224 || currentAction == 226 || currentAction == 228 || currentAction == 201
                            || currentAction == 229)) {
                        message = "失败";
                        drawMessageBox(g, 0);
                    }
                } else if (CardCanvas.step > 101 && eventTriggered) {
                    if (actionMode == 1 && (currentAction == 199 || currentAction == 201)) {
                        drawMessageBox(g, 0);
                    }
                } else if (CardCanvas.step > 50 && CardCanvas.step < 99) {
                    CardCanvas.step = 100;
                    message = null;
                }
            } else if (actionMode == 0 && CardCanvas.step < 99) {
                // Normal attack: the hit effect plays until step 15, then the same jump to 100.
                drawHitEffect(g, 2);
                if (CardCanvas.step > 15) {
                    CardCanvas.step = 100;
                }
            } else if (actionMode == 0 && CardCanvas.step > 101 && eventTriggered) {
                drawMessageBox(g, 0);
            }
        }
    }

    /**
     * Lays out the four duel cards: the visitor at x 25 (position 0, y 61) and 42 (position 1, y
     * 71), the owner at 119 and 102. The actor slides toward the middle, and the actor and target
     * are drawn again on top.
     */
    public static void drawCardSlots(Graphics g) {
        int k = 0;
        if (screenState == 10 && phase == 0) {
            // Slide offset during phase 0: 4 pixels a frame for position 0 and 2 for position 1.
            k = ((attackerCode & 1) == 1 ? 2 : 4) * CardCanvas.step;
        }
        if (screenState == 10 && (players[humanIndex].stats[0] >> 8 & 0xff) != 0) {
            drawCardFace(g, 25 + ((attackerCode >> 1 & 3) == humanIndex && (attackerCode & 1) == 0 ? phase == 0 ? k : 20 : 0), 61,
                    players[humanIndex].stats[0], true, screenState == 10);
        }
        if (screenState == 10 && (players[enemyIndex].stats[0] >> 8 & 0xff) != 0) {
            drawCardFace(g, 119 - ((attackerCode >> 1 & 3) == enemyIndex && (attackerCode & 1) == 0 ? phase == 0 ? k : 20 : 0), 61,
                    players[enemyIndex].stats[0], true, screenState == 10);
        }
        if ((players[humanIndex].stats[2] >> 8 & 0xff) != 0) {
            drawCardFace(g, 42 + ((attackerCode >> 1 & 3) == humanIndex && (attackerCode & 1) == 1 ? phase == 0 ? k : 10 : 0), 71,
                    players[humanIndex].stats[2], true, true);
        }
        if ((players[enemyIndex].stats[2] >> 8 & 0xff) != 0) {
            drawCardFace(g, 102 - ((attackerCode >> 1 & 3) == enemyIndex && (attackerCode & 1) == 1 ? phase == 0 ? k : 10 : 0), 71,
                    players[enemyIndex].stats[2], true, true);
        }
        if (phase == 3 || phase == 2 || phase == 1) {
            if ((attackerCode & 1) == 0 && screenState == 10) {
                int attackerHuman = (attackerCode >> 1 & 3) == humanIndex ? 1 : 0;
                drawCardFace(g,
                        (attackerHuman != 0 ? 42 : 102) + 17 * (attackerHuman != 0 ? -1 : 1)
                                + (phase == 0 ? (attackerHuman != 0 ? 1 : -1) * k : 20 * (attackerHuman != 0 ? 1 : -1)), 71 - (1 - (attackerCode & 1)) * 10,
                        players[attackerCode >> 1 & 3].stats[0], true, true);
            }
            if ((actionMode == 0 || actionMode == 1 && CardCanvas.step < 50 && CardCanvas.step > 30) && phase == 3 || phase == 2) {
                int shakeY;
                // The target jumps 2 pixels on steps 8 and 10 as it is hit.
                if (CardCanvas.step != 8 && CardCanvas.step != 10 || phase == 2) {
                    shakeY = 0;
                } else {
                    shakeY = -2;
                }
                int targetHuman = (targetCode >> 1 & 3) == humanIndex ? 1 : 0;
                int forward;
                if (targetCode == attackerCode) {
                    // A card that targets itself stays slid forward: 20 pixels at position 0, 10
                    // at position 1.
                    forward = 20 / (1 + (targetCode & 1));
                } else {
                    forward = 0;
                }
                drawCardFace(g, (targetHuman != 0 ? 42 : 102) + (targetHuman != 0 ? -1 : 1) * 17 * (1 - targetCode & 1) + (targetHuman != 0 ? 1 : -1) * forward,
                        71 - (1 - (targetCode & 1)) * 10 + shakeY, players[targetCode >> 1 & 3].stats[(targetCode & 1) * 2], true, true);
            }
        }
        if (screenState == 9 && !players[humanIndex].doneThisTurn) {
            g.setColor(13372176);
            g.drawString("对决", 88, 121, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void drawDuelBackground(Graphics g) {
        // Background image by the terrain bits (28-29) of the visitor's cell. Player 0 draws no
        // icon.
        g.drawImage(backgrounds[getCellTerrain(players[humanIndex].cursorX, players[humanIndex].cursorY)], 0, 0, Graphics.TOP | Graphics.LEFT);
        if (humanIndex != 0) {
            g.setClip(21, 9, 18, 13);
            g.drawImage(players[humanIndex].icon, 21, -16, Graphics.TOP | Graphics.LEFT);
        }
        if (enemyIndex != 0) {
            g.setClip(139, 9, 18, 13);
            g.drawImage(players[enemyIndex].icon, 121, 9, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.drawString("防", 157, 11, Graphics.TOP | Graphics.LEFT);
        g.drawString("攻", 11, 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws the bottom info box of a duel: with i 0 the four stats of card j, with i 1 the acting
     * skill's description, and otherwise the third command's label.
     */
    public static void drawCardDetails(Graphics g, int i, int j) {
        String s = null;
        CardUnit cardunit = players[j >> 1 & 3];
        if (i == 0) {
            for (int k = 0; k < 4; k++) {
                g.setClip(10, 163 + k * 11 + 2, 8, 8);
                g.drawImage(CardCanvas.cardImages[3], 10 - k * 8, 163 + k * 11 + 2, Graphics.TOP | Graphics.LEFT);
                if (k < 2) {
                    // Rows 0 and 1 read bits 16-23 and 8-15 of the first word. Row 2 shows 180
                    // minus initiative, which gives back the speed until the card has acted. Row 3
                    // is mp.
                    drawNumber(g, cardunit.stats[2 * (j & 1)] >> 8 * (2 - k) & 0xff, 34, 163 + k * 11 + 2);
                } else if (k == 2) {
                    drawNumber(g, 180 - initiative[((j >> 1 & 3) == humanIndex ? 0 : 2) + (j & 1)], 34, 163 + k * 11 + 2);
                } else {
                    drawNumber(g, cardunit.stats[2 * (j & 1) + 1] >> 24 & 0xff, 34, 163 + k * 11 + 2);
                }
            }
            return;
        }
        if (i == 1) {
            int skill = players[attackerCode >> 1 & 3].stats[(attackerCode & 1) * 2 + 1] & 0xff;
            int j1;
            if (skill < 127) {
                j1 = 2 * (skill & 0x7f);
                j1 += 31;
            } else {
                j1 = skillTextBase(skill >> 5 & 3) + (players[attackerCode >> 1 & 3].stats[(attackerCode & 1) * 2 + 1] & 0xf) * 2;
            }
            try {
                s = texts[j1 + 1];
            } catch (Exception e) {
            }
            g.setColor(0);
            // Descriptions longer than 9 characters break after 10 onto a second line.
            if (s.length() > 9) {
                g.drawString(s.substring(0, 10), 10, 163, Graphics.TOP | Graphics.LEFT);
                g.drawString(s.substring(10, s.length()), 10, 181, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(s, 10, 163, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setColor(0);
            g.drawString("逃跑", 10, 163, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a 40 by 16 raised button when k is 0. Any other k leaves width and height at 0, so
     * only the label is drawn, in black.
     */
    public static void drawButton(Graphics g, int i, int j, String s, int k) {
        int l = 0;
        int i1 = 0;
        if (k == 0) {
            l = 40;
            i1 = 16;
        }
        g.setColor(k != 0 ? 0 : 15225094);
        g.fillRect(i + 2, j + 2, l, i1);
        g.setColor(k != 0 ? 0 : 16421470);
        g.fillRect(i, j, l, 2);
        g.fillRect(i, j, 2, i1);
        g.setColor(k != 0 ? 0 : 8400132);
        g.fillRect(i + l, j, 2, i1 + 2);
        g.fillRect(i + 2, j + i1, l - 2, 2);
        g.setColor(k != 0 ? 0 : 16777215);
        g.drawString(s, i + 9, j + 3, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the hit animation on the target and the damage number. The target x matches
     * drawCardSlots, including the forward shift when a card hits itself, and the effect style
     * follows bits 30-31 of the attacker's first word.
     */
    public static void drawHitEffect(Graphics g, int i) {
        int j = 0;
        int k = 0;
        String s = "-";
        int j1;
        if ((targetCode >> 1 & 3) == humanIndex) {
            if ((targetCode & 1) == 0) {
                j1 = 25;
                if (targetCode == attackerCode) {
                    j1 += 20;
                }
            } else {
                j1 = 42;
                if (targetCode == attackerCode) {
                    j1 += 10;
                }
            }
        } else if ((targetCode & 1) == 0) {
            j1 = 119;
            if (targetCode == attackerCode) {
                j1 -= 20;
            }
        } else {
            j1 = 102;
            if (targetCode == attackerCode) {
                j1 -= 10;
            }
        }
        int k1 = (targetCode & 1) == 0 ? 61 : 71;
        switch (players[attackerCode >> 1 & 3].stats[2 * (attackerCode & 1)] >> 30 & 3) {
            case 0:
                if (CardCanvas.step != 5 && CardCanvas.step != 6 && CardCanvas.step != 7) {
                    if (CardCanvas.step != 9 && CardCanvas.step != 8) {
                        break;
                    }
                    g.setClip(j1, k1 + 5, CardTables.spriteRects[18], CardTables.spriteRects[19]);
                    g.drawImage(CardCanvas.cardImages[1], j1 - CardTables.spriteRects[16], k1 + 5 - CardTables.spriteRects[17], Graphics.TOP | Graphics.LEFT);
                    break;
                }
                g.setClip(j1, k1 + 2, CardTables.spriteRects[14], CardTables.spriteRects[15]);
                g.drawImage(CardCanvas.cardImages[1], j1, k1 + 2, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
            case 3:
                if (CardCanvas.step < 10) {
                    int l1 = CardCanvas.step & 1;
                    if (l1 == 0) {
                        j = GameCanvas.random(1, 32);
                        k = GameCanvas.random(1, 43);
                    }
                    g.setClip(j1 + j - CardTables.spriteRects[(1 + l1) * 4 + 2] / 2, k1 + k - CardTables.spriteRects[(1 + l1) * 4 + 3] / 2,
                            CardTables.spriteRects[(1 + l1) * 4 + 2], CardTables.spriteRects[(1 + l1) * 4 + 3]);
                    g.drawImage(CardCanvas.cardImages[1], j1 + j - CardTables.spriteRects[(1 + l1) * 4 + 2] / 2 - CardTables.spriteRects[(1 + l1) * 4],
                            k1 + k - CardTables.spriteRects[(1 + l1) * 4 + 3] / 2 - CardTables.spriteRects[(1 + l1) * 4 + 1], Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                if (CardCanvas.step < 10) {
                    int i2 = CardCanvas.step - 5;
                    g.setClip(j1 + 16 - i2 * 15, k1 + i2 * 2, 176, i2 * 4 * i2);
                }
                for (int j2 = 0; j2 < 3; j2++) {
                    if (CardCanvas.step < 12) {
                        g.setClip(j2 * 6 + j1, k1 + 6 + j2 * 6, CardTables.spriteRects[2], CardTables.spriteRects[3]);
                        g.drawImage(CardCanvas.cardImages[1], j2 * 6 + j1 - CardTables.spriteRects[0], k1 + 6 + j2 * 6 - CardTables.spriteRects[1],
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                break;
            default:
                break;
        }
        g.setColor(16776960);
        g.setClip(0, 0, 176, 208);
        // From step 6 the damage number rises 2 pixels a frame on the target's side of the screen.
        if (CardCanvas.step > 5) {
            if (humanIndex == (targetCode >> 1 & 3)) {
                g.drawString(s, 2, k1 + 43 - 15 - 2 * (CardCanvas.step - 5), Graphics.TOP | Graphics.LEFT);
                drawNumber(g, damage, 5, k1 + 43 - 15 - 2 * (CardCanvas.step - 5));
            } else {
                g.drawString(s, 158, k1 + 43 - 15 - 2 * (CardCanvas.step - 5), Graphics.TOP | Graphics.RIGHT);
                drawNumber(g, damage, 159, k1 + 43 - 15 - 2 * (CardCanvas.step - 5));
            }
        }
    }

    /**
     * Icons are 8-pixel cells in a strip in image 3, so icon n starts at x n * 8.
     */
    public static void drawStatIcon(Graphics g, int x, int y, int icon) {
        g.setClip(x, y, 8, 8);
        g.drawImage(CardCanvas.cardImages[3], x - icon * 8, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Draws a card from its first word: frame by class, portrait by id. enabled false lays the card
     * back over it to dim it.
     */
    public static void drawCardFace(Graphics g, int x, int y, int word, boolean enabled, boolean portrait) {
        int id = word >> 24 & 0xff;
        int cardClass = word >> 28 & 3;
        // Knocked-out cards, with 0 hit points, are not drawn.
        if ((word >> 8 & 0xff) <= 0) {
            return;
        }
        g.setClip(x, y, 32, 43);
        // Frames sit 32 pixels apart in image 7, by class. Portraits are 24 by 35 cells in image
        // 8, with the column from bits 24-27 and the row from bits 30-31.
        g.drawImage(CardCanvas.cardImages[7], x - cardClass * 32, y, Graphics.TOP | Graphics.LEFT);
        if (portrait) {
            g.setClip(x + 16 - 12, y + 21 - 17, 24, 35);
            g.drawImage(CardCanvas.cardImages[8], x + 16 - 12 - (id & 0xf) * 24, y + 21 - 17 - (id >> 6 & 3) * 35, Graphics.TOP | Graphics.LEFT);
        }
        if (!enabled) {
            drawCardBack(g, x, y);
        }
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Full-screen page for card j of the pair array ai, which is a deck or duel stats.
     */
    public static void drawCardInfo(Graphics g, CardUnit cardunit, int[] ai, int j) {
        g.setColor(1453154);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16757760);
        g.drawRect(3, 21, 172, 17);
        g.drawRect(3, 46, 172, 54);
        g.drawRect(3, 109, 172, 60);
        g.setColor(16777215);
        // Cards viewed from a duel take their name from the stats words.
        if (previousScreen == 14 && players[1].phase == 3 && infoMode == 1 || previousScreen == 10 && infoMode == 1) {
            g.drawString(cardName(cardunit, j, 1), 28, 24, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawString(cardName(cardunit, j, 0), 28, 24, Graphics.TOP | Graphics.HCENTER);
        }
        g.drawString(texts[208 + (ai[2 * j] >> 28 & 3)] + "属性", 147, 25, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16757760);
        g.drawString(texts[getCardTextIndex(ai[2 * j + 1] & 0xff)], 64, 112, Graphics.TOP | Graphics.LEFT);
        try {
            g.setColor(16777215);
            drawWrappedText(g, texts[getCardTextIndex(ai[2 * j + 1] & 0xff) + 1], 6, 135, 0);
        } catch (Exception e) {
        }
        drawCardFace(g, 14, 52, ai[j * 2], true, true);
        for (int k = 0; k < 2; k++) {
            for (int l = 0; l < 2; l++) {
                g.setClip(69 + l * 37, 64 + k * 12, 8, 8);
                g.drawImage(CardCanvas.cardImages[3], 69 + l * 37 - (k * 2 + l) * 8, 64 + k * 12, Graphics.TOP | Graphics.LEFT);
                int i1;
                if (k == 1 && l == 1) {
                    // Two by two grid: top left is bits 16-23, or live energy when coming from a
                    // duel; top right bits 8-15; bottom left bits 0-7; bottom right mp. The shift
                    // ((1 - k) * 2 + (1 - l) - 1) * 8 gives 16 and 8 for the top row.
                    i1 = ai[j * 2 + 1] >> 24 & 0xff;
                } else if (k == 0 && l == 0 && previousScreen == 10) {
                    i1 = energy[((targetCode >> 1 & 3) == humanIndex ? 0 : 2) + (targetCode & 1)];
                } else if (k == 1 && l == 0) {
                    i1 = ai[2 * j] & 0xff;
                } else {
                    i1 = ai[j * 2] >> ((1 - k) * 2 + (1 - l) - 1) * 8 & 0xff;
                }
                drawNumber(g, i1, 79 + l * 37, 65 + k * 12);
            }
        }
        drawNumber(g, ai[j * 2 + 1] >> 16 & 0xff, 140, 116);
        g.setClip(0, 0, 1000, 1000);
        g.drawString(CardTables.skillKindNames[ai[2 * j + 1] >> 7 & 1], 8, 112, Graphics.TOP | Graphics.LEFT);
        g.setClip(78, 23, 18, 13);
        try {
            g.drawImage(cardunit.icon, 78, -2, Graphics.TOP | Graphics.LEFT);
        } catch (Exception exception) {
        }
        g.setClip(0, 0, 1000, 1000);
        // The arrow bobs 2 pixels on odd steps and points the way infoMode picks.
        drawHatch(g, 88, 202 + (CardCanvas.step % 2 == 1 ? 2 : 0), infoMode == 1 ? 0 : 1);
    }

    public static void drawCardBack(Graphics g, int i, int j) {
        g.drawImage(CardCanvas.cardImages[5], i, j, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws s eight times, offset by one pixel in each direction in colour k, then once in colour
     * l on top.
     */
    public static void drawOutlinedText(Graphics g, String s, int i, int j, int k, int l) {
        g.setColor(k);
        g.drawString(s, i - 1, j - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, i - 1, j, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, i - 1, j + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, i, j - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, i, j + 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, i + 1, j - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, i + 1, j, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, i + 1, j + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(l);
        g.drawString(s, i, j, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawNumber(Graphics g, int i, int j, int k) {
        // Fills digits from the right, so 205 becomes 2, 0, 5, drawn 6 pixels apart from image 2.
        // 0 still draws one digit because the loop runs at least once. Up to 6 digits fit.
        int[] ai = new int[7];
        int l = 6;
        do {
            l--;
            ai[l] = i % 10;
            i /= 10;
        } while (i > 0);
        while (l < 6) {
            g.setClip(j, k, 5, 7);
            g.drawImage(CardCanvas.cardImages[2], j - ai[l++] * 5, k, Graphics.LEFT | Graphics.TOP);
            j += 6;
        }
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Outlines a 32 by 16 tile at (j, k) in colours that alternate each frame; i picks the pair of
     * colours.
     */
    public static void drawSelectDiamond(Graphics g, int i, int j, int k) {
        if (CardCanvas.step % 2 == 0) {
            if (i == 0) {
                g.setColor(0);
            } else {
                g.setColor(10104726);
            }
        } else if (i == 0) {
            g.setColor(16777215);
        } else {
            g.setColor(9502478);
        }
        g.drawLine(j, k + 8, j + 16, k);
        g.drawLine(j + 16, k, j + 32, k + 8);
        g.drawLine(j + 32, k + 8, j + 16, k + 16);
        g.drawLine(j + 16, k + 16, j, k + 8);
    }

    /**
     * Box for message. i == 0 uses screen coordinates; any other value adds the camera offset.
     * menuState picks a rectangle of four entries in CardTables.boxRects.
     */
    public static void drawMessageBox(Graphics g, int i) {
        if (message == null) {
            return;
        }
        int v4 = i == 0 ? 0 : CardCanvas.camera.getX();
        int v5 = i == 0 ? 0 : CardCanvas.camera.getY();
        int width = CardTables.font.stringWidth(message);
        // A message no wider than boxRects[6] pixels gets a one-line box centred on x 88.
        if (menuState == 1 && width <= CardTables.boxRects[6]) {
            g.setColor(1453154);
            g.fillRect(v4 + 88 - width / 2 - 5, CardTables.boxRects[1] + v5 + 1 - 5, width + 10, 28);
            g.setColor(16757760);
            g.drawRect(v4 + 88 - width / 2 - 3, CardTables.boxRects[1] + v5 - 3, width + 6, 24);
            g.drawRect(v4 + 88 - width / 2 - 2, CardTables.boxRects[1] + v5 - 2, width + 4, 22);
        } else {
            g.setColor(1453154);
            g.fillRect(CardTables.boxRects[4 * (menuState - 1)] + v4 + 1 - 8, CardTables.boxRects[4 * (menuState - 1) + 1] + v5 + 1 - 8,
                    CardTables.boxRects[4 * (menuState - 1) + 2] - 1 + 14, CardTables.boxRects[4 * (menuState - 1) + 3] - 1 + 14);
            g.setColor(16757760);
            g.drawRect(CardTables.boxRects[4 * (menuState - 1)] + v4 - 4, CardTables.boxRects[4 * (menuState - 1) + 1] + v5 - 4,
                    CardTables.boxRects[4 * (menuState - 1) + 2] + 6, CardTables.boxRects[4 * (menuState - 1) + 3] + 6 + (menuState == 3 ? 10 : 0));
            g.drawRect(CardTables.boxRects[4 * (menuState - 1)] + v4 - 1 - 4, CardTables.boxRects[4 * (menuState - 1) + 1] + v5 - 1 - 4,
                    CardTables.boxRects[4 * (menuState - 1) + 2] + 2 + 6,
                    CardTables.boxRects[4 * (menuState - 1) + 3] + 2 + 6 + (menuState == 3 ? 10 : 0));
        }
        int textX = CardTables.boxRects[4 * (menuState - 1)] + 2;
        int textY = CardTables.boxRects[4 * (menuState - 1) + 1] + 2;
        // Scrolling box: the text is shifted by scrollOffset and clipped to the box.
        if (menuState == 2) {
            drawHatch(g, 20 + v4 - 1 + 88 + 24, 42 + v5 - 1 + 30 + 0, 1);
            textY += scrollOffset;
            lineOffset = 0;
            g.setClip(CardTables.boxRects[4 * (menuState - 1)] + v4 + 3 - 4 + 0, CardTables.boxRects[4 * (menuState - 1) + 1] + v5 + 1 - 4 + 2,
                    CardTables.boxRects[4 * (menuState - 1) + 2] - 1 + 6, CardTables.boxRects[4 * (menuState - 1) + 3] - 1 + 4);
        }
        g.setColor(16777215);
        try {
            if (menuState == 1 && width <= CardTables.boxRects[6]) {
                drawWrappedText(g, message, v4 + 88 - width / 2, v5 + CardTables.boxRects[1], 1);
            } else {
                drawWrappedText(g, message, v4 + textX, v5 + textY, menuState == 3 ? 0 : 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws the map and covers it with bars that move 13 pixels a frame. With i -1, black bars
     * close from the top and bottom; otherwise bars in the theme's other colour open from the
     * middle line at y 104.
     */
    public static void drawFade(Graphics g, int i) {
        CardCanvas.camera.paint(g);
        paint(g);
        g.setColor(CardTables.themeColors[1 - theme]);
        if (i == -1) {
            g.setColor(0);
            g.fillRect(CardCanvas.camera.getX(), CardCanvas.camera.getY(), 176, (CardCanvas.step + 1) * 13);
            g.fillRect(CardCanvas.camera.getX(), CardCanvas.camera.getY() + 208 - (CardCanvas.step - 1) * 13, 176, 1000);
        } else {
            g.fillRect(CardCanvas.camera.getX(), CardCanvas.camera.getY(), 176, 104 - (CardCanvas.step + 1) * 13);
            g.fillRect(CardCanvas.camera.getX(), CardCanvas.camera.getY() + 104 + (CardCanvas.step - 1) * 13, 176, 1000);
        }
    }

    public static void drawHint(Graphics g, int i) {
        // Shows message at the camera only during frames 1-9 of a screen.
        if (CardCanvas.step < 10) {
            drawMessageBox(g, 1);
        }
    }

    /**
     * Five 3-pixel bars over the caster's card at its slid-forward x. The clip grows 6 pixels a
     * frame upward from step 5 to 14, then shrinks.
     */
    public static void drawHighlightBars(Graphics g) {
        int i = 0;
        int j = 0;
        int k = attackerCode >> 1 & 3;
        int l = attackerCode & 1;
        if (l == 0) {
            if (k == humanIndex) {
                i = 25;
                i += 20;
            } else if (k == enemyIndex) {
                i = 119;
                i -= 20;
            }
            j = 61;
        } else if (l == 1) {
            if (k == humanIndex) {
                i = 42;
                i += 10;
            } else if (k == enemyIndex) {
                i = 102;
                i -= 10;
            }
            j = 71;
        }
        if (CardCanvas.step < 15) {
            g.setClip(0, j + 43 - 6 * (CardCanvas.step - 5), 176, 6 * (CardCanvas.step - 5));
        } else {
            g.setClip(0, j, 176, 43 - 6 * (CardCanvas.step - 10));
        }
        g.setColor(16244222);
        for (int i1 = 0; i1 < 5; i1++) {
            g.fillRect(i + 2 + i1 * 6, j, 3, 43);
        }
    }

    /**
     * Three concentric circles on the target card's centre, 16 and 21 pixels into the card. They
     * are 43 pixels wide at step 30 and shrink 2 pixels a frame.
     */
    public static void drawSelectRing(Graphics g) {
        int i = 0;
        int j = 0;
        int k = targetCode >> 1 & 3;
        int l = targetCode & 1;
        if (l == 0) {
            if (k == humanIndex) {
                i = 25;
                if (attackerCode == targetCode) {
                    i += 20;
                }
            } else if (k == enemyIndex) {
                i = 119;
                if (attackerCode == targetCode) {
                    i -= 20;
                }
            }
            j = 61;
        } else if (l == 1) {
            if (k == humanIndex) {
                i = 42;
                if (attackerCode == targetCode) {
                    i += 10;
                }
            } else if (k == enemyIndex) {
                i = 102;
                if (attackerCode == targetCode) {
                    i -= 10;
                }
            }
            j = 71;
        }
        int i1 = CardCanvas.step - 30;
        g.setColor(16244222);
        for (int j1 = 0; j1 < 3; j1++) {
            g.drawArc(i + 16 - (43 - 2 * i1) / 2 + j1 * 2, j + 21 - (43 - 2 * i1) / 2 + j1 * 2,
                    43 - 2 * i1 - 2 * j1 * 2, 43 - 2 * i1 - 2 * j1 * 2, 0, 360);
        }
    }

    /**
     * Draws the map tiles row by row, limited to the columns near the camera.
     */
    public static void paint(Graphics g) {
        g.setColor(CardTables.themeColors[theme]);
        g.fillRect(0, 0, 1000, 1000);
        for (int row = 0; row < CardCanvas.rows; row++) {
            // The column range comes from solving computeCellPos for col: a tile's x is (rows - 1
            // - row + col) * 16 and its y is (rows - 1 + row + col) * 8, so the camera's x and y
            // each bound col. The loop starts one column early as a margin.
            int from = GameCanvas.max(row - CardCanvas.rows - 1 + 2 * CardCanvas.camera.getX() / 32,
                    -row - CardCanvas.rows - 1 + 2 * CardCanvas.camera.getY() / 16);
            int to = GameCanvas.min(row - CardCanvas.rows + 1 + 2 * (CardCanvas.camera.getX() + 176 + 32) / 32,
                    -row - CardCanvas.rows + 1 + 2 * (CardCanvas.camera.getY() + 208 + 32) / 16);
            int base = row * CardCanvas.columns;
            for (int col = from - 1; col < to; col++) {
                if (col >= CardCanvas.columns) {
                    break;
                }
                if (col < 0) {
                    col = 0;
                }
                int type = cells[base + col] >> 28 & 0xf;
                // Type 0 is empty. Types 1-6 draw a base tile and a building from image 4, type 7
                // an animated sprite by theme with bit 0 as the frame, and 8 and up a tile from
                // column (type & 3) + 1 plus owner icons.
                if ((type & 0xf) != 0) {
                    computeCellPos(row, col);
                    if (type != 7) {
                        g.setClip(cellDrawX, cellDrawY, 32, 16);
                        g.drawImage(CardCanvas.cardImages[0], cellDrawX - (type < 7 ? 0 : (type & 3) + 1) * 32, cellDrawY, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, 1000, 1000);
                    if (type < 7) {
                        g.setClip(cellDrawX + 16 - 11, cellDrawY + 12 - 23, 22, 23);
                        g.drawImage(CardCanvas.cardImages[4], cellDrawX + 16 - 11 - (type - 1) * 22, cellDrawY + 12, Graphics.BOTTOM | Graphics.LEFT);
                    } else if (type == 7) {
                        int centerX = cellDrawX + 16;
                        int centerY = cellDrawY + 8;
                        int frame = cells[base + col] & 1;
                        g.setClip(centerX - CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 2] / 2,
                                centerY - CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 3] / 2, CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 2],
                                CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 3]);
                        g.drawImage(CardCanvas.cardImages[6],
                                centerX - CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 2] / 2 - CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 0],
                                centerY - CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 3] / 2 - CardTables.spriteRects[4 * (5 + 2 * theme + frame) + 1],
                                Graphics.TOP | Graphics.LEFT);
                    } else if (type >= 8) {
                        int owner = cells[base + col] >> 22 & 3;
                        int slot = cells[base + col] >> 8 & 0xff;
                        if (owner != 0 || slot != 0) {
                            drawStatusIcons(g, cellDrawX, cellDrawY, owner, getCellLevel(row, col));
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, 1000, 1000);
    }

    /**
     * Top bar for the cell at CardCanvas.infoRow and infoCol. With i 0, or i 1 on a land cell, it
     * shows the tile, the rent and rent-mode text 203 + bits 5-7, plus owner icons when i is 0.
     * With i 1 on a non-land cell it shows the building and its caption.
     */
    public static void drawCellInfo(Graphics g, int i, int j, int k) {
        int x = CardCanvas.camera.getX();
        int y = CardCanvas.camera.getY();
        int cell = cells[CardCanvas.infoRow * CardCanvas.columns + CardCanvas.infoCol];
        g.setColor(1453154);
        g.fillRect(x, y, 176, 21);
        if (i != 0 && (i != 1 || (cell >> 31 & 1) != 1)) {
            if (i == 1 && (cell >> 31 & 1) == 0) {
                g.setClip(x + 5, y + 18 - 23, 22, 23);
                g.drawImage(CardCanvas.cardImages[4], x + 5 - 22 * ((cell >> 28 & 0xf) - 1), y + 18, Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 0, 1000, 1000);
                g.setColor(16777215);
                g.drawString(texts[163 + 2 * ((cell >> 28 & 0xf) - 1)], x + 57, y + 6, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            g.setClip(x, y + 3, 32, 16);
            g.drawImage(CardCanvas.cardImages[0], x - ((cell >> 28 & 3) + 1) * 32, y + 3, Graphics.TOP | Graphics.LEFT);
            if (i == 0) {
                drawStatusIcons(g, x, y + 3, cell >> 22 & 3, cell >> 19 & 3);
            }
            g.setClip(0, 0, 1000, 1000);
            g.setColor(16777215);
            g.drawString("租金", x + 57, y + 6, Graphics.TOP | Graphics.LEFT);
            g.drawString(texts[203 + (cell >> 5 & 7)], x + 131, y + 6, Graphics.TOP | Graphics.LEFT);
            drawNumber(g, calcRent(CardCanvas.infoRow, CardCanvas.infoCol), x + 83, y + 8);
        }
    }

    /**
     * Title screen. The highlighted 29-pixel column is taken from the other half of image 12 at
     * menuAction's offset. Each call also sets currentPlayer to 1.
     */
    public static void drawTitle(Graphics g) {
        g.setColor(12967648);
        g.fillRect(0, 0, 176, 208);
        for (int i = 0; i < CardTables.decorPositions.length / 2; i++) {
            g.drawImage(CardCanvas.cardImages[11], CardTables.decorPositions[2 * i], CardTables.decorPositions[2 * i + 1], Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(CardCanvas.cardImages[9], 11, 11, Graphics.TOP | Graphics.LEFT);
        g.drawImage(CardCanvas.cardImages[10], 18, 128, Graphics.TOP | Graphics.LEFT);
        g.setClip(32, 145, CardCanvas.cardImages[12].getWidth(), CardCanvas.cardImages[10].getHeight() / 2 - 2);
        g.drawImage(CardCanvas.cardImages[12], 32, 145, Graphics.TOP | Graphics.LEFT);
        g.setClip(32 + menuAction * 29, 145, 29, CardCanvas.cardImages[10].getHeight() / 2);
        g.drawImage(CardCanvas.cardImages[12], 32, 145 - CardCanvas.cardImages[12].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 176, 208);
        currentPlayer = 1;
    }

    public static void drawPlayers(Graphics g) {
        g.setClip(0, 0, 1000, 1000);
        // Draws every turn player except pickedIndex, then draws the current one again so it ends
        // up on top.
        for (int i = 1; i < playerCount; i++) {
            if (i != pickedIndex) {
                players[i].paint(g);
            }
        }
        try {
            if (currentPlayer != pickedIndex) {
                players[currentPlayer].paint(g);
            }
        } catch (Exception e) {
        }
    }

    public static void drawTopBar(Graphics g, boolean atCamera) {
        int x = atCamera ? CardCanvas.camera.getX() : 0;
        int y = atCamera ? CardCanvas.camera.getY() : 0;
        CardUnit cardunit = players[currentPlayer];
        g.setFont(CardTables.font);
        // With atCamera true the bar is drawn at the camera so it stays on screen. The translate must
        // be undone at the end.
        g.translate(x, y);
        g.setColor(1453154);
        g.fillRect(0, 0, 176, 21);
        g.setClip(2, 7, 8, 8);
        g.drawImage(CardCanvas.cardImages[3], 2 - (4 + currentPlayer - 1) * 8, 7, Graphics.TOP | Graphics.LEFT);
        g.setClip(13, 5, 18, 13);
        g.drawImage(cardunit.icon, 13, -20, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 1000, 1000);
        g.setColor(16777215);
        g.drawString("现金", 57, 6, Graphics.TOP | Graphics.LEFT);
        g.drawString("卡牌", 131, 6, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, cardunit.gold, 83, 8);
        // Cards held is count + 1 deck cards plus 127 - limit land cards: count 9 and limit 120
        // give 17. The display caps at 127.
        int cardsHeld = cardunit.count + 1 + 128 - cardunit.limit - 1;
        drawNumber(g, cardsHeld > 127 ? 127 : cardsHeld, 156, 8);
        g.translate(-x, -y);
    }

    public static void drawPlayerList(Graphics g) {
        g.setColor(10672367);
        // The box grows upward 15 pixels per player from y 164, names are listed bottom-aligned,
        // and the one being picked is outlined.
        g.fillRect(130, 164 - (playerCount - 1) * 15, 38, playerCount * 15);
        g.setColor(0);
        g.drawRect(130, 164 - (playerCount - 1) * 15, 38, playerCount * 15);
        for (int i = 1; i < playerCount; i++) {
            if (i == selectedPlayer) {
                drawOutlinedText(g, players[i].ownerName, 132, 166 + (i - playerCount) * 15, 0, 16777215);
                g.setColor(0);
            } else {
                g.drawString(players[i].ownerName, 132, 166 + (i - playerCount) * 15, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * With introPhase 0 it draws the banner and the player's hand over the map. With 1 it draws
     * the three cards of players[0] with their calcCardValue prices and the exit frame.
     */
    public static void drawShop(Graphics g) {
        StringBuffer stringbuffer = new StringBuffer();
        if (introPhase == 0) {
            g.setColor(16757760);
            g.fillRect(CardCanvas.camera.getX(), CardCanvas.camera.getY(), 176, 40);
            g.setColor(1453154);
            g.fillRect(CardCanvas.camera.getX() + 2, CardCanvas.camera.getY() + 2, 172, 36);
            g.setColor(16777215);
            g.drawString("欢迎来到卡片商店！", 6 + CardCanvas.camera.getX(), 6 + CardCanvas.camera.getY(), Graphics.TOP | Graphics.LEFT);
            stringbuffer.append(texts[4] + " / " + texts[5]);
            g.drawString(stringbuffer.toString(), 127 + CardCanvas.camera.getX(), 23 + CardCanvas.camera.getY() + 18 - 4,
                    Graphics.BASELINE | Graphics.LEFT);
            drawHand(g);
        } else if (introPhase == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 1000, 1000);
            drawTopBar(g, false);
            g.setColor(1048575);
            for (int i = 0; i < 3; i++) {
                drawCardFace(g, i * 30 + 10, 148, players[0].slots[2 * i], true, true);
                g.drawString(calcCardValue(players[0].slots[2 * i], players[0].slots[2 * i + 1]) + "", i * 30 + 10 + 8, 193,
                        Graphics.TOP | Graphics.LEFT);
            }
            drawDeckFrame(g, 139, 148);
            g.setColor(16777215);
            g.drawString("退出", 140, 165, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    public static void drawDeckFrame(Graphics g, int i, int j) {
        g.setColor(1453154);
        g.fillRect(i - 2, j, 30, 43);
        g.setColor(16757760);
        g.drawRect(i, j + 2, 26, 39);
    }

    /**
     * Draws the map card effect keyed by currentAction, matching the runMapCard steps.
     */
    public static void drawByState(Graphics g) {
        switch (currentAction) {
            case 0:
                CardCanvas.camera.paint(g);
                paint(g);
                g.setClip(0, 0, 1000, 1000);
                for (int i = 0; i < playerCount; i++) {
                    // Hides the warped player during steps 6 to 11, while the camera pans.
                    if (CardCanvas.step <= 5 || CardCanvas.step >= 12 || i != selectedPlayer) {
                        players[i].paint(g);
                    }
                }
                drawTopBar(g, true);
                if (CardCanvas.step < 10 && (selectedPlayer == 0 || selectedPlayer == -1)) {
                    message = texts[31];
                    drawMessageBox(g, 1);
                }
                break;
            case 1:
                if (CardCanvas.step < 10 && selectedPlayer == 0) {
                    message = texts[33];
                    drawMessageBox(g, 1);
                    break;
                }
                if (selectedPlayer != 0 && CardCanvas.step < 10) {
                    drawPlayerRings(g, players[selectedPlayer].getX(), players[selectedPlayer].getY());
                    break;
                }
                if (selectedPlayer != 0 && CardCanvas.step > 15) {
                    drawMessageBox(g, 1);
                }
                break;
            case 2:
                if (CardCanvas.step < 10) {
                    drawMessageBox(g, 1);
                }
                break;
            case 3:
            case 10:
            case 13:
                if (CardCanvas.step < 10) {
                    drawMessageBox(g, 1);
                }
                if (CardCanvas.step > 16 && CardCanvas.step < 20) {
                    computeCellPos(players[currentPlayer].cursorX, players[currentPlayer].cursorY);
                    drawSelectDiamond(g, 0, cellDrawX, cellDrawY);
                }
                break;
            case 4:
                if (CardCanvas.step < 10 && selectedPlayer == 0) {
                    drawMessageBox(g, 1);
                    break;
                }
                if (selectedPlayer != 0) {
                    drawPlayerRings(g, players[selectedPlayer].getX(), players[selectedPlayer].getY());
                }
                break;
            case 5:
            case 9:
                if (CardCanvas.step > 10 && CardCanvas.step < 16) {
                    computeCellPos(players[currentPlayer].cursorX, players[currentPlayer].cursorY);
                    drawSelectDiamond(g, 0, cellDrawX, cellDrawY);
                }
                if (CardCanvas.step < 10) {
                    drawMessageBox(g, 1);
                }
                break;
            case 6:
                drawMessageBox(g, 1);
                break;
            case 7:
                if (CardCanvas.step < 15) {
                    drawMessageBox(g, 1);
                }
                break;
            case 8:
                if (CardCanvas.step < 10) {
                    drawMessageBox(g, 1);
                    break;
                }
                if (CardCanvas.step >= 10) {
                    drawMessageBox(g, 1);
                }
                break;
            case 11:
                if (selectedPlayer == 0) {
                    drawMessageBox(g, 1);
                    break;
                }
                if (CardCanvas.step < 5) {
                    CardCanvas.camera.focus(players[selectedPlayer], 4);
                    break;
                }
                // Map card 11 leaves for the roll from this draw call once the camera has had 5
                // frames.
                setScreen(12);
                break;
            case 14:
                drawMessageBox(g, 1);
                break;
            default:
                break;
        }
    }

    // Lines are split at '~' or after a fixed number of characters.
    public static void drawWrappedText(Graphics g, String s, int x, int y, int k) {
        int l = 0;
        int i1 = 0;
        String s1 = null;
        lineOffset = 0;
        // k 0 allows 14 characters a line and k 1 allows 7.
        if (k == 0) {
            l = 14;
        } else if (k == 1) {
            l = 7;
        }
        while (true) {
            // Last piece: it may still hold '~' breaks, which split it once more.
            if (s.length() <= l) {
                if (s == null) {
                    return;
                }
                s1 = s;
                s = null;
                for (int j1 = 0; j1 < s1.length(); j1++) {
                    if (s1.charAt(j1) == '~') {
                        s = s1.substring(j1 + 1, s1.length());
                        s1 = s1.substring(0, j1);
                        j1 = l;
                    }
                }
            } else {
                int k1;
                for (k1 = 0; k1 < l; k1++) {
                    if (s.charAt(k1) == '~') {
                        s1 = s.substring(0, k1);
                        s = s.substring(k1 + 1, s.length());
                        k1 = l;
                    } else if (s.charAt(k1) < '\u0080') {
                        i1++;
                    }
                }
                if (k1 == l) {
                    try {
                        if (screenState == 3) {
                            s1 = s.substring(0, GameCanvas.min(l + i1 / 2, s.length()));
                            s = s.substring(GameCanvas.min(l + i1 / 2, s.length()), s.length());
                        } else {
                            s1 = s.substring(0, k1 == i1 ? i1 : l + i1 / 2);
                            s = s.substring(k1 == i1 ? i1 : l + i1 / 2, s.length());
                        }
                    } catch (Exception exception) {
                    }
                }
            }
            // Lines sit 15 pixels apart, and lineOffset adds up their height.
            g.drawString(s1, x, y, Graphics.TOP | Graphics.LEFT);
            lineOffset += 15;
            if (s == null || s.length() == 0) {
                return;
            }
            y += 15;
            i1 = 0;
        }
    }

    /**
     * Draws owner k's icon on a land tile once per level step: level 0 draws one icon, 1 two, 2
     * three and 3 four. Owner 0 draws nothing.
     */
    public static void drawStatusIcons(Graphics g, int i, int j, int k, int cellLevel) {
        if (k == 0) {
            return;
        }
        // Once slot 2 holds what was unit 3, its lands still show unit 3's icon.
        if (k == 2 && !hasBoss && stage != 0) {
            k++;
        }
        switch (cellLevel) {
            case 0:
                g.setClip(i + 16 - 4, j + 8 - 4, 8, 8);
                g.drawImage(CardCanvas.cardImages[3], i + 16 - 4 - (k - 1 + 4) * 8, j + 8 - 4, Graphics.TOP | Graphics.LEFT);
                break;
            case 1:
                for (int i1 = 0; i1 < 2; i1++) {
                    g.setClip(i + 8 + i1 * 8, j + 8 - 4, 8, 8);
                    g.drawImage(CardCanvas.cardImages[3], i + 8 + i1 * 8 - (k - 1 + 4) * 8, j + 8 - 4, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                for (int j1 = 0; j1 < 2; j1++) {
                    g.setClip(i + 8 + j1 * 8, j + 8 - 4, 8, 8);
                    g.drawImage(CardCanvas.cardImages[3], i + 8 + j1 * 8 - (k - 1 + 4) * 8, j + 8 - 4, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(i + 16 - 4, j + 8 - 8, 8, 8);
                g.drawImage(CardCanvas.cardImages[3], i + 16 - 4 - (k - 1 + 4) * 8, j + 8 - 8, Graphics.TOP | Graphics.LEFT);
                break;
            case 3:
                for (int k1 = 0; k1 < 2; k1++) {
                    g.setClip(i + 8 + k1 * 8, j + 8 - 4, 8, 8);
                    g.drawImage(CardCanvas.cardImages[3], i + 8 + k1 * 8 - (k - 1 + 4) * 8, j + 8 - 4, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(i + 16 - 4, j + 8 - 8 + 6, 8, 8);
                g.drawImage(CardCanvas.cardImages[3], i + 16 - 4 - (k - 1 + 4) * 8, j + 8 - 8 + 6, Graphics.TOP | Graphics.LEFT);
                g.setClip(i + 16 - 4, j + 8 - 8, 8, 8);
                g.drawImage(CardCanvas.cardImages[3], i + 16 - 4 - (k - 1 + 4) * 8, j + 8 - 8, Graphics.TOP | Graphics.LEFT);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the chosen player and three circles around it that shrink 2 pixels a frame.
     */
    public static void drawPlayerRings(Graphics g, int x, int y) {
        int k = CardCanvas.step - 1;
        players[selectedPlayer].paint(g);
        g.setColor(16244222);
        for (int l = 0; l < 3; l++) {
            g.drawArc(x + 9 - (43 - 2 * k) / 2 + l * 2, y + 12 - (43 - 2 * k) / 2 + l * 2,
                    43 - 2 * k - 2 * l * 2, 43 - 2 * k - 2 * l * 2, 0, 360);
        }
    }

    /**
     * Draws a five-line triangle centred on i: k 0 widens downward, pointing up, and k 1 narrows,
     * pointing down.
     */
    public static void drawHatch(Graphics g, int i, int j, int k) {
        g.setColor(16777215);
        for (int l = 0; l < 5; l++) {
            if (k == 0) {
                g.drawLine(i - l, j + l, i + l, j + l);
            } else if (k == 1) {
                g.drawLine(i - (5 - l), j + l, i + (5 - l), j + l);
            }
        }
    }

    /**
     * Exchanges the land card of the current cell with the selected hand card, both words of each
     * pair. The cell keeps its slot index while the card in that slot changes.
     */
    public static void swapCardSlots() {
        CardUnit cardunit = players[currentPlayer];
        int i = 2 * (cells[cardunit.cursorX * CardCanvas.columns + cardunit.cursorY] >> 8 & 0xff);
        int j = cardunit.slots[i];
        cardunit.slots[i] = cardunit.slots[2 * cardunit.selectedIndex];
        cardunit.slots[2 * cardunit.selectedIndex] = j;
        int k = cardunit.slots[i + 1];
        cardunit.slots[i + 1] = cardunit.slots[2 * cardunit.selectedIndex + 1];
        cardunit.slots[2 * cardunit.selectedIndex + 1] = k;
    }

    /**
     * Ends a duel. winnerSide == 0 means the owner's card fell and the land changes hands;
     * winnerSide == 1 means the visitor pays toll. Surviving cards then go back to their decks.
     */
    public static void resolveBattle(int winnerSide) {
        turnPending = false;
        battleReady = false;
        players[humanIndex].doneThisTurn = false;
        players[enemyIndex].doneThisTurn = false;
        currentPlayer = humanIndex;
        landShield = 0;
        CardUnit cardunit = players[humanIndex];
        CardUnit cardunit1 = players[enemyIndex];
        int j = cardunit.cursorX * CardCanvas.columns + cardunit.cursorY;
        // Each surviving card gets bits 16-23 back from its cardTable entry and has its hit points
        // capped at the table value, before it goes back to a deck or a land.
        for (int k = 0; k < 2; k++) {
            CardUnit cardunit2 = k == 0 ? cardunit : cardunit1;
            for (int i1 = 0; i1 < 2; i1++) {
                if ((cardunit2.stats[2 * i1] >> 8 & 0xff) != 0) {
                    int k1 = cardunit2.stats[2 * i1] >> 24 & 0xff;
                    int j1 = cardTable[(k1 >> 6 & 3) * 40 + (k1 & 0xf) * 8 + (k1 >> 4 & 3) * 2];
                    cardunit2.stats[2 * i1] &= ~0xff0000;
                    cardunit2.stats[2 * i1] |= (j1 >> 16 & 0xff) << 16;
                    int hp = GameCanvas.min(j1 >> 8 & 0xff, cardunit2.stats[2 * i1] >> 8 & 0xff);
                    setCellHp(cardunit2.stats, i1, hp);
                }
            }
        }
        if (winnerSide == 0) {
            int l = getCellSlot(cardunit.cursorX, cardunit.cursorY);
            // Removes the owner's land card at slot l: the land cards from limit + 1 to l - 1 move
            // up one pair, and limit rises to drop the freed lowest pair.
            for (int j2 = l; j2 > cardunit1.limit + 1; j2--) {
                cardunit1.slots[2 * j2] = cardunit1.slots[2 * (j2 - 1)];
                cardunit1.slots[2 * j2 + 1] = cardunit1.slots[2 * (j2 - 1) + 1];
            }
            // Cells owned by the loser that point into its land region below the removed slot
            // follow their card up one place, keeping cell slot and card position in step.
            for (int k2 = 0; k2 < cells.length; k2++) {
                int l1 = getCellSlot(k2 / CardCanvas.columns, k2 % CardCanvas.columns);
                if ((cells[k2] >> 31 & 1) == 1 && getCellOwner(k2 / CardCanvas.columns, k2 % CardCanvas.columns) == enemyIndex && l1 > cardunit1.limit && l1 < l) {
                    cells[k2] &= ~0xff00;
                    cells[k2] |= l1 + 1 << 8;
                }
            }
            cardunit1.limit++;
            int i3 = cardunit.cursorX * CardCanvas.columns + cardunit.cursorY;
            // Clears the owner and slot bits (22-23 and 8-15), then stores the visitor's
            // position-1 card as a new land card at its limit, which then drops by one.
            cells[i3] &= ~0xc0ff00;
            cells[i3] |= (humanIndex & 3) << 22;
            cardunit.slots[cardunit.limit * 2] = cardunit.stats[2];
            cardunit.slots[cardunit.limit * 2 + 1] = cardunit.stats[3];
            cells[i3] |= (cardunit.limit & 0xff) << 8;
            cardunit.limit--;
            cardunit.landCount++;
            cardunit1.landCount--;
            if ((cardunit1.stats[2] >> 8 & 0xff) != 0) {
                cardunit1.slots[2 * ++cardunit1.count] = cardunit1.stats[2];
                cardunit1.slots[2 * cardunit1.count + 1] = cardunit1.stats[3];
            }
        } else if (winnerSide == 1) {
            // The owner keeps the land, and its card goes back to its slot carrying the damage
            // taken. The visitor pays the rent, no more than its gold.
            cardunit1.slots[(cells[j] >> 8 & 0xff) * 2] = cardunit1.stats[2];
            cardunit1.slots[(cells[j] >> 8 & 0xff) * 2 + 1] = cardunit1.stats[3];
            int l2 = GameCanvas.min(cardunit.gold, calcRent(cardunit.cursorX, cardunit.cursorY));
            cardunit.gold -= l2;
            cardunit1.gold += l2;
            if ((cardunit.stats[2] >> 8 & 0xff) != 0) {
                cardunit.slots[2 * ++cardunit.count] = cardunit.stats[2];
                cardunit.slots[2 * cardunit.count + 1] = cardunit.stats[3];
            }
        }
        // Position-0 cards that survived go back to the end of their owners' decks.
        if ((cardunit.stats[0] >> 8 & 0xff) != 0) {
            cardunit.slots[2 * ++cardunit.count] = cardunit.stats[0];
            cardunit.slots[2 * cardunit.count + 1] = cardunit.stats[1];
        }
        if ((cardunit1.stats[0] >> 8 & 0xff) != 0) {
            cardunit1.slots[2 * ++cardunit1.count] = cardunit1.stats[0];
            cardunit1.slots[2 * cardunit1.count + 1] = cardunit1.stats[1];
        }
        targetCode = 0;
        attackerCode = 0;
    }

    /**
     * Settles a landing on another player's land without the duel screens, as a weighted chance:
     * the visitor's position-1 card in stats[2..3] against the land card.
     */
    public static void aiTurn() {
        humanIndex = currentPlayer;
        CardUnit cardunit = players[currentPlayer];
        enemyIndex = getCellOwner(cardunit.cursorX, cardunit.cursorY);
        CardUnit cardunit1 = players[enemyIndex];
        int j = cardunit.cursorX * CardCanvas.columns + cardunit.cursorY;
        int k1 = getCellSlot(cardunit.cursorX, cardunit.cursorY);
        cardunit1.stats[2] = cardunit1.slots[2 * k1];
        cardunit1.stats[3] = cardunit1.slots[2 * k1 + 1];
        int i = calcCardValue(cardunit1.stats[2], cardunit1.stats[3]);
        // 50, plus 30/38 of the value gap, minus 5 per cell level. Values 20 and 12 on level 1
        // give 50 + 240 / 38 - 5 = 51.
        int winChance = 50 + (calcCardValue(cardunit.stats[2], cardunit.stats[3]) - i) * 30 / 38 - getCellLevel(cardunit.cursorX, cardunit.cursorY) * 5;
        if (GameCanvas.random(1, 100) < winChance) {
            int l = getCellSlot(cardunit.cursorX, cardunit.cursorY);
            for (int l1 = l; l1 > cardunit1.limit + 1; l1--) {
                cardunit1.slots[2 * l1] = cardunit1.slots[2 * (l1 - 1)];
                cardunit1.slots[2 * l1 + 1] = cardunit1.slots[2 * (l1 - 1) + 1];
            }
            for (int i2 = 0; i2 < cells.length; i2++) {
                int l2 = getCellSlot(i2 / CardCanvas.columns, i2 % CardCanvas.columns);
                if ((cells[i2] >> 31 & 1) == 1 && getCellOwner(i2 / CardCanvas.columns, i2 % CardCanvas.columns) == enemyIndex && l2 > cardunit1.limit && l2 < l) {
                    cells[i2] &= ~0xff00;
                    cells[i2] |= l2 + 1 << 8;
                }
            }
            cardunit1.limit++;
            cells[j] &= ~0xc0ff00;
            cells[j] |= (humanIndex & 3) << 22;
            // The winning card keeps winChance percent of its hit points, so 80 at 51 becomes 40.
            // It then becomes the new land card, as in resolveBattle.
            int i1 = (cardunit.stats[2] >> 8 & 0xff) * winChance / 100;
            System.out.println("AI vs nmw win the life is     " + i1);
            setCellHp(cardunit.stats, 1, i1);
            cardunit.slots[cardunit.limit * 2] = cardunit.stats[2];
            cardunit.slots[cardunit.limit * 2 + 1] = cardunit.stats[3];
            cells[j] |= (cardunit.limit & 0xff) << 8;
            cardunit.limit--;
            cardunit.landCount++;
            cardunit1.landCount--;
            message = cardunit.ownerName + "土地掠夺";
            return;
        }
        // On a loss the land card keeps (100 - winChance) percent of its hit points, and the
        // visitor pays the rent, up to its gold.
        int k2 = (cardunit1.slots[(cells[j] >> 8 & 0xff) * 2] >> 8 & 0xff) * (100 - winChance) / 100;
        setCellHp(cardunit1.slots, cells[j] >> 8 & 0xff, k2);
        int toll = GameCanvas.min(calcRent(cardunit.cursorX, cardunit.cursorY), cardunit.gold);
        cardunit.gold -= toll;
        cardunit1.gold += toll;
        message = cardunit.ownerName + "付通行税" + toll;
    }

    /**
     * l 0 reads deck pair k, l 1 reads duel stats pair k, and any other l returns null.
     */
    public static String cardName(CardUnit cardunit, int k, int l) {
        if (l == 0) {
            return texts[11 + (cardunit.slots[2 * k] >> 30 & 3) * 5 + (cardunit.slots[2 * k] >> 24 & 0xf)];
        }
        if (l == 1) {
            return texts[11 + (cardunit.stats[2 * k] >> 30 & 3) * 5 + (cardunit.stats[2 * k] >> 24 & 0xf)];
        }
        return null;
    }

    public static int getCardClass(int i) {
        return i >> 28 & 3;
    }

    public static int getRarity(int i) {
        return i >> 30 & 3;
    }

    public static int calcCardValue(int i, int j) {
        // Sums the three low bytes of the first word and mp, divides by 10 and adds the cost. 60 +
        // 100 + 80 + 40 with cost 20 gives 28 + 20 = 48.
        return ((i >> 16 & 0xff) + (i >> 8 & 0xff) + (i & 0xff) + (j >> 24 & 0xff)) / 10 + (j >> 16 & 0xff);
    }

    // Cell word: bits 8-15 card slot, 16-18 power, 19-21 level, 22-23 owner, 24-27 exits, 28-31 type.
    public static int getCellLevel(int i, int j) {
        return cells[i * CardCanvas.columns + j] >> 19 & 7;
    }

    public static int getCellOwner(int i, int j) {
        return cells[i * CardCanvas.columns + j] >> 22 & 3;
    }

    /**
     * Only the low two bits of the type, used as the background index 0-3.
     */
    public static int getCellTerrain(int i, int j) {
        return cells[i * CardCanvas.columns + j] >> 28 & 3;
    }

    /**
     * Power times 2 to the power of the level, scaled by the rent mode in bits 5-7: 1 gives 150%,
     * 4 gives 50% and any other value 100%. Power 22 at level 1 in mode 1 gives 22 * 2 * 15 / 10 =
     * 66.
     */
    public static int calcRent(int i, int j) {
        int ratio = 10;
        if ((cells[i * CardCanvas.columns + j] >> 5 & 7) == 1) {
            ratio = 15;
        } else if ((cells[i * CardCanvas.columns + j] >> 5 & 7) == 4) {
            ratio = 5;
        }
        return getCellPower(i, j) * powerOfTwo(getCellLevel(i, j)) * ratio / 10;
    }

    public static int getCellPower(int i, int j) {
        // 20 plus bits 16-18, so 20 to 27.
        return (cells[i * CardCanvas.columns + j] >> 16 & 7) + 20;
    }

    public static int getCellSlot(int i, int j) {
        return cells[i * CardCanvas.columns + j] >> 8 & 0xff;
    }

    public static int oppositeDir(int i) {
        // Headings 0-3 go round in order, so 0 and 2 are opposite, as are 1 and 3.
        return (i + 2) % 4;
    }

    /**
     * First text index for each skill group, from bits 5-6 of the code. Any other value returns 0.
     */
    public static int skillTextBase(int i) {
        int j = 0;
        if (i == 0) {
            j = 77;
        } else if (i == 1) {
            j = 61;
        } else if (i == 2) {
            j = 125;
        } else if (i == 3) {
            j = 109;
        }
        return j;
    }

    /**
     * Bit 7 clear is a map card: 31 + 2 * code, so code 5 gives 41. Bit 7 set is a skill: the
     * group base plus 2 times the low nibble.
     */
    public static int getCardTextIndex(int i) {
        int j;
        if ((i >> 7 & 1) == 0) {
            j = 2 * (i & 0x7f);
            j += 31;
        } else {
            j = skillTextBase(i >> 5 & 3) + (i & 0xf) * 2;
        }
        return j;
    }

    /**
     * Sets up a duel on the current cell: the current player visits, the cell's owner defends, and
     * each side's position-1 card goes into play.
     */
    public static void initDuel() {
        message = null;
        humanIndex = currentPlayer;
        enemyIndex = getCellOwner(players[humanIndex].cursorX, players[humanIndex].cursorY);
        landSlot = getCellSlot(players[humanIndex].cursorX, players[humanIndex].cursorY);
        phase = 0;
        // Clears stats 0-7 on both sides except the visitor's words 2-3, which already hold the
        // card it chose.
        for (int i = 0; i < 8; i++) {
            if (i != 2 && i != 3) {
                players[humanIndex].stats[i] = 0;
            }
            players[enemyIndex].stats[i] = 0;
        }
        players[humanIndex].doneThisTurn = false;
        players[enemyIndex].stats[2] = players[enemyIndex].slots[2 * landSlot];
        players[enemyIndex].stats[3] = players[enemyIndex].slots[2 * landSlot + 1];
        players[enemyIndex].doneThisTurn = false;
        attackerCode = 0;
        targetCode = 0;
        // Lower initiative acts first: speed 60 gives 120. The position-0 slots are filled on
        // screen 9 once those cards are picked.
        initiative[1] = 180 - (players[humanIndex].stats[2] & 0xff);
        initiative[3] = 180 - (players[enemyIndex].stats[2] & 0xff);
        energy[1] = players[humanIndex].stats[2] >> 16 & 0xff;
        energy[3] = players[enemyIndex].stats[2] >> 16 & 0xff;
        // The owner gains a shield of 20 per level step when its card's class matches the cell's
        // terrain bits: level 2 gives 60. resolveBattle zeroes it, so a mismatch leaves it at 0.
        if ((players[enemyIndex].stats[2] >> 28 & 3) == (cells[players[currentPlayer].cursorX * CardCanvas.columns + players[currentPlayer].cursorY] >> 28 & 3)) {
            landShield = 20 * (getCellLevel(players[humanIndex].cursorX, players[humanIndex].cursorY) + 1);
        }
        battleReady = true;
        turnPending = false;
        actionMode = 0;
        turnEnded = false;
    }

    // Text.txt is UTF-16LE; each CR LF terminated line becomes one entry of texts.
    public void loadTexts() {
        int i = 0;
        StringBuffer stringbuffer = new StringBuffer();
        byte[] abyte0 = new byte[2];
        try {
            InputStream inputstream = getClass().getResourceAsStream("/Text.txt");
            // Drops the first 2-byte unit before reading lines.
            inputstream.read(abyte0, 0, 2);
            int j;
            do {
                j = inputstream.read(abyte0, 0, 2);
                // Low byte first. A CR that is not followed by LF is dropped together with the
                // unit after it.
                char c = (char) (abyte0[1] << 8 | abyte0[0] & 0xff);
                if (c == '\r') {
                    j = inputstream.read(abyte0, 0, 2);
                    if ((char) (abyte0[1] << 8 | abyte0[0] & 0xff) == '\n') {
                        texts[i++] = stringbuffer.toString();
                        stringbuffer.delete(0, stringbuffer.length());
                    }
                } else if (j != -1) {
                    stringbuffer.append(c);
                }
            } while (j != -1);
            inputstream.close();
        } catch (IOException ioexception) {
        }
    }

    public void initGame() {
        // Must run before any screen: it loads texts and images and builds the four units, which
        // loadLevel replaces later.
        loadTexts();
        loadImages();
        players[0] = new CardUnit(0);
        for (int i = 1; i < 4; i++) {
            players[i] = new CardUnit(i);
        }
        CardCanvas.提示光標 = GameCanvas.loadImage("c.png");
    }

    public static void loadImages() {
        // Image names come from CardTables.imageNames. Backgrounds 0-3 match the terrain index.
        for (int i = 0; i < CardTables.imageNames.length; i++) {
            CardCanvas.cardImages[i] = GameCanvas.loadImage(CardTables.imageNames[i] + ".png");
        }
        for (int j = 0; j < 3; j++) {
            extraImages[j] = GameCanvas.loadImage("a" + (j + 1) + ".png");
        }
        for (int k = 0; k < 4; k++) {
            backgrounds[k] = GameCanvas.loadImage("bj" + k + ".png");
        }
    }

    /**
     * Builds fresh units and the map for stage i, deals the decks, adds opponents by mapFlags and
     * places every turn player. The map object is released at the end, but cells keeps its grid.
     */
    public static void loadLevel(int i) {
        players[0] = new CardUnit(0);
        for (int j = 1; j < 4; j++) {
            players[j] = new CardUnit(j);
        }
        level = new MapGenerator();
        level.loadMap(i);
        cells = level.grid;
        CardCanvas.columns = (short) level.width;
        CardCanvas.rows = (short) level.height;
        theme = level.theme;
        spawnCells = level.typeOneCells;
        if (level.specialCells.length != 0) {
            // Special cells become row and column pairs for cell type 5.
            spawnPositions = new short[2 * level.specialCells.length];
            for (int k = 0; k < level.specialCells.length; k++) {
                spawnPositions[2 * k] = (short) (level.specialCells[k] / CardCanvas.columns);
                spawnPositions[2 * k + 1] = (short) (level.specialCells[k] % CardCanvas.columns);
            }
        }
        resultShown = false;
        try {
            if (i == 0) {
                // Tutorial deck: four fixed cards in pairs 0-3, with count 3.
                players[1].slots[0] = cardTable[32];
                players[1].slots[1] = cardTable[33];
                players[1].slots[2] = cardTable[32];
                players[1].slots[3] = cardTable[33];
                players[1].slots[4] = cardTable[32];
                players[1].slots[5] = cardTable[33];
                players[1].slots[6] = cardTable[144];
                players[1].slots[7] = cardTable[145];
                players[1].cardCount = 4;
                players[1].count = 3;
                for (int k2 = 0; k2 < 9; k2++) {
                    tutorialShown[k2] = 0;
                }
                rollPhase = 1;
                movesLeft = -1;
                message = texts[183];
                menuState = 3;
            } else {
                // The first run of stage 1 deals 16 starter cards, each table pick twice (l2).
                // Later runs load player 1's deck from the save.
                if (i == 1 && rebirthCount == 0) {
                    for (int l1 = 0; l1 < 2; l1++) {
                        for (int l = 0; l < 4; l++) {
                            for (int l2 = 0; l2 < 2; l2++) {
                                players[1].slots[4 * l1 * 2 * 2 + l * 2 * 2 + l2 * 2] = cardTable[40 * l1 + l * 8 + 2 * l];
                                players[1].slots[4 * l1 * 2 * 2 + l * 2 * 2 + l2 * 2 + 1] = cardTable[40 * l1 + l * 8 + 2 * l + 1];
                            }
                        }
                    }
                    players[1].count = 15;
                } else {
                    saveLoadRecords(1);
                    System.out.println("before save r load");
                }
                players[1].shuffleSlots();
                // Shop stock: three random cards from rows 0-3 of the table groups.
                for (int i2 = 0; i2 < 3; i2++) {
                    int i5 = GameCanvas.random(0, 4);
                    int i6 = GameCanvas.random(0, 4);
                    int i7 = GameCanvas.random(0, 4);
                    players[0].slots[2 * i2] = cardTable[40 * i5 + 8 * i6 + 2 * i7];
                    players[0].slots[2 * i2 + 1] = cardTable[40 * i5 + 8 * i6 + 2 * i7 + 1];
                }
            }
            skipTurns = 2;
            playerCount = 2;
            players[0].ownerName = "";
            players[1].ownerName = "唐三藏";
            players[1].gold = 100 + (i - 1) * 50;
            players[1].resetVisited(level.typeOneCells.length);
            // mapFlags bit 1 clear adds the first opponent and bit 0 clear adds a second. Each
            // starts with 100 gold plus 50 per stage above 1.
            if ((level.mapFlags >> 1 & 1) == 0 && i != 0) {
                hasBoss = true;
                players[playerCount].ownerName = "牛魔王";
                players[playerCount].gold = 100 + (i - 1) * 50;
                // Opponent deck size grows with n = i + 10 * rebirthCount: count = 10 + 3(n - 1) -
                // 1, capped at 127. The first j3 cards come from rows 0-3 and the rest from the
                // row at offset 32. Stage 3 gives count 15, 16 cards and j3 = 16 * 92 / 100 = 14.
                players[playerCount].count = 10 + (i + rebirthCount * 10 - 1) * 3 - 1;
                players[playerCount].count = players[playerCount].count >= 127 ? 127 : players[playerCount].count;
                int j3 = (players[playerCount].count + 1) * (100 - (i + rebirthCount * 10 - 1) * 4) / 100;
                for (int i4 = 0; i4 < j3; i4++) {
                    int k5 = GameCanvas.random(0, 4);
                    int j6 = GameCanvas.random(0, 4);
                    int l7 = GameCanvas.random(0, 4);
                    players[playerCount].slots[2 * i4] = cardTable[k5 * 40 + j6 * 8 + l7 * 2];
                    players[playerCount].slots[2 * i4 + 1] = cardTable[k5 * 40 + j6 * 8 + l7 * 2 + 1];
                }
                for (int j4 = j3; j4 <= players[playerCount].count; j4++) {
                    int l5 = GameCanvas.random(0, 4);
                    int k6 = GameCanvas.random(0, 4);
                    players[playerCount].slots[2 * j4] = cardTable[l5 * 40 + 32 + k6 * 2];
                    players[playerCount].slots[2 * j4 + 1] = cardTable[l5 * 40 + 32 + k6 * 2 + 1];
                }
                players[playerCount].shuffleSlots();
                players[playerCount].resetVisited(level.typeOneCells.length);
                playerCount++;
            }
            if ((level.mapFlags & 1) == 0 && i != 0) {
                if ((level.mapFlags >> 1 & 1) != 0) {
                    hasBoss = false;
                    // Without the first opponent, unit 3 is moved into slot 2, so the second
                    // opponent keeps its own CardUnit(3).
                    players[2] = players[3];
                }
                players[playerCount].ownerName = "狐狸精";
                players[playerCount].gold = 100 + (i - 1) * 50;
                players[playerCount].count = 10 + (i + rebirthCount * 10 - 1) * 3 - 1;
                players[playerCount].count = players[playerCount].count >= 127 ? 127 : players[playerCount].count;
                int k3 = (players[playerCount].count + 1) * (100 - (i + rebirthCount * 10 - 1) * 4) / 100;
                for (int j4 = 0; j4 < k3; j4++) {
                    int i5 = GameCanvas.random(0, 4);
                    int k6 = GameCanvas.random(0, 4);
                    int i7 = GameCanvas.random(0, 4);
                    players[playerCount].slots[2 * j4] = cardTable[i5 * 40 + k6 * 8 + i7 * 2];
                    players[playerCount].slots[2 * j4 + 1] = cardTable[i5 * 40 + k6 * 8 + i7 * 2 + 1];
                }
                for (int k4 = k3; k4 <= players[playerCount].count; k4++) {
                    int j5 = GameCanvas.random(0, 4);
                    int l6 = GameCanvas.random(0, 4);
                    players[playerCount].slots[2 * k4] = cardTable[j5 * 40 + 32 + l6 * 2];
                    players[playerCount].slots[2 * k4 + 1] = cardTable[j5 * 40 + 32 + l6 * 2 + 1];
                }
                players[playerCount].shuffleSlots();
                players[playerCount].resetVisited(level.typeOneCells.length);
                playerCount++;
            }
            // Win target: 80% of level.remaining with three players and 60% otherwise, so 20 gives
            // 16 or 12.
            targetLands = level.remaining * (playerCount == 3 ? 80 : 60) / 100;
            currentPlayer = 0;
            resultShown = false;
            actionFlags = 0;
        } catch (Exception exception) {
            System.out.println("initerror");
            exception.printStackTrace();
        }
        // Runs after the try block, so units are placed even when dealing throws.
        for (int i3 = 1; i3 < playerCount; i3++) {
            placeUnit(players[i3]);
        }
        level = null;
        System.gc();
        battleReady = false;
    }

    /**
     * Land menu on the current player's own cell: j 0 upgrades, 1 swaps in a hand card (hand phase
     * 5), 2 sells, and anything else ends the turn.
     */
    public static void handleLandAction(int j) {
        CardUnit cardunit = players[currentPlayer];
        if (j == 0) {
            turnCounter = 0;
            int i = getCellLevel(cardunit.cursorX, cardunit.cursorY);
            if (i == 3) {
                return;
            }
            // The upgrade price is power times the rise in 2 to the level: power 22 going up from
            // level 1 costs 22 * (4 - 2) = 44. Level 3 is the top.
            lastCost = getCellPower(cardunit.cursorX, cardunit.cursorY) * (powerOfTwo(i + 1) - powerOfTwo(i));
            // Player 1 needs the full price, while other players need 100 gold.
            if (cardunit.gold < 100 && currentPlayer != 1 || cardunit.gold < lastCost && currentPlayer == 1) {
                return;
            }
            cardunit.gold -= lastCost;
            setCellLevel(i + 1, cardunit.cursorX, cardunit.cursorY);
            popupType = 1;
            message = "土地升级";
            popupType = 1;
            setScreen(22);
        } else if (j == 1) {
            players[currentPlayer].phase = 5;
            setScreen(14);
        } else if (j == 2) {
            sellLand(currentPlayer, cardunit.cursorX, cardunit.cursorY);
            popupType = 2;
            message = "卖地" + players[currentPlayer].ownerName + "获得金钱" + lastCost;
            popupType = 1;
            setScreen(22);
        } else {
            setScreen(16);
        }
    }

    /**
     * 2 to the power i by repeated doubling; i of 0 or less gives 1.
     */
    public static int powerOfTwo(int i) {
        int j = 1;
        for (int k = 0; k < i; k++) {
            j *= 2;
        }
        return j;
    }

    /**
     * Removes the selected card from the deck by shifting later pairs down. keepAtEnd true puts it
     * back at the end of the deck; false drops it and shrinks count.
     */
    public static void removeCard(CardUnit cardunit, boolean keepAtEnd) {
        int[] ai = new int[2];
        ai[0] = cardunit.slots[cardunit.selectedIndex * 2];
        ai[1] = cardunit.slots[cardunit.selectedIndex * 2 + 1];
        // Shifts pairs selectedIndex + 1 through count down by one. cardCount drops in both cases.
        for (int i = cardunit.selectedIndex * 2; i < cardunit.count * 2; i += 2) {
            cardunit.slots[i] = cardunit.slots[i + 2];
            cardunit.slots[i + 1] = cardunit.slots[i + 2 + 1];
        }
        cardunit.cardCount--;
        if (keepAtEnd) {
            cardunit.slots[cardunit.count * 2] = ai[0];
            cardunit.slots[cardunit.count * 2 + 1] = ai[1];
        } else {
            cardunit.slots[cardunit.count * 2] = cardunit.slots[cardunit.count * 2 + 1] = 0;
            cardunit.count--;
        }
    }

    // Record 1 of "mcard": [0] stage, [1] card count, [2] rebirth count, [4..83] copies per card type.
    public static void saveLoadRecords(int load) {
        CardUnit cardunit = players[1];
        int deckSize = cardunit.count + 1;
        try {
            String s = "mcard";
            byte[] abyte0 = new byte[84];
            for (int k = 0; k < abyte0.length; k++) {
                abyte0[k] = 0;
            }
            RecordStore recordstore;
            try {
                // A missing store is created with one zeroed record, so record 1 exists
                // afterwards. A full store returns with nothing done.
                recordstore = RecordStore.openRecordStore(s, false);
            } catch (RecordStoreNotFoundException recordstorenotfoundexception) {
                recordstore = RecordStore.openRecordStore(s, true);
                recordstore.addRecord(abyte0, 0, abyte0.length);
            } catch (RecordStoreFullException recordstorefullexception) {
                return;
            }
            if (load != 0) {
                byte[] abyte1 = recordstore.getRecord(1);
                // Load: the count for each card type rebuilds the deck in table order. Past 127
                // cards, extra copies overwrite pair 127.
                stage = abyte1[0];
                cardunit.count = abyte1[1];
                cardunit.count = cardunit.count >= 127 ? 127 : cardunit.count;
                rebirthCount = abyte1[2];
                rebirthCount = rebirthCount >= 1 ? 1 : rebirthCount;
                int i1 = 0;
                for (int j1 = 0; j1 < 80; j1++) {
                    for (int k1 = 0; k1 < abyte1[4 + j1]; k1++) {
                        cardunit.slots[2 * i1] = cardTable[2 * j1];
                        cardunit.slots[2 * i1 + 1] = cardTable[2 * j1 + 1];
                        if (i1 >= 127) {
                            i1 = 127;
                        } else {
                            i1++;
                        }
                    }
                }
            } else {
                recordstore.getRecord(1);
                // Save: after stage 10 the next stage is 1 and byte 2 stays 0; otherwise the next
                // stage and rebirthCount are stored.
                if (stage + 1 == 11) {
                    abyte0[0] = 1;
                } else {
                    abyte0[0] = (byte) (stage + 1);
                    abyte0[2] = (byte) rebirthCount;
                }
                // The tutorial stores only the stage byte and no deck.
                if (stage != 0) {
                    cardunit.count = cardunit.count >= 127 ? 127 : cardunit.count;
                    abyte0[1] = (byte) cardunit.count;
                    for (int l1 = 0; l1 < deckSize; l1++) {
                        int l = cardunit.slots[2 * l1];
                        // Counts each card under an index built from its bits 30-31, 24-27 and
                        // 28-29.
                        abyte0[4 + (l >> 30 & 3) * 20 + (l >> 24 & 0xf) * 4 + (l >> 28 & 3)]++;
                    }
                }
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
        } catch (RecordStoreException recordstoreexception) {
        }
    }

    /**
     * Picks the live card with the lowest initiative among the four slots, 0-1 from player i and
     * 2-3 from player j. Ties go to the earlier slot. Returns its code, or -1 when every card is
     * down.
     */
    public static int pickNextActor(int i, int j) {
        int k = 241;
        int l = -1;
        // In the tutorial each pick counts movesLeft up toward 2.
        if (movesLeft < 2 && stage == 0) {
            movesLeft++;
        }
        for (int i1 = 0; i1 < 4; i1++) {
            if ((players[i1 < 2 ? i : j].stats[GameCanvas.abs(i1 % 2) * 2] >> 8 & 0xff) == 0) {
                continue;
            }
            int j1 = initiative[i1];
            if (k > j1) {
                k = j1;
                // Example: initiatives 120, 100, 130 and 90 with every card alive pick slot 3,
                // code j << 1 | 1.
                l = ((i1 < 2 ? i : j) & 3) << 1 | i1 & 1;
                minInitiative = k;
            }
        }
        if (l == -1) {
            return -1;
        }
        // Start-of-turn statuses on the chosen actor: 224 redirects its attack, and 226 and 229
        // skip its action.
        applySkill(224, l >> 1 & 3, l & 1);
        applySkill(226, l >> 1 & 3, l & 1);
        applySkill(229, l >> 1 & 3, l & 1);
        return l;
    }

    /**
     * Sells the selected hand card for calcCardValue and drops it from the deck.
     */
    public static void sellSelectedCard() {
        CardUnit cardunit = players[currentPlayer];
        lastCost = calcCardValue(cardunit.slots[cardunit.selectedIndex * 2], cardunit.slots[cardunit.selectedIndex * 2 + 1]);
        cardunit.gold += lastCost;
        removeCard(cardunit, false);
    }

    /**
     * Sells the land for its rent value, and the land card returns to the deck.
     */
    public static void sellLand(int i, int j, int k) {
        CardUnit cardunit = players[i];
        // The card slot is read from the unit's own cell, so (j, k) must be that cell.
        // returnLandCard also works on currentPlayer, so i must be currentPlayer.
        lastCost = calcRent(j, k);
        cardunit.gold += lastCost;
        returnLandCard(j, k, getCellSlot(cardunit.cursorX, cardunit.cursorY));
    }

    /**
     * Writes hit points into bits 8-15 of word index * 2. Values above 255 are clamped, but negatives
     * wrap, so callers floor at 0 themselves.
     */
    public static void setCellHp(int[] cards, int index, int hp) {
        hp = hp > 255 ? 255 : hp;
        cards[index * 2] &= ~0xff00;
        cards[index * 2] |= (hp & 0xff) << 8;
    }

    /**
     * Stores the cursor image position in CardCanvas.影像X and 影像Y.
     */
    public static void setPointerPos(int i, int j) {
        CardCanvas.影像X = i;
        CardCanvas.影像Y = j;
    }

    public static void setCellLevel(int cellLevel, int row, int col) {
        // Bits 19-21 (mask 0x380000); values above 7 wrap.
        cells[row * CardCanvas.columns + col] &= ~0x380000;
        cells[row * CardCanvas.columns + col] |= (cellLevel & 7) << 19;
    }

    /**
     * Sets the unit's heading from the exits in bits 24-27 of cell (i, j), where bit n means
     * heading n is open. Exits 0b1011 give headings 0, 1 and 3.
     */
    public static int chooseHeading(int i, int j, CardUnit cardunit) {
        int k = cells[i * CardCanvas.columns + j];
        int[] ai = new int[4];
        int i1 = 0;
        int j1 = k >> 24 & 0xf;
        for (int k1 = 0; k1 < 4; k1++) {
            if ((j1 & 1) == 1) {
                ai[i1++] = k1;
            }
            j1 >>= 1;
        }
        // With no heading yet, any exit. With one exit, turn back. With more, any exit but the
        // reverse. baseDirection keeps the heading the unit had.
        if (cardunit.direction == -1) {
            cardunit.baseDirection = cardunit.direction = ai[GameCanvas.random(0, i1)];
        } else if (i1 == 1) {
            cardunit.baseDirection = cardunit.direction;
            cardunit.direction = oppositeDir(cardunit.direction);
        } else if (i1 > 1) {
            cardunit.baseDirection = cardunit.direction;
            int l1;
            for (l1 = ai[GameCanvas.random(0, i1)]; l1 == oppositeDir(cardunit.direction); l1 = ai[GameCanvas.random(0, i1)]) {
            }
            cardunit.direction = l1;
        }
        cardunit.play(cardunit.direction, true);
        return 0;
    }

    /**
     * Drops the unit on a random cell whose top two bits are 1 and 0, that is a cell of type 8-11;
     * the tutorial always uses (2, 9). It then picks a heading and plays animation heading + 4, as
     * arrival on screen 13 does.
     */
    public static void placeUnit(CardUnit cardunit) {
        int i;
        int j;
        int k;
        do {
            i = GameCanvas.random(0, CardCanvas.rows);
            j = GameCanvas.random(0, CardCanvas.columns);
            k = cells[i * CardCanvas.columns + j] >>> 30 & 3;
        } while ((k >> 1 & 1) == 0 || (k & 1) == 1);
        if (stage == 0) {
            i = 2;
            j = 9;
        }
        cardunit.cursorX = i;
        cardunit.cursorY = j;
        cardunit.setPosition(i, j);
        cardunit.direction = -1;
        chooseHeading(i, j, cardunit);
        cardunit.play(cardunit.direction + 4, true);
    }

    /**
     * Box in the middle of the view, 10 pixels above centre. On screen 12 a pending bonus is shown
     * already added.
     */
    public static void drawDiceBox(Graphics g) {
        int i = CardCanvas.camera.getX();
        int j = CardCanvas.camera.getY();
        j -= 10;
        g.setColor(0);
        g.fillRect(i + 88 - 5 - 5, j + 104 - 9 + 0, 19, 15);
        g.setColor(16777215);
        g.drawRoundRect(i + 88 - 5 - 5, j + 104 - 9 + 0, 19, 15, 4, 4);
        g.drawRoundRect(i + 88 + 1 - 5 - 5, j + 104 + 1 - 9 + 0, 17, 13, 4, 4);
        g.setColor(0);
        g.drawRoundRect(i + 88 + 2 - 5 - 5, j + 104 + 2 - 9 + 0, 15, 11, 4, 4);
        g.setClip(0, 0, 1000, 1000);
        g.setColor(16777215);
        if (screenState == 12) {
            g.drawString((actionFlags >> 5 & 1) == 1 ? diceRoll + rollBonus + "" : diceRoll + "", 88 + i, 104 + j + 5,
                    Graphics.HCENTER | Graphics.BASELINE);
        } else if (screenState == 13) {
            g.drawString(diceRoll + "", 88 + i, 104 + j + 5, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /**
     * Draws the hand of player 1, or of selectedPlayer in phase 6. In walk phase 1 a card is
     * bright only if bit 7 is clear (a map card), canSelectCard allows it on this cell and
     * canAfford passes. Other phases and the shop show every card bright.
     */
    public static void drawHand(Graphics g) {
        CardUnit cardunit = players[currentPlayer];
        if (currentPlayer != 1 && players[currentPlayer].phase != 6) {
            return;
        }
        if (cardunit.phase == 6) {
            cardunit = players[selectedPlayer];
        }
        if (screenState == 22) {
            cardunit.selectedIndex = cardunit.cardCount - 1;
        }
        // Phases 3 and 4 draw in screen coordinates; other phases follow the camera.
        int i = cardunit.phase != 3 && cardunit.phase != 4 ? CardCanvas.camera.getX() : 0;
        int j = cardunit.phase != 3 && cardunit.phase != 4 ? CardCanvas.camera.getY() : 0;
        // Shown cards are cardCount - 1, but no more than the count + 1 in the deck.
        for (int k = 0; k < GameCanvas.min(cardunit.cardCount - 1, cardunit.count + 1); k++) {
            boolean playable = ((cardunit.phase != 1 || (cardunit.slots[k * 2 + 1] >> 7 & 1) == 0)
                    && (canSelectCard(cardunit.cursorX, cardunit.cursorY, cardunit.slots[2 * k + 1] & 0xff) && canAfford(cardunit.slots[k * 2 + 1])
                    || cardunit.phase != 1)) | screenState == 6;
            try {
                if (k != focusIndex && !waitingInput || waitingInput) {
                    drawCardFace(g, 4 + k * 34 + i, 205 + j - (k == CardCanvas.選定索引 && canAct && screenState != 6 ? 10 : 0) - 43,
                            cardunit.slots[k * 2], playable, true);
                }
                g.setClip(0, 0, 1000, 1000);
                // Phase 4 shows each card's sale price.
                if (cardunit.phase == 4) {
                    g.setColor(16777215);
                    g.drawString(calcCardValue(cardunit.slots[k * 2], cardunit.slots[k * 2 + 1]) + "", 4 + k * 38 + i, 205 + j - 43 - 16 - 8,
                            Graphics.BOTTOM | Graphics.LEFT);
                }
            } catch (Exception exception) {
            }
        }
        // Outside the tutorial, the deck frame with statusTop appears from phase 1 on.
        if (players[currentPlayer].phase >= 1 && stage != 0 || cardunit.phase != 0 && stage != 0) {
            drawDeckFrame(g, 139 + i, 160 + j);
            g.setFont(CardTables.font);
            g.setColor(16777215);
            g.drawString(statusTop, 144 + i - 4, 170 + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Title menu action: 0 starts the tutorial, 1 loads the save and starts, 2 opens screen 3, and
     * 3 quits the MIDlet.
     */
    public static void handleMenuChoice() {
        switch (menuAction) {
            case 0:
                stage = 0;
                setScreen(2);
                break;
            case 1:
                saveLoadRecords(1);
                setScreen(2);
                break;
            case 2:
                setScreen(3);
                break;
            case 3:
                try {
                    CardMidlet.canvas.requestStop();
                    CardMidlet.instance.notifyDestroyed();
                    CardMidlet.canvas = null;
                    menuState = 0;
                    Thread.sleep(10000L);
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Moves land card k to the end of the current player's deck, closes the gap in the land region
     * and frees cell (i, j).
     */
    public static void returnLandCard(int i, int j, int k) {
        CardUnit cardunit = players[currentPlayer];
        cardunit.slots[++cardunit.count * 2] = cardunit.slots[k * 2];
        cardunit.slots[cardunit.count * 2 + 1] = cardunit.slots[k * 2 + 1];
        // Land cards below k move up one pair, as in resolveBattle.
        for (int l = k; l > cardunit.limit + 1; l--) {
            cardunit.slots[2 * l] = cardunit.slots[2 * (l - 1)];
            cardunit.slots[2 * l + 1] = cardunit.slots[2 * (l - 1) + 1];
        }
        for (int i1 = 0; i1 < cells.length; i1++) {
            int j1 = getCellSlot(i1 / CardCanvas.columns, i1 % CardCanvas.columns);
            // Cells that point at those cards follow them: slot j1 below k becomes j1 + 1.
            if ((cells[i1] >> 31 & 1) == 1 && getCellOwner(i1 / CardCanvas.columns, i1 % CardCanvas.columns) == currentPlayer && j1 < k) {
                cells[i1] &= ~0xff00;
                cells[i1] |= j1 + 1 << 8;
            }
        }
        cardunit.limit++;
        cardunit.landCount--;
        // Clears the slot, level and owner (bits 8-15 and 19-23).
        cells[i * CardCanvas.columns + j] &= ~0xf8ff00;
    }

    /**
     * Stores card ai as a new land card at the unit's limit and points cell (i, j) at it with
     * owner currentPlayer, so cardunit must be players[currentPlayer]. limit then drops by one.
     */
    public static void claimLand(CardUnit cardunit, int i, int j, int[] ai) {
        int k = cells[i * CardCanvas.columns + j];
        int i1 = cardunit.limit--;
        cardunit.slots[i1 * 2] = ai[0];
        cardunit.slots[i1 * 2 + 1] = ai[1];
        k = k & ~0xff00 | (i1 & 0xff) << 8;
        k = k & ~0xc00000 | (currentPlayer & 3) << 22;
        cells[i * CardCanvas.columns + j] = k;
        cardunit.landCount++;
    }

    public static void updateGame(long lt) {
        CardUnit cardunit = null;
        // Step counts up first, so a screen just entered through setScreen sees step 1.
        CardCanvas.step++;
        try {
            cardunit = players[currentPlayer];
        } catch (Exception ex) {
        }
        switch (screenState) {
            case 2:
                // Screen 2 loads the level on its first frame, shows the stage intro at step 10
                // and starts the first turn after that.
                if (CardCanvas.step == 1) {
                    loadLevel(stage);
                }
                CardCanvas.camera.focus(players[1], 4);
                players[1].update(lt);
                if (CardCanvas.step == 10) {
                    message = texts[185 + stage];
                    menuState = 2;
                    scrollOffset = 0;
                    break;
                }
                if (CardCanvas.step > 10) {
                    setScreen(16);
                }
                break;
            case 6:
                // Non-human turns in the shop go to the AI screen.
                if (currentPlayer != 1) {
                    setScreen(21);
                }
                CardCanvas.camera.focus(cardunit, 4);
                if (introPhase == 0) {
                    setPointerPos(CardCanvas.camera.getX() + 127 + CardCanvas.選定索引 * 24, CardCanvas.camera.getY() + 23 - 1 - 16);
                    break;
                }
                if (introPhase == 1) {
                    setPointerPos(20 + (CardCanvas.選定索引 != 3 ? CardCanvas.選定索引 * 30 : 128), 126);
                }
                break;
            case 7:
                // The event is drawn once per visit, since setScreen(7) resets randomEvent to -1.
                if (randomEvent == -1) {
                    randomEvent = GameCanvas.random(1, 8);
                    message = texts[196 + randomEvent - 1];
                }
                if (CardCanvas.step > 10) {
                    runRandomEvent(randomEvent);
                }
                break;
            case 8:
                if (!resultShown) {
                    // Player 1 lost: the result shows for 20 frames, then the frame after
                    // resultShown is set returns to the title.
                    if (deadPlayer == 1) {
                        message = players[1].ownerName + "失败";
                        if (CardCanvas.step > 20) {
                            CardCanvas.選定索引 = 0;
                            resultShown = true;
                            CardCanvas.step = 0;
                        }
                        break;
                    }
                    // An opponent lost, and its lands are freed. After 15 frames a three-player
                    // game counts as won; with four players the loser is dropped.
                    if (deadPlayer > 1) {
                        message = players[deadPlayer].ownerName + "失败";
                        for (int i1 = 0; i1 < cells.length; i1++) {
                            if (getCellOwner(i1 / CardCanvas.columns, i1 % CardCanvas.columns) == deadPlayer) {
                                cells[i1] &= ~0xc0ff00;
                            }
                        }
                        if (CardCanvas.step > 15) {
                            if (playerCount == 3) {
                                deadPlayer = -1;
                                setScreen(8);
                                break;
                            }
                            if (playerCount == 4) {
                                System.out.println("playerscoutn is 4");
                                // If slot 2 lost, unit 3 moves into it and its lands are rewritten
                                // to owner 2.
                                if (deadPlayer == 2) {
                                    players[2] = players[3];
                                    hasBoss = false;
                                    message = null;
                                }
                                for (int c = 0; c < cells.length; c++) {
                                    int owner = getCellOwner(c / CardCanvas.columns, c % CardCanvas.columns);
                                    if (owner == deadPlayer) {
                                        cells[c] &= ~0xc0ff00;
                                    }
                                    if (deadPlayer == 2 && owner == 3) {
                                        cells[c] &= ~0xc0ffff;
                                        cells[c] |= 0x800000;
                                    }
                                }
                                playerCount--;
                                // currentPlayer steps back so setScreen(16) moves on to the right
                                // player.
                                currentPlayer--;
                                resultShown = false;
                                setScreen(16);
                            }
                        }
                        break;
                    }
                    if (CardCanvas.step == 1) {
                        message = players[1].ownerName + "胜利";
                        // Rewards: stage / 3 cards, at most 4, from the row at offset 32, and the
                        // rest from rows 0-3. Stage 7 gives 2 of each. Every land player 1 owns
                        // also pays its power in gold.
                        int num = stage / 3;
                        int capped = num > 4 ? 4 : num;
                        for (int i = 0; i < capped; i++) {
                            rewardCards[i] = GameCanvas.random(0, 4) * 40 + 32 + GameCanvas.random(0, 4) * 2;
                        }
                        for (int i = capped; i < 4; i++) {
                            rewardCards[i] = GameCanvas.random(0, 4) * 40 + GameCanvas.random(0, 4) * 8 + GameCanvas.random(0, 4) * 2;
                        }
                        for (int i1 = 0; i1 < cells.length; i1++) {
                            if (getCellOwner(i1 / CardCanvas.columns, i1 % CardCanvas.columns) == 1) {
                                players[1].gold += getCellPower(i1 / CardCanvas.columns, i1 % CardCanvas.columns);
                            }
                        }
                        break;
                    }
                    if (CardCanvas.step == 10) {
                        resultShown = true;
                        CardCanvas.step = 0;
                    }
                    break;
                }
                if (resultShown && deadPlayer == 1) {
                    setScreen(1);
                    break;
                }
                // After 30 frames, or 40 on stage 10, the won level is saved and the next one
                // starts.
                if (CardCanvas.step > 30 && deadPlayer == -1 && stage != 10 || CardCanvas.step > 40 && deadPlayer == -1 && stage == 10) {
                    cells = null;
                    for (int i = 0; i < rewardCards.length; i++) {
                        // The four rewards go after the deck end, the land cards (pairs limit + 1
                        // to 127) follow them, and count grows by 127 - limit.
                        players[1].slots[2 * (players[1].count + i + 1)] = cardTable[rewardCards[i]];
                        players[1].slots[2 * (players[1].count + i + 1) + 1] = cardTable[rewardCards[i] + 1];
                    }
                    players[1].count += rewardCards.length;
                    int j = players[1].count + 1;
                    if (players[1].landCount != 0) {
                        for (int i1 = players[1].limit + 1; i1 < 128; i1++) {
                            players[1].slots[2 * j] = players[1].slots[2 * i1];
                            players[1].slots[2 * j + 1] = players[1].slots[2 * i1 + 1];
                            j++;
                        }
                    }
                    players[1].count = players[1].count + 1 + 128 - players[1].limit - 1 - 1;
                    saveLoadRecords(0);
                    if (stage != 10) {
                        stage++;
                    } else {
                        stage = 1;
                    }
                    // Continuing through menu action 1 reloads the saved deck for the next stage.
                    menuAction = 1;
                    handleMenuChoice();
                }
                break;
            case 9:
                if (!battleReady) {
                    // initDuel runs once per duel; it sets battleReady.
                    initDuel();
                }
                if (stage == 0 && CardCanvas.step == 10 && tutorialShown[4] == 0) {
                    showTutorial(4);
                    return;
                }
                // After 20 frames, or once turnEnded is set, each side in turn picks its
                // position-0 card on screen 14 in phase 3.
                if (CardCanvas.step > 20 && !turnEnded || turnEnded) {
                    turnEnded = true;
                    if (!players[humanIndex].doneThisTurn) {
                        players[humanIndex].phase = 3;
                        currentPlayer = humanIndex;
                        setScreen(14);
                        break;
                    }
                    if (!players[enemyIndex].doneThisTurn && players[humanIndex].doneThisTurn) {
                        // On a cell whose bits 5-7 are 2 (map card 3), or on an unowned cell, the
                        // owner picks nothing.
                        if ((cells[players[humanIndex].cursorX * CardCanvas.columns + players[humanIndex].cursorY] >> 5 & 7) == 2) {
                            players[enemyIndex].doneThisTurn = true;
                            break;
                        }
                        if (enemyIndex == 0) {
                            players[enemyIndex].doneThisTurn = true;
                            return;
                        }
                        players[enemyIndex].phase = 3;
                        currentPlayer = enemyIndex;
                        setScreen(14);
                        break;
                    }
                    if (players[enemyIndex].doneThisTurn && players[humanIndex].doneThisTurn) {
                        currentPlayer = humanIndex;
                        // Position-0 cards start with initiative and energy worked out the same
                        // way as for position 1.
                        if (players[humanIndex].stats[0] != 0) {
                            initiative[0] = 180 - (players[humanIndex].stats[0] & 0xff);
                            energy[0] = players[humanIndex].stats[0] >> 16 & 0xff;
                        }
                        if (players[enemyIndex].stats[0] != 0) {
                            initiative[2] = 180 - (players[enemyIndex].stats[0] & 0xff);
                            energy[2] = players[enemyIndex].stats[0] >> 16 & 0xff;
                        }
                        attackerCode = pickNextActor(humanIndex, enemyIndex);
                        phase = 0;
                        setScreen(10);
                    }
                }
                break;
            case 10:
                // An AI actor's menu and target phases run on screen 21.
                if ((attackerCode >> 1 & 3) != 1 && (phase == 1 || phase == 2)) {
                    setScreen(21);
                }
                if (phase == 0) {
                    // When no card can act, the screen waits until step 108 and then ends the
                    // duel.
                    if (minInitiative >= 241) {
                        if (CardCanvas.step >= 108) {
                            setScreen(11);
                        }
                        return;
                    }
                    // Phase 0 slides the actor in for 5 frames.
                    if (CardCanvas.step > 5) {
                        phase++;
                        CardCanvas.step = 0;
                    }
                    break;
                }
                if (phase == 1) {
                    setPointerPos(actionMode * 15 + 6, 138);
                    if ((attackerCode >> 1 & 3) == 1 && stage == 0 && movesLeft == 1 && tutorialShown[7] == 0 && tutorialShown[6] == 1) {
                        showTutorial(7);
                    }
                    if ((attackerCode >> 1 & 3) == 1 && stage == 0 && tutorialShown[6] == 0) {
                        showTutorial(6);
                    }
                    break;
                }
                if (phase == 2 && CardCanvas.step == 1) {
                    if (actionMode == 0) {
                        // Normal attacks hit the other side's position-1 card.
                        targetCode = (humanIndex + enemyIndex - (attackerCode >> 1 & 3) & 3) << 1 | 1;
                        break;
                    }
                    if (actionMode == 1) {
                        int skill;
                        currentAction = skill = players[attackerCode >> 1 & 3].stats[2 * (attackerCode & 1) + 1] & 0xff;
                        // Skills with bit 6 clear aim at the acting side's position-1 card, and
                        // others at the other side's: 128 (0x80) acts on its own side and 195
                        // (0xC3) on the opponent.
                        if ((skill >> 6 & 1) == 0) {
                            targetCode = attackerCode;
                        } else {
                            targetCode = (humanIndex + enemyIndex - (attackerCode >> 1 & 3) & 3) << 1;
                        }
                        targetCode |= 1;
                    }
                    break;
                }
                if (phase == 2 && CardCanvas.step > 1) {
                    int i = 0;
                    int j = 0;
                    // Places the pointer 16 pixels above the target card's slot from
                    // drawCardSlots.
                    if ((targetCode & 1) == 0) {
                        if ((targetCode >> 1 & 3) == humanIndex) {
                            i = 25;
                        } else if ((targetCode >> 1 & 3) == enemyIndex) {
                            i = 119;
                        }
                        j = 61;
                    } else if ((targetCode & 1) == 1) {
                        if ((targetCode >> 1 & 3) == humanIndex) {
                            i = 42;
                        } else if ((targetCode >> 1 & 3) == enemyIndex) {
                            i = 102;
                        }
                        j = 71;
                    }
                    j -= 16;
                    if (targetCode == attackerCode) {
                        if ((targetCode >> 1 & 3) == humanIndex) {
                            i += 20 / ((targetCode & 1) + 1);
                        } else {
                            i -= 20 / ((targetCode & 1) + 1);
                        }
                    }
                    setPointerPos(i, j);
                    break;
                }
                // The third command plays only its text; step 100 then leads to phase 4 at step
                // 106.
                if (phase == 3 && actionMode == 2 && CardCanvas.step == 20) {
                    CardCanvas.step = 100;
                    break;
                }
                if (phase == 3 && actionMode == 0 && CardCanvas.step == 1) {
                    prepareBattle(attackerCode, targetCode);
                    break;
                }
                if (phase == 3 && CardCanvas.step == 101) {
                    if (actionMode != 2) {
                        if (actionMode == 0) {
                            // Only the owner's position-1 card has the shield. A shield of 15
                            // against damage 40 leaves 25 to take.
                            if ((targetCode >> 1 & 3) == enemyIndex && (targetCode & 1) == 1) {
                                if (landShield >= damage) {
                                    landShield -= damage;
                                } else {
                                    targetHp -= damage - landShield;
                                    landShield = 0;
                                }
                            } else {
                                targetHp -= damage;
                            }
                            // A hit wipes the bit-10 (226) statuses.
                            if ((players[targetCode >> 1 & 3].stats[4 + (targetCode & 1)] >> 10 & 1) == 1) {
                                players[targetCode >> 1 & 3].stats[4 + (targetCode & 1)] = 0;
                            }
                            setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, 0);
                            if (targetHp > 0) {
                                setCellHp(players[targetCode >> 1 & 3].stats, targetCode & 1, targetHp);
                                // The counter (160) fires only when the card survives.
                                applySkill(160, targetCode >> 1 & 3, targetCode & 1);
                            }
                            break;
                        }
                        useActiveSkill(attackerCode, targetCode);
                    }
                    break;
                }
                if (phase == 3 && CardCanvas.step > 105) {
                    phase = 4;
                    break;
                }
                if (phase == 4) {
                    try {
                        // Side 0 is the visitor. A position-1 card at 0 hit points ends the duel.
                        for (int side = 0; side < 2; side++) {
                            if ((players[side == 0 ? humanIndex : enemyIndex].stats[2] >> 8 & 0xff) <= 0) {
                                winnerSide = 1 - side;
                                setScreen(11);
                                return;
                            }
                        }
                        // End-of-action statuses that can hurt the actor run before the second
                        // check.
                        applySkill(164, attackerCode >> 1 & 3, attackerCode & 1);
                        applySkill(227, attackerCode >> 1 & 3, attackerCode & 1);
                        for (int side = 0; side < 2; side++) {
                            if ((players[side == 0 ? humanIndex : enemyIndex].stats[2] >> 8 & 0xff) <= 0) {
                                winnerSide = 1 - side;
                                setScreen(11);
                                return;
                            }
                        }
                        int speed = players[attackerCode >> 1 & 3].stats[(attackerCode & 1) * 2] & 0xff;
                        // The actor waits 180 minus its speed more, capped at 255: 100 with speed
                        // 60 gives 220.
                        int initx = initiative[((attackerCode >> 1 & 3) == humanIndex ? 0 : 2) + (attackerCode & 1)] + (180 - speed);
                        initiative[((attackerCode >> 1 & 3) == humanIndex ? 0 : 2) + (attackerCode & 1)] = initx > 255 ? 255 : initx;
                        applySkill(167, attackerCode >> 1 & 3, attackerCode & 1);
                        applySkill(231, attackerCode >> 1 & 3, attackerCode & 1);
                        attackerCode = 0;
                        targetCode = 0;
                        phase = 0;
                        attackerCode = pickNextActor(humanIndex, enemyIndex);
                        // With no live card left, the duel counts as timed out and the owner wins.
                        if (attackerCode == -1) {
                            attackerCode = 0;
                            minInitiative = 241;
                            winnerSide = 1;
                            setScreen(11);
                            return;
                        }
                        CardCanvas.step = 0;
                        actionMode = 0;
                        eventTriggered = false;
                        currentAction = 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case 11:
                if (CardCanvas.step == 1) {
                    resolveBattle(winnerSide);
                    break;
                }
                // Visitor lost: the toll popup after 30 frames. Visitor won: the land-seized popup
                // after 40 frames, or in the tutorial the level win screen.
                if (CardCanvas.step > 30 && winnerSide == 1) {
                    popupType = 3;
                    message = players[humanIndex].ownerName + "付通行税" + calcRent(players[humanIndex].cursorX, players[humanIndex].cursorY);
                    setScreen(22);
                    break;
                }
                if (CardCanvas.step > 40 && winnerSide == 0) {
                    if (stage != 0) {
                        popupType = 1;
                        message = players[humanIndex].ownerName + "土地掠夺";
                        setScreen(22);
                        break;
                    }
                    deadPlayer = -1;
                    setScreen(8);
                }
                break;
            case 12:
                // Frames 1-10 reroll every frame as the dice animation. Bit 1 + currentPlayer
                // limits the roll to 1-3, and bit 5 also rolls the bonus.
                if (CardCanvas.step <= 10 && (actionFlags >> 6 & 1) != 1) {
                    if ((actionFlags >> 5 & 1) == 1) {
                        if ((actionFlags >> 1 + currentPlayer & 1) == 1) {
                            rollBonus = GameCanvas.random(1, 4);
                        } else {
                            rollBonus = GameCanvas.random(1, 7);
                        }
                    }
                    if ((actionFlags >> 1 + currentPlayer & 1) == 1) {
                        diceRoll = GameCanvas.random(1, 4);
                    } else {
                        diceRoll = GameCanvas.random(1, 7);
                    }
                }
                // This block runs on steps 11 and 12. Step 11 clears bit 5 and the slow bit, so
                // the bonus is added once. With bit 6 set neither block runs, diceRoll stays 0 and
                // this method never leaves screen 12.
                if (CardCanvas.step > 10 && (actionFlags >> 6 & 1) == 0) {
                    if ((actionFlags >> 5 & 1) == 1) {
                        actionFlags &= ~0x20;
                        if ((actionFlags >> 1 + currentPlayer & 1) == 1) {
                            actionFlags &= ~(1 << 1 + currentPlayer);
                        }
                        diceRoll += rollBonus;
                    }
                    // Tutorial rolls follow savedRoll, and rollPhase can move on at both step 11
                    // and step 12: a first roll of 4 is saved at step 11 and becomes 3 at step 12.
                    if (stage == 0) {
                        if (rollPhase == 1) {
                            savedRoll = diceRoll;
                            rollPhase++;
                        } else if (rollPhase == 2) {
                            diceRoll = 7 - savedRoll;
                            rollPhase++;
                        } else if (rollPhase == 3) {
                            diceRoll = 7 - savedRoll;
                            rollPhase++;
                        } else if (rollPhase == 4) {
                            diceRoll = savedRoll;
                        }
                    }
                    if (CardCanvas.step >= 12) {
                        setScreen(13);
                    }
                }
                CardCanvas.camera.focus(cardunit, 4);
                break;
            case 13:
                // On arrival the unit stops and rent is decided. The unit's own land opens the
                // land menu (17), cell types below 7 run handleCellAction, and any other cell
                // opens the hand in phase 2.
                if (diceRoll <= 0) {
                    int i = cells[cardunit.cursorX * CardCanvas.columns + cardunit.cursorY];
                    cardunit.play(4 + cardunit.direction, true);
                    mustPayRent = (i >> 22 & 3) != 0;
                    if (!mustPayRent && (i >> 8 & 0xff) != 0) {
                        mustPayRent = true;
                    }
                    if (mustPayRent) {
                        statusTop = "交费";
                    }
                    if (mustPayRent && (i >>> 22 & 3) == currentPlayer) {
                        setScreen(17);
                    } else if ((i >> 28 & 0xf) < 7) {
                        // pendingAction 0 makes handleCellAction wait and then leave for another
                        // screen.
                        pendingAction = 0;
                        handleCellAction(cells[cardunit.cursorX * CardCanvas.columns + cardunit.cursorY] >> 28 & 0xf);
                    } else {
                        cardunit.phase = 2;
                        setScreen(14);
                    }
                }
                cardunit.update(lt);
                CardCanvas.camera.focus(cardunit, 4);
                break;
            case 14:
                // Phase 0: a full hand must discard. The player picks a card (focusIndex), and 2
                // frames later it goes back to the end of the deck and play moves to phase 1.
                if (cardunit.phase == 0) {
                    if (CardCanvas.step < 2) {
                        focusIndex = 4;
                        return;
                    }
                    message = "扔一张!";
                    if (CardCanvas.step == 2) {
                        focusIndex = -1;
                    }
                    if (CardCanvas.step == 10) {
                        message = null;
                        waitingInput = true;
                    }
                    if (CardCanvas.step > 10 && focusIndex != -1 && waitStart == -1) {
                        waitingInput = false;
                        waitStart = CardCanvas.step;
                    }
                    if (CardCanvas.step > waitStart + 2 && waitStart != -1) {
                        waitStart = -1;
                        removeCard(cardunit, true);
                        cardunit.phase++;
                        CardCanvas.step = 0;
                        turnPending = true;
                        message = null;
                        focusIndex = -1;
                    }
                } else {
                    if (cardunit.phase == 1 && tutorialShown[2] == 0 && stage == 0) {
                        showTutorial(2);
                        return;
                    }
                    if (cardunit.phase == 2 && tutorialShown[1] == 0 && !mustPayRent && stage == 0 && CardCanvas.step == 2) {
                        showTutorial(1);
                        return;
                    }
                    if (cardunit.phase == 2 && tutorialShown[3] == 0 && mustPayRent && stage == 0) {
                        showTutorial(3);
                        return;
                    }
                }
                if (cardunit.phase == 3 && stage == 0 && tutorialShown[5] == 0) {
                    showTutorial(5);
                }
                if (cardunit.phase == 1) {
                    if (CardCanvas.step >= 2) {
                        focusIndex = -1;
                        waitingInput = true;
                    }
                    statusTop = "行走";
                } else if (cardunit.phase == 2 && mustPayRent) {
                    statusTop = "交费";
                }
                // The same rule drawHand uses to brighten cards.
                canAct = (cardunit.phase != 1 || (cardunit.slots[cardunit.selectedIndex * 2 + 1] >> 7 & 1) == 0)
                        && (canSelectCard(cardunit.cursorX, cardunit.cursorY, cardunit.slots[2 * cardunit.selectedIndex + 1] & 0xff)
                        && canAfford(cardunit.slots[cardunit.selectedIndex * 2 + 1]) || cardunit.phase != 1);
                // The last entry, cardCount - 1, is the deck frame button at x 144.
                if (cardunit.selectedIndex == cardunit.cardCount - 1 && cardunit.phase > 0 && cardunit.phase < 6
                        || cardunit.phase == 6 && cardunit.selectedIndex == players[selectedPlayer].cardCount - 1) {
                    setPointerPos(144 + (cardunit.phase != 3 && cardunit.phase != 4 ? CardCanvas.camera.getX() : 0),
                            162 + (cardunit.phase != 3 && cardunit.phase != 4 ? CardCanvas.camera.getY() : 0) - 16);
                } else {
                    // The pointer sits higher over a playable card: 215 / 4 = 53 pixels against
                    // 215 / 5 = 43.
                    setPointerPos(6 + (cardunit.phase != 3 && cardunit.phase != 4 ? CardCanvas.camera.getX() : 0) + CardCanvas.選定索引 * 34,
                            205 + (cardunit.phase != 3 && cardunit.phase != 4 ? CardCanvas.camera.getY() : 0) - 16 - 215 / (canAct ? 4 : 5));
                }
                if (currentPlayer != 1) {
                    setScreen(21);
                }
                for (int i = 0; i < playerCount; i++) {
                    players[i].update(lt);
                }
                break;
            case 16:
                CardCanvas.camera.focus(cardunit, 4);
                // A finished level stops the turn here.
                if (checkAnyDeath()) {
                    return;
                }
                selectedPlayer = 0;
                CardCanvas.選定索引 = 0;
                message = null;
                // Skipped player: count down and move on to the next player.
                if (currentPlayer == (actionFlags & 3)) {
                    skipTurns--;
                    setScreen(16);
                    return;
                }
                if (stage == 0 && tutorialShown[0] == 0) {
                    showTutorial(0);
                    return;
                }
                // Draws one card. cardCount - 1 cards are shown, capped at the deck size count +
                // 1: count 3 with cardCount 6 gives 7, which is cut to 5.
                cardunit.cardCount++;
                cardunit.cardCount = cardunit.cardCount - 2 > cardunit.count ? cardunit.count + 2 : cardunit.cardCount;
                // Player 1 with more than 4 shown cards must discard first.
                cardunit.phase = cardunit.cardCount > 5 && currentPlayer == 1 ? 0 : 1;
                setScreen(14);
                CardCanvas.infoRow = cardunit.cursorX;
                CardCanvas.infoCol = cardunit.cursorY;
                break;
            case 17:
                if (currentPlayer != 1) {
                    setScreen(21);
                }
                setPointerPos(2 + (CardCanvas.選定索引 == 3 ? 148 : CardCanvas.選定索引 * 37), 151);
                break;
            case 19:
                CardCanvas.camera.update(lt);
                runMapCard();
                break;
            case 21:
                // AI turns run in the unit's own aiUpdate.
                players[currentPlayer].aiUpdate();
                break;
            case 22:
                CardCanvas.camera.update(lt);
                if (CardCanvas.step > 10) {
                    // Popups end after 10 frames: type 4 goes back to the roll and any other type
                    // starts the next turn.
                    if (popupType == 4) {
                        setScreen(12);
                    } else {
                        setScreen(16);
                    }
                    popupType = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Whether the map card with code k may be played on cell (i, j). Code 7 needs an owner, and
     * codes 3, 5, 7, 9, 10 and 13 need a land cell; these are the runMapCard cases that rewrite
     * or read the cell.
     */
    public static boolean canSelectCard(int i, int j, int k) {
        // An arithmetic shift by 31 gives 0 for cells with bit 31 clear (non-land) and -1 for land
        // cells.
        if (k == 7 && getCellOwner(i, j) == 0
                || cells[i * CardCanvas.columns + j] >> 31 == 0 && (k == 5 || k == 9 || k == 3 || k == 10 || k == 7 || k == 13)) {
            return false;
        }
        return true;
    }
}
