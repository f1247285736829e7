/*
 * Runs the card game's screen. The constructor installs key tables, and handleEvent uses them to
 * turn raw key codes into logical keys that change CardGame's static state; paint reads the same
 * state to choose what to draw. Both dispatch first on CardGame.menuState: 0 shows three buttons,
 * 1 is normal play, 2 is a scrolling message box, and 3 is a box that any key closes. In state 1
 * they then dispatch on CardGame.screenState, with sub-cases for phase, introPhase and the current
 * unit's phase. onFrame advances the game only in state 1, animates players[1] in state 2, and
 * then repaints synchronously. The public static fields here, mainly step and 選定索引, carry state
 * between key presses and frames, and init must run before the first paint because it creates
 * camera.
 */
package card;

import game.engine.ClampedContainer;
import game.engine.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen that routes keys and drawing by CardGame.menuState and CardGame.screenState. The state shared
 * with CardGame lives in static fields.
 */
public class CardCanvas extends GameCanvas {
    /**
     * Viewport used for every map view: init creates it with 1000 by 1000 bounds and a 176 by 208
     * size, paint draws through it, and handleEvent and onFrame call focus on a unit to move it.
     * It stays null until init has run.
     */
    public static ClampedContainer camera;
    public static int infoRow;
    public static int infoCol;
    /**
     * Shared cursor index whose range depends on the screen: 0 to 1 and 0 to 3 in the two shop
     * phases, 0 to 3 with wrap on screen 17, and a mirror of the current unit's selectedIndex in
     * the hand. It is also passed to drawCardInfo and copied into CardGame.focusIndex, so it must
     * stay in step with those screens.
     */
    public static int 選定索引;
    /**
     * Top-left position at which paint draws 提示光標; this class only reads 影像X and 影像Y.
     */
    public static int 影像X;
    public static int 影像Y;
    /**
     * Frame-style counter that paint compares against ranges such as 9, 20, 30 and 50 on screen 8,
     * and 5, 10 and 20 elsewhere. handleEvent resets it to 0 on most phase changes, sets it to 11
     * or 31 to jump into a later band, and increments it itself only on screen 2.
     */
    public static int step;
    public static Image[] cardImages = new Image[20];
    /**
     * Cursor image that paint draws at 影像X and 影像Y on screens 6, 10, 14 and 17.
     */
    public static Image 提示光標;
    public static short rows;
    /**
     * Row stride for CardGame.cells: paint reads cell (x, y) at index x * columns + y.
     */
    public static short columns;
    /**
     * Two-word buffer for a card taken from the hand in phase 2. Cards are stored as word pairs
     * slots[2i] and slots[2i + 1], so two entries are enough.
     */
    public static int[] 選定卡;

    static {
        // Starting values before init runs: step and the shared cursor index begin at 0.
        step = 0;
        選定索引 = 0;
        選定卡 = new int[2];
    }

    /**
     * Installs the key tables, so mapKey in handleEvent returns the logical key numbers that every
     * switch below tests.
     */
    public CardCanvas() {
        setKeyMap(CardTables.keyMap, CardTables.actionMap);
    }

    /**
     * Turns one input event into state changes on CardGame and this canvas, and always returns 0.
     * Only events of type 1 (key pressed) are acted on.
     */
    public int handleEvent(int type, int keyCode, int param2, Object source) {
        // Everything below compares logKey, never the raw keyCode, so remapping keys only needs
        // the CardTables maps.
        int logKey = mapKey(keyCode);
        CardUnit tempUnit = null;
        // Input is dropped while a battle resolves (screen 10, phase 3) and on screen 2 in
        // mode 1. On screen 9 it is dropped unless a message box is open (mode 2), so a box shown
        // there can still be scrolled and closed.
        if (CardGame.screenState == 10 && CardGame.phase == 3 || CardGame.screenState == 2 && CardGame.menuState == 1
                || CardGame.screenState == 9 && CardGame.menuState != 2) {
            return 0;
        }
        // If players is not set up yet or currentPlayer is out of range, the exception is
        // swallowed and tempUnit stays null.
        try {
            tempUnit = CardGame.players[CardGame.currentPlayer];
        } catch (Exception exception) {
        }
        // Events of any other type fall through to the final return 0 without effect.
        if (type == 1) {
            // Key 8 during normal play switches to menuState 0, the three-button state. It uses
            // the same exclusions as hideNotify, so the title (1), info (20), shop (6) and help
            // (3) screens, and battle resolution on screen 10, never enter that state this way.
            if (logKey == 8 && CardGame.menuState == 1 && CardGame.screenState != 1 && CardGame.screenState != 20
                    && CardGame.screenState != 6 && CardGame.screenState != 3
                    && (CardGame.screenState != 10 || CardGame.phase != 3)) {
                CardGame.menuState = 0;
                return 0;
            }
            // The message box consumes every key and returns at once, so no screen handler below
            // sees a key while a box is open.
            if (CardGame.menuState == 2) {
                // scrolling message box
                switch (logKey) {
                    case 1:
                        // Key 1 scrolls back by 45 and is clamped at 0. The offset therefore never
                        // goes positive, and text moves up as it grows more negative.
                        CardGame.scrollOffset += 45;
                        if (CardGame.scrollOffset > 0) {
                            CardGame.scrollOffset = 0;
                        }
                        break;
                    case 3:
                    case 4:
                        // Keys 3 and 4 page forward by 45 and close the box once the text has
                        // scrolled fully out. For example, with lineOffset 100 the offsets go -45,
                        // -90, -135; 100 - 135 <= 0, so the third press closes it.
                        CardGame.scrollOffset -= 45;
                        if (CardGame.lineOffset + CardGame.scrollOffset <= 0) {
                            CardGame.menuState = 1;
                            CardGame.message = null;
                            // Closing a box on screen 2 only restores state 1 and clears the
                            // message. Elsewhere, tutorialShown[menuChoice] is set and the offset
                            // reset, and menuChoice 0 also moves on to screen 12.
                            if (CardGame.screenState != 2) {
                                if (CardGame.menuChoice == 0) {
                                    CardGame.setScreen(12);
                                }
                                CardGame.tutorialShown[CardGame.menuChoice] = 1;
                                CardGame.scrollOffset = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return 0;
            }
            // Any key, not only a logical one, closes a menuState 3 box and returns to normal
            // play.
            if (CardGame.menuState == 3) {
                CardGame.menuState = 1;
            }
            else if (CardGame.menuState == 0) {
                // In the three-button state only key 7 and key 8 act: 7 resumes play, and 8
                // resumes in state 1 but on the title screen 1.
                switch (logKey) {
                    case 7:
                        CardGame.menuState = 1;
                        break;
                    case 8:
                        CardGame.menuState = 1;
                        CardGame.setScreen(1);
                        break;
                    default:
                        break;
                }
            }
            else if (CardGame.menuState == 1) {
                // Normal play: each case handles one screen, and keys a screen does not list are
                // ignored.
                switch (CardGame.screenState) {
                    case 1:
                        switch (logKey) {
                            case 0:
                                // The title menu cursor wraps over 0 to 3: key 0 moves forward, so
                                // 3 becomes 0, and key 2 moves back, so 0 becomes 3.
                                CardGame.menuAction = (CardGame.menuAction + 1) % 4;
                                break;
                            case 2:
                                if (CardGame.menuAction == 0) {
                                    CardGame.menuAction = 3;
                                    break;
                                }
                                CardGame.menuAction--;
                                break;
                            case 4:
                            // Keys 4 and 8 both confirm the title menu choice.
                            case 8:
                                CardGame.handleMenuChoice();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // On screen 2 any key just advances step; the drawing code reads it as a
                        // step counter.
                        step++;
                        break;
                    case 3:
                        switch (logKey) {
                            case 1:
                                // Key 1 scrolls the help text back by 15, clamped at 0, which is
                                // the top of the text.
                                CardGame.scrollOffset += 15;
                                if (CardGame.scrollOffset > 0) {
                                    CardGame.scrollOffset = 0;
                                }
                                break;
                            case 3:
                            case 4:
                                CardGame.scrollOffset -= 15;
                                // Help text scrolls in steps of 15. A forward step that would
                                // leave 126 or fewer pixels of text is undone. For example, with
                                // lineOffset 300, offset -165 leaves 135 and is kept, while -180
                                // leaves 120 and is reverted to -165.
                                if (CardGame.lineOffset + CardGame.scrollOffset <= 126) {
                                    CardGame.scrollOffset += 15;
                                }
                                break;
                            case 8:
                                // Key 8 leaves the help screen for the title screen.
                                CardGame.setScreen(1);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 6:
                        // The shop has two sub-phases selected by introPhase. In phase 0 the
                        // cursor is clamped to 0 or 1, without wrap.
                        if (CardGame.introPhase == 0) {
                            switch (logKey) {
                                case 0:
                                    if (選定索引 == 1) {
                                        選定索引 = 1;
                                        break;
                                    }
                                    選定索引++;
                                    break;
                                case 2:
                                    if (選定索引 == 0) {
                                        選定索引 = 0;
                                        break;
                                    }
                                    選定索引--;
                                    break;
                                case 4:
                                    // Confirm on entry 0 opens the second shop phase with the
                                    // cursor reset. Entry 1 puts the current unit into phase 4,
                                    // which paint draws as a black screen with the hand, and moves
                                    // to screen 14.
                                    if (選定索引 == 0) {
                                        CardGame.introPhase = 1;
                                        選定索引 = 0;
                                    }
                                    else {
                                        tempUnit.phase = 4;
                                        CardGame.setScreen(14);
                                    }
                                    return 0;
                                default:
                                    break;
                            }
                            break;
                        }
                        // In the second shop phase the cursor is clamped to 0 to 3. Entries 0 to 2
                        // are cards and entry 3 leaves the shop.
                        if (CardGame.introPhase == 1) {
                            switch (logKey) {
                                case 0:
                                    if (選定索引 == 3) {
                                        選定索引 = 3;
                                        break;
                                    }
                                    選定索引++;
                                    break;
                                case 1:
                                    // Key 1 on a card entry opens screen 20 in infoMode 2. paint
                                    // then shows players[0].slots at 選定索引 because previousScreen
                                    // is 6 and introPhase is 1.
                                    if (選定索引 < 3) {
                                        CardGame.infoMode = 2;
                                        CardGame.setScreen(20);
                                    }
                                    break;
                                case 2:
                                    if (選定索引 == 0) {
                                        選定索引 = 0;
                                        break;
                                    }
                                    選定索引--;
                                    break;
                                case 4:
                                    if (選定索引 != 3) {
                                        // A card is bought only when calcCardValue of its word
                                        // pair is positive. For example, entry 2 reads slots[4]
                                        // and slots[5]. Otherwise confirm does nothing but still
                                        // returns.
                                        if (CardGame.calcCardValue(CardGame.players[0].slots[2 * 選定索引],
                                                CardGame.players[0].slots[2 * 選定索引 + 1]) > 0) {
                                            CardGame.buyCard(選定索引);
                                            CardGame.setScreen(16);
                                            選定索引 = 0;
                                        }
                                    }
                                    else {
                                        // Entry 3 leaves for screen 16 without buying and resets
                                        // the cursor.
                                        CardGame.setScreen(16);
                                        選定索引 = 0;
                                    }
                                    return 0;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 8:
                        // While results show, paint draws a black text screen for step 20 to 29. A
                        // key press jumps to 31, into the 30 to 49 band that stage 10 uses for its
                        // closing picture, so the player can skip the wait.
                        if (CardGame.resultShown && step >= 20 && step < 30) {
                            step = 31;
                        }
                        break;
                    case 10:
                        // Confirm is accepted only once step passes 1. This stops a key held from
                        // the previous screen from starting the battle at once.
                        if (CardGame.phase == 0 && step > 1) {
                            switch (logKey) {
                                case 4:
                                    // Confirm moves the battle to action choice and restarts step
                                    // for that phase.
                                    CardGame.phase = 1;
                                    step = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (CardGame.phase == 1) {
                            // attackerCode: bits 1-2 hold the player, bit 0 the card slot
                            switch (logKey) {
                                case 0:
                                    // actionMode runs from 0 to 2. In stage 0, with 選定索引 0,
                                    // choice 1 cannot move right. With movesLeft 0 the choice is
                                    // pinned to 0.
                                    if (選定索引 == 0 && CardGame.actionMode == 1 && CardGame.stage == 0) {
                                        CardGame.actionMode = 1;
                                        break;
                                    }
                                    if (CardGame.movesLeft == 0) {
                                        CardGame.actionMode = 0;
                                        break;
                                    }
                                    // Choice 2 is the rightmost and key 0 leaves it there.
                                    if (CardGame.actionMode == 2) {
                                        CardGame.actionMode = 2;
                                        break;
                                    }
                                    // With choice 0 and no usable skill, key 0 jumps straight to
                                    // choice 2 and passes over choice 1.
                                    if (CardGame.actionMode == 0 && !CardGame.canUseSkill()) {
                                        CardGame.actionMode = 2;
                                        break;
                                    }
                                    CardGame.actionMode++;
                                    // Choice 1 is skipped when the top bits (>> 12) of the
                                    // selected card's stats word equal 1. The word is stats[4 +
                                    // slot], so attackerCode 5 (player 2, slot 1) reads stats[5].
                                    if (CardGame.players[CardGame.attackerCode >> 1 & 3].stats[4 + (CardGame.attackerCode & 1)] >> 12 == 1
                                            && CardGame.actionMode == 1) {
                                        CardGame.actionMode++;
                                    }
                                    break;
                                case 2:
                                    // Key 2 mirrors key 0: it is clamped at 0, and from 2 with no
                                    // usable skill it jumps straight to 0.
                                    if (CardGame.actionMode == 0) {
                                        CardGame.actionMode = 0;
                                        break;
                                    }
                                    if (CardGame.actionMode == 2 && !CardGame.canUseSkill()) {
                                        CardGame.actionMode = 0;
                                        break;
                                    }
                                    CardGame.actionMode--;
                                    // The same top-bits test as for key 0 skips choice 1 going
                                    // left as well, so 2 steps straight to 0 for such a card.
                                    if (CardGame.players[CardGame.attackerCode >> 1 & 3].stats[4 + (CardGame.attackerCode & 1)] >> 12 == 1
                                            && CardGame.actionMode == 1) {
                                        CardGame.actionMode--;
                                    }
                                    break;
                                case 4:
                                    if (CardGame.actionMode == 2) {
                                        // Choice 2 rolls random(0, 2). A roll of 1 outside
                                        // stage 0 opens screen 11, with winnerSide 0 when the
                                        // selected player is the defender. Any other non-zero roll
                                        // outside stage 0 leaves the phase unchanged. A roll of 0,
                                        // or any roll in stage 0, goes to resolution.
                                        int dice = GameCanvas.random(0, 2);
                                        if (dice == 1 && CardGame.stage != 0) {
                                            CardGame.winnerSide = (CardGame.attackerCode >> 1 & 3) == CardGame.enemyIndex ? 0 : 1;
                                            CardGame.setScreen(11);
                                            break;
                                        }
                                        if (dice != 0 && CardGame.stage != 0) {
                                            break;
                                        }
                                        CardGame.phase = 3;
                                        step = 0;
                                        break;
                                    }
                                    // If the selected card's low byte of stats[2 * slot + 1] is
                                    // 230 and choice 1 is confirmed, target selection is skipped
                                    // and the battle resolves with currentAction 230.
                                    if ((CardGame.players[CardGame.attackerCode >> 1 & 3].stats[2 * (CardGame.attackerCode & 1) + 1] & 0xff) == 230
                                            && CardGame.actionMode == 1) {
                                        CardGame.phase = 3;
                                        step = 0;
                                        CardGame.currentAction = 230;
                                        break;
                                    }
                                    // Choice 0, or choice 1 on a card whose low byte is not 230,
                                    // leads to target selection in phase 2.
                                    CardGame.phase = 2;
                                    step = 0;
                                    // Entering target selection sets bit 0 and ORs in attacker &
                                    // 6. Bits already set in targetCode are kept.
                                    CardGame.targetCode |= CardGame.humanIndex & 6;
                                    CardGame.targetCode |= 1;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // targetCode uses the same layout as attackerCode: bits 1 and 2 select the
                        // player and bit 0 the card slot.
                        if (CardGame.phase == 2) {
                            switch (logKey) {
                                case 0: {
                                    int target = CardGame.targetCode >> 1 & 3;
                                    // Key 0 may change the target only when the targeted player is
                                    // the attacker, or is the defender with a non-zero byte in
                                    // bits 8 to 15 of stats[0]. It is blocked during the first
                                    // steps and while currentAction is 198.
                                    if (((CardGame.players[target].stats[0] >> 8 & 0xff) != 0 && target == CardGame.enemyIndex
                                            || target == CardGame.humanIndex)
                                            && step > 1 && CardGame.currentAction != 198) {
                                        // Only the slot bit changes; the player bits are kept. If
                                        // humanIndex were 1, targetCode 2 would become 3 under key
                                        // 0 and targetCode 3 would become 2 under key 2. On the
                                        // enemy the keys act the other way round.
                                        CardGame.targetCode &= 6;
                                        CardGame.targetCode |= target == CardGame.humanIndex ? 1 : 0;
                                    }
                                    break;
                                }
                                case 1:
                                    // Key 1 shows the targeted card: paint case 20, with
                                    // previousScreen 10 and phase 2, draws that player's stats at
                                    // slot targetCode & 1.
                                    CardGame.infoMode = 1;
                                    CardGame.setScreen(20);
                                    break;
                                case 2: {
                                    int target = CardGame.targetCode >> 1 & 3;
                                    if (((CardGame.players[target].stats[0] >> 8 & 0xff) != 0 && target == CardGame.humanIndex
                                            || target == CardGame.enemyIndex)
                                            && step > 1 && CardGame.currentAction != 198) {
                                        CardGame.targetCode &= 6;
                                        CardGame.targetCode |= target == CardGame.humanIndex ? 0 : 1;
                                    }
                                    break;
                                }
                                case 4:
                                    // As with the other keys in this phase, confirm needs step
                                    // above 1 before it resolves the battle.
                                    if (step > 1) {
                                        CardGame.phase = 3;
                                        step = 0;
                                    }
                                    break;
                                case 6:
                                    // Key 6 backs out to action choice and resets actionMode to
                                    // 0, but leaves targetCode unchanged.
                                    if (step > 1) {
                                        CardGame.phase = 1;
                                        CardGame.actionMode = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (CardGame.phase == 3 && logKey == 4) {
                            step = 0;
                        }
                        break;
                    case 12:
                        // Bit 6 (0x40) of actionFlags turns on counter editing. Keys 1 and 3 wrap it
                        // through 0 to 6: 0 goes to 6 and 6 goes to 0. Confirm clears the bit and
                        // moves to screen 13.
                        if ((CardGame.actionFlags >> 6 & 1) == 1) {
                            switch (logKey) {
                                case 1:
                                    // A value at or below 0 wraps to 6, and one at or above 6
                                    // wraps to 0, so out-of-range values are pulled back into 0 to
                                    // 6.
                                    if (CardGame.diceRoll <= 0) {
                                        CardGame.diceRoll = 6;
                                        break;
                                    }
                                    CardGame.diceRoll--;
                                    break;
                                case 3:
                                    if (CardGame.diceRoll >= 6) {
                                        CardGame.diceRoll = 0;
                                        break;
                                    }
                                    CardGame.diceRoll++;
                                    break;
                                case 4:
                                    // Clearing bit 6 ends editing, so further presses on this
                                    // screen no longer change diceRoll.
                                    CardGame.actionFlags &= ~0x40;
                                    CardGame.setScreen(13);
                                    break;
                                default:
                                    break;
                            }
                        }
                        // This check runs after the one above on the same key press. If bits 5 and
                        // 6 are both set, a single confirm both leaves editing and adds
                        // rollBonus.
                        if ((CardGame.actionFlags >> 5 & 1) == 1 && logKey == 4) {
                            CardGame.diceRoll += CardGame.rollBonus;
                        }
                        break;
                    case 14:
                        // The hand ignores keys in phases 0 and 1 until step reaches 10 or
                        // waitingInput is set.
                        if (step < 10 && !CardGame.waitingInput && tempUnit.phase < 2) {
                            return 0;
                        }
                        switch (logKey) {
                            case 0:
                                // Phase 6 browses another player's hand, players[selectedPlayer],
                                // and wraps over its full cardCount. All other phases browse the
                                // current unit's own hand.
                                if (tempUnit.phase == 6) {
                                    if (++tempUnit.selectedIndex > CardGame.players[CardGame.selectedPlayer].cardCount - 1) {
                                        tempUnit.selectedIndex = 0;
                                        選定索引 = 0;
                                        break;
                                    }
                                    選定索引++;
                                    break;
                                }
                                // The last entry, cardCount - 1, is an exit entry and is skipped
                                // in phase 0 and in stage 0. For example, with cardCount 5 in
                                // stage 0 phase 1, moving from 3 makes 4, which equals cardCount -
                                // 1, so the limit becomes 4 and the cursor wraps to 0. In stage 1
                                // the limit stays 5 and entry 4 is kept.
                                if (++tempUnit.selectedIndex >= tempUnit.cardCount - (tempUnit.phase != 0
                                        && (CardGame.stage != 0 || tempUnit.phase < 1 && tempUnit.phase > 3
                                                || tempUnit.selectedIndex != tempUnit.cardCount - 1) ? 0 : 1)) {
                                    tempUnit.selectedIndex = 0;
                                    選定索引 = 0;
                                    break;
                                }
                                選定索引++;
                                break;
                            case 1:
                                // Key 1 opens the hand card's info in mode 2, but never on the
                                // exit entry of whichever hand is being browsed.
                                if (tempUnit.selectedIndex != tempUnit.cardCount - 1 && tempUnit.phase != 6
                                        || tempUnit.phase == 6
                                        && tempUnit.selectedIndex != CardGame.players[CardGame.selectedPlayer].cardCount - 1) {
                                    CardGame.infoMode = 2;
                                    CardGame.setScreen(20);
                                }
                                break;
                            case 2:
                                // Wrapping backwards follows the same skipping rule. In stage 0
                                // phases 1 to 3, and in phase 0, the cursor lands on cardCount -
                                // 2; phase 6 uses the other player's last index, and other phases
                                // land on cardCount - 1. For example, cardCount 5 in phase 0 gives
                                // 3.
                                if (--tempUnit.selectedIndex < 0) {
                                    if (CardGame.stage == 0 && (tempUnit.phase >= 1 && tempUnit.phase <= 3)) {
                                        tempUnit.selectedIndex = tempUnit.cardCount - 2;
                                        選定索引 = tempUnit.selectedIndex;
                                        break;
                                    }
                                    if (tempUnit.phase == 6) {
                                        tempUnit.selectedIndex = CardGame.players[CardGame.selectedPlayer].cardCount - 1;
                                    }
                                    else {
                                        tempUnit.selectedIndex = tempUnit.cardCount - 1 - (tempUnit.phase == 0 ? 1 : 0);
                                    }
                                    選定索引 = tempUnit.selectedIndex;
                                    break;
                                }
                                選定索引--;
                                break;
                            case 3:
                                // Key 3 shows the card on the cell under the cursor. It works in
                                // phases 3 and 5, and in phases 1 and 2 only when getCellOwner is
                                // non-zero, but never while the exit entry is selected.
                                if (tempUnit.phase != 3 && tempUnit.phase != 5
                                        && (tempUnit.phase != 2 && tempUnit.phase != 1
                                                || CardGame.getCellOwner(tempUnit.cursorX, tempUnit.cursorY) == 0)
                                        || tempUnit.selectedIndex == tempUnit.cardCount - 1) {
                                    break;
                                }
                                CardGame.infoMode = 1;
                                CardGame.setScreen(20);
                                break;
                            case 4:
                                if (tempUnit.phase == 0) {
                                    // Phase 0 only records the choice; the game loop acts on
                                    // focusIndex.
                                    CardGame.focusIndex = 選定索引;
                                    break;
                                }
                                if (tempUnit.phase == 1) {
                                    // In phase 1 the exit entry goes to screen 12. A card is used
                                    // only when canAct is set; otherwise the key is swallowed.
                                    if (tempUnit.selectedIndex == tempUnit.cardCount - 1) {
                                        CardGame.setScreen(12);
                                        break;
                                    }
                                    if (CardGame.canAct) {
                                        CardGame.selectedPlayer = 0;
                                        // currentAction is the low byte of the card's second word.
                                        CardGame.currentAction = tempUnit.slots[tempUnit.selectedIndex * 2 + 1] & 0xff;
                                        step = 0;
                                        // The card's second word keeps its level in bits 16 to 23
                                        // and its cost in bits 24 to 31. The new cost is cost
                                        // minus level, floored at 0. For example, cost 5 and level
                                        // 2 give 3, and cost 1 and level 2 give 0.
                                        int level = tempUnit.slots[tempUnit.selectedIndex * 2 + 1] >> 16 & 0xff;
                                        int newCost = (tempUnit.slots[tempUnit.selectedIndex * 2 + 1] >> 24 & 0xff) - level;
                                        newCost = newCost > 0 ? newCost : 0;
                                        // The mask 0xffFFFF keeps bits 0 to 23, so only the cost
                                        // byte is replaced. This happens before removeCard is
                                        // called.
                                        tempUnit.slots[tempUnit.selectedIndex * 2 + 1] &= 0xffFFFF;
                                        tempUnit.slots[tempUnit.selectedIndex * 2 + 1] |= (newCost & 0xff) << 24;
                                        CardGame.removeCard(tempUnit, true);
                                        CardGame.setScreen(19);
                                        break;
                                    }
                                    return 0;
                                }
                                if (tempUnit.phase == 2) {
                                    // When rent is due, the exit entry means paying the toll
                                    // instead of fighting. The toll is capped at the unit's gold:
                                    // gold 30 against rent 50 pays 30 and leaves 0. It goes to the
                                    // cell's owner, and popup 3 shows the message.
                                    if (CardGame.mustPayRent) {
                                        if (tempUnit.selectedIndex == tempUnit.cardCount - 1) {
                                            int toll = GameCanvas.min(tempUnit.gold,
                                                    CardGame.calcRent(tempUnit.cursorX, tempUnit.cursorY));
                                            CardGame.message = new StringBuffer().append(tempUnit.ownerName)
                                                    .append("付通行税")
                                                    .append(toll)
                                                    .toString();
                                            tempUnit.gold -= toll;
                                            CardGame.players[CardGame.getCellOwner(tempUnit.cursorX,
                                                    tempUnit.cursorY)].gold += toll;
                                            CardGame.popupType = 3;
                                            CardGame.setScreen(22);
                                            break;
                                        }
                                        step = 0;
                                        // Choosing a card instead copies its two words into
                                        // stats[2] and stats[3], which the duel view reads as the
                                        // attacker's main card, and then moves to screen 9.
                                        tempUnit.stats[2] = tempUnit.slots[tempUnit.selectedIndex * 2];
                                        tempUnit.stats[3] = tempUnit.slots[tempUnit.selectedIndex * 2 + 1];
                                        CardGame.removeCard(tempUnit, false);
                                        CardGame.setScreen(9);
                                        break;
                                    }
                                    // With no rent due, the exit entry goes to screen 16. Any
                                    // other card claims the cell under the cursor.
                                    if (tempUnit.selectedIndex == tempUnit.cardCount - 1) {
                                        CardGame.setScreen(16);
                                        break;
                                    }
                                    // Both words are copied into 選定卡 before removeCard runs, so
                                    // claimLand gets the card's values as they were read before
                                    // the removal.
                                    選定卡[0] = tempUnit.slots[tempUnit.selectedIndex * 2];
                                    選定卡[1] = tempUnit.slots[tempUnit.selectedIndex * 2 + 1];
                                    CardGame.removeCard(tempUnit, false);
                                    CardGame.claimLand(tempUnit, tempUnit.cursorX, tempUnit.cursorY, 選定卡);
                                    CardGame.message = "占领土地";
                                    CardGame.popupType = 1;
                                    CardGame.setScreen(22);
                                    break;
                                }
                                // The defender's choice goes into stats[0] and stats[1] unless the
                                // exit entry is picked. The turn is then marked done, and step 11
                                // is set before screen 9.
                                if (tempUnit.phase == 3) {
                                    if (tempUnit.selectedIndex != tempUnit.cardCount - 1) {
                                        tempUnit.stats[0] = tempUnit.slots[tempUnit.selectedIndex * 2];
                                        tempUnit.stats[1] = tempUnit.slots[tempUnit.selectedIndex * 2 + 1];
                                        CardGame.removeCard(tempUnit, false);
                                    }
                                    tempUnit.doneThisTurn = true;
                                    step = 11;
                                    CardGame.setScreen(9);
                                    break;
                                }
                                // Selling uses popup 2. The message reads lastCost after
                                // sellSelectedCard has run.
                                if (tempUnit.phase == 4) {
                                    if (tempUnit.selectedIndex == tempUnit.cardCount - 1) {
                                        CardGame.setScreen(16);
                                        break;
                                    }
                                    CardGame.sellSelectedCard();
                                    CardGame.popupType = 2;
                                    CardGame.message = new StringBuffer().append("卡牌便卖").append(tempUnit.ownerName)
                                            .append("获得金钱").append(CardGame.lastCost).toString();
                                    CardGame.setScreen(22);
                                    break;
                                }
                                if (tempUnit.phase == 5) {
                                    // Phase 5 tests 選定索引, not selectedIndex, for the exit entry,
                                    // which leads to screen 17.
                                    if (選定索引 != tempUnit.cardCount - 1) {
                                        CardGame.swapCardSlots();
                                        CardGame.popupType = 3;
                                        CardGame.message = "交换卡牌";
                                        CardGame.setScreen(22);
                                        break;
                                    }
                                    CardGame.setScreen(17);
                                    break;
                                }
                                // Phase 6 removes the chosen card from the selected player's hand;
                                // the exit entry returns to screen 12.
                                if (tempUnit.phase == 6) {
                                    if (tempUnit.selectedIndex == CardGame.players[CardGame.selectedPlayer].cardCount - 1) {
                                        CardGame.setScreen(12);
                                    }
                                    else {
                                        CardGame.removeCard(CardGame.players[CardGame.selectedPlayer], false);
                                        CardGame.setScreen(19);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // The cursor wraps over 0 to 3, matching the three option boxes and the back
                    // box that paint draws on screen 17 when turnCounter is 0.
                    case 17:
                        switch (logKey) {
                            case 0:
                                if (選定索引 == 3) {
                                    選定索引 = 0;
                                    break;
                                }
                                選定索引++;
                                break;
                            case 2:
                                if (選定索引 == 0) {
                                    選定索引 = 3;
                                    break;
                                }
                                選定索引--;
                                break;
                            case 3:
                                CardGame.infoMode = 1;
                                CardGame.setScreen(20);
                                break;
                            case 4:
                                // handleLandAction receives the raw cursor index 0 to 3.
                                CardGame.handleLandAction(選定索引);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        switch (logKey) {
                            case 1:
                                // selectedPlayer is clamped to 1 through playerCount - 1, so
                                // player 0 can never be picked on this screen.
                                if (CardGame.selectedPlayer == 1) {
                                    CardGame.selectedPlayer = 1;
                                    break;
                                }
                                CardGame.selectedPlayer--;
                                break;
                            case 3:
                                if (CardGame.selectedPlayer == CardGame.playerCount - 1) {
                                    CardGame.selectedPlayer = CardGame.playerCount - 1;
                                    break;
                                }
                                CardGame.selectedPlayer++;
                                break;
                            case 4:
                                // Confirm acts on the pending currentAction. Codes other than 0,
                                // 1, 2, 4, 11 and 12 leave the screen unchanged.
                                switch (CardGame.currentAction) {
                                    case 0:
                                        camera.focus(tempUnit, 4);
                                        CardGame.setScreen(19);
                                        break;
                                    case 1:
                                        CardGame.setScreen(19);
                                        break;
                                    case 2:
                                        tempUnit.phase = 6;
                                        CardGame.setScreen(14);
                                        break;
                                    case 4:
                                        // Addition binds tighter than the shift, so this sets bit
                                        // 1 + selectedPlayer. For example, selectedPlayer 2 sets
                                        // bit 3, the value 8.
                                        CardGame.actionFlags |= 1 << 1 + CardGame.selectedPlayer;
                                        CardGame.setScreen(19);
                                        break;
                                    case 11: {
                                        camera.focus(CardGame.players[CardGame.selectedPlayer], 4);
                                        // Direction -1 is left unchanged.
                                        if (CardGame.players[CardGame.selectedPlayer].direction == -1) {
                                            CardGame.players[CardGame.selectedPlayer].direction = -1;
                                        }
                                        else if (CardGame.players[CardGame.selectedPlayer].direction
                                                != CardGame.players[CardGame.selectedPlayer].baseDirection) {
                                            // The old direction is saved because direction is
                                            // overwritten first. With direction A and base B, the
                                            // result is direction opposite(B) and base
                                            // opposite(A).
                                            int previousDirection = CardGame.players[CardGame.selectedPlayer].direction;
                                            CardGame.players[CardGame.selectedPlayer].direction =
                                                    CardGame.oppositeDir(CardGame.players[CardGame.selectedPlayer].baseDirection);
                                            CardGame.players[CardGame.selectedPlayer].baseDirection =
                                                    CardGame.oppositeDir(previousDirection);
                                        }
                                        else {
                                            // When direction equals baseDirection, both turn to the
                                            // opposite heading and stay equal.
                                            CardGame.players[CardGame.selectedPlayer].direction =
                                                    CardGame.oppositeDir(CardGame.players[CardGame.selectedPlayer].direction);
                                            CardGame.players[CardGame.selectedPlayer].baseDirection =
                                                    CardGame.players[CardGame.selectedPlayer].direction;
                                        }
                                        CardGame.setScreen(19);
                                        break;
                                    }
                                    case 12:
                                        CardGame.setScreen(19);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 20:
                        // Mode 2 closes with key 3 and mode 1 with key 1, returning to
                        // previousScreen. Any other key keeps the info screen open.
                        if (logKey == 3 && CardGame.infoMode == 2 || logKey == 1 && CardGame.infoMode == 1) {
                            CardGame.setScreen(CardGame.previousScreen);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Every path returns 0, so callers cannot tell a handled key from an ignored one.
        return 0;
    }

    public void init() {
        // Exceptions from the superclass init are swallowed, so setup below still runs.
        try {
            super.init();
        } catch (Exception exception) {
        }
        setFps(7000);

        camera = new ClampedContainer();

        // The map may scroll over a 1000 by 1000 area, while the visible window is the 176 by 208
        // screen size that the fills in paint use.
        camera.setBounds(0, 0, 1000, 1000);
        camera.setSize(176, 208);

        // The game starts in normal play on the title screen with the first menu entry selected.
        CardGame.menuState = 1;
        CardGame.menuAction = 0;

        CardGame.setScreen(1);
    }

    protected void hideNotify() {
        // This uses the same conditions as key 8 in handleEvent, so hiding the canvas during play
        // moves it into the three-button state, where only keys 7 and 8 resume play.
        if (CardGame.menuState == 1 && CardGame.screenState != 1 && CardGame.screenState != 20 && CardGame.screenState != 6
                && CardGame.screenState != 3 && (CardGame.screenState != 10 || CardGame.phase != 3)) {
            CardGame.menuState = 0;
        }
    }

    public void paint(Graphics g) {
        camera.getX();
        camera.getY();
        CardUnit tempUnit = null;
        // The font is set first so that all text drawn below uses CardTables.font.
        g.setFont(CardTables.font);

        // The lookup is guarded as in handleEvent; if it fails, tempUnit stays null.
        try {
            tempUnit = CardGame.players[CardGame.currentPlayer];
        } catch (Exception exception) {
        }

        if (CardGame.menuState == 0) {
            CardGame.drawButton(g, 70, 100, "暂停", 0);
            CardGame.drawButton(g, 0, 185, "菜单", 0);
            CardGame.drawButton(g, 130, 185, "继续", 0);
        }
        else if (CardGame.menuState == 2) {
            // A message box is drawn over the camera, except in the cases sent to the else branch.
            // There, stage 0 with menuChoice below 3 clears the screen to black first.
            if (CardGame.menuChoice <= 3 && CardGame.screenState != 2 || CardGame.screenState == 2 && step >= 10) {
                camera.paint(g);
                CardGame.drawMessageBox(g, 1);
            }
            else {
                if (CardGame.menuChoice < 3 && CardGame.stage == 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                }
                CardGame.drawMessageBox(g, 0);
            }
        }
        else if (CardGame.menuState == 3) {
            // A closed-by-any-key box is always drawn on a black screen, not over the map.
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            CardGame.drawMessageBox(g, 0);
        }
        else if (CardGame.menuState == 1) {
            switch (CardGame.screenState) {
                case 1:
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    CardGame.drawTitle(g);
                    break;
                case 2:
                    // Screen 2 draws only while step is 2 to 10. Outside that range this call
                    // draws nothing.
                    if (step > 1 && step <= 10) {
                        camera.paint(g);
                        CardGame.drawFade(g, 1);
                    }
                    break;
                case 3: {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(16777215);
                    CardGame.drawButton(g, 0, 185, "菜单", 0);
                    // The clip keeps the scrolled text above the button at y 185, which is drawn
                    // before the clip is set. The text starts at y 2 plus scrollOffset, which is
                    // zero or negative.
                    g.setClip(0, 2, 176, 180);
                    CardGame.drawWrappedText(g,
                            "【游戏介绍】~魔卡大富翁是融合了大富翁要素的卡片游戏。~游戏中，玩家控制来自人界的唐三藏，使用手中各种不同的卡片与恶鬼界的牛魔王、妖界的狐狸精争夺土地。~游戏中的卡片和土地都分为水、火、土、木4种属性。用卡片可以占领空地。用与土地属性相同的卡片占领土地才可以得到土地的支援。~除了魔法攻击，地形支援的生命都可帮防守方承受一定的伤害。走到敌人的领地时可以交通行税或选一张卡片战斗。进攻方需要在有限的时间内击败防守方的主牌，否则防守方获胜，进攻方仍需要交买路钱。谁最先占领八成的土地，击败对手所有的卡片或抢光对手所有的金钱，谁就是胜利者！~【游戏操作】~选择:~数字键4，6，或浏览键的左，右键；~确认:~数字键5；~返回:~数字键1；~看手中当前卡片的信息:~数字键2和上方向键；~看当前土地上卡片的信息:~数字键8和上方向键；~游戏暂停:~左软键；~退到菜单:~左软键。~~【制作群】~制作人~Alex Morgan~项目经理~赵一~美术~钱二~周三~策划~吴四~程序~郑五~冯六~测试~褚八~卫九~蒋十~沈甲~杨乙~~【关于】~版本：1.0.0~客户服务：~请发信至~support@studio.example或致电  010-00000000",
                            2,
                            2 + CardGame.scrollOffset,
                            0);
                    break;
                }
                case 6:
                    // In the first shop phase the map shows under the shop; in the second only the
                    // shop is drawn.
                    if (CardGame.introPhase == 0) {
                        camera.paint(g);
                        CardGame.paint(g);
                    }
                    CardGame.drawShop(g);
                    g.drawImage(提示光標, 影像X, 影像Y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 7:
                    camera.paint(g);
                    CardGame.paint(g);
                    CardGame.drawPlayers(g);
                    CardGame.drawTopBar(g, true);
                    CardGame.drawHint(g, CardGame.randomEvent);
                    break;
                // Screen 8 plays a result sequence driven by step: below 9 a fade; 9 to 19 the
                // reward cards; 20 to 29 a text screen; and 30 to 49 a picture, in stage 10 only.
                // The reward and text bands need deadPlayer to be -1.
                case 8:
                    if (!CardGame.resultShown) {
                        camera.paint(g);
                        CardGame.paint(g);
                        CardGame.drawPlayers(g);
                        CardGame.drawMessageBox(g, 1);
                    }
                    if (CardGame.resultShown) {
                        if (step < 9) {
                            camera.paint(g);
                            CardGame.drawPlayers(g);
                            CardGame.drawFade(g, -1);
                            break;
                        }
                        if (CardGame.deadPlayer == -1 && step < 20 && step >= 9) {
                            if (CardGame.stage == 0) {
                                // In stage 0 the reward band is skipped by moving step to 20 here
                                // in paint, and the call returns without drawing.
                                step = 20;
                                return;
                            }
                            g.setColor(16777215);
                            g.drawString("得到卡片", 88, 15, Graphics.TOP | Graphics.HCENTER);
                            for (int i = 0; i < CardGame.rewardCards.length; i++) {
                                // Rewards sit in rows of four, 44 pixels apart starting at x 13,
                                // with rows 33 apart from y 40. For example, card 5 lands at (57,
                                // 73).
                                CardGame.drawCardFace(g, 13 + i % 4 * 44, 40 + i / 4 * 33,
                                        CardGame.cardTable[CardGame.rewardCards[i]], true, true);
                            }
                            break;
                        }
                        if (CardGame.deadPlayer == -1 && step >= 20 && step < 30) {
                            g.setColor(0);
                            g.fillRect(0, 0, 176, 208);
                            g.setColor(16777215);
                            g.drawString("游戏存储", 88, 104, Graphics.TOP | Graphics.HCENTER);
                            break;
                        }
                        if (CardGame.deadPlayer == -1 && step >= 30 && step < 50 && CardGame.stage == 10) {
                            g.setColor(0);
                            g.fillRect(0, 0, 176, 208);
                            g.setColor(16777215);
                            g.drawString("恭喜过关", 88, 120, Graphics.TOP | Graphics.HCENTER);
                            Image image = GameCanvas.loadImage("cong.png");
                            g.drawImage(image, 88 - image.getWidth() / 2, 20, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                case 9:
                case 10:
                case 11:
                case 15:
                    CardGame.renderScene(g);
                    // In battle, the cursor is drawn only while the selected player (bits 1 and 2
                    // of attackerCode) is 1, the phase is at most 2, and phase 0 has reached step
                    // 5.
                    if (CardGame.phase <= 2 && CardGame.screenState == 10 && (CardGame.attackerCode >> 1 & 3) == 1
                            && (CardGame.phase != 0 || step >= 5)) {
                        g.drawImage(提示光標, 影像X, 影像Y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 12:
                    camera.paint(g);
                    CardGame.paint(g);
                    g.setClip(0, 0, 1000, 1000);
                    CardGame.drawPlayers(g);
                    CardGame.drawTopBar(g, true);
                    CardGame.drawDiceBox(g);
                    break;
                case 13:
                    camera.paint(g);
                    CardGame.paint(g);
                    g.setClip(0, 0, 1000, 1000);
                    CardGame.drawPlayers(g);
                    // A negative diceRoll hides the dice box.
                    if (CardGame.diceRoll >= 0) {
                        CardGame.drawDiceBox(g);
                    }
                    if (CardGame.message != null) {
                        CardGame.drawMessageBox(g, 1);
                    }
                    break;
                case 14:
                    // Phases 0 to 2 show the map with the hand over it.
                    if (tempUnit.phase < 3) {
                        camera.paint(g);
                        CardGame.paint(g);
                        g.setClip(0, 0, 1000, 1000);
                        CardGame.drawPlayers(g);
                        if (tempUnit.phase != 2) {
                            CardGame.drawTopBar(g, true);
                        }
                        // In phase 0 a message box shows while step is 10 to 19.
                        if (step >= 10 && step < 20 && CardGame.players[CardGame.currentPlayer].phase == 0) {
                            CardGame.drawMessageBox(g, 1);
                        }
                        if (tempUnit.phase == 2) {
                            // Cells are stored row by row with columns entries per row. For example,
                            // with columns = 10, cell (3, 4) is index 34.
                            int cell = CardGame.cells[tempUnit.cursorX * columns + tempUnit.cursorY];
                            // The cell word keeps one field in bits 8 to 15 and another in bits 22
                            // and 23. The first argument of drawCellInfo is 1 only when both
                            // fields are zero.
                            CardGame.drawCellInfo(g, (cell >> 8 & 0xff) == 0 && (cell >> 22 & 3) == 0 ? 1 : 0,
                                    cell >> 8 & 0xff, cell >> 22 & 3);
                            CardGame.computeCellPos(tempUnit.cursorX, tempUnit.cursorY);
                            if (CardGame.getCellOwner(tempUnit.cursorX, tempUnit.cursorY) != 0
                                    && CardGame.getCellOwner(tempUnit.cursorX, tempUnit.cursorY) != CardGame.currentPlayer) {
                                // small marker above an owned enemy cell
                                g.setColor(0);
                                // The marker is an 8 by 11 black box with a 6 by 9 white inside,
                                // and two black bars, 2 by 4 above 2 by 2. It is centred on x
                                // cellDrawX + 16, above the cell.
                                g.fillRect(CardGame.cellDrawX + 16 - 4, CardGame.cellDrawY - 12 - 10 - 3, 8, 11);
                                g.setColor(16777215);
                                g.fillRect(CardGame.cellDrawX + 16 - 3, CardGame.cellDrawY - 12 - 9 - 3, 6, 9);
                                g.setColor(0);
                                g.fillRect(CardGame.cellDrawX + 16 - 1, CardGame.cellDrawY - 12 - 8 - 3, 2, 4);
                                g.fillRect(CardGame.cellDrawX + 16 - 1, CardGame.cellDrawY - 12 - 3 - 3, 2, 2);
                            }
                        }
                        CardGame.drawHand(g);
                    }
                    else if (tempUnit.phase == 3) {
                        CardGame.drawDuelBackground(g);
                        int attackerCard = CardGame.players[CardGame.humanIndex].stats[2];
                        // Bits 28 and 29 of a card word pick a palette pair: entry 2n for the
                        // header strip and 2n + 1 for the body. For example, value 2 uses
                        // palette[4] and palette[5].
                        g.setColor(CardTables.palette[2 * (attackerCard >> 28 & 3)]);
                        g.fillRect(0, 78, 55, 15);
                        g.setColor(CardTables.palette[2 * (attackerCard >> 28 & 3) + 1]);
                        g.fillRect(0, 93, 55, 21);
                        g.setColor(0);
                        g.drawString("主牌", 12, 80, Graphics.TOP | Graphics.LEFT);
                        CardGame.drawStatIcon(g, 2, 95, 0);
                        // The two numbers shown come from bits 16 to 23 and bits 8 to 15 of the
                        // card word.
                        CardGame.drawNumber(g, attackerCard >> 16 & 0xff, 11, 96);
                        CardGame.drawStatIcon(g, 2, 104, 1);
                        CardGame.drawNumber(g, attackerCard >> 8 & 0xff, 11, 105);
                        int defenderCard = CardGame.players[CardGame.enemyIndex].stats[2];
                        g.setColor(CardTables.palette[2 * (defenderCard >> 28 & 3)]);
                        g.fillRect(121, 78, 55, 15);
                        g.setColor(CardTables.palette[2 * (defenderCard >> 28 & 3) + 1]);
                        g.fillRect(121, 93, 55, 21);
                        g.setColor(0);
                        g.drawString("主牌", 139, 80, Graphics.TOP | Graphics.LEFT);
                        CardGame.drawStatIcon(g, 124, 95, 0);
                        CardGame.drawNumber(g, defenderCard >> 16 & 0xff, 134, 96);
                        CardGame.drawStatIcon(g, 124, 104, 1);
                        CardGame.drawNumber(g, defenderCard >> 8 & 0xff, 134, 103);
                        // A non-zero landShield is shown as a plus sign and number beside the
                        // defender's panel.
                        if (CardGame.landShield != 0) {
                            g.setColor(0);
                            CardGame.drawOutlinedText(g, "+", 154, 101, 0, 16776960);
                            CardGame.drawNumber(g, CardGame.landShield, 162, 103);
                        }
                        CardGame.drawCardFace(g, 7, 29, CardGame.players[CardGame.humanIndex].stats[2], true, true);
                        CardGame.drawCardFace(g, 137, 29, CardGame.players[CardGame.enemyIndex].stats[2], true, true);
                        CardGame.drawHand(g);
                    }
                    else if (tempUnit.phase == 4) {
                        // Phase 4, reached from the shop, draws no map: a black screen with the
                        // top bar and hand.
                        g.setColor(0);
                        g.fillRect(0, 0, 1000, 1000);
                        CardGame.drawTopBar(g, false);
                        CardGame.drawHand(g);
                    }
                    else if (tempUnit.phase == 5) {
                        camera.paint(g);
                        CardGame.paint(g);
                        g.setClip(0, 0, 1000, 1000);
                        CardGame.drawPlayers(g);
                        // Phase 5 shows the info of the slot on the cell under the cursor, with
                        // the current player as owner.
                        CardGame.drawCellInfo(g, 0, CardGame.getCellSlot(tempUnit.cursorX, tempUnit.cursorY),
                                CardGame.currentPlayer);
                        CardGame.drawHand(g);
                    }
                    else if (tempUnit.phase == 6) {
                        camera.paint(g);
                        CardGame.paint(g);
                        g.setClip(0, 0, 1000, 1000);
                        CardGame.drawPlayers(g);
                        CardGame.drawHand(g);
                    }
                    // The cursor is hidden while a message box is open. In phases 0 and 1 it waits
                    // for step 20 unless waitingInput is set.
                    if (CardGame.menuState != 2 && (tempUnit.phase < 2 && step >= 20 || tempUnit.phase >= 2
                            || CardGame.waitingInput)) {
                        g.drawImage(提示光標, 影像X, 影像Y, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
                case 16:
                    camera.paint(g);
                    CardGame.paint(g);
                    g.setClip(0, 0, 1000, 1000);
                    CardGame.drawPlayers(g);
                    CardGame.drawTopBar(g, true);
                    break;
                case 17:
                    camera.paint(g);
                    CardGame.paint(g);
                    CardGame.drawPlayers(g);
                    g.setColor(0);
                    // The black strip starts 160 pixels below the camera's top edge, so this fill
                    // uses map coordinates through the camera offsets.
                    g.fillRect(camera.getX(), camera.getY() + 208 - 43 - 5, 176, 80);
                    if (CardGame.turnCounter == 0) {
                        // After this translate, the boxes are placed in screen coordinates.
                        g.translate(camera.getX(), camera.getY());
                        for (int i = 0; i < 3; i++) {
                            CardGame.drawDeckFrame(g, 1 + i * 37, 165);
                            g.setColor(16777215);
                            g.drawString(CardGame.texts[8 + i], 4 + i * 36, 170, Graphics.TOP | Graphics.LEFT);
                            int level = CardGame.getCellLevel(tempUnit.cursorX, tempUnit.cursorY);
                            // Level 3 draws no number. Below it, the number is getCellPower times
                            // powerOfTwo(level + 1) minus powerOfTwo(level).
                            if (level != 3) {
                                CardGame.drawNumber(g, CardGame.getCellPower(tempUnit.cursorX, tempUnit.cursorY)
                                        * (CardGame.powerOfTwo(level + 1) - CardGame.powerOfTwo(level)), 8, 185);
                            }
                        }
                        CardGame.drawDeckFrame(g, 139, 165);
                        g.setColor(16777215);
                        g.drawString("返回", 140, 170, Graphics.TOP | Graphics.LEFT);
                    }
                    // On this screen the cursor is always drawn.
                    g.drawImage(提示光標, 影像X, 影像Y, Graphics.TOP | Graphics.LEFT);
                    break;
                case 18:
                    camera.paint(g);
                    CardGame.paint(g);
                    g.setClip(0, 0, 1000, 1000);
                    CardGame.drawPlayers(g);
                    CardGame.drawTopBar(g, true);
                    g.translate(camera.getX(), camera.getY());
                    CardGame.drawPlayerList(g);
                    break;
                case 19:
                    camera.paint(g);
                    CardGame.paint(g);
                    CardGame.drawPlayers(g);
                    CardGame.drawTopBar(g, true);
                    CardGame.drawByState(g);
                    break;
                case 20:
                    // The info screen picks the card from previousScreen, infoMode and the unit's
                    // phase. It tries the shop first, then hand info in mode 2, then the cell, the
                    // enemy's stats, or the battle target in mode 1. If no case matches, nothing
                    // is drawn.
                    if (CardGame.previousScreen == 6 && CardGame.introPhase == 1) {
                        CardGame.drawCardInfo(g, CardGame.players[0], CardGame.players[0].slots, 選定索引);
                        break;
                    }
                    if (CardGame.infoMode == 2) {
                        // In phase 6 the browsed hand belongs to selectedPlayer, so the info comes
                        // from that player's slots.
                        if (tempUnit.phase == 6) {
                            CardGame.drawCardInfo(g, CardGame.players[CardGame.selectedPlayer],
                                    CardGame.players[CardGame.selectedPlayer].slots, tempUnit.selectedIndex);
                            break;
                        }
                        CardGame.drawCardInfo(g, tempUnit, tempUnit.slots, tempUnit.selectedIndex);
                        break;
                    }
                    // Control passes to the cell owner's card at the end only when infoMode is 1
                    // and the phase is 1 or 2. Every other mode 1 case is tried inside this block.
                    if (tempUnit.phase != 2 && tempUnit.phase != 1 || CardGame.infoMode != 1) {
                        if (CardGame.previousScreen == 14 && tempUnit.phase == 5 && CardGame.infoMode == 1) {
                            CardGame.drawCardInfo(g, tempUnit, tempUnit.slots,
                                    CardGame.getCellSlot(tempUnit.cursorX, tempUnit.cursorY));
                            break;
                        }
                        if (CardGame.previousScreen == 14 && tempUnit.phase == 3 && CardGame.infoMode == 1) {
                            // For a defender's choice in phase 3, slot 1 of the enemy's stats is
                            // shown.
                            CardGame.drawCardInfo(g, CardGame.players[CardGame.enemyIndex],
                                    CardGame.players[CardGame.enemyIndex].stats, 1);
                            break;
                        }
                        if (CardGame.previousScreen == 17 && CardGame.infoMode == 1) {
                            CardGame.drawCardInfo(g,
                                    CardGame.players[CardGame.getCellOwner(tempUnit.cursorX, tempUnit.cursorY)],
                                    CardGame.players[CardGame.getCellOwner(tempUnit.cursorX, tempUnit.cursorY)].slots,
                                    CardGame.getCellSlot(tempUnit.cursorX, tempUnit.cursorY));
                            break;
                        }
                        if (CardGame.previousScreen == 10 && CardGame.phase == 2 && CardGame.infoMode == 1) {
                            CardGame.drawCardInfo(g, CardGame.players[CardGame.targetCode >> 1 & 3],
                                    CardGame.players[CardGame.targetCode >> 1 & 3].stats, CardGame.targetCode & 1);
                        }
                        break;
                    }
                    CardGame.drawCardInfo(g,
                            CardGame.players[CardGame.getCellOwner(tempUnit.cursorX, tempUnit.cursorY)],
                            CardGame.players[CardGame.getCellOwner(tempUnit.cursorX, tempUnit.cursorY)].slots,
                            CardGame.getCellSlot(tempUnit.cursorX, tempUnit.cursorY));
                    break;
                case 22:
                    g.setClip(0, 0, 1000, 1000);
                    camera.paint(g);
                    CardGame.paint(g);
                    CardGame.drawPlayers(g);
                    CardGame.drawTopBar(g, true);
                    // handleEvent sets popupType: 1 after claiming land, 2 after selling, and 3
                    // for the toll and the swap.
                    switch (CardGame.popupType) {
                        case 1:
                            // For a claim, the message shows for the first 5 steps. After that the
                            // selection diamond and the unit are drawn on the claimed cell.
                            if (step < 5) {
                                CardGame.drawMessageBox(g, 1);
                                break;
                            }
                            CardGame.computeCellPos(tempUnit.cursorX, tempUnit.cursorY);
                            CardGame.drawSelectDiamond(g, 0, CardGame.cellDrawX, CardGame.cellDrawY);
                            tempUnit.paint(g);
                            break;
                        case 2:
                            CardGame.drawMessageBox(g, 0);
                            break;
                        case 3:
                            CardGame.drawMessageBox(g, 1);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing is restored here; play resumed after hideNotify only by key 7 or key 8 in the
     * three-button state.
     */
    protected void showNotify() {}

    public void onShow() {}

    public void onHide() {}

    /**
     * Game logic runs only in normal play. While a message box is open, only players[1] animates
     * and the camera follows it; in the three-button state and state 3 the frame only repaints.
     */
    public void onFrame(long frameTime) {
        if (CardGame.menuState == 1) {
            CardGame.updateGame(frameTime);
        }
        else if (CardGame.menuState == 2) {
            CardGame.players[1].update(frameTime);

            camera.focus(CardGame.players[1], 4);

            camera.update(frameTime);
        }

        // serviceRepaints makes the pending paint finish before onFrame returns, so each frame's
        // state changes are drawn before the next update.
        repaint();

        serviceRepaints();
    }

    /**
     * The canvas always reports itself active, whatever the menu or screen state.
     */
    public boolean isActive() {
        return true;
    }
}
