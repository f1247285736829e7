/*
 * Represents one participant on the board as an animated sprite that also carries its gold, its
 * hand and its two equipped cards, and drives the computer player's choices. Each card is a pair
 * of ints, the first word at an even index and the second right after it, in both slots and stats.
 * aiUpdate reads CardGame.previousScreen and the shared static game state, fills in selections,
 * targets or payments, and hands control back through CardGame.setScreen. While
 * CardGame.screenState is 13, update moves the unit one cell per four canvas steps until the dice
 * roll runs out.
 */
package card;

import game.engine.Animation;
import game.engine.GameCanvas;
import game.engine.SpriteSheet;

import javax.microedition.lcdui.Image;

public class CardUnit extends Animation{

	public int gold;
	public int laps;
	public int selectedIndex;
	public int cardCount = 0;
	/**
	 * The constructor sets count to 39, which shuffleSlots uses as the highest pair index, so a
	 * shuffle draws 40 pairs.
	 */
	public int limit, count;
	public int mode = 1;
	public boolean doneThisTurn;
	public String ownerName;
	/**
	 * Card i occupies slots[2 * i] and slots[2 * i + 1]; aiUpdate takes the low byte of the second
	 * word as the action id.
	 */
	public int[] slots = new int[256];
	public int[] visited;
	/**
	 * stats[0..1] and stats[2..3] each hold one card pair; stats[6] and stats[7] are set to 1 when
	 * card 0's or card 1's skill is used.
	 */
	public int[] stats = new int[8];
	public int direction;
	// The heading the unit arrived on.
	public int baseDirection;
	/**
	 * Current cell; CardGame.cells is indexed as cursorX * CardCanvas.columns + cursorY.
	 */
	public int cursorX, cursorY;
	public Image icon;
	public SpriteSheet sprite;
	public int landCount = 0;
	/**
	 * Step of the unit's own turn, read by aiUpdate while previousScreen is 14.
	 */
	public int phase = 0;

	private final int[][] template = { { 0x020004, 0x300001, 0, 0x200001, 0 },
			{ 0xFFFE0004, 0x500001, 0, 0x400001, 0 },
			{ 0xFFFEFFFC, 0x700001, 0, 0x600001, 0 },
			{ 0x0002FFFC, 0x100001, 0, 0x000001, 0 },
			{ 0, 0x300002, 0, 0x200002, 0 },
			{ 0, 0x500002, 0, 0x400002, 0 },
			{ 0, 0x700002, 0, 0x600002, 0 },
			{ 0, 0x100002, 0, 0x000002, 0 } };

	/**
	 * Type 0 gets no sprite and a 20-int slots array. Any other type uses
	 * CardGame.extraImages[unitType - 1] cut into 18 by 25 frames, so type 1 takes image 0.
	 */
	public CardUnit(int unitType) {
		selectedIndex = 0;

		slots = new int[256];
		count = 39;
		limit = 127;

		if (unitType != 0) {
			icon = CardGame.extraImages[unitType - 1];
			sprite = new SpriteSheet(CardGame.extraImages[unitType - 1], 18, 25);
			setItem(sprite);
			setSequences(template);
		} else
			slots = new int[20];

		direction = -1;

		mode = 1;
	}

	/**
	 *  根据交出回合的界面状态执行电脑玩家的操作
	 */
	public void aiUpdate() {
		int action;
	    // Some branches switch screens through CardGame.setScreen. The battle branches only change
	    // state and wait for CardCanvas.step to advance before a later call moves on.
	    switch(CardGame.previousScreen){
	    // With more than 100 gold, one card is bought from a random index; screen 16 follows
	    // either way.
	    case 6:
	        if (gold > 100)
	            CardGame.buyCard(GameCanvas.random(0, 3));
	        CardGame.setScreen(16);
	        break;
	    case 10:
	        // Phase 1 decides whether to use the attacker's card skill. It then moves to phase 2
	        // and resets the step, so targeting below waits for step 1.
	        if (CardGame.phase == 1) {
	            CardGame.actionMode = 0;
	            if (CardGame.canUseSkill() && CardGame.stage != 0 && !CardGame.turnPending) {
	                CardGame.actionMode = 1;
	                // attackerCode packs the player index in bits 1 and 2 and the card number in
	                // bit 0. Code 5 means player 2, card 1, so this sets players[2].stats[7].
	                CardGame.players[CardGame.attackerCode >> 1 & 3].stats[6 + (CardGame.attackerCode & 1)] = 1;
	                CardGame.turnPending = true;
	                CardGame.currentAction = CardGame.players[CardGame.attackerCode >> 1 & 3].stats[1 + (2 *
	                    (CardGame.attackerCode & 1))] & 0xff;
	            }
	            CardGame.phase = 2;
	            CardCanvas.step = 0;
	            CardGame.targetCode |= 1;
	        } else
	        if (CardGame.phase == 2 && CardCanvas.step == 1) {
	            System.out.println("sssssssssssssss");
	            // The opponent is the sum of both indices minus the attacker's. With humanIndex 0,
	            // enemyIndex 1 and attacker 1, this gives 0.
	            int player = CardGame.humanIndex + CardGame.enemyIndex - (CardGame.attackerCode >> 1 & 3);
	            if (CardGame.actionMode == 1) {
	                System.out.println("attakc style is 1");
	                CardGame.targetCode = 0;
	                // Bit 6 of the skill id picks the default side: when clear, the attacker's own
	                // card 1; when set, the opponent's card 1.
	                if ((CardGame.currentAction >> 6 & 1) == 0) {
	                    CardGame.targetCode |= (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                } else {
	                    CardGame.targetCode |= player << 1 | 1;
	                }
	                System.out.println("deal something different for NPC");
	                action = CardGame.players[CardGame.attackerCode >> 1 & 3].stats[1 + (2 *
	                    (CardGame.attackerCode & 1))] & 0xff;
	                System.out.println("actioncard's sa is " + action);
	                // Each skill id below has its own test for a useful target. When the test
	                // fails, actionMode is reset to 0 and turnPending cleared, which cancels the
	                // skill and falls through to the plain target below.
	                if (action == 0xc3) {
	                    System.out
	                        .println("check AI SA towooddie" + player);
	                    // The cancel sits in the else of the i == 1 test, so it runs only after
	                    // both cards were checked.
	                    for (int i = 0; i < 2; i++)
	                        if (CardGame.getRarity(CardGame.players[player].stats[2 * i]) ==
	                            1) {
	                            CardGame.targetCode = (player & 3) << 1 | i;
	                            System.out
	                                .println("check AI SA towooddie selectcard " +
	                                    CardGame.targetCode);
	                            break;
	                        } else if (i == 1) {
	                            System.out
	                                .println("check AI SA towooddie no card");
	                            CardGame.actionMode = 0;
	                            CardGame.turnPending = false;
	                        }
	                } else
	                if (action == 0xcc) {
	                    for (int i = 0; i < 2; i++)
	                        if (CardGame.getRarity(CardGame.players[player].stats[2 * i]) ==
	                            3) {
	                            CardGame.targetCode = (player & 3) << 1 | i;
	                            break;
	                        } else if (i == 1) {
	                            CardGame.actionMode = 0;
	                            CardGame.turnPending = false;
	                        }
	                } else
	                if (action == 0x86 || action == 0x88) {
	                    // These ids test this unit's own stats, not the attacker's, for bits 8 to
	                    // 15 at 40 or below.
	                    for (int k = 0; k < 2; k++)
	                        if ((stats[2 * k] >> 8 & 0xff) <= 40) {
	                            CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | k;
	                            break;
	                        } else if (k == 1) {
	                            CardGame.actionMode = 0;
	                            CardGame.turnPending = false;
	                        }
	                } else
	                if (action == 0x84) {
	                    if ((stats[0] >> 8 & 0xff) != 0)
	                        CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 200) {
	                    if ((CardGame.attackerCode >> 1 & 3) == CardGame.humanIndex &&
	                        CardGame.landShield != 0)
	                        CardGame.targetCode = player << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 0x8d) {
	                    if ((CardGame.attackerCode >> 1 & 3) == CardGame.enemyIndex &&
	                        CardGame.landShield != 0)
	                        CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 166) {
	                    if (CardGame.getRarity(CardGame.players[player].stats[0]) == 2 ||
	                        CardGame.getRarity(CardGame.players[player].stats[2]) == 2)
	                        CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 165) {
	                    if (CardGame.getRarity(CardGame.players[player].stats[0]) == 0 && CardGame.players[player].stats[0] != 0 ||
	                        CardGame.getRarity(CardGame.players[player].stats[2]) == 0)
	                        CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 133) {
	                    // Returns on the first hand card of rarity 2. This leaves actionMode at 1,
	                    // so the plain targeting is skipped.
	                    for (int k = 0; k < cardCount; k++)
	                        if (CardGame.getRarity(slots[2 * k]) == 2) {
	                            CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                            return;
	                        }

	                    CardGame.actionMode = 0;
	                    CardGame.turnPending = false;
	                } else
	                if (action == 139) {
	                    if (cardCount > 1)
	                        CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 198) {
	                    if (CardGame.players[player].stats[0] != 0 &&
	                        CardGame.players[player].stats[1] != 0)
	                        CardGame.targetCode = (player & 3) << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 138) {
	                    if ((CardGame.players[CardGame.attackerCode >> 1 & 3].stats[2] >> 8 & 0xff) >= 80)
	                        CardGame.targetCode = (CardGame.attackerCode >> 1 & 3) << 1 | 1;
	                    else {
	                        CardGame.actionMode = 0;
	                        CardGame.turnPending = false;
	                    }
	                } else
	                if (action == 0xcd) {
	                    for (int i = 0; i < 2; i++)
	                        if ((CardGame.players[player].stats[2 * i] >> 16 & 0xff) <= 20) {
	                            CardGame.targetCode = player << 1 | i;
	                            break;
	                        } else if (i == 1) {
	                            CardGame.actionMode = 0;
	                            CardGame.turnPending = false;
	                        }
	                }
	            }
	            // Without a skill, or after a cancelled one, the target is the opponent's card 1.
	            if (CardGame.actionMode == 0) {
	                int player2 = CardGame.humanIndex + CardGame.enemyIndex - (CardGame.attackerCode >> 1 & 3);
	                CardGame.targetCode = 0;
	                CardGame.targetCode = (player2 & 3) << 1 | 1;
	            }
	        } else
	        if (CardGame.phase == 2 && CardCanvas.step > 1) {
	            // Once the step passes 1, the battle moves to phase 3 and screen 10 is set again.
	            CardGame.phase = 3;
	            CardCanvas.step = 0;
	            CardGame.setScreen(10);
	        }
	        break;

	    case 12:
	        if (CardCanvas.step > 10)
	            CardGame.setScreen(13);
	        break;

	    case 14:
	        // Plays the first affordable action card with id 12 or less, scanning every card
	        // except the last. If none fits, the unit advances to phase 2 and rolls 1 to 6 for the
	        // move on screen 13.
	        if (phase == 1) {
	            if (cardCount != 1) {
	                int i = 0;
	                while (i < cardCount - 1) {
	                    int actionCode = slots[2 * i + 1] & 0xff;
	                    if (actionCode >> 7 == 0 && CardGame.canAfford(slots[2 * i + 1]) &&
	                        actionCode <= 12) {
	                        if (actionCode <= 6)
	                            CardGame.selectedPlayer = 1;
	                        else
	                        if (actionCode > 6 && actionCode <= 12)
	                            CardGame.selectedPlayer = CardGame.currentPlayer;
	                        CardGame.currentAction = actionCode;
	                        selectedIndex = i;
	                        CardGame.removeCard(this, true);
	                        CardGame.setScreen(19);
	                        return;
	                    }
	                    i++;
	                }
	            }
	            phase++;
	            CardGame.diceRoll = GameCanvas.random(1, 6);
	            CardGame.setScreen(13);
	        } else
	        if (phase == 2) {
	            // The value of the card on the landed cell, found through the cell's owner and
	            // slot, is compared with each hand card except the last.
	            if (CardGame.mustPayRent) {
	                int localCardValue = CardGame.calcCardValue(
	                    CardGame.players[CardGame.getCellOwner(cursorX, cursorY)].slots[2 *
	                        CardGame.getCellSlot(cursorX, cursorY)],
	                    CardGame.players[CardGame.getCellOwner(cursorX, cursorY)].slots[1 +
	                        2 * CardGame.getCellSlot(cursorX, cursorY)]);
	                int i = 0;
	                // cardCount - 1 means no card was strong enough. It stays that way unless a
	                // card at least equal in value is found.
	                selectedIndex = cardCount - 1;
	                while (i < cardCount - 1)
	                    if (CardGame.calcCardValue(slots[2 * i], slots[2 * i + 1]) >=
	                        localCardValue) {
	                        GameCanvas.random(0, 90);
	                        selectedIndex = i;
	                        break;
	                    } else {
	                        selectedIndex = cardCount - 1;
	                        i++;
	                    }
	                if (selectedIndex == cardCount - 1) {
	                    int rent = CardGame.calcRent(cursorX, cursorY);
	                    gold -= rent;
	                    // The owner comes from bits 22 and 23 of the cell word, and the rent moves
	                    // from this unit's gold to that player's gold.
	                    CardGame.players[CardGame.cells[cursorX * CardCanvas.columns + cursorY] >>> 22 & 3].gold +=
	                        rent;
	                    CardGame.message = ownerName + "\u4ea4\u8d39" + rent;
	                    CardGame.popupType = 3;
	                    CardGame.setScreen(22);
	                } else {
	                    CardCanvas.step = 0;
	                    // The chosen card goes into stats[2..3] and leaves the hand. If the cell
	                    // owner is not player 1, CardGame.aiTurn resolves it; otherwise screen 9
	                    // is shown.
	                    stats[2] = slots[selectedIndex * 2];
	                    stats[3] = slots[selectedIndex * 2 + 1];
	                    CardGame.removeCard(this, false);
	                    if (CardGame.getCellOwner(cursorX, cursorY) != 1) {
	                        CardGame.aiTurn();
	                        CardGame.popupType = 3;
	                        CardGame.setScreen(22);
	                    } else {
	                        CardGame.setScreen(9);
	                    }
	                }
	            } else {
	                // cell >> 31 & 0xff is 255 when bit 31 is set and 0 otherwise. Only such
	                // cells, and only with more than one card in hand, can be claimed.
	                if (cardCount > 1 && (CardGame.cells[cursorX * CardCanvas.columns + cursorY] >> 31 & 0xff) != 0) {
	                    int i = 0;
	                    while (i < cardCount - 1)
	                        if (CardGame.getCardClass(slots[i * 2]) ==
	                            CardGame.getCellTerrain(cursorX, cursorY)) {
	                            selectedIndex = i;
	                            break;
	                        } else {
	                            selectedIndex = 0;
	                            i++;
	                        }
	                } else {
	                    selectedIndex = cardCount - 1;
	                }
	                if (selectedIndex != cardCount - 1) {
	                    // The card is copied into CardCanvas.選定卡 before removeCard takes it out of
	                    // the hand, and claimLand receives that copy.
	                    if (slots[selectedIndex * 2] != 0 && slots[selectedIndex * 2 + 1] != 0) {
	                        CardCanvas.選定卡[0] = slots[selectedIndex * 2];
	                        CardCanvas.選定卡[1] = slots[selectedIndex * 2 + 1];
	                        CardGame.removeCard(this, false);
	                        CardGame.claimLand(this, cursorX, cursorY, CardCanvas.選定卡);
	                        CardGame.message = "\u5360\u9886\u571f\u5730";
	                        CardGame.popupType = 1;
	                    }
	                    CardGame.setScreen(22);
	                } else {
	                    CardGame.setScreen(16);
	                }
	            }
	        } else
	        if (phase == 3) {
	            // Picks a random card. The last index, or a card with zero in bits 8 to 15, leaves
	            // stats unchanged; either way the turn is marked done.
	            selectedIndex = GameCanvas.random(0, cardCount - 1);
	            if (selectedIndex != cardCount - 1 && (slots[selectedIndex * 2] >> 8 & 0xff) != 0) {
	                stats[0] = slots[selectedIndex * 2];
	                stats[1] = slots[selectedIndex * 2 + 1];
	                CardGame.removeCard(this, false);
	            }
	            doneThisTurn = true;

	            CardCanvas.step = 11;
	            CardGame.setScreen(9);
	        } else
	        if (phase == 5) {
	            if (phase != 1)
	                CardGame.swapCardSlots();
	            CardGame.setScreen(16);
	        }
	        break;

	    case 17:
	        int cellType = CardGame.getCellTerrain(cursorX, cursorY);
	        int cardType = slots[2 * CardGame.getCellSlot(cursorX, cursorY)] >> 28 & 3;
	        // A card on the cell matching its terrain, more than 100 gold and a level below 4 lead
	        // to CardGame.handleLandAction(0). Otherwise, if bits 5 to 7 of the cell are not 2,
	        // the first hand card whose bits 28 and 29 match the terrain is swapped in.
	        if (cellType == cardType && gold > 100 && CardGame.getCellLevel(cursorX, cursorY) < 4)
	            CardGame.handleLandAction(0);
	        else
	        if (cellType != cardType && (CardGame.cells[cursorX * CardCanvas.columns + cursorY] >> 5 & 7) != 2 &&
	            cardCount > 1) {
	            int i = 0;
	            while (i < cardCount - 1)
	                if (cellType == (slots[2 * i] >> 28 & 3)) {
	                    selectedIndex = i;
	                    CardGame.swapCardSlots();
	                    CardGame.setScreen(16);
	                    return;
	                } else {
					i++;
				}

	        }
	        CardGame.setScreen(16);
			break;
		default:
		}
	}

	/**
	 *  初始化
	 *  @param nums 附加数组长度
	 */
	public void resetVisited(int nums) {
		// Resets the counters: four cards in hand, a zeroed visited array of length nums, no land
		// and mode 1. A negative nums throws NegativeArraySizeException.
		cardCount = 4;
		limit = 127;
		visited = new int[nums];
		landCount = 0;
		for (int i = 0; i < visited.length; i++) {
			visited[i] = 0;
		}
		mode = 1;
	}

	/**
	 *  随机交换卡牌
	 */
	public void shuffleSlots() {
		// Shuffles pairs 0 to count. Each pass draws one pair from the front pool of slots into
		// the next pair of a new 256-int array, which then replaces slots whatever its old length.
		int i = count;
		int k = 0;
		int[] temp = new int[256];
		while (i >= 0) {
			int idx = GameCanvas.random(0, i + 1);
			temp[k << 1] = slots[idx << 1];
			temp[(k << 1) + 1] = slots[(idx << 1) + 1];
			// Closing the gap keeps the undrawn pairs in indices 0 to i - 1, which is the pool for
			// the next draw.
			for (int j = idx; j < i; j++) {
				slots[j << 1] = slots[(j + 1) << 1];
				slots[(j << 1) + 1] = slots[((j + 1) << 1) + 1];
			}
			i--;
			k++;
		}
		slots = temp;
	}


	public void setPosition(int x, int y) {
		CardGame.computeCellPos(x, y);
		// computeCellPos fills CardGame.cellDrawX and cellDrawY, which are read right after it.
		// The sprite sits 7 pixels right of that x (16 minus half the 18-pixel frame) and 12
		// pixels above that y.
		super.setPosition(CardGame.cellDrawX + 16 - 9,
				CardGame.cellDrawY - 12);
	}

	public void update(long elapsed) {
		super.update(elapsed);
	    switch(CardGame.screenState){
	    case 13:
	        // Movement advances on every fourth canvas step: 3, 7, 11 and so on.
	        if ((CardCanvas.step & 3) == 3) {
	            // Direction 0 adds 1 to cursorY, 1 subtracts 1 from cursorX, 2 subtracts 1 from
	            // cursorY, and 3 adds 1 to cursorX.
	            if (CardGame.diceRoll > 0) {
	                // 按方向移动一格
	                cursorX += (direction & 1) == 1 ? (direction >> 1 & 1) == 1 ? 1 : -1 :
	                    0;
	                cursorY += (direction & 1) == 0 ? (direction >> 1 & 1) == 1 ? -1 : 1 :
	                    0;
	                CardCanvas.infoRow = cursorX;
	                CardCanvas.infoCol = cursorY;
	                // A blocked cell zeroes the roll so no further moves follow.
	                // CardGame.chooseHeading then gets the new cell and this unit.
	                if (CardGame.isCellBlocked(cursorX, cursorY) != 0)
	                    CardGame.diceRoll = 0;
	                CardGame.chooseHeading(cursorX, cursorY, this);
	            }
	            int cell = CardGame.cells[cursorX * CardCanvas.columns + cursorY];
	            CardGame.diceRoll--;
	            // While moves remain, cells whose top four bits are 1 or 2 trigger their action
	            // mid-move; for example, 0x20000000 gives 2. The & 0xf after the shift drops the
	            // sign extension of >>.
	            if (CardGame.diceRoll > 0 && (((cell & 0xf0000000) >> 28 & 0xf) == 1 ||
	                ((cell & 0xf0000000) >> 28 & 0xf) == 2)) {
	                if (CardGame.pendingAction == -1)
	                    CardGame.pendingAction = 1;
	                CardGame.handleCellAction(cell >> 28 & 0xf);
	            }
	        }
	        break;
	    default:
	        break;
	    }
	}
}
