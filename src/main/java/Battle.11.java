/*
 * Handles inventory, item effects, battle skill effects, transformed sprite drawing and background
 * music for the battle canvas. Items are stored in bgTiles as a row of ids and a parallel row of
 * counts: addItem adds to it, and useItem applies an item according to its bonusTable category and
 * then compacts it, with both reporting through showMessage. Item effects go to
 * fighters[pickIndex] when gameState is 10 and to heroes[bonusCount] otherwise. Music follows
 * gameState: updateAnimations maps the state to a track through getStageCode, processEvent starts
 * that track muted, and the volume is then raised to autoStart; releaseResources and hideNotify
 * stop it.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class Battle extends Canvas implements Runnable {
	/**
	 * Set by releaseResources so that the next updateAnimations call skips starting a player once;
	 * that call then clears it.
	 */
	boolean fightReady;
	boolean busy;
	int pendingState;
	int pageMode;
	int[] heroFrames;
	int loadStep;
	int bgOffset;
	Animation effect;
	FightCharacter[] fighters;
	int keyCode;
	int errorCode;
	Actor[] enemies;
	int lastPhase;
	int pickIndex;
	Animation bgSprite;
	int playerCount;
	/**
	 * Inventory: row 0 holds item ids and row 1 holds the matching counts, both the same length;
	 * null means the bag is empty.
	 */
	short[][] bgTiles;
	int frameCount;
	int returnState;
	int stepCount;
	String[] actionNames;
	int gold;
	/**
	 * Row 0 holds the weapon id per hero index, with -1 meaning none; row 1 holds the upgrade
	 * level and row 2 indexes rarityNames.
	 */
	int[][] attrPercent;
	int[] equipIndex;
	String[] rarityNames;
	int bonusCount;
	Actor[] heroes;
	boolean gamePaused;
	short[][] mapData;
	/**
	 * Per-item rows: column 0 is the category that addItem and useItem switch on, column 5 is the
	 * price, and columns 1 and 2 are category parameters.
	 */
	short[][] bonusTable;
	short[][] levelData;
	Image backBuffer;
	int currentLevel;
	boolean activeFlag;
	boolean hintFlag;
	static DirectGraphics directGraphics;
	int cheatIndex;
	int gameState;//状态标记
	int previousState;
	boolean running;
	int lastKeyCode;
	boolean stopFlag;
	String pendingMessage;
	boolean fastMode;
	int choice;
	Player musicPlayer;
	/**
	 * Music volume passed to VolumeControl.setLevel; zero makes updateAnimations stop the music.
	 */
	private int autoStart;
	/**
	 * Track number that is playing, or -1 after releaseResources.
	 */
	int currentTrack;
	/**
	 * Track number just started by processEvent, copied into currentTrack once the volume has been
	 * raised.
	 */
	int fadeFlag;

	void addItem(int v, int type) {
		// 超出物品表的编号表示金钱
		if (v > actionNames.length) {
			// Money ids carry a 1000 offset, so v of 1050 adds 50 gold; only type 2 announces it.
			gold += v - 1000;
			if (type == 2) {
				showMessage("得到# " + (v - 1000) + " #钱", 1, 17, false);
			}
			return;
		}
		// An id equal to the table length, or a negative id, is ignored.
		if (v == actionNames.length || v < 0) {
			return;
		}
		// Type 1 is a purchase: category 0 items cannot be bought, the price in column 5 must be
		// covered by gold, and after paying the item falls through to be added to the bag.
		if (type == 1) {
			if (bonusTable[v][0] == 0) {
				return;
			}
			if (gold < bonusTable[v][5]) {
				showMessage("金钱不足", 1, 17, true);
				return;
			}
			showMessage("购买#【" + actionNames[v] + "】/#花费#"
					+ bonusTable[v][5] + "#钱", 1, 17, true);
			gold -= bonusTable[v][5];
		}
		if (type == 2) {
			if (bonusTable[v][0] == 2) {
				showMessage("得到书籍 /#【" + actionNames[v] + "】#", 1, 17, false);
			} else {
				showMessage("得到 #" + actionNames[v] + "#", 1, 17, false);
				if (bonusTable[v][0] == 3) {
					if (v < 19) {
						showMessage("遇到及时战斗敌人按 #0#键可释放必杀", 1, 17,
								false);
					} else {
						showMessage("遇到回合战斗敌人#使用宝石#可释放合体必杀", 1, 17,
								false);
					}
				}
			}
			// When items 35, 44 or 36 are received and the matching slot in attrPercent[0] (column
			// 0, 1 or 2) is empty, they are equipped directly and never enter the bag.
			if (v == 35) {
				if (attrPercent[0][0] == -1) {
					attrPercent[0][0] = v;
					return;
				}
			} else if (v == 44) {
				if (attrPercent[0][1] == -1) {
					attrPercent[0][1] = v;
					return;
				}
			} else if (v == 36) {
				if (attrPercent[0][2] == -1) {
					attrPercent[0][2] = v;
					return;
				}
			}
		}
		// The first item creates a one-column table with count 1.
		if (bgTiles == null) {
			bgTiles = new short[2][1];
			bgTiles[0][0] = (short) v;
			bgTiles[1][0] = 1;
			return;
		}
		// Duplicate ids stack by raising the existing count instead of adding a column.
		for (int i = 0; i < bgTiles[0].length; i++) {
			if (bgTiles[0][i] == v) {
				bgTiles[1][i]++;
				return;
			}
		}
		// A new id grows both rows by one and is appended at the end, keeping the existing order.
		short[][] temp = new short[2][bgTiles[0].length + 1];
		System.arraycopy(bgTiles[0], 0, temp[0], 0, bgTiles[0].length);
		System.arraycopy(bgTiles[1], 0, temp[1], 0, bgTiles[1].length);
		temp[0][bgTiles[0].length] = (short) v;
		temp[1][bgTiles[1].length] = 1;
		bgTiles[0] = temp[0];
		bgTiles[1] = temp[1];
	}

	void useItem(int v, int type) {
		// Acts only on a valid table id that is present in the bag; origPos records its column.
		if (v < actionNames.length && bgTiles != null && v >= 0) {
			int origPos = -1;
			for (int i = 0; i < bgTiles[0].length; i++) {
				if (bgTiles[0][i] == v) {
					origPos = i;
					break;
				}
			}
			if (origPos == -1) {
				return;
			}
			FightCharacter f = null;
			Actor a = null;
			// Combat items act on the picked fighter when gameState is 10; otherwise they act on
			// the hero selected by bonusCount.
			if (gameState == 10) {
				f = fighters[pickIndex];
			} else {
				a = heroes[bonusCount];
			}
			// Cleared by the equipment swaps, which adjust the count themselves, so the compaction
			// pass does not decrement a second time.
			boolean remove = true;
			if (type == 0) {
				int idx = 0;
				// Category 11 only shows a hint and returns early, so the item stays in the bag.
				if (bonusTable[v][0] == 11) {
					showMessage("把【" + actionNames[v] + "】献给镇上的女村民，可增加" + bonusTable[v][1] + "点信任值",
							1, 17, true);
					return;
				}
				if (bonusTable[v][0] == 3) {//必杀卡
					// In state 7 only items 17 and 18 are consumed; in state 10 initScene runs and
					// the item is consumed; in any other state a hint is shown and the item is
					// kept.
					if (gameState == 7) {
						if (!(v == 17 || v == 18)) {
							return;
						}
					} else if (gameState == 10) {
						initScene();
					} else {
						if (v == 17 || v == 18) {
							// 合体必杀
							showMessage("及时战斗时，使用【" + actionNames[v]
									+ "】可释放合体必杀", 1, 17, true);
						} else {
							showMessage("拥有【" + actionNames[v]
									+ "】及时战斗时，按0键可释放必杀", 1, 17, true);
						}
						return;
					}
				} else if (bonusTable[v][0] < 3) {
					return;
				} else if (bonusTable[v][0] == 4) {
					if (gameState == 10) {
						if (bonusTable[v][1] == 1) {
							// The gain is a percentage of the maximum: with maxHp 200 and column 2
							// at 30 it adds 60, capped at maxHp, and damage carries the amount for
							// display with effect 17.
							int dw = f.maxHp * bonusTable[v][2] / 100;
							f.hp += dw;
							if (f.hp > f.maxHp) {
								f.hp = f.maxHp;
							}
							f.damage = dw;
							applySkill(17, f, 2);
							f.hitTimer = 0;
						} else if (bonusTable[v][1] == 2) {
							// Restores animIndex by a percentage of stance, capped at stance, and
							// plays effect 18.
							int dw = f.stance
									* bonusTable[v][2] / 100;
							f.animIndex += dw;
							if (f.animIndex > f.stance) {
								f.animIndex = f.stance;
							}
							f.healValue = -dw;
							applySkill(18, f, 2);
							f.hitTimer = 0;
						} else if (bonusTable[v][1] == 3) {// 群加血
							for (int i = 0; i < playerCount; i++) {
								if (fighters[i].hp > 0) {
									int dw = fighters[i].maxHp
											* bonusTable[v][2] / 100;
									fighters[i].hp += dw;
									if (fighters[i].hp > fighters[i].maxHp) {
										fighters[i].hp = fighters[i].maxHp;
									}
									fighters[i].damage = dw;
									applySkill(17, fighters[i], 2);
									fighters[i].hitTimer = 0;
								}
							}
						} else if (bonusTable[v][1] == 4) {// 群回内力
							for (int i = 0; i < playerCount; i++) {
								if (fighters[i].hp > 0) {
									int dw = fighters[i].stance
											* bonusTable[v][2] / 100;
									fighters[i].animIndex += dw;
									if (fighters[i].animIndex > fighters[i].stance) {
										fighters[i].animIndex = fighters[i].stance;
									}
									fighters[i].healValue = -dw;
									applySkill(18, fighters[i], 2);
									fighters[i].hitTimer = 0;
								}
							}
						} else if (bonusTable[v][1] == 5) {// 回复满血/内力
							// Subtype 5 fills both hp and animIndex to their maximums.
							int dw2 = f.maxHp;
							f.hp = f.maxHp;
							f.damage = dw2;
							applySkill(17, f, 2);
							f.hitTimer = 0;
							dw2 = f.stance;
							f.animIndex = f.stance;
							f.healValue = dw2;
							f.setAction(0);
						}
					} else {
						// Outside battle, Actor state and maxLife hold life, and sizeB and sizeA
						// hold the second resource; each gain is capped in the same way.
						if (bonusTable[v][1] == 1) {
							int dw = a.maxLife
									* bonusTable[v][2] / 100;
							a.state += dw;
							if (a.state > a.maxLife) {
								a.state = a.maxLife;
							}
							showMessage(NewGameTextTable.Resources[bonusCount]
									+ "使用【" + actionNames[v] + "】/生命值增至"
									+ a.state, 1, 17, true);
						} else if (bonusTable[v][1] == 2) {
							int dw = a.sizeA * bonusTable[v][2]
									/ 100;
							a.sizeB += dw;
							if (a.sizeB > a.sizeA) {
								a.sizeB = a.sizeA;
							}
							showMessage(NewGameTextTable.Resources[bonusCount]
									+ "使用【" + actionNames[v] + "】/内力值增至" + a.sizeB, 1,
									17, true);
						} else if (bonusTable[v][1] == 3) {
							// Subtypes 3 and 4 outside battle always treat heroes[0], and also
							// heroes[choice] when choice is above zero.
							int dw = heroes[0].maxLife
									* bonusTable[v][2] / 100;
							heroes[0].state += dw;
							if (heroes[0].state > heroes[0].maxLife) {
								heroes[0].state = heroes[0].maxLife;
							}
							showMessage("使用【" + actionNames[v] + "】/乔飞生命值增至" + heroes[0].state,
									1, 17, true);
							if (choice > 0) {
								int dw2 = heroes[choice].maxLife
										* bonusTable[v][2] / 100;
								heroes[choice].state += dw2;
								if (heroes[choice].state > heroes[choice].maxLife) {
									heroes[choice].state = heroes[choice].maxLife;
								}
								showMessage(NewGameTextTable.Resources[choice]
										+ "生命值增至" + heroes[choice].state, 1, 17,
										true);
							}
						} else if (bonusTable[v][1] == 4) {
							int dw = heroes[0].sizeA
									* bonusTable[v][2] / 100;
							heroes[0].sizeB += dw;
							if (heroes[0].sizeB > heroes[0].sizeA) {
								heroes[0].sizeB = heroes[0].sizeA;
							}
							showMessage("使用【"
									+ actionNames[v]
									+ "】/乔飞内力值增至"
									+ heroes[0].sizeB,
									1, 17, true);
							if (choice > 0) {
								int dw2 = heroes[choice].sizeA
										* bonusTable[v][2] / 100;
								heroes[choice].sizeB += dw2;
								if (heroes[choice].sizeB > heroes[choice].sizeA) {
									heroes[choice].sizeB = heroes[choice].sizeA;
								}
								showMessage(
										NewGameTextTable.Resources[choice]
												+ "内力值增至"
												+ heroes[choice].sizeB,
										1, 17,
										true);
							}
						} else if (bonusTable[v][1] == 5) {
							a.state = a.maxLife;
							a.sizeB = a.sizeA;
							showMessage(
									NewGameTextTable.Resources[a.charIndex]
											+ "使用【"
											+ actionNames[v]
											+ "】/生命值、内力值加满",
									1, 17, true);
						}
					}
				} else if (bonusTable[v][0] == 5) {//血+内
					if (gameState == 10) {
						// Category 5 raises both values, taking the hp percentage from column 1
						// and the other from column 2.
						int dw = f.maxHp * bonusTable[v][1] / 100;
						f.hp += dw;
						if (f.hp > f.maxHp) {
							f.hp = f.maxHp;
						}
						f.damage = dw;
						applySkill(17, f, 2);
						f.hitTimer = 0;
						dw = f.stance * bonusTable[v][2] / 100;
						f.animIndex += dw;
						if (f.animIndex > f.stance) {
							f.animIndex = f.stance;
						}
						f.healValue = dw;
						f.setAction(0);
					} else {
						int dw = a.maxLife
								* bonusTable[v][1] / 100;
						a.state += dw;
						if (a.state > a.maxLife) {
							a.state = a.maxLife;
						}
						dw = a.sizeA * bonusTable[v][2] / 100;
						a.sizeB += dw;
						if (a.sizeB > a.sizeA) {
							a.sizeB = a.sizeA;
						}
						showMessage(NewGameTextTable.Resources[a.charIndex]
								+ "使用【" + actionNames[v] + "】/生命值增至"
								+ a.state + "/内力值增至" + a.sizeB, 1,
								17, true);
					}
				} else if (bonusTable[v][0] == 6) {// 武器
					if (v == 35) {// 玄木神刀
						if (bonusCount != 0) {
							showMessage("【玄木神刀】/[乔飞专用]",
									1, 17, true);
							return;
						}
					} else if (v == 44) {// 落叶剑
						if (bonusCount != 1) {
							showMessage("【落叶剑】/[蓝婷专用]", 1,
									17, true);
							return;
						}
					} else if (v == 36) {// 追风刀
						if (bonusCount != 2) {
							showMessage("【追风刀】/[大漠飞鹰专用]",
									1, 17, true);
							return;
						}
					}
					// Weapon categories write the new id into the hero's slot before handling the
					// old one, so a previous weapon is swapped rather than lost.
					int temp = attrPercent[0][bonusCount];
					attrPercent[0][bonusCount] = v;
					if (temp != -1) {// 有武器，换一下
						boolean find = false;
						for (int i = 0; i < bgTiles[0].length; i++) {
							if (bgTiles[0][i] == v) {
								find = true;
								break;
							}
						}
						// When find is set, one of this item is taken from its column and the
						// previous weapon is returned to the bag through addItem with type 0, so
						// no money changes hands.
						if (find) {
							bgTiles[1][origPos]--;
							addItem(temp, 0);
						} else {
							// 装备和背包框转换位置
							bgTiles[0][origPos] = (short) temp;
						}
						remove = false;
					}
				} else if (bonusTable[v][0] == 7) {
					// Category 7 swaps equipIndex the same way as weapons, with -1 meaning the
					// slot is empty.
					int temp = equipIndex[bonusCount];
					equipIndex[bonusCount] = v;
					if (temp != -1) {// 有，换一下
						boolean find = false;
						for (int i = 0; i < bgTiles[0].length; i++) {
							if (bgTiles[0][i] == v) {
								find = true;
							}
						}
						if (find) {
							bgTiles[1][origPos]--;
							addItem(temp, 0);
						} else {
							// 装备和背包框转换位置
							bgTiles[0][origPos] = (short) temp;
						}
						remove = false;
						showMessage(NewGameTextTable.Resources[bonusCount]
								+ "卸下【" + actionNames[temp]
								+ "】/装备【" + actionNames[v] + "】", 1, 17, true);
					} else {
						showMessage(NewGameTextTable.Resources[bonusCount]
								+ "装备【" + actionNames[v] + "】", 1, 17, true);
					}
				} else if (bonusTable[v][0] == 8) {// 武器升级
					// An upgrade needs an equipped weapon and is refused when the weapon's level
					// already meets or exceeds the item's level in column 1.
					if (attrPercent[0][bonusCount] == -1) {
						showMessage(NewGameTextTable.Resources[bonusCount]
								+ "未装备武器/无法升级！", 1, 17, true);
						return;
					}
					String gname = NewGameTextTable.GameScreen[attrPercent[0][bonusCount]];
					if (attrPercent[1][bonusCount] >= bonusTable[v][1]) {
						showMessage("【" + gname + "】已升至/【"
								+ gname + "·" + rarityNames[attrPercent[2][bonusCount]]
								+ "】/无需使用【" + actionNames[v] + "】", 1, 17,
								true);
						return;
					}
					attrPercent[1][bonusCount] = bonusTable[v][1];
					// The rarity index comes from the item id, so item 42 gives index 3.
					attrPercent[2][bonusCount] = v - 40 + 1;
					showMessage("【" + gname + "】/成功升级至/【" + gname
							+ "·" + rarityNames[attrPercent[2][bonusCount]] + "】",
							1, 17, true);
				}
			} else if (type == 1) {
				// Type 1 is a sale at half price using integer division, so a price of 25 returns
				// 12 gold.
				if (bonusTable[v][0] == 0) {
					return;
				}
				showMessage("出售#【" + actionNames[v] + "】#/获得#"
						+ bonusTable[v][5] / 2 + "#钱", 1, 17, true);
				gold += bonusTable[v][5] / 2;
			}
			// One pass decrements the used item and counts the columns still non-zero; a second
			// pass copies only those, dropping emptied columns.
			int n = 0;
			for (int i = 0; i < bgTiles[0].length; i++) {
				if (bgTiles[0][i] == v && remove) {
					bgTiles[1][i]--;
				}
				if (bgTiles[1][i] != 0) {
					n++;
				}
			}
			// An empty bag becomes null, which is the state addItem checks for to rebuild the
			// table.
			if (n == 0) {
				bgTiles = null;
				return;
			}
			short[][] temp2 = new short[2][n];
			n = 0;
			for (int i = 0; i < bgTiles[0].length; i++) {
				if (bgTiles[1][i] != 0) {
					temp2[0][n] = bgTiles[0][i];
					temp2[1][n] = bgTiles[1][i];
					n++;
				}
			}
			bgTiles = temp2;
		}
	}

	void applySkill(int n, FightCharacter f, int setState) {
		// Drops the back buffer, then loads the skill animation only when none is cached; once
		// effect is set, later calls reuse it whatever n is.
		backBuffer = null;
		if (effect == null) {
			Animation eff = new Animation(XConnection.loadImage("fight_skill/bin"
					+ n), XConnection.loadShortTable(
					"/fight_skill/" + n, 0)[0], XConnection
					.loadShortTable("/fight_skill/" + n, 1),
					XConnection.loadShortTable("/fight_skill/" + n,
							2));
			f.effect = eff;
			effect = eff;
			bgSprite = eff;
		} else {
			f.effect = effect;
		}
		// Restarts the shared animation and puts the fighter into setState; item effects pass 2.
		effect.setSequence(0);
		f.state = setState;
		XConnection.loadByteTable("", -1);
	}

	protected void keyReleased(int arg0) {
		releaseInput();
	}

	void releaseInput() {
		stopFlag = false;
		// Clears held-key state per screen: state 2 resets cheatIndex, state 7 stops the hero's
		// movement when paused or not in fastMode, and states 3, 4 and 8 reset loadStep.
		if (gameState == 2) {
			cheatIndex = 0;
		} else if (gameState == 7) {
			if (heroes != null && heroes[0] != null && (gamePaused || !fastMode)) {
				heroes[0].resetMove();
			}
			keyCode = 0;
		} else if (gameState == 4 || gameState == 3 || gameState == 8) {
			loadStep = 0;
		}
	}

	/**
	 * rotate takes the MIDP Sprite transform values 0 to 7, so it can be passed straight to
	 * drawRegion; (sx, sy, w, h) is the source region and (dx, dy) the destination corner.
	 */
	static final void drawRotatedImage(Graphics g, Image img, int dx, int dy,
			int sx, int sy, int w, int h, int rotate) {
		// Resets the clip to the full screen first, because the Nokia path narrows it with
		// clipRect.
		g.setClip(0, 0, XConnection.clipWidth, XConnection.clipHeight);
		// On Nokia, the whole image is drawn flipped or rotated and offset so the chosen region
		// lands inside the clip rectangle, which crops everything else.
		if (XConnection.isNokia) {
			Battle.directGraphics = DirectUtils
					.getDirectGraphics(g);
			if (rotate == 0) {
				g.clipRect(dx, dy, w, h);
				Battle.directGraphics.drawImage(img,
						dx - sx, dy - sy,
						0,
						0);
			} else if (rotate == 1) {
				g.clipRect(dx, dy - h, w, h);
				Battle.directGraphics.drawImage(img,
						dx - sx, dy + sy
								- img.getHeight(),
						0,
						DirectGraphics.FLIP_VERTICAL);
			} else if (rotate == 2) {
				g.clipRect(dx - w, dy, w, h);
				Battle.directGraphics.drawImage(img,
						dx + sx
								- img.getWidth(),
						dy - sy,
						0,
						DirectGraphics.FLIP_HORIZONTAL);
			} else if (rotate == 3) {
				g.clipRect(dx - w, dy - h, w, h);
				Battle.directGraphics.drawImage(img,
						dx + sx
								- img.getWidth(),
						dy + sy
								- img.getHeight(),
						0,
						DirectGraphics.ROTATE_180);
			} else if (rotate == 4) {
				// Transforms 4 to 7 turn the region a quarter turn, so the clip uses h as its
				// width and w as its height.
				g.clipRect(dx, dy, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx - sy,
								dy - sx,
								0,
								DirectGraphics.FLIP_VERTICAL
										| DirectGraphics.ROTATE_90);
			} else if (rotate == 5) {
				g.clipRect(dx - h, dy, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx + sy
										- img.getHeight(),
								dy - sx,
								0,
								DirectGraphics.ROTATE_270);
			} else if (rotate == 6) {
				g.clipRect(dx, dy - w, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx - sy,
								dy + sx
										- img.getWidth(),
								0,
								DirectGraphics.ROTATE_90);
			} else if (rotate == 7) {
				g.clipRect(dx - h, dy - w, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx + sy
										- img.getHeight(),
								dy + sx
										- img.getWidth(),
								0,
								DirectGraphics.FLIP_VERTICAL
										| DirectGraphics.ROTATE_270);
			}
		} else {
			// On other devices, transform 0 uses the helper without drawRegion.
			if (rotate == 0) {
				XConnection.drawClippedImage(g, img, dx, dy,
						sx, sy, w, h);
				return;
			}
			// 变换后以对应的角为锚点
			int anchor = 0;
			if (rotate == 1) {
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			} else if (rotate == 2) {
				anchor = Graphics.TOP | Graphics.RIGHT;
			} else if (rotate == 3) {
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
			} else if (rotate == 4) {
				anchor = Graphics.TOP | Graphics.LEFT;
			} else if (rotate == 5) {
				anchor = Graphics.TOP | Graphics.RIGHT;
			} else if (rotate == 6) {
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			} else if (rotate == 7) {
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
			}
			// The anchor is chosen so the result extends from (dx, dy) the same way as the Nokia
			// clip; for example, transform 1 anchors bottom-left, so the region ends at dy, just
			// as clipRect(dx, dy - h, w, h) does.
			g.drawRegion(img, sx, sy, w, h, rotate, dx,
					dy, anchor);
		}
	}

	protected void hideNotify() {
		// Hiding the canvas pauses the game, sends synthetic key and pointer releases so no input
		// stays held, and stops the music.
		gamePaused = true;
		keyReleased(lastKeyCode);
		pointerReleased(0, 0);
		releaseResources();
	}

	void processEvent(int track) {
		try {
			// -1 means no music, so nothing is started.
			if (track == -1) {
				return;
			}
			// Any recorded track is stopped first, which nulls musicPlayer so a new one can be
			// created below.
			if (currentTrack != -1) {
				releaseResources();
			}
			if (musicPlayer == null) {
				// Plays the MIDI resource named after the track number and loops it forever.
				musicPlayer = Manager.createPlayer(
						getClass().getResourceAsStream(
								"/" + track + ".mid"),
						"audio/midi");
				musicPlayer.realize();
				musicPlayer.setLoopCount(-1);
				((VolumeControl) ((Controllable) musicPlayer)
						.getControl("VolumeControl")).setLevel(0);
				fadeFlag = track;
				musicPlayer.start();
			}
		} catch (Exception e) {
			System.out.println("playSoundErro:" + e.toString());
		}
	}

	private final void releaseResources() {
		try {
			if (musicPlayer != null) {
				// Setting fightReady makes the next updateAnimations tick skip restarting, which
				// delays a new track by one call.
				fightReady = true;
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
				currentTrack = -1;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}

	void updateAnimations() {
		try {
			// During a transition, music is stopped when hintFlag is set or when the target is
			// state 7 with lastPhase differing from currentLevel.
			if (busy) {
				if ((pendingState == 7 && lastPhase != -1 && currentLevel != lastPhase) || hintFlag) {
					releaseResources();
					return;
				}
			}
			// Music also stops when the game is not running, is paused, has volume 0, has
			// activeFlag set or is in state 6.
			if (!running || gamePaused || autoStart == 0 || activeFlag
					|| gameState == 6) {
				releaseResources();
				return;
			}
			// While busy, the track is left alone unless the current and pending states map to the
			// same music.
			if (busy) {
				if (getStageCode(gameState) != getStageCode(pendingState)) {
					return;
				}
			}

			int mu = getStageCode(gameState);
			// The track is unchanged when the code matches currentTrack or is -1 and a player
			// exists; -1 without a player reaches processEvent, which ignores it.
			if (currentTrack == mu || mu == -1) {
				if (musicPlayer == null) {

				} else {
					return;
				}
			}
			if (!fightReady) {
				processEvent(mu);
			}
			fightReady = false;
			// Any failure here is swallowed, so the music state is simply retried on the next
			// call.
			if (musicPlayer != null) {
				((VolumeControl) ((Controllable) musicPlayer)
						.getControl("VolumeControl")).setLevel(autoStart);
				currentTrack = fadeFlag;
			}
		} catch (Exception e) {
		}
	}

	// 根据状态选择背景音乐编号
	int getStageCode(int stage) {
		int defaultV = currentTrack;
		int returnData;
		// For example, state 10 without fixedMusic plays levelData[currentLevel][3]; with
		// fixedMusic it plays 1.
		switch (stage) {
		case 0:
			returnData = 0;
			break;

		case 7:
		case 9:
		case 14:
		case 8:
			if (XConnection.fixedMusic) {
				returnData = 0;
			} else {
				returnData = levelData[currentLevel][2];
			}
			break;

		case 10:
		case 12:
			if (XConnection.fixedMusic) {
				returnData = 1;
			} else {
				returnData = levelData[currentLevel][3];
			}
			break;

		case 13:
			returnData = 0;
			break;

		// State 11 uses its returnState's music and unlisted states use previousState's; the
		// recursion ends only when the chain reaches a listed state.
		case 11:
			returnData = getStageCode(returnState);
			break;

		default:
			returnData = getStageCode(previousState);
			break;
		}
		return returnData;
	}
}
