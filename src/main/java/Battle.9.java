/*
 * Turns touches and key presses on a MIDP Canvas into the game's key-driven input. pointerPressed
 * hit-tests a tap against rectangles for the current screen, taken either from the spriteSheet
 * table for gameState and quota or from fixed layouts. It then replays the tap as key codes
 * through dispatchKey, often several times, to walk a cursor to the tapped row. dispatchKey stores
 * pointer-made keys in tickLimit, so pointerReleased can call keyReleased for the last one and
 * reset tickLimit to 100. Every key goes either to a pending message or to the handler chosen by
 * gameState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps screen, menu and battle state in plain fields shared by the handlers below; gameState
 * picks both the key handler and the touch layout.
 */
class Battle extends Canvas implements Runnable {
  boolean ready;
  int nameIndex;
  GameMain gameMain;
  TextPanel[] mainButtons;
  int panelX;
  int panelY;
  int panelWidth;
  int panelHeight;
  int rowHeight;
  short[][] frameTable;
  boolean busy;
  int topMargin;
  boolean clearScreen;
  int bottomY;
  int hitFrames;
  int bounceOffset;
  int bottomRow;
  /**
   * Menu entry ids for the boot menu; the entry under arrowFrame picks the action in onKeyBoot.
   */
  int[] damageValues;
  int cameraY;
  int baseLimit;
  int photoIndex;
  int repeatDelay;
  boolean listShown;
  boolean dirty;
  int barProgress;
  int barTarget;
  TextPanel[] items;
  int itemIndex;
  boolean barGrowing;
  boolean marqueeOn;
  TextPanel banner;
  int selectedIndex2;
  int lastSelection;
  int bestScore;
  int firstVisible;
  int enemyCount;
  final int scrollStep;
  int mode;
  short[][] filteredList;
  boolean enemyTurn;
  boolean canSave;
  int stepCount;
  String[] categoryNames;
  int[] cardCounts;
  int cursor;
  FightCharacter[] fighters;
  boolean bulletOn;
  int lastKey;
  /**
   * Holds 0 when a text panel may advance; onKeyAdvance only acts while this and dropChance are 0.
   */
  int lastTime;
  int dropChance;
  int dropCount;
  int bombCount;
  int cameraShiftX;
  int cameraShiftY;
  boolean canDefend;
  boolean defendDone;
  boolean finishing;
  int commandIndex;
  int chainTimer;
  int activeFighter;
  int attackerIndex;
  int cooldown;
  int cursorRow;
  int playerCount;
  int damageTotal;
  /**
   * Last key made from a touch, or 100 when none is held; pointerReleased releases it and restores
   * 100.
   */
  int tickLimit;
  int comboTotal;
  /**
   * Second index into spriteSheet that selects a touch layer; pointerReleased resets it to 0.
   */
  int quota;
  int diffLevel;
  int diffBonus;
  boolean visible;
  boolean exitFlag;
  int subState;
  /**
   * Row 0 holds the item ids shown in the 10-by-4 grid of state 12.
   */
  int[][] dataGrid;
  int layoutMode;
  int bonusCount;
  Actor[] heroes;
  short[][] layerC;
  short[][] layerD;
  short[][] layerE;
  short[][] layerF;
  boolean gamePaused;
  /**
   * Per character and frame, layerC to layerF give the x offset, y offset, width and height of the
   * tap box.
   */
  short[][][] layerH;
  /**
   * Indexed by gameState, quota and entry; 5-element entries are tap boxes of x, y, width, height
   * and command.
   */
  short[][][][] spriteSheet;
  short[][] commandTable;
  Graphics offscreenGraphics;
  int arrowFrame;
  int idleTicks;
  boolean hintFlag;
  boolean inGame;
  boolean bootFlag;
  boolean firstRun;
  boolean cancelFlag;
  static Font font;
  final int baseX;
  int gameState;
  int pageMode;
  int afterDialogDelay;
  int frameMillis;
  boolean running;
  final int screenWidth;
  final int screenHeight;
  boolean stopFlag;
  String pendingMessage;
  boolean fastMode;
  int choice;
  TextPanel activeButton;
  boolean redraw;
  private int autoStart;

  protected void pointerPressed(int x, int y) {
    // Touch input works only on a 240-pixel-wide screen, when the game is not over and the touch
    // table is loaded; otherwise soundOn is cleared, and pointerReleased then does nothing.
    if (screenWidth == 240 && XConnection.gameOver == false && spriteSheet != null) {
      XConnection.soundOn = true;
      if (XConnection.soundOn == false) {
        return;
      }

      // A tap while paused only unpauses and is otherwise dropped.
      if (gamePaused) {
        gamePaused = false;
        return;
      }
      // On the boot screen with hintFlag set, each tap rebuilds the third main button as the
      // controls help text, 138 pixels wide.
      if (gameState == 0 && hintFlag) {
        mainButtons[2] = new TextPanel("【游戏操作】/在漫游状态下:/方向键:/四个方向移动主角/确认键：/触发对话，调查物品/左软键：/调出系统菜单。",
            font, 138, 0);
      }
      diffLevel = x;
      diffBonus = y;
      // Taps count only when no pointer-made key is still held, since 100 is the idle marker.
      if (tickLimit == 100) {
        updateScrollLimit();
        // While pendingMessage is not the "" literal reference, any tap becomes key 53, which
        // dispatchKey passes to onKeyAdvance.
        if (pendingMessage != "") {
          tickLimit = 53;
          dispatchKey(tickLimit, true);
        } else {
          int i;
          // Scans the tap boxes of the current screen and layer, and the first hit wins; entries
          // of any other length are skipped.
          for (i = 0; i < (spriteSheet[gameState][quota].length); i++) {
            // 虚拟键盘命令模块
            if (spriteSheet[gameState][quota][i].length == 5 &&
                inRect(x, y,
                    spriteSheet[gameState][quota][i][0],
                    spriteSheet[gameState][quota][i][1],
                    spriteSheet[gameState][quota][i][2],
                    spriteSheet[gameState][quota][i][3])) {
              comboTotal = spriteSheet[gameState][quota][i][4];
              // Command 110 marks a list row, so the existing key handlers move the cursor by
              // repeated steps to row i instead of taking a single key. With cameraY 1 and a tap
              // on row 4 in state 1, key 56 is sent three times; a tap on the current row sends
              // 53.
              if (comboTotal == 110) {
                if (gameState == 1) {
                  if (cameraY == i) {
                    dispatchKey(53, true);
                  } else if (cameraY < i) {
                    for (int j = i - cameraY; j > 0; --j) {
                      dispatchKey(56, true);
                    }
                  } else {
                    for (int j2 = cameraY - i; j2 > 0; --j2) {
                      dispatchKey(50, true);
                    }
                  }
                } else if (gameState == 3) {
                  if (quota == 1) {
                    if (photoIndex < i) {
                      for (int k = i - photoIndex; k > 0; --k) {
                        dispatchKey(56, true);
                      }
                    } else if (photoIndex > i) {
                      for (int k = photoIndex - i; k > 0; --k) {
                        dispatchKey(50, true);
                      }
                    }
                  }
                } else if (gameState == 4) {
                  if (baseLimit < i) {
                    for (int l = i - baseLimit; l > 0; --l) {
                      dispatchKey(54, true);
                    }
                  } else if (baseLimit > i) {
                    for (int l2 = baseLimit - i; l2 > 0; --l2) {
                      dispatchKey(52, true);
                    }
                  }
                } else if (gameState == 8) {
                  if (quota == 5) {
                    if (selectedIndex2 < i) {
                      for (int k = i - selectedIndex2; k > 0; --k) {
                        dispatchKey(56, true);
                      }
                    } else if (selectedIndex2 > i) {
                      for (int k = selectedIndex2 - i; k > 0; --k) {
                        dispatchKey(50, true);
                      }
                    } else {
                      dispatchKey(53, true);
                    }
                  }
                }
                return;
              } else {

                // Any other command indexes XConnection.keyCodes for the one key to send, and no
                // other hit test runs.
                tickLimit = XConnection.keyCodes[comboTotal];
                dispatchKey(tickLimit, true);
                return;
              }

            }
          }
          // In state 7, two small boxes left of and at the bottom centre send 56 and 53; each
          // applies only while cancelFlag or not fastMode allows it.
          if (gameState == 7) {
            if (cancelFlag &&
                inRect(x, y, screenWidth / 2 - 30, screenHeight - 24, 29, 20)) {
              dispatchKey(56, true);
              return;
            }
            if (!fastMode &&
                inRect(x, y, screenWidth / 2 - 15, screenHeight - 24, 29, 20)) {
              dispatchKey(53, true);
              return;
            }
            // A tap on a living partner that has a target, tested against its current frame box
            // shifted by the camera, sends 53.
            if (heroes[0].partner != null && !heroes[0].partner.dead
                && heroes[0].partner.hasTarget &&
                inRect(x, y,
                    heroes[0].partner.posX + cameraShiftX +
                        layerC[heroes[0].partner.charIndex][heroes[0].partner.sprite.frame],
                    heroes[0].partner.posY + cameraShiftY +
                        layerD[heroes[0].partner.charIndex][heroes[0].partner.sprite.frame],
                    layerE[heroes[0].partner.charIndex][heroes[0].partner.sprite.frame],
                    layerF[heroes[0].partner.charIndex][heroes[0].partner.sprite.frame])) {
              dispatchKey(53, true);
            } else {
              diffLevel = x;
              diffBonus = y;

              // Otherwise the tap is turned into world coordinates by removing the camera shift
              // and compared with the hero, and the larger axis picks the direction. For example,
              // with posX 100, cameraShiftX -20 and x 100, dx is 20. If that beats dy, key 54 is
              // sent. Gaps of 8 pixels or less send nothing.
              if (Math.abs(
                  diffLevel - cameraShiftX - heroes[0].posX) > Math.abs(
                      diffBonus - cameraShiftY - heroes[0].posY)) {
                if (heroes[0].posX < diffLevel - cameraShiftX
                    && diffLevel - cameraShiftX - heroes[0].posX > 8) {
                  dispatchKey(54, true);
                } else if (heroes[0].posX > diffLevel - cameraShiftX
                    && heroes[0].posX - (diffLevel - cameraShiftX) > 8) {
                  dispatchKey(52, true);
                }
              } else {
                if (heroes[0].posY > diffBonus - cameraShiftY && heroes[0].posY
                    - (diffBonus - cameraShiftY) > 8) {
                  dispatchKey(50, true);
                } else if (diffBonus - cameraShiftY > heroes[0].posY
                    && (diffBonus - cameraShiftY) - heroes[0].posY > 8) {
                  dispatchKey(56, true);
                }
              }
            }
          } else if (gameState == 10) {

            // Picking one of the player's own fighters, with a hit box around the name label: x
            // runs from screenX minus nameOffsetX minus 10, with width nameOffsetX*2+20 and height
            // labelOffset.
            if (canDefend) {
              if (!defendDone && !finishing) {
                for (i = 0; i < playerCount; i++)
                  if (commandTable[commandIndex][0] == 5 || fighters[i].hp > 0) {
                    if (inRect(x, y,
                        fighters[i].screenX - fighters[i].nameOffsetX - 10,
                        fighters[i].screenY - fighters[i].labelOffset,
                        (fighters[i].nameOffsetX * 2 + 20),
                        fighters[i].labelOffset)) {
                      // The first tap only selects the fighter, and a second tap on the same one
                      // confirms with 53.
                      if ((chainTimer) == i) {
                        dispatchKey(53, true);
                      } else {
                        chainTimer = i;
                      }

                    }

                  }

              }
            } else if (canSave) {
              // Enemy targets run from playerCount to the end of fighters, using the same
              // select-then-confirm rule with attackerIndex.
              for (i = (playerCount); i < (fighters.length); i++) {
                if (fighters[i].hp > 0) {
                  if (inRect(x, y,
                      fighters[i].screenX - fighters[i].nameOffsetX - 10,
                      fighters[i].screenY - fighters[i].labelOffset,
                      (fighters[i].nameOffsetX * 2 + 20),
                      fighters[i].labelOffset)) {
                    if (attackerIndex == i) {
                      dispatchKey(53, true);
                    } else {
                      attackerIndex = i;
                    }
                  }
                }
              }
            } else {
              if (enemyTurn) {
                rowHeight = 20;
                panelWidth = 110;
                panelX = (screenWidth - panelWidth) >> 1;

                // The card panel is 110 wide, with 20 per row plus 37 for borders and buttons, and
                // is centred. With 3 cards it is 97 high and panelX is (240-110)>>1 = 65.
                panelHeight = cardCounts[fighters[activeFighter].shape] * rowHeight +
                    10 + 9 + 18;
                panelY = (screenHeight - panelHeight) >> 1;

                if (inRect(x, y, panelX + 10, panelY + 5,
                    panelWidth - (10 << 1), panelHeight - 33)) {
                  // The row comes from the offset below the 5-pixel top inset and is clamped to
                  // the card count. Taps on the current row confirm, and taps elsewhere step
                  // cursorRow there.
                  int select = (y - (panelY + 5)) / rowHeight;

                  if (select < 0) {
                    select = 0;
                  } else if (select >= cardCounts[fighters[activeFighter].shape]) {
                    select = cardCounts[fighters[activeFighter].shape] - 1;
                  }
                  if (cursorRow < select) {
                    for (int j = select - cursorRow; j > 0; --j) {
                      dispatchKey(56, true);
                    }
                  } else if (cursorRow > select) {
                    for (int j2 = cursorRow - select; j2 > 0; --j2) {
                      dispatchKey(50, true);
                    }
                  } else {
                    dispatchKey(53, true);
                  }
                } else if (inRect(x, y, panelX + 3, panelY + panelHeight - 25,
                    32, 22)) {
                  dispatchKey(XConnection.keyCodes[0], true);
                } else if (inRect(x, y, panelX + 77, panelY + panelHeight - 25,
                    32, 22)) {
                  dispatchKey(XConnection.keyCodes[1], true);
                }
              } else {
                rowHeight = 20;
                panelWidth = 90;
                panelX = (screenWidth - panelWidth) >> 1;

                // The category menu is 90 wide and 20 per name high. Only the top 16 pixels of
                // each row count: an offset of 47 gives 47%20 = 7, row 2, while 57 gives 17 and is
                // ignored.
                panelHeight = (categoryNames.length) * rowHeight;
                panelY = (screenHeight - panelHeight) >> 1;

                if (inRect(x, y, panelX + 5, panelY,
                    panelWidth - 10, panelHeight)) {
                  if ((y - panelY) % rowHeight <= 15) {
                    int select = (y - panelY) / rowHeight;
                    if (select < 0) {
                      select = 0;
                    } else if (select >= (categoryNames.length)) {
                      select = (categoryNames.length) - 1;
                    }
                    if (cooldown < select) {
                      for (int j = select - cooldown; j > 0; --j) {
                        dispatchKey(56, true);
                      }
                    } else if (cooldown > select) {
                      for (int j2 = cooldown - select; j2 > 0; --j2) {
                        dispatchKey(50, true);
                      }
                    } else {
                      dispatchKey(53, true);
                    }
                  }
                }
              }
            }
          } else if (gameState == 12) {
            // A grid of 10 columns and 4 rows of 16-pixel cells. Because inRect includes the right
            // and bottom edges, x 199 gives column 10, which is clamped to 9, and the cell is
            // row*10+column.
            if (inRect(x, y, 39, 84, 160, 64)) {
              if (dataGrid != null) {
                int select_y = (y - 84) / 16, select_x = (x - 39) / 16;
                if (select_y < 0) {
                  select_y = 0;
                } else if (select_y >= 4) {
                  select_y = 3;
                }
                if (select_x < 0) {
                  select_x = 0;
                } else if (select_x >= 10) {
                  select_x = 9;
                }
                int cell = select_y * 10 + select_x;
                // Cells beyond the item count are ignored. A new cell moves the cursor and calls
                // confirmItem with its item, while the current cell confirms with 53.
                if (cell < dataGrid[0].length) {
                  if (cursor == cell) {
                    dispatchKey(53, true);
                  } else {
                    cursor = cell;
                    confirmItem(dataGrid[0][cursor], 150);
                  }
                }
              } else {
                // With no grid data, a tap inside still calls confirmItem with -1.
                confirmItem(-1, 150);
              }
            }
          } else if (gameState == 11) {
            if (inRect(x, y, 39, 84, 160, 64)) {
              if (filteredList != null) {
                int select_y = (y - 84) / 16, select_x = (x - 39) / 16;
                if (select_y < 0) {
                  select_y = 0;
                } else if (select_y >= 4) {
                  select_y = 3;
                }
                if (select_x < 0) {
                  select_x = 0;
                } else if (select_x >= 10) {
                  select_x = 9;
                }
                int cell = select_y * 10 + select_x;
                if (cell < filteredList[0].length) {
                  if (cursor == cell) {
                    dispatchKey(53, true);
                  } else {
                    cursor = cell;
                    confirmItem(filteredList[0][cursor], 150);
                  }
                }
              }
            }
          } else if (gameState == 9) {
            // subState 4 shows three 40-pixel buttons every 58 pixels from x 40, and the gaps are
            // ignored. x 110 gives 70, 70%58 = 12, so button 1 is chosen, and mode is stepped to
            // it with 54 and 52.
            if (subState == 4) {
              if (exitFlag) {
                dispatchKey(53, true);
              } else if (inRect(x, y, 40, 298, 160, 20) &&
                  (x - 40) % 58 < 40) {
                final int column = 3;
                int select = (x - 40) / 58;
                if (select < 0) {
                  select = 0;
                } else if (select >= column) {
                  select = column - 1;
                }
                if (mode < select) {
                  for (i = select - mode; i > 0; --i) {
                    dispatchKey(54, true);
                  }
                } else if (mode > select) {
                  for (i = mode - select; i > 0; --i) {
                    dispatchKey(52, true);
                  }
                } else {
                  dispatchKey(53, true);
                }
              }
            } else if (subState == 100) {
              // subState 100 uses two buttons every 88 pixels with the same stepping rule.
              if (inRect(x, y, 40, 298, 160, 20) &&
                  (x - 40) % 88 < 40) {
                final int column = 2;
                int select = (x - 40) / 88;
                if (select < 0) {
                  select = 0;
                } else if (select >= column) {
                  select = column - 1;
                }
                if (mode < select) {
                  for (i = select - mode; i > 0; --i) {
                    dispatchKey(54, true);
                  }
                } else if (mode > select) {
                  for (i = mode - select; i > 0; --i) {
                    dispatchKey(52, true);
                  }
                } else {
                  dispatchKey(53, true);
                }
              }
            } else {
              // In any other subState, any tap confirms.
              dispatchKey(53, true);
            }
          } else if (gameState == 8) {
            // Six 28-pixel tabs; a tap steps lastSelection with 54 and 52 and never confirms.
            if (inRect(x, y, 36, 54, 169, 22)) {
              int select = (x - 36) / 28;
              if (select < 0) {
                select = 0;
              } else if (select >= 6) {
                select = 5;
              }
              if (lastSelection < select) {
                for (i = select - lastSelection; i > 0; --i) {
                  dispatchKey(54, true);
                }
              } else if (lastSelection > select) {
                for (i = lastSelection - select; i > 0; --i) {
                  dispatchKey(52, true);
                }
              }
            } else if (lastSelection == 2) {
              // Tab 2 lists 4 visible 16-pixel rows offset by firstVisible; a tap moves bestScore
              // only and never confirms.
              if (inRect(x, y, 106, 89, 90, 65)) {
                int i1 = (y - 89) / 16;
                if (i1 < 0) {
                  i1 = 0;
                } else if (i1 >= 4) {
                  i1 = 3;
                }
                i1 += firstVisible;
                if (bestScore < i1) {
                  for (i = i1 - bestScore; i > 0; --i) {
                    dispatchKey(56, true);
                  }
                } else if (bestScore > i1) {
                  for (i = bestScore - i1; i > 0; --i) {
                    dispatchKey(50, true);
                  }
                }
              }
            } else if (lastSelection == 3) {
              if (marqueeOn) {
                if (inRect(x, y, 95, 129, 58, 36)) {
                  // The top half of the box picks option 0 and the bottom half picks choice. Key
                  // 53 goes out before bonusCount changes, so it fires only when the tapped option
                  // was already the current one.
                  if (y < 147) {
                    if (bonusCount == 0) {
                      dispatchKey(53, true);
                    }
                    bonusCount = 0;
                  } else {
                    if (bonusCount != 0) {
                      dispatchKey(53, true);
                    }
                    bonusCount = choice;
                  }
                } else if (inRect(x, y, 86, 175, 31, 21)) {
                  dispatchKey(XConnection.keyCodes[0], true);
                } else if (inRect(x, y, 127, 175, 31, 21)) {
                  dispatchKey(XConnection.keyCodes[1], true);
                }
              } else {
                // Otherwise the tab shows a column of 8 visible 17-pixel rows offset by
                // firstVisible, with enemyCount as the cursor.
                if (inRect(x, y, 40, 102, 16, 135)) {
                  final int select_y = (y - 102) / 17;
                  int i1 = select_y;
                  if (i1 < 0) {
                    i1 = 0;
                  } else if (i1 >= 8) {
                    i1 = 7;
                  }
                  i1 += firstVisible;
                  if (enemyCount < i1) {
                    for (i = i1 - enemyCount; i > 0; --i) {
                      dispatchKey(56, true);
                    }
                  } else if (enemyCount > i1) {
                    for (i = enemyCount - i1; i > 0; --i) {
                      dispatchKey(50, true);
                    }
                  } else {
                    dispatchKey(53, true);
                  }
                }
              }
            }
          }
        }
      }
    } else {
      // Clearing soundOn turns off pointerReleased and lets hardware keys through dispatchKey even
      // while tickLimit is not 100.
      XConnection.soundOn = false;
    }
  }

  // 判断点 (a, b) 是否落在矩形内
  boolean inRect(int a, int b, int c, int d, int width, int height) {
    // Both edges are inclusive, so a width w covers w+1 pixels.
    if (a >= c && a <= (c + width) && b >= d && b <= (d + height)) {
      return true;
    }
    return false;
  }

  protected void pointerReleased(int a, int b) {

    if (XConnection.soundOn == false) {
      return;
    }
    // The next tap starts again from touch layer 0.
    quota = 0;
    // Releases only the last key sent for the tap; keys sent earlier in a repeated cursor walk get
    // no release here.
    if (tickLimit != 100) {
      keyReleased(tickLimit);
      tickLimit = 100;
    }

  }

  protected void keyPressed(int key) {
    // Hardware keys are dropped while busy is set.
    if (busy) {
      return;
    }

    playTrack(key);
  }

  void playTrack(int key) {
    // Hardware keys pass false, so they never set tickLimit.
    dispatchKey(key, false);
    updateScrollLimit();

  }

  void dispatchKey(int keyCode, boolean bCheckSound) {
    // Key 42 sets frameMillis to 1000, and key 35 restores afterDialogDelay.
    if (keyCode == 42) {
      frameMillis = 1000;
    }
    if (keyCode == 35) {
      frameMillis = afterDialogDelay;
    }
    // Keys made from touches pass true and become the key that pointerReleased will release.
    if (bCheckSound) {
      tickLimit = keyCode;
    }
    // While touch input is on and a touch key is held, hardware keys are ignored.
    if (XConnection.soundOn && tickLimit != 100 && bCheckSound == false) {
      return;
    }
    // Keeps the last accepted key in topMargin, even while paused or busy.
    topMargin = keyCode;
    // While paused, only key -7 is acted on, and only to unpause.
    if (gamePaused) {
      if (keyCode == -7) {
        gamePaused = false;
      }
    } else if (busy == false) {
      // A pending message takes every key, and this early return skips setting stopFlag.
      if (pendingMessage != "") {
        onKeyAdvance(keyCode);
        return;
      } else if (bulletOn) {
        return;
      } else {
        // States 3 and 4 share one handler, and so do 13 and 14; state 6 and unlisted states
        // handle no keys.
        switch (gameState) {
          case 0:
            onKeyBoot(keyCode);
            break;
          case 1:
            onKeyOption(keyCode);
            break;

          case 2:
            onCharKey(keyCode);
            break;
          case 3:
          case 4:
            onKeyCycle(keyCode);
            break;
          case 5:
            gameMain.handleKey(keyCode);
            break;
          case 7:
            onGameKey(keyCode);
            break;
          case 8:
            setVariant(keyCode);
            break;
          case 9:
            onKeyScreen(keyCode);
            break;
          case 10:
            onKeyMenu(keyCode);
            break;
          case 11:
            onKeyList(keyCode);
            break;
          case 12:
            onKeyCommand(keyCode);
            break;
          case 13:
          case 14:
            onKeyReturn(keyCode);
            break;
        }
      }
    }

    // Reached for every key that is not returned early above, including keys ignored while paused
    // or busy.
    stopFlag = true;
  }

  void onKeyAdvance(int key) {
    // Keys 48, 53, 56, -2, -7 and -5 all advance text; other keys do nothing here.
    switch (key) {
      case 48:
      case 53:
      case 56:
      case -2:
      case -7:
      case -5:
        if (layoutMode == 0) {
          // Acts only while the panel is settled with bombCount equal to dropCount, which the
          // scroll step below breaks.
          if (lastTime == 0 && dropChance == 0 && listShown && bombCount == dropCount) {
            damageTotal++;
            // A panel advances when damageTotal+1 reaches its line count. With lineCount 5, the
            // first three presses scroll and the fourth moves on.
            if (damageTotal + 2 - 1 >= items[itemIndex].lineCount) {
              itemIndex++;
              // Past the last panel, itemIndex stays on the last valid entry while dirty is set
              // and listShown is cleared.
              if (itemIndex >= items.length) {

                itemIndex--;
                dirty = true;
                listShown = false;
              } else {
                damageTotal = 0;
                dropCount = 6;
                bombCount = 6;
              }
            } else {
              // Moves the text by scrollStep, and further presses wait until bombCount matches
              // dropCount again.
              bombCount -= 1 * scrollStep;
            }

          }
        } else {
          // In the other layout, a press once the bar is full clears barGrowing.
          if (barProgress == barTarget) {
            barGrowing = false;
          } else if (barGrowing) {
          }
        }
        break;
    }

  }

  void onKeyBoot(int key) {
    if (bootFlag) {
      // Keys are ignored while the menu still moves, because bottomY equals bottomRow only when it
      // has settled.
      if (bottomY != bottomRow) {
        return;
      }
      // Entry 18 sets clearScreen first and waits for one more key: -6 sets autoStart to 0 and
      // stops running, and any other key cancels.
      if (clearScreen) {
        if (key == -6) {
          autoStart = 0;
          running = false;
        } else {
          clearScreen = false;
        }
        return;
      }

      switch (key) {
        case -6:
        case -5:
        case 53:
          // Each entry id opens a mode, and most of them store gameState in pageMode as the state
          // to return to.
          switch (damageValues[arrowFrame]) {
            case 11:
              idleTicks = 0;
              firstRun = true;
              fastMode = false;
              redraw = false;
              activeButton = null;
              // Each use shows the next text of GameText.elseTexts, wrapping to 0 after the last
              // one.
              activeButton = new TextPanel(
                  GameText.elseTexts[nameIndex],
                  font,
                  screenWidth - 4,
                  0);
              nameIndex++;
              if (nameIndex >= GameText.elseTexts.length) {
                nameIndex = 0;
              }
              setMode(6);
              break;
            case 12:
              cameraY = 0;
              idleTicks = 0;
              firstRun = false;
              fastMode = false;
              pageMode = gameState;
              setMode(1);
              break;
            case 13:
              pageMode = gameState;
              // Passes the autoStart value chosen on the hint screen, 50 or 0, into lastKey.
              lastKey = autoStart;
              setMode(2);
              break;
            case 14:
              baseLimit = 0;
              repeatDelay = 500;
              pageMode = gameState;
              setMode(4);
              break;
            case 15:
              pageMode = gameState;
              gameMain.selectedIndex = 0;
              setMode(5);

              break;
            case 17:
              baseLimit = 0;
              repeatDelay = 500;
              pageMode = gameState;
              setMode(3);
              break;
            case 18:
              clearScreen = true;
              break;
          }
          break;
        case -2:
        case 56:
          // Moving offsets bottomY by hitFrames and wraps arrowFrame around the menu. bounceOffset
          // takes the sign of the move.
          bottomY = bottomRow + hitFrames;
          arrowFrame = (arrowFrame + 1 >= damageValues.length ? 0 : arrowFrame + 1);
          bounceOffset = 2;
          break;
        case -1:
        case 50:
          bottomY = bottomRow - hitFrames;
          arrowFrame = (arrowFrame - 1 < 0 ? damageValues.length - 1 : arrowFrame - 1);
          bounceOffset = -2;
          break;
      }
    } else if (hintFlag) {
      if (key == -6) {
        bootFlag = true;
        autoStart = 50;
        setMode(gameState);
      } else if (key == -7) {
        bootFlag = true;
        autoStart = 0;
        setMode(gameState);
      }
    } else if (inGame && bootFlag == false) {
      if (key == -5 || key == 0x35) {
        setMode(gameState);
      }
    }
  }
}
