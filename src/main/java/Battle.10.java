/*
 * Handles the key input and the save routine for one game canvas. saveGame packs the current
 * level, a timestamp, gold, hero attributes and positions, inventory, progress flags, table
 * columns, action lists and actors into one int array. It writes that array as the record for the
 * selected slot and then refreshes the slot's title and time text. Each on* handler serves one
 * screen: slot selection, item and hero browsing, the main play screen, dialog paging, the item
 * list or the command list. The handlers share cursor fields such as cameraY, baseLimit,
 * photoIndex and frameCount, and most of them return to pageMode on key code -7. Guards such as
 * animating, delayTicks, comboCount and fastMode swallow keys while an animation, a delay or a
 * scripted scene is running.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Being a Canvas and a Runnable, the class is both drawn by the display and run on a thread, so
 * the fields below are shared by the key handlers and by the drawing and ticking code.
 */
class Battle extends Canvas implements Runnable {

    boolean paused;
    /**
     * Holds one row per save slot: index 0 is the title line and index 1 is the time line that
     * saveGame rewrites for slot cameraY.
     */
    String[][] textTable;
    int nameIndex;
    /**
     * Holds the record length that saveGame wrote for each slot. A zero entry makes the load
     * branch of onKeyOption ignore the confirm key.
     */
    int[] levelIndexes;
    /**
     * The selected save slot. The wrap-around in onKeyOption keeps it in 0..2, and it also forms
     * the suffix of the record name.
     */
    int cameraY;
    int[] itemIds;
    int[] heroFrames;
    /**
     * The index browsed with left and right. It wraps over itemIds, or over heroFrames when
     * onKeyCycle runs outside gameState 4.
     */
    int baseLimit;
    /**
     * The position in photoIds. It is clamped rather than wrapped, and onKeyCycle resets it to 0
     * whenever baseLimit changes.
     */
    int photoIndex;
    int[] photoIds;
    int repeatDelay;
    int loadStep;
    /**
     * While this is non-zero, onGameKey ignores every key; openMenu sets it to 9.
     */
    int delayTicks;
    TextPanel banner;
    int lastSelection;
    final int headHeight;
    int mode;
    /**
     * While this is non-zero, onKeyScreen ignores keys. Moving to a new dialog panel sets it to
     * the negative screen width.
     */
    int comboCount;
    /**
     * headSlot picks the current TextPanel in headSprites, and frameCount2 is the first visible
     * line of that panel.
     */
    int headSlot;
    int frameCount2;
    TextPanel[] headSprites;
    /**
     * Built by openTargetList: row 0 holds ids and, when owned items are listed, row 1 holds their
     * counts. It is null when nothing is listed.
     */
    short[][] filteredList;
    int bgOffset;
    String[] categoryNames;
    int[] cardCounts;
    /**
     * The cursor column into filteredList or dataGrid. It moves by 1 or by 10, and any step that
     * would leave the range is undone.
     */
    int frameCount;
    int flashTimer;
    FightCharacter[] fighters;
    boolean exiting;
    int lastKey;
    int enemyBuf;
    /**
     * Holds the scroll values for dialog paging. onKeyScreen accepts a page key only while
     * bombCount equals dropCount, and it sets both to 6 for each new panel.
     */
    int dropCount;
    int bombCount;
    int bombs;
    int cameraY2;
    int lastX;
    int lastY;
    int currentRow;
    final int logicDelay;
    boolean canDefend;
    boolean defendDone;
    boolean finishing;
    int chainCount;
    int chainTimer;
    int cursorRow;
    boolean critical;
    short[] dataShorts;
    int playerCount;
    Date lastDate;
    Calendar calendar;
    int[] saveData;
    boolean animating;
    int animFrame2;
    /**
     * Row 0 holds owned ids and row 1 their counts, which is the layout saveGame writes after a
     * length prefix.
     */
    short[][] bgTiles;
    boolean gameFlag;
    boolean exitFlag;
    /**
     * Selects the dialog screen variant in onKeyScreen: 6, 4 and 100 get their own handling, and
     * any other value pages through dialog.
     */
    int cursor;
    int cursorFrame;
    int charsPerFrame;
    int[][] dataGrid;
    boolean battleEnded;
    int cheatCode;
    int gold;
    int[][] attrPercent;
    int[] equipIndex;
    Actor[] heroes;
    Actor[] actors;
    short[][] stateTable;
    /**
     * For row currentRow: column 6 decides which keys pass in fastMode, column 12 gives the menu
     * opened when a scene ends (or -1), and column 5 is saved.
     */
    short[][] groupTable;
    short[][] indexTable;
    short[][] animTable;
    short[][] bonusTable;
    short[][] layerTable;
    short[][][] sceneData;
    Graphics offscreenGraphics;
    int currentLevel;
    int arrowFrame;
    boolean firstRun;
    boolean cancelFlag;
    /**
     * Row 0 lists the indexTable columns already picked and row 1 holds a matching flag.
     * selectItem and onInteract compare that flag with 0 and 1.
     */
    int[][] extraSlots;
    int hoverIndex;
    int eventId;
    static Font font;
    int cheatIndex;
    int gameState;
    /**
     * The screen that key code -7 returns to through setMode.
     */
    int pageMode;
    XConnection connection;
    final int screenWidth;
    String[] dialogTexts;
    boolean fastMode;
    int choice;
    TextPanel activeButton;
    boolean canEscape;
    int[][] actionLists;
    boolean redraw;
    private int autoStart;

    /**
     * 保存进度到当前选中的存档位，并刷新该存档位的标题和时间文字
     */
    void saveGame() {

        // Counts the sections written so far. It is printed if an exception aborts the save, so
        // the log shows which section failed.
        int ziduan = 0;
        try {
            // A scratch buffer of 1000 ints; only its first ziduanBack entries are copied into
            // saveData.
            int[] into = new int[1000];
            // Index 0 is left free for the total length, which is written last.
            into[1] = currentLevel;
            ziduan++;//1
            long date = System.currentTimeMillis();
            lastDate.setTime(date);
            calendar.setTime(lastDate);
            into[2] = calendar.get((Calendar.YEAR)) % 100; //后两位
            into[3] = calendar.get((Calendar.MONTH)) + 1; //月份从0开始
            into[4] = calendar.get((Calendar.DATE));
            into[5] = calendar.get((Calendar.HOUR_OF_DAY));
            into[6] = calendar.get((Calendar.MINUTE));
            into[7] = calendar.get((Calendar.SECOND));

            ziduan++;//2
            into[8] = gold;
            // Attribute values use fixed slots: columns 0 and 1 of each hero go to 9..14, and
            // column 2 goes to 19, 24 and 25.
            into[9] = attrPercent[0][0];
            into[10] = attrPercent[0][1];
            into[19] = attrPercent[0][2];
            into[11] = attrPercent[1][0];
            into[12] = attrPercent[1][1];
            into[24] = attrPercent[1][2];
            into[13] = attrPercent[2][0];
            into[14] = attrPercent[2][1];
            into[25] = attrPercent[2][2];

            // Equipment indexes go to 15..17, card counts to 20..22 and choice to 23.
            into[15] = equipIndex[0];
            into[16] = equipIndex[1];
            into[17] = equipIndex[2];
            into[20] = cardCounts[0];
            into[21] = cardCounts[1];
            into[22] = cardCounts[2];
            into[23] = choice;

            // The variable part starts after index 26. Every write pre-increments the index, so
            // the first value lands at index 27.
            int ziduanBack = 26;
            // Writes four values per hero: the tile coordinates (position divided by 8 with the
            // remainder dropped), the facing and the stage. For example, posX 130 is stored as 16.
            for (int u = 0; u < 3; u++) {
                into[++ziduanBack] = heroes[u].posX / 8;
                into[++ziduanBack] = heroes[u].posY / 8;
                into[++ziduanBack] = heroes[u].facingDir;
                into[++ziduanBack] = heroes[u].stage;
            }
            // A second pass adds three more values per hero, so the heroes fill indexes 27 through
            // 47.
            for (int u = 0; u < 3; u++) {
                into[++ziduanBack] = heroes[u].state;
                into[++ziduanBack] = heroes[u].sizeB;
                into[++ziduanBack] = heroes[u].animFrame;
            }

            ziduan++;//3
            // The inventory is length-prefixed: 0 when absent, otherwise n followed by all n ids
            // and then all n counts. A reader must use the prefix to find where the next section
            // starts.
            if (bgTiles == null) {
                into[++ziduanBack] = 0;
            } else {
                into[++ziduanBack] = bgTiles[0].length;
                for (int u = 0; u < 2; u++) {
                    for (int k = 0; k < bgTiles[0].length; k++) {
                        into[++ziduanBack] = bgTiles[u][k];
                    }
                }
            }

            ziduan++;//4
            // extraSlots is saved with the same length-prefixed, two-row layout as the inventory.
            if (extraSlots == null) {
                into[++ziduanBack] = 0;
            } else {
                into[++ziduanBack] = extraSlots[0].length;
                for (int u = 0; u < 2; u++) {
                    for (int k = 0; k < extraSlots[0].length; k++) {
                        into[++ziduanBack] = extraSlots[u][k];
                    }
                }
            }

            ziduan++;//5
            // Only rows with more than one entry write their column 5, so the number of values
            // depends on the shape of the table as well as its length.
            for (int u = 0; u < groupTable.length; u++) {
                if (groupTable[u].length > 1) {
                    into[++ziduanBack] = groupTable[u][5];
                }
            }

            ziduan++;//6
            for (int u = 0; u < stateTable.length; u++) {
                into[++ziduanBack] = stateTable[u][1];
            }

            ziduan++;//7
            // Each action list is written as its length followed by its entries; a null list
            // writes only 0.
            for (int u = 0; u < actionLists.length; u++) {
                if (actionLists[u] == null) {
                    into[++ziduanBack] = 0;
                } else {
                    into[++ziduanBack] = actionLists[u].length;
                    for (int k = 0; k < actionLists[u].length; k++) {
                        into[++ziduanBack] = actionLists[u][k];
                    }
                }
            }

            ziduan = 9;//9
            // The last two actors are not saved, and each other actor takes seven ints. The two
            // booleans are inverted on write: reverse and dead are stored as 0 when true and 1
            // when false.
            for (int u = 0; u < actors.length - 2; u++) {
                into[++ziduanBack] = actors[u].state;
                into[++ziduanBack] = actors[u].posX / 8;
                into[++ziduanBack] = actors[u].posY / 8;
                into[++ziduanBack] = actors[u].dir;
                into[++ziduanBack] = actors[u].pathIndex;
                if (actors[u].reverse) {
                    into[++ziduanBack] = 0;
                } else {
                    into[++ziduanBack] = 1;
                }
                if (actors[u].dead) {
                    into[++ziduanBack] = 0;
                } else {
                    into[++ziduanBack] = 1;
                }
            }

            ziduan++;//10
            // Index 0 receives the total length, counting that slot itself. For example, if the
            // last write went to index 100, ziduanBack becomes 101 and saveData holds indexes
            // 0..100.
            into[0] = ++ziduanBack;
            saveData = new int[ziduanBack];
            for (int k = 0; k < ziduanBack; k++) {
                saveData[k] = into[k];
            }
            into = null;
            // The record name is the fixed prefix followed by the slot number 0..2.
            XConnection.writeRecord(XConnection.intsToBytes(saveData), "ciLing_" + cameraY);
            ziduan++;//11
            // Storing a non-zero length here marks the slot as used for the load branch of
            // onKeyOption.
            levelIndexes[cameraY] = saveData[0];
            // The title joins the slot number counted from 1 with the case text chosen by the
            // saved level.
            textTable[cameraY][0] = "回忆" + (cameraY + 1) + ":" + GameTextTable.caseTexts[saveData[1]];
            // Each time field is printed as two digits using /10 and %10. For example, hour 9 and
            // minute 5 appear as 09-05.
            textTable[cameraY][1] = (saveData[2] / 10) + "" + (saveData[2] % 10) + "-" + (saveData[3] / 10) + ""
                    + (saveData[3] % 10) + "-" + (saveData[4] / 10) + "" + (saveData[4] % 10) + "-" + (saveData[5] / 10)
                    + "" + (saveData[5] % 10) + "-" + (saveData[6] / 10) + "" + (saveData[6] % 10) + "-" + (saveData[7] / 10)
                    + "" + (saveData[7] % 10);
            // saveData only carries the values into the record and the labels, so it is dropped
            // once both are written.
            saveData = null;
        } catch (Exception e) {
            // A failure is only logged with the section counter and is not rethrown, so callers
            // cannot tell that a save failed.
            System.out.println("writeRmsValueErro=" + ziduan);
        }
    }

    /**
     * Key code -7 returns to pageMode, and the pairs -4/KEY_NUM6 and -3/KEY_NUM4 set cheatIndex to
     * 5 or -5; all other keys are ignored.
     */
    void onCharKey(int keyCode) {
        switch (keyCode) {
            case -7:
                if (lastKey != autoStart) {

                } else {

                }
                setMode(pageMode);
                return;
            case -4:
            case 54:
                cheatIndex = 5;
                return;
            case -3:
            case 52:
                cheatIndex = -5;
                return;
        }
    }

    /**
     * On the slot screen, the vertical pairs cycle cameraY over slots 0..2, and confirm loads the
     * slot when pageMode is 0 or saves into it otherwise.
     */
    void onKeyOption(int keyCode) {
        // Keys are ignored while the save animation started below is running.
        if (animating) {
            return;
        }
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                if (pageMode == 0) {
                    // An empty slot has length 0 and cannot be loaded, so confirm does nothing.
                    if (levelIndexes[cameraY] == 0) {
                        break;
                    }
                    firstRun = false;
                    activeButton = null;
                    // The banner text steps through elseTexts in order and wraps to the first
                    // entry after the last, so each load shows the next entry.
                    activeButton = new TextPanel(GameTextTable.elseTexts[nameIndex], font,
                            screenWidth - 4, 0);
                    ++nameIndex;
                    if (nameIndex >= GameTextTable.elseTexts.length) {
                        nameIndex = 0;
                    }
                    redraw = true;
                    fastMode = false;
                    setMode(6);
                    break;
                }
                // Outside pageMode 0, confirm saves into cameraY and starts the animation at frame
                // 0.
                saveGame();
                animating = true;
                animFrame2 = 0;
                break;
            case -2:
            case 56:
                // Wraps 2 to 0; the opposite pair wraps 0 to 2.
                ++cameraY;
                if (cameraY >= 3) {
                    cameraY = 0;
                }
                break;
            case -1:
            case 50:
                --cameraY;
                if (cameraY < 0) {
                    cameraY = 2;
                }
                break;
            case -7:
                setMode(pageMode);
                break;
            default:
                break;
        }
    }

    /**
     * Cycles baseLimit over itemIds with wrap-around in both directions and resets repeatDelay to
     * 500 after each step. The vertical pairs only set loadStep to -4 or 4.
     */
    void onKeyLeftRight(int keyCode) {
        switch (keyCode) {
            case -7:
                setMode(pageMode);
                break;
            case -2:
            case 56:
                loadStep = -4;
                break;
            case -1:
            case 50:
                loadStep = 4;
                break;
            case -3:
            case 52:
                --baseLimit;
                if (baseLimit < 0) {
                    baseLimit = itemIds.length - 1;
                }
                repeatDelay = 500;
                break;
            case -4:
            case 54:
                ++baseLimit;
                if (baseLimit >= itemIds.length) {
                    baseLimit = 0;
                }
                repeatDelay = 500;
                break;
            default:
                break;
        }
    }

    /**
     * Works like onKeyLeftRight, except that outside gameState 4 the list is heroFrames. Once
     * baseLimit is non-zero there, the vertical pairs move photoIndex instead of setting loadStep.
     */
    void onKeyCycle(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                break;
            case -7:
                setMode(pageMode);
                break;
            case -2:
            case 56:
                // photoIndex is clamped at both ends. For example, with 3 photos it stops at 2
                // instead of wrapping to 0.
                if (gameState != 4 && baseLimit != 0) {
                    ++photoIndex;
                    if (photoIndex >= photoIds.length) {
                        photoIndex = photoIds.length - 1;
                    }
                    break;
                }
                loadStep = -4;
                break;
            case -1:
            case 50:
                if (gameState != 4 && baseLimit != 0) {
                    --photoIndex;
                    if (photoIndex < 0) {
                        photoIndex = 0;
                    }
                    break;
                }
                loadStep = 4;
                break;
            case -3:
            case 52:
                --baseLimit;
                if (baseLimit < 0) {
                    if (gameState == 4) {
                        baseLimit = itemIds.length - 1;
                    } else {
                        baseLimit = heroFrames.length - 1;
                    }
                }
                repeatDelay = 500;
                // Each new entry starts from its first photo.
                photoIndex = 0;
                break;
            case -4:
            case 54:
                ++baseLimit;
                if (gameState == 4) {
                    if (baseLimit >= itemIds.length) {
                        baseLimit = 0;
                    }
                } else if (baseLimit >= heroFrames.length) {
                    baseLimit = 0;
                }
                repeatDelay = 500;
                photoIndex = 0;
                break;
            default:
                break;
        }
    }

    void onGameKey(int keyCode) {
        if (delayTicks != 0) {
            return;
        }
        // In fastMode, column 6 of the current group row decides which keys pass. Type 2 handles
        // -7 and the vertical pairs only when cancelFlag is set and then always returns. Types 6,
        // 7 and 8 let only -5 or KEY_NUM5 fall through, type 9 lets only KEY_NUM0 fall through,
        // and any other type swallows every key.
        if (fastMode) {
            if (groupTable[currentRow][6] == 2) {
                if (cancelFlag) {
                    if (keyCode == -7) {
                        setMode(7);
                    } else if (keyCode == -1 || keyCode == 50) {
                        enemyBuf = 6;
                    } else if (keyCode == -2 || keyCode == 56) {
                        enemyBuf = -4;
                    }
                }
                return;
            } else if (groupTable[currentRow][6] != 6 && groupTable[currentRow][6] != 7
                    && groupTable[currentRow][6] != 8) {
                if (groupTable[currentRow][6] != 9) {
                    return;
                } else if (keyCode != 48) {
                    return;
                }
            } else if (keyCode != -5 && keyCode != 53) {
                return;
            }
        }
        // During firstRun only -7 and the vertical pairs act, and the vertical pairs set enemyBuf
        // to 6 or -4.
        if (firstRun) {
            if (keyCode == -7 && canEscape) {
                exiting = true;
                setMode(7);
            }
            switch (keyCode) {
                default:
                    break;
                case -1:
                case 50:
                    enemyBuf = 6;
                    break;
                case -2:
                case 56:
                    enemyBuf = -4;
                    break;
                case -7:
                    exiting = true;
                    setMode(7);
                    break;
            }
            return;
        }
        // Normal play keys are handled only when both position pairs match; otherwise the key is
        // dropped.
        if (bombs == lastX && cameraY2 == lastY) {
            switch (keyCode) {
                default:
                    // Any key not listed below, including the arrow codes, is passed to the first
                    // hero as a direction.
                    heroes[0].setDirection(keyCode);
                    break;
                case -6:
                    lastSelection = 0;
                    gameState = 8;
                    break;
                case 42:
                    break;
                case -7:
                    // Shows the dialog text chosen by row 6 of indexTable at column cheatCode.
                    int lishi = indexTable[6][cheatCode];
                    showMessage(dialogTexts[lishi], 1, 17, true);
                    break;
                case 55:
                    // KEY_NUM7 opens menu 4 with choice 2, but only while XConnection.dirty is
                    // set.
                    if (XConnection.dirty) {
                        choice = 2;
                        openMenu(true, 4);
                    }
                    break;
            }
            return;
        }
    }

    /**
     * Looks up the pressed code in row 0 of indexTable and, for each matching column, uses
     * extraSlots to decide which dialog to load. Negative codes are ignored.
     */
    void selectItem(int keyCode) {
        int number2;
        if (keyCode < 0) {
            return;
        }
        for (byte index = 0; index < indexTable[0].length; ++index) {
            if (keyCode != indexTable[0][index]) {
                continue;
            }
            // A column already listed with flag 0 that is not eventId loads its blocked dialog
            // from row 7. A column listed with a set flag, or equal to eventId, is skipped.
            if (extraSlots != null) {
                number2 = 0;
                for (int index2 = 0; index2 < extraSlots[0].length; ++index2) {
                    if (index != extraSlots[0][index2]) {
                        continue;
                    }
                    if (extraSlots[1][index2] != 0 || eventId == extraSlots[0][index2]) {
                        number2 = 1;
                    } else {
                        loadDialog(indexTable[7][index]);
                        return;
                    }
                    break;
                }
                if (number2 != 0) {
                    continue;
                }
                // A column that is not listed yet opens its row 6 dialog when it has no
                // prerequisite (row 1 is -1) or its prerequisite is listed with flag 1. hoverIndex
                // then holds that column.
                for (int index2 = 0; index2 < extraSlots[0].length; ++index2) {
                    if (indexTable[1][index] != -1
                            && (indexTable[1][index] != extraSlots[0][index2] || extraSlots[1][index2] != 1)) {
                        continue;
                    }
                    loadDialog(indexTable[6][index]);
                    hoverIndex = index;
                    return;
                }
                continue;
            }
            // 第一次选取：没有前置条件时新建记录表
            if (indexTable[1][index] == -1) {
                // The new table lists only this column, with flag 0. The banner shows the row 5
                // text, and repeatDelay restarts at 500.
                extraSlots = new int[2][1];
                extraSlots[0][0] = index;
                loadDialog(indexTable[6][index]);
                hoverIndex = 0;
                banner = new TextPanel(dialogTexts[indexTable[5][index]], font, 140, 0);
                repeatDelay = 500;
                return;
            }
        }
    }

    /**
     * Finds a column whose row 2 code matches and that is listed in extraSlots with flag 0. It
     * then requires either no item (row 3 is -1) or the row 3 id present in bgTiles. The first
     * column that passes loads its row 8 dialog and sets eventId, which selectItem later treats as
     * handled.
     */
    void onInteract(int keyCode) {
        if (extraSlots != null) {
            for (int index = 0; index < indexTable[2].length; ++index) {
                if (keyCode != indexTable[2][index]) {
                    continue;
                }
                for (int index2 = 0; index2 < extraSlots[0].length; ++index2) {
                    if (extraSlots[0][index2] != index || extraSlots[1][index2] != 0) {
                        continue;
                    }
                    for (int index3 = 0; index3 < bgTiles[0].length; ++index3) {
                        if (indexTable[3][index] != -1 && bgTiles[0][index3] != indexTable[3][index]) {
                            continue;
                        }
                        loadDialog(indexTable[8][index]);
                        eventId = index;
                        return;
                    }
                }
            }
        }
    }

    void onKeyScreen(int keyCode) {
        // Keys are ignored while comboCount is non-zero, which covers the slide-in after a new
        // panel.
        if (comboCount != 0) {
            return;
        }
        // Cursor 6 closes the screen on any key.
        if (cursor == 6) {
            gameState = 7;
        } else if (cursor == 4) {
            switch (keyCode) {
                default:
                    break;
                case -4:
                case 54:
                    ++mode;
                    if (mode > 2) {
                        mode = 0;
                    }
                    break;
                case -3:
                case 52:
                    --mode;
                    if (mode < 0) {
                        mode = 2;
                    }
                    break;
                case -7:
                    // Key -7 closes the screen only when exitFlag is set or the third option (mode
                    // 2) is chosen.
                    if (!exitFlag && mode != 2) {
                        break;
                    }
                    gameState = 7;
                    break;
                case -5:
                case 53:
                    // Confirm on options 0 and 1 opens the target list for the first hero's item
                    // category; otherwise it closes the screen like -7.
                    if (!exitFlag && mode != 2) {
                        openTargetList(heroes[0].role.itemCategory);
                        break;
                    }
                    gameState = 7;
                    break;
            }
        } else if (cursor == 100) {
            switch (keyCode) {
                default:
                    break;
                case -6:
                case -5:
                case 53:
                    // Confirm leaves cursor 100 by switching to cursor 0 and setting exitFlag.
                    cursor = 0;
                    exitFlag = true;
                    break;
                case -3:
                case 52:
                    --mode;
                    if (mode < 0) {
                        mode = 1;
                    }
                    break;
                case -4:
                case 54:
                    ++mode;
                    if (mode > 1) {
                        mode = 0;
                    }
                    break;
            }
        } else {
            // Default paging reacts only to confirm, -7 and the -2/KEY_NUM8 pair, and only after
            // the scroll has settled, that is, when bombCount equals dropCount.
            if ((keyCode != -5 && keyCode != 53 && keyCode != -7 && keyCode != -2 && keyCode != 56)
                    || bombCount != dropCount) {
                return;
            }
            // 翻到下一页对话，全部说完后结束或进入下一步
            ++frameCount2;
            // A panel is finished once frameCount2 + 1 reaches lineCount, meaning its last
            // two-line window is showing. For example, with lineCount 5 it ends at frameCount2 4.
            if (frameCount2 + 2 - 1 >= headSprites[headSlot].lineCount) {
                if (++headSlot >= headSprites.length) {
                    // After the last panel, headSlot is stepped back so it stays a valid index.
                    // fastMode then ends the scene or opens the group's follow-up menu, while
                    // normal mode runs the pending event.
                    --headSlot;
                    if (fastMode) {
                        gameState = 7;
                        if (groupTable[currentRow][12] == -1) {
                            endScene();
                        } else {
                            openMenu(true, groupTable[currentRow][12]);
                        }
                    } else {
                        runEvent(eventId);
                        gameState = 7;
                    }
                } else {
                    frameCount2 = 0;
                    // A new panel starts at its first line, offset by one screen width, with both
                    // scroll values at 6.
                    comboCount = -screenWidth;
                    dropCount = 6;
                    bombCount = 6;
                }
            } else {
                // Otherwise the scroll moves up one line height, so bombCount no longer equals
                // dropCount and further page keys are ignored until the two match again.
                bombCount -= 1 * headHeight;
            }
        }
    }

    /**
     * With listType true, the menu uses the given layerTable row and four categories (attack,
     * skill, item, shop). With false it uses the fixed id 100 and adds a fifth category, flee. It
     * draws at once, and delayTicks 9 then keeps onGameKey from reacting.
     */
    void openMenu(boolean listType, int pendingEventId) {
        gameFlag = listType;
        if (gameFlag) {
            this.flashTimer = pendingEventId;
            dataShorts = layerTable[this.flashTimer];
            categoryNames = new String[]{"攻击", "技能", "道具", "商店"};
        } else {
            this.flashTimer = 100;
            categoryNames = new String[]{"攻击", "技能", "道具", "商店", "逃跑"};
        }
        drawState(offscreenGraphics, gameState);
        delayTicks = 9;
    }

    void openTargetList(int itemIndex) {
        gameState = 11;
        if (mode == 0) {
            // Mode 0 fills only row 0 and leaves row 1 null, so counts must not be read in this
            // mode.
            filteredList = new short[2][];
            filteredList[0] = animTable[itemIndex];
        } else if (bgTiles == null) {
            filteredList = (short[][]) null;
        } else {
            // 只列出已拥有且属于该类的物品及其数量
            int number = 0;
            // The first pass counts matches to size the arrays, and the second pass fills them in
            // bgTiles order. For example, owned ids 3, 7 and 9 with row ids 9 and 3 give the list
            // 3, 9.
            for (int index = 0; index < bgTiles[0].length; ++index) {
                for (int index2 = 0; index2 < animTable[itemIndex].length; ++index2) {
                    if (bgTiles[0][index] != animTable[itemIndex][index2]) {
                        continue;
                    }
                    ++number;
                    break;
                }
            }
            if (number == 0) {
                filteredList = (short[][]) null;
            } else {
                filteredList = new short[2][number];
                int index = 0;
                for (int index3 = 0; index3 < bgTiles[0].length; ++index3) {
                    for (int index4 = 0; index4 < animTable[itemIndex].length; ++index4) {
                        if (bgTiles[0][index3] != animTable[itemIndex][index4]) {
                            continue;
                        }
                        filteredList[0][index] = bgTiles[0][index3];
                        filteredList[1][index++] = bgTiles[1][index3];
                        break;
                    }
                }
            }
        }
        this.frameCount = 0;
        // The cursor moves to the first entry, or to -1 when nothing is listed.
        if (filteredList == null) {
            moveCursorTo(-1, 150);
        } else {
            moveCursorTo(filteredList[0][this.frameCount], 150);
        }
    }

    void onKeyList(int keyCode) {
        switch (keyCode) {
            case -7:
                this.frameCount = 0;
                // The effect of -7 depends on charsPerFrame: 7 loads the first hero's next dialog
                // and sets exitFlag, 10 sets gameState to 10, and any other value only resets the
                // cursor.
                if (charsPerFrame == 7) {
                    loadDialog(heroes[0].role.dialogId + 1);
                    exitFlag = true;
                    break;
                } else if (charsPerFrame == 10) {
                    gameState = charsPerFrame;
                    break;
                } else {
                    break;
                }
            case -6:
            case -5:
            case 53:
                if (filteredList != null) {
                    if (mode == 0) {
                        // In mode 0, ids 17 to 22 are stored in cursorFrame for a later choice,
                        // and every other id is used at once.
                        if (filteredList[0][frameCount] <= 16 || filteredList[0][frameCount] >= 23) {
                            useItem(filteredList[0][frameCount], 1);
                            break;
                        } else {
                            cursorFrame = filteredList[0][frameCount];
                            break;
                        }
                    } else if (filteredList[1][frameCount] > 0) {
                        useSkill(filteredList[0][frameCount], 1);
                        filteredList[1][frameCount]--;
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            case -4:
            case 54:
                if (filteredList != null) {
                    // The horizontal pairs step by one and the vertical pairs by ten, and a step
                    // past either end is undone. For example, with 12 entries at index 5 a +10
                    // step is ignored.
                    ++this.frameCount;
                    if (this.frameCount >= filteredList[0].length) {
                        --this.frameCount;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.frameCount], 150);
                        break;
                    }
                } else {
                    break;
                }
            case -3:
            case 52:
                if (filteredList != null) {
                    --this.frameCount;
                    if (this.frameCount < 0) {
                        ++this.frameCount;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.frameCount], 150);
                        break;
                    }
                } else {
                    break;
                }
            case -2:
            case 56:
                if (filteredList != null) {
                    this.frameCount += 10;
                    if (this.frameCount >= filteredList[0].length) {
                        this.frameCount -= 10;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.frameCount], 150);
                        break;
                    }
                } else {
                    break;
                }
            case -1:
            case 50:
                if (filteredList != null) {
                    this.frameCount -= 10;
                    if (this.frameCount < 0) {
                        this.frameCount += 10;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.frameCount], 150);
                        break;
                    }
                } else {
                    break;
                }
        }
    }

    void onKeyCommand(int keyCode) {
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                // Confirm sets gameState 10. When a command list exists, it takes the chosen id
                // into chainCount and clears the target and the flags.
                gameState = 10;
                if (dataGrid != null) {
                    canDefend = true;
                    chainCount = dataGrid[0][frameCount];
                    chainTimer = 0;
                    finishing = false;
                    defendDone = false;
                    // Column 0 of bonusTable gives the target type. Type 3 acts at once. Type 4
                    // acts at once when column 1 is 3 or 4, and otherwise only when exactly one
                    // fighter is alive, which then becomes the target in chainTimer.
                    if (bonusTable[chainCount][0] < 5) {
                        if (bonusTable[chainCount][0] == 3) {
                            defendDone = true;
                            useSkill(chainCount, 0);
                            battleEnded = true;
                            break;
                        } else if (bonusTable[chainCount][0] == 4) {
                            // 统计存活的对象，只剩一个时自动选中它
                            int lastAlive = 0;
                            int number = 0;
                            int n = 0;
                            // Counts fighters with hp above 0 among the first playerCount. For
                            // example, hp values 0, 12 and 0 give one fighter alive, at index 1.
                            while (n < playerCount) {
                                if (fighters[n].hp > 0) {
                                    ++number;
                                    lastAlive = n;
                                }
                                ++n;
                            }
                            if (bonusTable[chainCount][1] != 3 && bonusTable[chainCount][1] != 4) {
                                if (number == 1) {
                                    chainTimer = lastAlive;
                                    defendDone = true;
                                    useSkill(chainCount, 0);
                                    battleEnded = true;
                                }
                                break;
                            } else {
                                defendDone = true;
                                useSkill(chainCount, 0);
                                battleEnded = true;
                                break;
                            }
                        }
                    }
                }
                break;
            case -7:
                gameState = 10;
                break;
            case -4:
            // Uses the same 1 and 10 steps as onKeyList; with no command list, the cursor moves to
            // -1.
            case 54:
                if (dataGrid != null) {
                    ++this.frameCount;
                    if (this.frameCount >= dataGrid[0].length) {
                        --this.frameCount;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.frameCount], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
            case -3:
            case 52:
                if (dataGrid != null) {
                    --this.frameCount;
                    if (this.frameCount < 0) {
                        ++this.frameCount;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.frameCount], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
            case -2:
            case 56:
                if (dataGrid != null) {
                    this.frameCount += 10;
                    if (this.frameCount >= dataGrid[0].length) {
                        this.frameCount -= 10;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.frameCount], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
            case -1:
            case 50:
                if (dataGrid != null) {
                    this.frameCount -= 10;
                    if (this.frameCount < 0) {
                        this.frameCount += 10;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.frameCount], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
        }
    }

    /**
     * Only -6 acts: arrowFrame records whether gameState was 13 before setMode(0).
     */
    void onKeyReturn(int keyCode) {
        if (keyCode == -6) {
            if (gameState == 13) {
                arrowFrame = 1;
            } else {
                arrowFrame = 0;
            }
            setMode(0);
        }
    }

}
