/*
 * Paints a tabbed status screen and a bottom dialog strip onto a MIDP canvas, using helpers for
 * bitmap digits, bars and card cells. drawMenu draws the background, then one of six panels chosen
 * by lastSelection, then the tab row and footer. It uses
 * panelX/panelY/panelWidth/panelHeight/rowHeight as working layout and overwrites them as it goes,
 * so those fields hold the last panel's geometry afterwards. Scrolling text boxes share bossStage
 * as their scroll position. drawHead draws a portrait, a translucent band, a dialog box and text,
 * shifted sideways by comboCount.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Battle extends Canvas implements Runnable {
    int[] colors;
    String[][] textLines;
    /**
     * Panel layout read on entry by drawMenu and drawHead; both overwrite panelHeight, panelWidth
     * and rowHeight and may add to panelY, so these must be set again before each paint if the
     * base layout is wanted.
     */
    int panelX;
    int panelY;
    int panelWidth;
    int panelHeight;
    int rowHeight;
    /**
     * Pixel buffer for DirectGraphics.drawPixels on Nokia devices; rgbPixels is the int ARGB
     * buffer for drawRGB elsewhere; both are read with a scan length of screenWidth - 6.
     */
    static short[] pixels;
    int[] rgbPixels;
    boolean ready;
    /**
     * Id of the portrait currently held in backImage; drawHead compares it with
     * headTypes[headSlot] so the image is only reloaded when the id changes.
     */
    int selectedIndex;
    Image backImage;
    /**
     * Line height used by the scrolling description boxes.
     */
    final int scrollStep;
    /**
     * Values here are used as iconSprites frame numbers, indexed by selectedPlayer or by choice.
     */
    int[] keyCodes;
    boolean marqueeOn;
    /**
     * Y position of the scrolling text in the description boxes; it drops by 2 on each paint and
     * wraps back to the box bottom.
     */
    int bossStage;
    /**
     * Text scrolled in the description box; tabs 2 and 3 call it without a null check, so it must
     * be set whenever those tabs are shown.
     */
    TextPanel hoverButton;
    TextPanel banner;
    int selectedIndex2;
    /**
     * Current tab, 0 to 5, choosing the panel drawn and the highlighted tab.
     */
    int lastSelection;
    int bestScore;
    int selectedPlayer;
    /**
     * First list row shown: tab 2 shows four rows from here, tab 3 shows eight.
     */
    int firstVisible;
    int enemyCount;
    Image cardImage;
    int carryCount;
    Image bImg1;
    Image bImg2;
    Image bImg3;
    final int headHeight;
    int mode;
    String[] labels;
    /**
     * Horizontal offset of the dialog strip in drawHead; it is added on the left-hand layout and
     * subtracted on the right-hand one.
     */
    int comboCount;
    int headSlot;
    TextPanel[] headSprites;
    /**
     * Per-slot portrait type: 0 puts the portrait on the left and loads image id 0; any other
     * value is itself the image id and puts it on the right.
     */
    int[] headTypes;
    final int fontHeight;
    int counter;
    int tick;
    int[][] damageValues2;
    int[] itemCounts;
    /**
     * Vertical offset of the dialog text inside the strip.
     */
    int dropCount;
    int offset;
    Actor[] actors;
    boolean running;
    Sprite bonusSprite;
    /**
     * Row 0 holds card indices for drawCard, row 1 the matching counts; both rows are read at the
     * same column.
     */
    short[][] bgTiles;
    boolean exitFlag;
    int cursor;
    int frame;
    int timer;
    int gold;
    /**
     * Row 0 holds -1 when no multiplier applies; otherwise row 1 holds a multiplier in tenths.
     */
    int[][] attrPercent;
    /**
     * -1 means no entry; otherwise a row of bonusTable whose column 1 is added to the shown value.
     */
    int[] equipIndex;
    int[] cardCounts;
    int bonusCount;
    Actor[] heroes;
    short[][] bonusTable;
    /**
     * Frame counter: its parity makes cursors move 2 pixels back and forth, and it also cycles
     * through colors.
     */
    int animFrame3;
    static DirectGraphics directGraphics;
    final int baseOffset;
    final int screenWidth;
    final int screenHeight;
    String message;
    int choice;
    int defaultValue;
    Sprite iconSprites;

    /**
     * Draws the whole status screen: background, the panel for lastSelection, then the tab row,
     * footer bar and scroll arrows; startX/startY keep the list origin that the arrows at the end
     * are placed against.
     */
    void drawMenu(Graphics g) {
        drawBackground(g);
        int startX = this.panelX;
        int startY = this.panelY;
        if (this.lastSelection == 0) {
            // The space below the tab row is split into two halves, one per player slot, and
            // rowHeight centres a 64-high icon frame in each half; e.g. panelHeight 208 gives h
            // 164, half 82 and rowHeight (82 - 64) / 2 = 9.
            int h = this.panelHeight - 44;
            this.panelHeight = 64;
            this.panelWidth = 54;
            this.rowHeight = (h / 2 - this.panelHeight) / 2;
            g.setColor(3811099);
            drawBorderBox(g, 9472631, this.panelX + 68, this.panelY + 22, 102, h);
            // The highlighted half follows selectedPlayer: 0 uses the upper half, any other value
            // the lower half.
            drawBorderBox(g, 9472631, this.panelX + 5, (this.panelY + 22) + (h * (this.selectedPlayer == 0 ? 0 : 1)) / 2, 75, h >> 1);
            g.setColor(15845484);
            g.drawRect(this.panelX + 9, this.panelY + 22 + this.rowHeight + (h * (this.selectedPlayer == 0 ? 0 : 1)) / 2, this.panelWidth - 1, this.panelHeight - 1);
            g.setColor(8421504);
            g.drawRect(this.panelX + 10, this.panelY + 22 + this.rowHeight + 1, this.panelWidth - 3, this.panelHeight - 3);
            this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 22 + this.rowHeight + 2, 60);
            if (this.choice > 0) {
                g.drawRect(this.panelX + 10, this.panelY + 22 + this.rowHeight + (h / 2) + 1, this.panelWidth - 3, this.panelHeight - 3);
                this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 22 + this.rowHeight + (h / 2) + 2, this.keyCodes[this.choice]);
            }
            Actor a = null;
            a = this.heroes[this.selectedPlayer];
            // Bar of a.stage out of defaultValue; the number to its left is centred by subtracting
            // half its width at 7 pixels per glyph, e.g. "12" starts 7 pixels left of panelX +
            // 110.
            drawBar(g, this.panelX + 126, this.panelY + 37, 32, 16773543, 16766976, 7166976, a.stage, this.defaultValue);
            String text = "" + a.stage;
            drawNumber(g, text, this.panelX + 110 - ((text.length() * 7) / 2), this.panelY + 35, 1);
            drawBar(g, this.panelX + 105, this.panelY + 56, 54, 16754599, 16711680, 7143424, a.state, a.maxLife);
            text = "" + a.state + ":" + a.maxLife;
            // 5-pixel glyphs centred on the middle (27) of the 54-wide bar, e.g. "30:60" is 25
            // wide and starts 12 pixels before the middle.
            drawNumber(g, text, this.panelX + 105 + 27 - ((text.length() * 5) / 2), this.panelY + 51, 0);
            drawBar(g, this.panelX + 105, this.panelY + 75, 54, 10998783, 32767, 13933, a.sizeB, a.sizeA);
            text = "" + a.sizeB + ":" + a.sizeA;
            drawNumber(g, text, this.panelX + 105 + 27 - ((text.length() * 5) / 2), this.panelY + 70, 0);
            drawBar(g, this.panelX + 105, this.panelY + 91, 54, 11009985, 65357, 27937, a.animFrame, a.speed);
            text = "" + a.animFrame + ":" + a.speed;
            drawNumber(g, text, this.panelX + 105 + 27 - ((text.length() * 5) / 2), this.panelY + 86, 0);
            g.setColor(7100749);
            for (int i = 0; i < 5; i++) {
                g.drawLine(this.panelX + 86, this.panelY + 116 + (i * 14), this.panelX + 166, this.panelY + 116 + (i * 14));
            }
            // Row pitch 14 matches the five separator lines drawn just above, so each value sits
            // between two lines.
            this.rowHeight = 14;
            drawNumber(g, "" + this.cardCounts[this.selectedPlayer], this.panelX + 130, this.panelY + 108, 1);
            int attrib = a.baseFrame;
            if (this.attrPercent[0][this.selectedPlayer] != -1) {
                // Example: baseFrame 30 with a multiplier of 12 tenths shows 36; integer division
                // drops any remainder.
                attrib = (attrib * this.attrPercent[1][this.selectedPlayer]) / 10;
            }
            drawNumber(g, "" + attrib, this.panelX + 130, this.panelY + 108 + (this.rowHeight * 1), 2);
            attrib = a.baseRow;
            if (this.equipIndex[this.selectedPlayer] != -1) {
                // The equipped entry's column-1 bonus is added to baseRow before it is shown.
                attrib += this.bonusTable[this.equipIndex[this.selectedPlayer]][1];
            }
            drawNumber(g, "" + attrib, this.panelX + 130, this.panelY + 108 + (this.rowHeight * 2), 3);
            // ':' is drawn by drawNumber as cell 10 of the digit strip, because its character code
            // is '0' + 10.
            drawNumber(g, "" + (this.cardCounts[this.selectedPlayer] / 2) + ":", this.panelX + 130, this.panelY + 108 + (this.rowHeight * 3), 4);
            drawNumber(g, "" + (this.cardCounts[this.selectedPlayer] / 2) + ":", this.panelX + 130, this.panelY + 108 + (this.rowHeight * 4), 4);
        } else if (this.lastSelection == 1) {
            g.setColor(3811099);
            for (int st = 0; st < 2; st++) {
                // The clip keeps only the top 5 rows of the 10-high rounded rectangle, starting at
                // panelX + 73, so the rounded left end, which lies 10 pixels further left, is cut
                // off.
                g.setClip(this.panelX + 73, this.panelY + 52 + (st * 25), 88, 5);
                g.fillRoundRect(this.panelX + 73 - 10, this.panelY + 52 + (st * 25), 98, 10, 10, 10);
            }
            // Selection marker beside row carryCount, rows being 25 pixels apart.
            this.iconSprites.paintFrame(g, this.panelX + 92 + ((this.animFrame3 % 2) * 2), this.panelY + 49 + (this.carryCount * 25), 6);
            this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 32, this.keyCodes[this.selectedPlayer]);
            g.setColor(8421504);
            g.drawRect(this.panelX + 10, this.panelY + 31, 51, 61);
            g.setColor(15845484);
            g.drawRect(this.panelX + 9, this.panelY + 30, 53, 63);
            if (this.hoverButton != null) {
                this.panelHeight = 72;
                this.panelY += 104;
                this.rowHeight = this.scrollStep;
                drawBorderBox(g, 9472631, this.panelX + 9, this.panelY, this.panelWidth - 18, this.panelHeight);
                // scroll the text upwards when it does not fit into the box
                if (((this.hoverButton.lineCount * this.rowHeight) + 4) <= this.panelHeight) {
                    // When every line fits, the text is pinned 2 pixels below the box top and
                    // bossStage is reset, so a later long text starts from there.
                    this.bossStage = this.panelY + 2;
                } else {
                    // Otherwise the text moves up 2 pixels per paint and restarts at the box
                    // bottom once its last line has left the top; e.g. panelY 130, 10 lines of 12
                    // restart when bossStage drops below 10.
                    this.bossStage -= 2;
                    if (this.bossStage < this.panelY - (this.hoverButton.lineCount * this.rowHeight)) {
                        this.bossStage = this.panelY + this.panelHeight;
                    } else if (this.bossStage > this.panelY + this.panelHeight) {
                        this.bossStage = this.panelY + this.panelHeight;
                    }
                }
                // Clip to the box interior, leaving 2 pixels of border at top and bottom.
                g.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
                this.hoverButton.draw(g, this.panelX + 14, this.bossStage, this.rowHeight, this.panelY, this.panelHeight);
            }
        } else if (this.lastSelection == 2) {
            this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 32, this.keyCodes[this.selectedPlayer]);
            g.setColor(8421504);
            g.drawRect(this.panelX + 10, this.panelY + 31, 51, 61);
            g.setColor(15845484);
            g.drawRect(this.panelX + 9, this.panelY + 30, 53, 63);
            g.setColor(3811099);
            drawBorderBox(g, 9472631, this.panelX + 70, this.panelY + 25, 97, 70);
            this.rowHeight = 16;
            // Up to four entries from firstVisible are drawn, stopping early at itemCounts for
            // this player.
            int d = firstVisible;
            while (d < this.firstVisible + 4 && d < this.itemCounts[this.selectedPlayer]) {
                this.bonusSprite.paintFrame(g, this.panelX + 120, (this.panelY + 37) + ((d - this.firstVisible) * this.rowHeight), this.damageValues2[this.selectedPlayer][d]);
                d++;
            }
            // The marker row is bestScore measured from firstVisible, so bestScore has to lie in
            // the visible window for it to land inside the box.
            this.iconSprites.paintFrame(g, this.panelX + 92 + ((this.animFrame3 % 2) * 2), (this.panelY + 37) + this.rowHeight * (this.bestScore - this.firstVisible), 6);
            // Frames 50 and 51 are drawn above and below the list when rows are hidden before or
            // after the window.
            if (this.firstVisible > 0) {
                this.iconSprites.paintFrame(g, this.panelX + 103, this.panelY + 20, 50);
            }
            if (this.firstVisible + 4 < this.itemCounts[this.selectedPlayer]) {
                this.iconSprites.paintFrame(g, this.panelX + 103, this.panelY + 31 + 70, 51);
            }
            this.panelHeight = 72;
            this.panelY += 104;
            this.rowHeight = this.scrollStep;
            drawBorderBox(g, 9472631, this.panelX + 9, this.panelY, this.panelWidth - 18, this.panelHeight);
            // Same scroll rule as tab 1, but hoverButton is read without a null check.
            if (((this.hoverButton.lineCount * this.rowHeight) + 4) <= this.panelHeight) {
                this.bossStage = this.panelY + 2;
            } else {
                this.bossStage -= 2;
                if (this.bossStage < this.panelY - (this.hoverButton.lineCount * this.rowHeight)) {
                    this.bossStage = this.panelY + this.panelHeight;
                } else if (this.bossStage > this.panelY + this.panelHeight) {
                    this.bossStage = this.panelY + this.panelHeight;
                }
            }
            g.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
            this.hoverButton.draw(g, this.panelX + 14, this.bossStage, this.rowHeight, this.panelY, this.panelHeight);
        } else if (this.lastSelection == 3) {
            this.rowHeight = 17;
            // Eight rows of 17 pixels make the 136-high card column and description box.
            this.panelHeight = this.rowHeight * 8;
            this.panelY += 43;
            this.panelWidth = 123;
            for (int k = 0; k < 8; k++) {
                this.iconSprites.paintFrame(g, this.panelX + 8, this.panelY + (this.rowHeight * k), 8);
            }
            if (this.bgTiles != null) {
                int c = firstVisible;
                // Up to eight cards from firstVisible; the count is prefixed with ';', which
                // drawNumber mode 0 draws as cell 11 because its code is '0' + 11.
                while (c < 8 + firstVisible && c < this.bgTiles[0].length) {
                    int tx = this.panelX + 8 + 1;
                    int ty = (this.panelY + ((c - this.firstVisible) * this.rowHeight)) + 1;
                    drawCard(g, tx, ty, this.bgTiles[0][c]);
                    drawNumber(g, ";" + this.bgTiles[1][c], tx + 18, ty + 10, 0);
                    c++;
                }
                // Clip is reset because drawCard and drawNumber each leave their own clip on the
                // Graphics.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(this.colors[this.animFrame3 % this.colors.length]);
                // Two nested rectangles outline the card at enemyCount, their colour cycling
                // through colors with animFrame3.
                g.drawRect(this.panelX + 8 - 1, (this.panelY - 1) + ((this.enemyCount - this.firstVisible) * this.rowHeight), 16 + 1, 16 + 1);
                g.drawRect((this.panelX + 8) - 2, ((this.panelY - 1) + ((this.enemyCount - this.firstVisible) * this.rowHeight)) - 1, 16 + 3, 16 + 3);
            }
            this.rowHeight = this.scrollStep;
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            drawBorderBox(g, 9472631, this.panelX + 44, this.panelY, this.panelWidth, this.panelHeight);
            if (((this.hoverButton.lineCount * this.rowHeight) + 4) <= this.panelHeight) {
                this.bossStage = this.panelY + 2;
            } else {
                this.bossStage -= 2;
                if (this.bossStage < this.panelY - (this.hoverButton.lineCount * this.rowHeight)) {
                    this.bossStage = this.panelY + this.panelHeight;
                } else if (this.bossStage > this.panelY + this.panelHeight) {
                    this.bossStage = this.panelY + this.panelHeight;
                }
            }
            g.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
            this.hoverButton.draw(g, this.panelX + 44 + 4, this.bossStage, this.rowHeight, this.panelY, this.panelHeight);
            // Centred two-option popup: h2 = 29 + 36 + 8 = 73 and the marker sits on row 0 or 1
            // depending on whether bonusCount is 0.
            if (this.marqueeOn && this.choice > 0) {
                int w = 90;
                int lineH = 18;
                int h2 = 29 + (2 * lineH) + 8;
                int py = (this.screenHeight - h2) >> 1;
                int px = (this.screenWidth - w) >> 1;
                drawDialogBox(g, px, py, w, h2, true);
                g.setColor(0);
                g.drawString("\u4e54\u98de", px + 38, py + 4, 0);
                g.drawString(GameTextTable.Resources[this.choice], px + 38, py + 4 + lineH, 0);
                this.iconSprites.paintFrame(g, px + 36 - ((this.animFrame3 % 2) * 2), py + 12 + ((this.bonusCount == 0 ? 0 : 1) * lineH), 6);
                this.iconSprites.paintFrame(g, px + w - 4, (py + h2) - 4, 16);
                this.iconSprites.paintFrame(g, px + 4, (py + h2) - 4, 19);
                drawHeaderBar(g, px, (py + h2) - 27, w);
            }
            // The list origin is taken after panelY was moved down by 43, so the scroll arrows at
            // the end line up with the card column.
            startX = this.panelX;
            startY = this.panelY;
        } else if (this.lastSelection == 4) {
            if (this.banner != null) {
                // The banner box is drawn 10 pixels higher and 8 pixels taller than the panel.
                drawItem(g, this.banner, this.panelX, this.panelY - 10, this.panelWidth, this.panelHeight + 8);
            }
        } else if (this.lastSelection == 5) {
            // Six 21-high boxes 24 pixels apart; two markers at row selectedIndex2 move in
            // opposite directions with animFrame3.
            this.panelY -= 15;
            this.rowHeight = 24;
            g.setColor(3811099);
            for (int k = 0; k < 6; k++) {
                if (k == 3 && this.selectedIndex2 == 3) {
                    drawBorderBox(g, 9472631, (this.panelX + (this.panelWidth / 2)) - 61, this.panelY + 46 + (this.rowHeight * k), 122, 21);
                } else {
                    drawBorderBox(g, 9472631, (this.panelX + (this.panelWidth / 2)) - 61, this.panelY + 46 + (this.rowHeight * k), 122, 21);
                }
            }
            this.iconSprites.paintFrame(g, ((this.panelX + (this.panelWidth / 2)) - 38) + ((this.animFrame3 % 2) * 2), this.panelY + 56 + (this.rowHeight * this.selectedIndex2), 6);
            this.iconSprites.paintFrame(g, ((this.panelX + (this.panelWidth / 2)) + 38) - ((this.animFrame3 % 2) * 2), this.panelY + 56 + (this.rowHeight * this.selectedIndex2), 7);
        }
        drawCornerFrame(g);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // tab row, the current tab is drawn highlighted
        for (int k = 0; k < 6; k++) {
            g.setColor(0);
            // Tabs are 28 pixels apart; each is drawn as two overlapping rectangles giving notched
            // corners, and the current tab is one pixel larger on every side and uses a different
            // fill.
            if (k == this.lastSelection) {
                g.drawRect(this.panelX + 6 + (k * 28), this.panelY + 4, 23, 18);
                g.drawRect(this.panelX + 4 + (k * 28), this.panelY + 6, 27, 14);
                g.setColor(15327168);
                g.fillRect(this.panelX + 7 + (k * 28), this.panelY + 5, 22, 17);
                g.fillRect(this.panelX + 5 + (k * 28), this.panelY + 7, 26, 13);
            } else {
                g.drawRect(this.panelX + 7 + (k * 28), this.panelY + 5, 21, 16);
                g.drawRect(this.panelX + 5 + (k * 28), this.panelY + 7, 25, 12);
                g.setColor(9472631);
                g.fillRect(this.panelX + 8 + (k * 28), this.panelY + 6, 20, 15);
                g.fillRect(this.panelX + 6 + (k * 28), this.panelY + 8, 24, 11);
            }
            // Tab icons are frames 31 to 36, one per tab.
            this.iconSprites.paintFrame(g, this.panelX + 6 + (k * 28), this.panelY + 7, 31 + k);
        }
        // Frame number equal to lastSelection, drawn at screen centre.
        this.iconSprites.paintFrame(g, this.screenWidth >> 1, this.screenHeight >> 1, this.lastSelection);
        this.iconSprites.paintFrame(g, (this.panelX + this.panelWidth) - 4, (this.panelY + this.panelHeight) - 3, 16);
        if (this.lastSelection == 3) {
            drawHeaderBar(g, this.panelX, this.panelY + 41, this.panelWidth);
        }
        if ((this.lastSelection == 3) || (this.lastSelection == 5)) {
            this.iconSprites.paintFrame(g, this.panelX + 4, (this.panelY + this.panelHeight) - 3, 19);
        }
        // Only tabs 0 to 2 with a non-zero choice show this icon, its frame chosen by
        // XConnection.soundOn.
        if ((this.choice > 0) && (this.lastSelection < 3)) {
            if (XConnection.soundOn) {
                this.iconSprites.paintFrame(g, this.screenWidth >> 1, (this.panelY + this.panelHeight) - 3, 87);
            } else {
                this.iconSprites.paintFrame(g, this.screenWidth >> 1, (this.panelY + this.panelHeight) - 3, 30);
            }
        }
        // The footer uses the panel geometry as the tab left it, so it moves with the description
        // box in tabs 1 to 3.
        drawHeaderBar(g, this.panelX, (this.panelY + this.panelHeight) - 26, this.panelWidth);
        if (this.lastSelection == 3) {
            g.setColor(3811099);
            String text = "" + this.gold;
            // panelWidth is reused as the gold label width, e.g. gold 1250 gives 4 * 7 + 55 = 83;
            // the clip keeps only the top 6 rows of the round rectangle.
            this.panelWidth = (text.length() * 7) + 48 + 7;
            g.setClip(this.panelX + 8, this.panelY + 35, this.panelWidth, 6);
            g.fillRoundRect(this.panelX - 2, this.panelY + 35, this.panelWidth + 10, 10, 10, 10);
            drawNumber(g, text, this.panelX + 48 + 4, this.panelY + 34, 6);
            this.iconSprites.paintFrame(g, this.panelX + 8, this.panelY + 41, 62);
            if (this.bgTiles != null) {
                // Arrows above and below the eight-row card column when cards lie before or after
                // the window.
                if (this.firstVisible > 0) {
                    this.iconSprites.paintFrame(g, startX + 16, startY - 8, 50);
                }
                if (this.firstVisible + 8 < this.bgTiles[0].length) {
                    this.iconSprites.paintFrame(g, startX + 16, (startY + (8 * this.rowHeight)) - 17, 51);
                }
            }
        }
    }

    /**
     * cardImage is a grid of 14-pixel cells, 10 per row; e.g. index 23 is column 3, row 2, so the
     * image is shifted 42 left and 28 up behind a 14x14 clip, which is left in place for the
     * caller.
     */
    void drawCard(Graphics g, int x, int y, int index) {
        g.setClip(x, y, 14, 14);
        g.drawImage(this.cardImage, x - ((index % 10) * 14), y - ((index / 10) * 14), 0);
    }

    /**
     * Black 5-high frame with a grey track; the three-colour fill is (w - 1) * a1 / b1 long, e.g.
     * w 54, a1 30, b1 60 gives 26, and with a1 above 0 a b1 of 0 throws ArithmeticException.
     */
    void drawBar(Graphics g, int x, int y, int w, int c1, int c2, int c3, int a1, int b1) {
        g.setColor(0);
        g.fillRect(x - 1, y, w + 2, 5);
        g.setColor(8421504);
        g.fillRect(x, y + 1, w, 3);
        if (a1 > 0) {
            g.setColor(c1);
            g.drawLine(x, y + 1, x + ((w - 1) * a1) / b1, y + 1);
            g.setColor(c2);
            g.drawLine(x, y + 2, x + ((w - 1) * a1) / b1, y + 2);
            g.setColor(c3);
            g.drawLine(x, y + 3, x + ((w - 1) * a1) / b1, y + 3);
        }
    }

    // mode 0: small digits, mode 6: 7px digits, other modes: row (mode - 1) of the 7x10 digit strip
    void drawNumber(Graphics g, String num, int x, int y, int mode) {
        int i;
        // Each glyph is drawn by clipping to one cell and shifting the strip left by the
        // character's offset from '0' times the cell width, e.g. '3' in mode 0 shifts by 15.
        if (mode == 0) {
            for (i = 0; i < num.length(); i++) {
                g.setClip(x + (i * 5), y, 5, 7);
                g.drawImage(this.bImg1, (x + (i * 5)) - ((num.charAt(i) - '0') * 5), y, 0);
            }
        } else if (mode == 6) {
            for (i = 0; i < num.length(); i++) {
                g.setClip(x + (i * 7), y, 7, 7);
                g.drawImage(this.bImg3, (x + (i * 7)) - ((num.charAt(i) - '0') * 7), y, 0);
            }
        } else {
            for (i = 0; i < num.length(); i++) {
                g.setClip(x + (i * 7), y, 7, 10);
                if (num.charAt(i) == '-') {
                    // '-' and '+' use cells 11 and 12 of the strip (77 and 84 pixels); the strip
                    // is also moved up (mode - 1) * 10, e.g. mode 4 reads the row 30 pixels down.
                    g.drawImage(this.bImg2, (x + (i * 7)) - 77, y - ((mode - 1) * 10), 0);
                } else if (num.charAt(i) == '+') {
                    g.drawImage(this.bImg2, (x + (i * 7)) - 84, y - ((mode - 1) * 10), 0);
                } else {
                    g.drawImage(this.bImg2, (x + (i * 7)) - ((num.charAt(i) - '0') * 7), y - ((mode - 1) * 10), 0);
                }
            }
        }
        // The clip is reset to the full screen here, so any clip the caller had set is lost.
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Draws the bottom dialog strip: panelHeight becomes fontHeight + 6 and panelY the screen
     * height minus that, e.g. fontHeight 14 on a 208-high screen gives 188; step records progress
     * and is printed if anything throws.
     */
    void drawHead(Graphics g) {
        int step;
        this.rowHeight = this.headHeight;
        this.panelY = this.screenHeight - (this.panelHeight = this.fontHeight + 6);

        step = 0;
        try {
            if (this.headTypes[this.headSlot] == 0) {
                step = 1;
                if (this.headTypes[this.headSlot] != this.selectedIndex) {
                    this.selectedIndex = this.headTypes[this.headSlot];
                    try {
                        // A failed load is ignored and backImage keeps its previous portrait; the
                        // text fallback is used only while backImage is null.
                        this.backImage = XConnection.loadImage("head/binhead_" + this.selectedIndex);
                    } catch (Exception ex) {
                    }
                }
                if (this.backImage != null) {
                    // Anchor 0x24 is Graphics.BOTTOM | Graphics.LEFT, so the portrait stands on
                    // top of the strip.
                    g.drawImage(this.backImage, this.comboCount, this.panelY, 0x24);
                } else {
                    XConnection.drawOutlinedString(g, GameTextTable.Resources[this.selectedIndex], 0xffffff, 0, this.comboCount + 4, this.panelY, 0x24, 1);
                }
                step = 2;
                if (XConnection.isNokia) {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    // The translucent band fills the strip inside a 3-pixel border, with
                    // fontHeight rows of screenWidth - 6 pixels.
                    directGraphics.drawPixels(pixels, true, 0, this.screenWidth - 6, this.comboCount + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, 0, 0x115c);
                } else {
                    g.drawRGB(this.rgbPixels, 0, this.screenWidth - 6, this.comboCount + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, true);
                }
                step = 3;
                drawDialogBox(g, this.comboCount, this.panelY, this.screenWidth, this.panelHeight, false);
                step = 4;
                g.setClip(this.comboCount + 5, this.panelY + 6, this.screenWidth - 10, this.headHeight * 2);
                // Text scrolls vertically with dropCount inside a clip two headHeight lines tall.
                this.headSprites[this.headSlot].draw(g, this.comboCount + 5, this.panelY + this.dropCount, this.rowHeight, this.panelY, this.panelHeight);
                step = 5;

            } else {

                step = 6;

                if (this.headTypes[this.headSlot] != this.selectedIndex) {
                    this.selectedIndex = this.headTypes[this.headSlot];
                    try {
                        this.backImage = XConnection.loadImage("head/binhead_" + this.selectedIndex);
                    } catch (Exception ex1) {
                    }
                }
                if (this.backImage != null) {
                    // Anchor 0x28 is Graphics.BOTTOM | Graphics.RIGHT; this layout mirrors the
                    // left one, with comboCount subtracted instead of added.
                    g.drawImage(this.backImage, this.screenWidth - this.comboCount, this.panelY, 0x28);
                } else {
                    XConnection.drawOutlinedString(g, GameTextTable.Resources[this.selectedIndex], 0xffffff, 0, (this.screenWidth - this.comboCount) - 4, this.panelY, 0x28, 1);
                }
                step = 7;

                if (XConnection.isNokia) {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(pixels, true, 0, this.screenWidth - 6, -this.comboCount + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, 0, 0x115c);
                } else {
                    g.drawRGB(this.rgbPixels, 0, this.screenWidth - 6, -this.comboCount + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, true);
                }

                step = 8;
                drawDialogBox(g, -this.comboCount, this.panelY, this.screenWidth, this.panelHeight, false);
                step = 9;
                g.setClip(this.comboCount + 5, this.panelY + 6, this.screenWidth - 10, this.headHeight * 2);
                this.headSprites[this.headSlot].draw(g, -this.comboCount + 5, this.panelY + this.dropCount, this.rowHeight, this.panelY, this.panelHeight);
                step = 10;
            }
            step = 11;
            // Three choice labels are spread over width w, and mode chooses which label the marker
            // points at; on a 176-wide screen x 30, w 136 put them at 30, 75 and 120.
            if ((this.cursor == 4) && !this.exitFlag) {
                step = 12;
                int w = 176;
                int x = 40;
                if (this.screenWidth == 176) {
                    x = 30;
                    w = 136;
                }
                for (int k = 0; k < 3; k++) {
                    g.drawString(this.labels[k], (x + ((k * w) / 3)) - this.comboCount, this.panelY + this.dropCount + this.rowHeight, 0);
                }
                step = 13;
                this.iconSprites.paintFrame(g, (((x + ((this.mode * w) / 3)) - 5) - this.comboCount) + (this.animFrame3 % 2), this.panelY + this.dropCount + this.rowHeight + 8, 6);
            }
        } catch (Exception ex2) {
            // Any exception in the strip is caught and printed with the last step reached, so one
            // failed paint does not end the paint call with an error.
            System.out.println("drawDialogErro=" + step);
            System.out.println(ex2.toString());
        }
    }
}
