/*
 * Keeps a cursor over the chapter names and paints them as a boxed list. entryCount is fixed from
 * the table at construction, handleKey changes only selectedIndex or hands control back through
 * changeState, and draw reads selectedIndex for each row's colours.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The state-5 list screen: a window listing the chapters with a cursor on selectedIndex. Up and
 * down move the cursor with wrap-around, and -7 returns to backState.
 */
public class GameMain {
    Battle game;
    int selectedIndex;
    int entryCount;

    GameMain(Battle game) {
        this.game = game;
        entryCount = GameTextTable.chapterNames.length;
    }

    void handleKey(int keyCode) {
        switch (keyCode) {
        case XConnection.keyUp:
        case Canvas.KEY_NUM2:
            // Wraps from the first row to the last: with the eight chapter names, 0 becomes 7.
            selectedIndex = selectedIndex == 0 ? entryCount - 1 : selectedIndex - 1;
            break;
        case XConnection.keyDown:
        case Canvas.KEY_NUM8:
            // Wraps the other way: 7 becomes 0.
            selectedIndex = selectedIndex + 1 >= entryCount ? 0 : selectedIndex + 1;
            break;
        case XConnection.keySoftRight:
            game.changeState(game.backState);
            break;
        }
    }

    void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, game.screenWidth, game.screenHeight);
        game.drawPanelFrame(g);
        // Sets the clip to the whole screen so the rows draw in full, whatever clip was in force
        // before.
        g.setClip(0, 0, game.screenWidth, game.screenHeight);
        int rowH = 20;
        int x = game.panelX + 20;
        int y = game.panelY + 30;
        for (int i = 0; i < entryCount; i++) {
            // Rows are 20 pixels apart and each box is 18 high, leaving a 2-pixel gap; the third
            // row's box starts at panelY + 30 + 2 * 20.
            game.drawRoundedBox(g, i == selectedIndex ? 15327168 : 9472631, x - 10, y + i * rowH, game.panelWidth - 20, rowH - 2);
            XConnection.drawOutlinedString(g, GameTextTable.chapterNames[i], i == selectedIndex ? 16711680 : 16777215, 0, x, y + i * rowH + 2, 0, XConnection.bgOutline);
        }
        game.drawCornerFrame(g);
        game.iconSprites.paintFrame(g, game.screenWidth - 4, game.screenHeight - 4, 16);
    }
}
