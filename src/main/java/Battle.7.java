/*
 * Draws several screens of a game canvas: an item grid with a scrolling description box (drawHud,
 * drawSellPanel), the battle screen with fighter portraits, a status bar and command menus
 * (drawBattle), and simple text and picture screens. All of them share the mutable layout fields
 * panelX, panelY, panelWidth, panelHeight and rowHeight, and each routine overwrites them step by
 * step. Helpers such as drawPanelFrame and drawCornerFrame must therefore run in the order shown,
 * or later coordinates are wrong. Scroll offsets bossStage and fxCount persist between calls, so
 * each repaint moves scrolling text by two pixels. Layouts branch on exact screen sizes, with
 * special cases for 240 wide, 176 wide and 208 high.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Battle extends Canvas implements Runnable {
    int[] colors;
    String[][] textRows;
    /**
     * Layout scratch fields (panelX through rowHeight) are reassigned inside every draw method, so
     * their values only mean something in the middle of a call.
     */
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int rowHeight;
    /**
     * Pixel buffer for DirectGraphics.drawPixels in the 4444 ARGB format; it is blitted in strips
     * of screenWidth - 6 by fontHeight, so it must hold at least that many entries.
     */
    static short[] pixels;
    /**
     * Int ARGB buffer with the same strip shape, used by Graphics.drawRGB when XConnection.isNokia
     * is false.
     */
    int[] rgbPixels;
    int stateValue;
    final int scrollStep;
    /**
     * Current y of the scrolling description text; it is kept between frames so the scroll
     * continues from where it stopped.
     */
    int bossStage;
    TextBlock hoverButton;
    Image background;
    int mode;
    final int fontHeight;
    short[][] filteredList;
    int fxCount;
    /**
     * Text shown in the battle status bar; when it is wider than the screen, it scrolls using
     * fxCount.
     */
    String statusText;
    Image charImage;
    TextBlock bottomButton;
    boolean enemyTurn;
    boolean canSave;
    int selectedValue;
    int retryCount;
    int[][] damageValues2;
    String[] categoryNames;
    int[] cardCounts;
    /**
     * Cursor index into the item grids: column frameCount % 10, row frameCount / 10.
     */
    int frameCount;
    int[] activeIndexes;
    int chestCount;
    Image battleBackground;
    /**
     * Entries 0 to playerCount - 1 are drawn along the bottom, and entries playerCount to
     * playerCount + chestCount - 1 along the top.
     */
    Fighter[] fighters;
    /**
     * Marker positions indexed as [playerCount - 1][chestCount - 1][fighter index][0 for x, 1 for
     * y], so both counts must be at least 1.
     */
    int[][][][] hitAreas;
    int pageIndex;
    Actor[] actors;
    boolean defeatShown;
    final int logicDelay;
    boolean canDefend;
    boolean defendDone;
    int chainTimer;
    int activeFighter;
    int attackerIndex;
    int cooldown;
    int cursorRow;
    boolean coinFlag;
    SpriteSheet effectSprite;
    SpriteSheet bonusSprite;
    Image[] effectImages;
    int playerCount;
    boolean gameFlag;
    int charsPerFrame;
    int[][] dataGrid;
    boolean battleEnded;
    int loopCounter;
    int extraValue;
    int gold;
    /**
     * Animation counter: modulo colors.length it picks the highlight colour, and modulo 2 it
     * shifts pointer sprites by one pixel so they jiggle.
     */
    int animFrame3;
    static Font font;
    static DirectGraphics directGraphics;
    final int screenWidth;
    final int screenHeight;
    int choice;
    SpriteSheet iconSprites;

    /**
     * Each call paints a single frame, so the scroll advances once per repaint.
     */
    void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // drawPanelFrame leaves panelX centred and panelY at (screenHeight - 204) >> 1; all grid
        // coordinates below build on that.
        drawPanelFrame(g);
        // Grid of 4 rows by 10 columns with 16 pixel cells. Item i goes in column i % 10 and row i
        // / 10, so item 13 sits at panelX + 57, panelY + 42.
        int CELL = 16;
        if (screenHeight == 208) {
            panelY = panelY + 5;
        }
        int r = 0;
        while (r < 4) {
            int co = 0;
            while (co < 10) {
                iconSprites.paintFrame(g, panelX + 8 + co * CELL, (panelY+25) + r * CELL, 8);
                co++;
            }
            r++;
        }
        g.setColor(0);
        g.drawRect(panelX + 7, (panelY+24), 10 * CELL + 1, 4 * CELL + 1);
        // filteredList[0] holds what drawCard draws, and filteredList[1] holds the matching
        // numbers shown in mode 1. Both rows are read with the same index, so they must be the
        // same length.
        if (filteredList != null) {
            int i = 0;
            while (i < filteredList[0].length) {
                drawCard(g, panelX + i % 10 * CELL + 9, (panelY+26) + i / 10 * CELL, filteredList[0][i]);
                i++;
            }
            if (mode == 1) {
                int i2 = 0;
                while (i2 < filteredList[0].length) {
                    // Each step left by 5 pixels per character right-aligns the number in its
                    // cell. For example, ";12" has length 3, so it starts 9 pixels into the cell.
                    String p = ";" + filteredList[1][i2];
                    drawNumber(g, p, panelX + i2 % 10 * CELL + 24 - p.length() * 5, (panelY+34) + i2 / 10 * CELL, 0);
                    i2++;
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(colors[animFrame3 % colors.length]);
        // Two nested rectangles around cell frameCount, one pixel apart, make a two-pixel cursor
        // in the cycling colour.
        g.drawRect((panelX + frameCount % 10 * CELL + 7), ((panelY+24) + frameCount / 10 * CELL), CELL + 1, CELL + 1);
        g.drawRect((panelX + frameCount % 10 * CELL + 7 - 1), ((panelY+24) + frameCount / 10 * CELL) - 1, CELL + 3, CELL + 3);
        int itemH = this.scrollStep;
        // panelY is pushed down below the grid for the text box. On 240x320 it starts at 58 and
        // ends at 155, with a box 105 high.
        if (screenHeight == 208) {
            panelHeight = 78;
            panelY += 95;
        } else {
            panelHeight = 105;
            panelY += 97;
        }
        panelWidth = 158;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3811099);
        g.fillRoundRect(panelX + 9, panelY, panelWidth, panelHeight, 10, 10);
        // Text that fits stays at the top; longer text scrolls upwards and wraps around.
        if (hoverButton.lines * itemH + 4 <= panelHeight) {
            bossStage = panelY + 2;
        } else {
            bossStage -= 2;
            if (bossStage < panelY - hoverButton.lines * itemH) {
                bossStage = panelY + panelHeight;
            } else if (bossStage > panelY + panelHeight) {
                bossStage = panelY + panelHeight;
            }
        }
        // The clip keeps the scrolling text inside the rounded box, with a 2 pixel margin top and
        // bottom.
        g.setClip(0, panelY + 2, screenWidth, panelHeight - 4);
        hoverButton.drawContent(g, panelX + 13, bossStage, itemH, panelY, panelHeight);
        // drawCornerFrame resets the panel fields to the outer 176 wide frame, so the heading code
        // below uses that panelX and panelY rather than the text box.
        drawCornerFrame(g);
        g.setColor(255);
        // Only the 240x320 layout draws the heading and the gold amount as two separate lines at
        // fixed y 10 and 30. Other sizes put them on one line, anchored bottom-left (36) at panelY
        // + 23.
        if (screenWidth == 240 && screenHeight == 320) {
            if (charsPerFrame == 10) {
                effectSprite.paintFrame(g, panelX + 20, panelY + 5, 9);
            } else {
                iconSprites.paintFrame(g, panelX + 20, panelY + 5, 47);
            }
            if (mode == 0) {
                g.drawString("【购买物品】", panelX, 10, 0);
                g.drawString("拥有金钱:" + gold, panelX, 30, 0);
            } else {
                g.drawString("【卖出物品】", panelX, 10, 0);
                g.drawString("拥有金钱:" + gold, panelX, 30, 0);
            }
        } else {
            if (mode == 0) {
                g.drawString("【购买】  金钱:" + gold, panelX + 6, panelY + 23, 36);
            } else {
                g.drawString("【出售】  金钱:" + gold, panelX + 6, panelY + 23, 36);
            }
        }
        // Icon frames 16 and 19 are painted at the bottom-right and bottom-left corners. Other
        // screens repeat this pattern.
        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        iconSprites.paintFrame(g, 4, screenHeight - 4, 19);
    }

    /**
     * Paints the battle scene in layers: background, fighters, the top and bottom info panels,
     * then, when the conditions at the status-bar step hold, the status bar and a command menu.
     * Any exception is caught and only logged, so a failed frame is left partly drawn.
     */
    void drawBattle(Graphics g) {
        // Progress marker printed when drawing fails.
        int step = 0;
        try {
            if (battleBackground != null) {
                if (screenWidth == 240) {
                    if (battleBackground.getWidth() == 120) {
                        // The image is centred vertically in the area below the 48 pixel top
                        // panel. For example, with screen height 320 and image height 200: 48 +
                        // 136 - 100 = 84.
                        g.drawImage(battleBackground, 0, 48 + (screenHeight - 48) / 2 - battleBackground.getHeight() / 2, 0);
                        drawPartImage(g, battleBackground, screenWidth, 48 + (screenHeight - 48) / 2 - battleBackground.getHeight() / 2, 0, 0, 120, battleBackground.getHeight(), 2);
                    } else {
                        g.drawImage(battleBackground, screenWidth >> 1, 48 + (screenHeight - 48) / 2, 3);
                    }
                } else {
                    g.drawImage(battleBackground, 0, 22, 0);
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            step = 1;
            // ban becomes true as soon as any of the first playerCount fighters has moveProgress
            // equal to logicDelay. Only then can the status bar and menus be drawn.
            boolean ban = false;
            int n = 0;
            while (n < playerCount) {
                if (fighters[n].moveProgress == logicDelay) {
                    ban = true;
                    break;
                }
                n++;
            }
            if (screenWidth == 240) {
                panelHeight = 48;
                int p = 0;
                // Fighters are rendered in the order listed in activeIndexes, so later entries
                // overlap earlier ones.
                while (p < activeIndexes.length) {
                    fighters[activeIndexes[p]].render(g);
                    // A pointer is drawn above the attacker's hitAreas position, jiggling by
                    // animFrame3 % 2, while canSave is set and the battle has not ended.
                    if (canSave && activeIndexes[p] == attackerIndex && !battleEnded) {
                        effectSprite.paintFrame(g,
                            hitAreas[playerCount - 1][chestCount - 1][attackerIndex][0] + 20 + animFrame3 % 2,
                            hitAreas[playerCount - 1][chestCount - 1][attackerIndex][1] - 30, 10);
                    }
                    p++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                drawBorderBox(g, 0, 0, screenWidth, panelHeight, true);
                // The top panel is split into chestCount equal slots. With width 240 and
                // chestCount 3 the slots are 75 wide, so portraits land at x 3, 78 and 153.
                rowHeight = (screenWidth - 14) / chestCount;
                // The chestCount check also guards the division result. With one entry, fixed
                // positions are used instead of a slot offset.
                if (chestCount > 1) {
                    int q = 0;
                    while (q < chestCount) {
                        g.drawImage(effectImages[fighters[q + playerCount].shape], 3 + q * rowHeight, 3, 0);
                        q++;
                    }
                } else {
                    g.drawImage(effectImages[fighters[playerCount].shape], 3, 3, 0);
                }
                if (chestCount > 1) {
                    int q = 0;
                    while (q < chestCount) {
                        drawPlayerRow(g, fighters[q + playerCount], q * rowHeight + 35, 5);
                        q++;
                    }
                } else {
                    drawPlayerRow(g, fighters[playerCount], 60, 5);
                }
                // The bottom panel sits flush with the screen's lower edge and reuses the 48 pixel
                // height.
                panelY = screenHeight - panelHeight;
                if (playerCount < 3) {
                    panelWidth = screenWidth - 26;
                    drawBorderBox(g, 0, panelY, panelWidth, panelHeight, true);
                    effectSprite.paint(g, screenWidth - 52, panelY);
                    g.drawImage(effectImages[0], 0, screenHeight, 36);
                    // When choice is positive, a second portrait and row for fighters[1] are
                    // added, and fighters[0]'s row shifts left to x 48.
                    if (choice > 0) {
                        g.drawImage(effectImages[fighters[1].shape], 85, screenHeight, 36);
                        drawPlayerRow(g, fighters[0], 48, screenHeight - 44);
                        drawPlayerRow(g, fighters[1], 138, screenHeight - 44);
                    } else {
                        drawPlayerRow(g, fighters[0], 95, screenHeight - 44);
                    }
                } else {
                    drawBorderBox(g, 0, panelY, screenWidth, panelHeight, true);
                    // Three columns of (240 - 8) / 3 = 77 pixels. Portraits are anchored
                    // bottom-centre (33) at x 42, 119 and 196.
                    rowHeight = (screenWidth - 8) / 3;
                    int q = 0;
                    while (q < playerCount) {
                        g.drawImage(effectImages[fighters[q].shape], 4 + rowHeight * q + rowHeight / 2, screenHeight - 4, 33);
                        q++;
                    }
                    q = 0;
                    while (q < playerCount) {
                        drawPlayerRow(g, fighters[q], 4 + rowHeight * q + rowHeight / 2 - 25, screenHeight - 40);
                        q++;
                    }
                }
            } else {
                // The other layouts use a 38 pixel top panel and clip portraits to its inside so
                // they do not cover the border.
                panelHeight = 38;
                int o = 0;
                while (o < activeIndexes.length) {
                    fighters[activeIndexes[o]].render(g);
                    if (canSave && activeIndexes[o] == attackerIndex && !battleEnded) {
                        effectSprite.paintFrame(g,
                            hitAreas[playerCount - 1][chestCount - 1][attackerIndex][0] + 20 + animFrame3 % 2,
                            hitAreas[playerCount - 1][chestCount - 1][attackerIndex][1] - 30, 10);
                    }
                    o++;
                }
                drawBorderBox(g, 0, 0, screenWidth, panelHeight, true);
                rowHeight = (screenWidth - 14) / chestCount;
                g.setClip(3, 3, screenWidth - 6, panelHeight - 6);
                if (chestCount > 1) {
                    int m = 0;
                    while (m < chestCount) {
                        g.drawImage(effectImages[fighters[m + playerCount].shape], 3 + m * rowHeight, 3, 0);
                        m++;
                    }
                } else {
                    g.drawImage(effectImages[fighters[playerCount].shape], 3, 3, 0);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (chestCount > 1) {
                    int m = 0;
                    while (m < chestCount) {
                        drawPlayerRow(g, fighters[m + playerCount], 3 + m * rowHeight + rowHeight / 2 - 25, 15);
                        m++;
                    }
                } else {
                    drawPlayerRow(g, fighters[playerCount], 60, 15);
                }
                panelY = screenHeight - panelHeight;
                drawBorderBox(g, 0, panelY, screenWidth, panelHeight, true);
                // Bottom columns split the width by playerCount. Each portrait is clipped to its
                // own column so it cannot spill into a neighbour.
                rowHeight = (screenWidth - 6) / playerCount;
                int m = 0;
                while (m < playerCount) {
                    g.setClip(3 + m * rowHeight, 0, rowHeight, screenHeight);
                    if (playerCount == 3) {
                        g.drawImage(effectImages[fighters[m].shape], 3 + m * rowHeight + rowHeight / 2, screenHeight - 3, 33);
                    } else {
                        g.drawImage(effectImages[fighters[m].shape], 3 + m * rowHeight, screenHeight - 3, 36);
                    }
                    m++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (playerCount == 1) {
                    drawPlayerRow(g, fighters[0], 85, screenHeight - 33);
                } else {
                    m = 0;
                    while (m < playerCount) {
                        drawPlayerRow(g, fighters[m], 3 + m * rowHeight + rowHeight / 2 - 25, screenHeight - 33);
                        m++;
                    }
                }
            }
            step = 2;
            // Menus only appear while ban is true and coinFlag, defeatShown and battleEnded are
            // all false. canSave and canDefend each return early with only their pointer.
            if (!coinFlag && !defeatShown && ban && !battleEnded) {
                if (canSave) {
                    step = 31;
                    if (!battleEnded) {
                        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
                    }
                    return;
                }
                if (canDefend) {
                    step = 32;
                    if (!defendDone) {
                        // This pointer sits 20 pixels left of the chainTimer fighter's hitAreas
                        // position, whereas the attacker pointer sits 20 pixels to the right.
                        effectSprite.paintFrame(g,
                            hitAreas[playerCount - 1][chestCount - 1][chainTimer][0] - 20 - animFrame3 % 2,
                            hitAreas[playerCount - 1][chestCount - 1][chainTimer][1] - 30, 5);
                        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
                    }
                    return;
                }
                step = 33;
                // On 240 wide screens without XConnection.gameOver, the bar goes just under the
                // top panel. Otherwise it covers the top of the screen.
                panelY = panelHeight;
                if (screenWidth != 240 || XConnection.gameOver) {
                    panelY = 0;
                }
                int barHeight = 22;
                g.setColor(9472631);
                g.fillRect(0, panelY, screenWidth, barHeight);
                g.setColor(15649894);
                g.drawRect(0, panelY, screenWidth - 1, barHeight);
                g.setClip(2, panelY, screenWidth - 4, barHeight);
                g.setColor(16777215);
                int textW = font.stringWidth(statusText);
                // Text that fits is centred using anchor 17 (horizontal centre, top).
                if (textW <= screenWidth) {
                    g.drawString(statusText, screenWidth >> 1, panelY + 2, 17);
                } else {
                    // Status text wider than the screen scrolls to the left.
                    if (fxCount > -textW) {
                        fxCount -= 2;
                    }
                    // Once the text has fully left the left edge, it restarts at screenWidth - 20.
                    // For example, a 300 pixel text on a 240 wide screen runs from x 220 down to
                    // -300.
                    if (fxCount <= -textW) {
                        fxCount = screenWidth - 20;
                    }
                    g.drawString(statusText, fxCount, panelY + 2, 0);
                }
                step = 331;
                rowHeight = 20;
                if (enemyTurn) {
                    step = 332;
                    panelWidth = 110;
                    // Shift binds looser than minus, so this is (screenWidth - panelWidth) >> 1.
                    // On a 240 wide screen that gives 65.
                    panelX = screenWidth - panelWidth >> 1;
                    if (screenWidth == 240 && !XConnection.gameOver) {
                        // One 20 pixel row per entry of cardCounts for the active fighter's shape,
                        // plus 37 for padding and the header bar. Three entries give 97, centred
                        // at y 111 on a 320 high screen.
                        panelHeight = cardCounts[fighters[activeFighter].shape] * rowHeight + 10 + 27;
                        panelY = screenHeight - panelHeight >> 1;
                    } else {
                        // This uses the previous panelHeight (the 38 or 48 pixel bottom panel)
                        // before the next line replaces it. The menu is therefore centred in the
                        // space between the status bar and the bottom panel, so these two lines
                        // must stay in this order.
                        panelY = (screenHeight - panelHeight - 22 - cardCounts[fighters[activeFighter].shape] * rowHeight - 10) / 2 + 22;
                        panelHeight = cardCounts[fighters[activeFighter].shape] * rowHeight + 10;
                    }
                    g.setClip(panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6);
                    if (screenWidth != 240 || XConnection.gameOver) {
                        if (XConnection.isNokia) {
                            directGraphics = DirectUtils.getDirectGraphics(g);
                            int k = panelY + 3;
                            // The translucent backdrop is blitted in strips fontHeight tall,
                            // starting at x 3. The clip set above trims the strips to the menu
                            // box.
                            while (k < panelY - 3 + panelHeight) {
                                directGraphics.drawPixels(pixels, true, 0, screenWidth - 6, 3, k, screenWidth - 6, fontHeight, 0, 4444);
                                k = k + fontHeight;
                            }
                        } else {
                            int k = panelY + 3;
                            while (k < panelY - 3 + panelHeight) {
                                g.drawRGB(rgbPixels, 0, screenWidth - 6, 3, k, screenWidth - 6, fontHeight, true);
                                k = k + fontHeight;
                            }
                        }
                    } else {
                        if (background == null) {
                            g.setColor(9330500);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                        } else {
                            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int r = 0;
                    // Each row paints the bonusSprite frame given by damageValues2 for the
                    // fighter's shape. That table row must have at least cardCounts[shape]
                    // entries.
                    while (r < cardCounts[fighters[activeFighter].shape]) {
                        bonusSprite.paintFrame(g, screenWidth / 2, panelY + 15 + r * rowHeight,
                            damageValues2[fighters[activeFighter].shape][r]);
                        r++;
                    }
                    if (screenWidth == 240 && !XConnection.gameOver) {
                        drawHeaderBar(g, panelX, panelY + panelHeight - 28, panelWidth);
                        effectSprite.paintFrame(g, panelX + 4, panelY + panelHeight - 4, 6);
                        effectSprite.paintFrame(g, panelX + panelWidth - 4, panelY + panelHeight - 4, 7);
                    }
                    // Selection pointer on row cursorRow, 26 pixels left of centre.
                    effectSprite.paintFrame(g,
                        screenWidth / 2 - 26 - animFrame3 % 2, panelY + 16 + cursorRow * rowHeight, 5);
                    drawPanel(g, panelX, panelY, panelWidth, panelHeight, false);
                } else {
                    step = 333;
                    panelWidth = 90;
                    panelX = screenWidth - panelWidth >> 1;
                    if (screenWidth == 240 && !XConnection.gameOver) {
                        // The command menu has one 20 pixel row per categoryNames entry, plus 20
                        // for padding.
                        panelHeight = categoryNames.length * rowHeight + 20;
                        panelY = screenHeight - panelHeight >> 1;
                    } else {
                        panelY = (screenHeight - panelHeight - 22 - categoryNames.length * rowHeight - 20) / 2 + 22;
                        panelHeight = categoryNames.length * rowHeight + 20;
                    }
                    if (screenWidth == 240 && !XConnection.gameOver) {
                        drawPanel(g, panelX, panelY, panelWidth, panelHeight, true);
                    } else {
                        g.setClip(panelX, panelY, panelWidth, panelHeight);
                        if (XConnection.isNokia) {
                            directGraphics = DirectUtils.getDirectGraphics(g);
                            int k = panelY + 3;
                            while (k < panelY - 3 + panelHeight) {
                                directGraphics.drawPixels(pixels, true, 0, screenWidth - 6, 3, k, screenWidth - 6, fontHeight, 0, 4444);
                                k = k + fontHeight;
                            }
                        } else {
                            int k = panelY + 3;
                            while (k < panelY - 3 + panelHeight) {
                                g.drawRGB(rgbPixels, 0, screenWidth - 6, 3, k, screenWidth - 6, fontHeight, true);
                                k = k + fontHeight;
                            }
                        }
                        drawPanel(g, panelX, panelY, panelWidth, panelHeight, false);
                    }
                    // gameFlag switches the centred menu sprite between frames 4 and 12. It also
                    // moves the pointer's base offset from -30 to -40, stepped by cooldown rows.
                    if (gameFlag) {
                        effectSprite.paintFrame(g, screenWidth >> 1, panelY + (panelHeight >> 1), 4);
                        effectSprite.paintFrame(g,
                            screenWidth / 2 - 20 - animFrame3 % 2,
                            panelY + (panelHeight >> 1) - 30 + cooldown * rowHeight, 5);
                    } else {
                        effectSprite.paintFrame(g, screenWidth >> 1, panelY + (panelHeight >> 1), 12);
                        effectSprite.paintFrame(g,
                            screenWidth / 2 - 20 - animFrame3 % 2,
                            panelY + (panelHeight >> 1) - 40 + cooldown * rowHeight, 5);
                    }
                }
                // Reached only when canSave and canDefend are false, so the corner icon appears
                // here for the enemyTurn menu.
                if (canSave || canDefend || enemyTurn) {
                    iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
                }
            }
        } catch (Exception e) {
            System.out.println("drawFightErro=" + step);
            System.out.println(e.toString());
            System.out.println();
        }
    }

    void drawIntro2(Graphics g) {
        paintFlash(g);
        if (charImage != null) {
            g.drawImage(charImage, 30, 70, 0);
        }
        iconSprites.paintFrame(g, 4, screenHeight - 4, 19);
    }

    void drawScrollList(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        rowHeight = 24;
        // Lines are 24 pixels apart and the block is centred vertically. Five lines on a 320 high
        // screen start at y 100.
        panelY = screenHeight - bottomButton.lines * rowHeight >> 1;
        // Anchor 17 centres each line horizontally on the screen midpoint.
        bottomButton.drawContentAnchored(g, screenWidth >> 1, panelY, rowHeight, panelY, screenHeight, 17);
        iconSprites.paintFrame(g, 4, screenHeight - 4, 19);
    }

    /**
     * Follows the same sequence as drawHud, but with a 5 row grid. Counts from dataGrid[1] are
     * always shown, and the text box is lower and shorter.
     */
    void drawSellPanel(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawPanelFrame(g);
        int CELL = 16;
        if (screenHeight == 208) {
            // Only a 3 pixel nudge here, against 5 in drawHud, because the extra grid row takes
            // the space.
            panelY = panelY + 3;
        }
        int r = 0;
        while (r < 5) {
            int co = 0;
            while (co < 10) {
                iconSprites.paintFrame(g, panelX + 8 + co * CELL, (panelY+25) + r * CELL, 8);
                co++;
            }
            r++;
        }
        g.setColor(0);
        g.drawRect(panelX + 7, (panelY+24), 10 * CELL + 1, 5 * CELL + 1);
        if (dataGrid != null) {
            int i = 0;
            while (i < dataGrid[0].length) {
                drawCard(g, panelX + i % 10 * CELL + 9, (panelY+26) + i / 10 * CELL, dataGrid[0][i]);
                i++;
            }
            String p = "";
            int i2 = 0;
            while (i2 < dataGrid[0].length) {
                p = ";" + dataGrid[1][i2];
                drawNumber(g, p, panelX + i2 % 10 * CELL + 24 - p.length() * 5, (panelY+34) + i2 / 10 * CELL, 0);
                i2++;
            }
        }
        // The cursor is drawn only when a grid exists. It is one pixel smaller and offset by one
        // from drawHud's, so it hugs the cell inside the border.
        if (dataGrid != null) {
            g.setColor(colors[animFrame3 % colors.length]);
            g.drawRect((panelX + frameCount % 10 * 16 + 8), ((panelY+25) + frameCount / 10 * 16), 16, 16);
            g.drawRect((panelX + frameCount % 10 * 16 + 8 - 1), ((panelY+25) + frameCount / 10 * 16) - 1, 18, 18);
        }
        int itemH = this.scrollStep;
        // Text box below a 5 row grid. On 240x320 panelY goes from 58 to 171, with a box 89 high.
        if (screenHeight == 208) {
            panelHeight = 70;
            panelY += 109;
        } else {
            panelHeight = 89;
            panelY += 113;
        }
        panelWidth = 158;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(3811099);
        g.fillRoundRect(panelX + 9, panelY, panelWidth, panelHeight, 10, 10);
        if (hoverButton.lines * itemH + 4 <= panelHeight) {
            bossStage = panelY + 2;
        } else {
            bossStage -= 2;
            if (bossStage < panelY - hoverButton.lines * itemH) {
                bossStage = panelY + panelHeight;
            } else if (bossStage > panelY + panelHeight) {
                bossStage = panelY + panelHeight;
            }
        }
        g.setClip(0, panelY + 2, screenWidth, panelHeight - 4);
        hoverButton.drawContent(g, panelX + 13, bossStage, itemH, panelY, panelHeight);
        drawCornerFrame(g);
        effectSprite.paintFrame(g, panelX + 20, panelY + 5, 8);
        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        iconSprites.paintFrame(g, 4, screenHeight - 4, 19);
    }

    /**
     * Paints the background only inside the outer frame area. It then leaves panelY set for a 204
     * high content area, which callers offset from.
     */
    void drawPanelFrame(Graphics g) {
        panelWidth = 176;
        // (screenWidth - 176) >> 1. For example, 32 on a 240 wide screen.
        panelX = screenWidth - panelWidth >> 1;
        if (screenWidth == 176) {
            panelHeight = screenHeight;
        } else if (screenWidth == 208) {
            panelHeight = screenHeight;
        } else {
            panelHeight = 220;
        }
        panelY = screenHeight - panelHeight >> 1;
        // The clip set here stays active after return, so callers draw their grid inside the
        // frame.
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        if (background == null) {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else {
            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
        }
        // After painting, the panel fields are reset for content. On a 320 high screen panelY
        // becomes (320 - 204) >> 1 = 58.
        panelHeight = 204;
        panelY = screenHeight - panelHeight >> 1;
    }

    /**
     * Draws the outer decorative frame and leaves panelX, panelY, panelWidth and panelHeight
     * describing it. On 240x320 that is 176x220 at 32, 50.
     */
    void drawCornerFrame(Graphics g) {
        if (screenWidth == 176) {
            panelWidth = 176;
            panelHeight = screenHeight;
        } else {
            panelWidth = 176;
            panelHeight = 220;
        }
        panelX = screenWidth - panelWidth >> 1;
        panelY = screenHeight - panelHeight >> 1;
        drawBorderBox(g, panelX, panelY, panelWidth, panelHeight, false);
        // Header bar 24 pixels below the frame top. Frames 26 to 29 are painted at the four
        // corners.
        drawHeaderBar(g, panelX, panelY + 24, panelWidth);
        iconSprites.paintFrame(g, panelX, panelY, 26);
        iconSprites.paintFrame(g, panelX, panelY + panelHeight, 28);
        iconSprites.paintFrame(g, panelX + panelWidth, panelY, 27);
        iconSprites.paintFrame(g, panelX + panelWidth, panelY + panelHeight, 29);
    }

    /**
     * Draws a three-line border, each line inset one pixel from the last, optionally filling the
     * inside first.
     */
    void drawBorderBox(Graphics g, int x, int y, int w, int h, boolean fillInner) {
        // Without iconSprites the inside is a plain fill and no ornaments are drawn. This branch
        // also leaves the caller's clip untouched.
        if (iconSprites == null) {
            if (fillInner) {
                g.setColor(3811099);
                g.fillRect(x + 3, y + 3, w - 6, h - 6);
            }
            g.setColor(16711422);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(15845484);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(3816506);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
        } else {
            if (fillInner) {
                // The fill is clipped to 2 pixels inside the border, so the background image
                // cannot cover the outer lines.
                g.setClip(x + 2, y + 2, w - 4, h - 4);
                if (background == null) {
                    g.setColor(9330500);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    g.drawImage(background, x + w / 2, y + h / 2, 3);
                }
            }
            // Resets the clip to the full screen, which drops any clip the caller had set before
            // this call.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16711422);
            g.drawRect(x, y, w - 1, h - 1);
            g.setColor(15845484);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
            g.setColor(3816506);
            g.drawRect(x + 2, y + 2, w - 5, h - 5);
            // Ornaments sit one eighth of the way in from each end. A 240 wide box puts them at x
            // + 30 and x + 203, with 7 allowed for the sprite width.
            int cornerW = w / 8;
            iconSprites.paintFrame(g, x + cornerW, y, 22);
            iconSprites.paintFrame(g, x + w - cornerW - 7, y, 22);
            iconSprites.paintFrame(g, x + cornerW, y + h, 23);
            iconSprites.paintFrame(g, x + w - cornerW - 7, y + h, 23);
            // Side ornaments are skipped for boxes 8 pixels high or less.
            if (h > 8) {
                int cornerH = h / 8;
                iconSprites.paintFrame(g, x, y + cornerH, 24);
                iconSprites.paintFrame(g, x, y + h - cornerH - 7, 24);
                iconSprites.paintFrame(g, x + w, y + cornerH, 25);
                iconSprites.paintFrame(g, x + w, y + h - cornerH - 7, 25);
            }
        }
    }
}
