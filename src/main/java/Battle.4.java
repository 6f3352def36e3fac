/*
 * Draws the game's menu screens: the title screen, a three-slot list, a tabbed page of text or
 * images, a level-meter screen and a loading screen. On 240-pixel-wide screens each screen sits in
 * a centred 176x220 window (190 tall when XConnection.gameOver), drawn over black with onScreenKey
 * or over paintGame output, depending on pageMode. Layout is passed through the shared fields
 * titleX, titleY, titleW, titleH and titH, which each painter sets again before use. Helpers such
 * as drawScrollPanel overwrite those fields, so callers must set them again after calling one.
 * Most screens finish with drawPanel to frame the window.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Battle extends Canvas
    implements Runnable
{

    /**
     * When clearScreen is set, it paints black plus three fixed frames and returns. Otherwise it
     * centres a 176x204 box (full height on 176-wide screens) and stacks the imgTitle frames
     * inside it. Example: three entries, lineH 13 and titH 8 leave (204 - 39 - 16) / 2 + 7 = 81
     * pixels above the first entry.
     */
    void paintTitle(Graphics g)
    {
        if(clearScreen)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            alset.paintFrame(g, screenWidth >> 1, screenHeight - 13, 91);
            alset.paintFrame(g, 1, screenHeight - 1, 75);
            alset.paintFrame(g, screenWidth - 1, screenHeight - 1, 76);
            return;
        }
        if(screenWidth > 176)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        titH = 8;
        int lineH = 13;
        titleW = 176;
        titleH = 204;
        if(screenWidth == 176)
            titleH = screenHeight;
        // The shift binds looser than the minus, so this is (screenWidth - titleW) / 2.
        titleX = screenWidth - titleW >> 1;
        titleY = screenHeight - titleH >> 1;
        drawBorderBox(g, titleX, titleY, titleW, titleH, true);
        titleY += (titleH - imgTitle.length * lineH - (imgTitle.length - 1) * titH) / 2 + 7;
        // Advances samtie by one frame per paint, so the markers animate only while the title is
        // repainted.
        samtie.nextFrame();
        for(int i = 0; i < imgTitle.length; i++)
            alset.paintFrame(g, screenWidth >> 1, titleY + i * (titH + lineH), imgTitle[i]);

        // Places one marker 37 pixels on each side of centre, half a line down into row titAsw.
        samtie.paint(g, (screenWidth >> 1) - 37, titleY + titAsw * (titH + lineH) + lineH / 2);
        samtie.paint(g, (screenWidth >> 1) + 37, titleY + titAsw * (titH + lineH) + lineH / 2);
    }

    /**
     * Frames a rectangle with a border box and four corner frames. When drawFace is set, it first
     * fills the area 3 pixels in from each edge, under a clip.
     */
    void drawPanel(Graphics g, int x, int y, int width, int height, boolean drawFace)
    {
        if(drawFace)
        {
            g.setClip(x + 3, y + 3, width - 6, height - 6);
            // Uses a plain fill when gameState is 6 and XConnection.active is set, or when there
            // is no monXuong image; otherwise monXuong is drawn centred (anchor 3 is
            // HCENTER|VCENTER).
            if(gameState == 6 && XConnection.active
               || monXuong == null)
            {
                g.setColor(9330500);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else
            {
                g.drawImage(monXuong, screenWidth >> 1, screenHeight >> 1, 3);
            }
            // Resets the clip to the full screen before the border is drawn, so the border can
            // cover the 3-pixel edge left out of the face.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        drawBorderBox(g, x, y, width, height, false);
        alset.paintFrame(g, x, y, 26);
        alset.paintFrame(g, x, y + height, 28);
        alset.paintFrame(g, x + width, y, 27);
        alset.paintFrame(g, x + width, y + height, 29);
    }

    /**
     * Draws the three-slot list. Each slot is a box with gpis[i][0] on top and gpis[i][1] below.
     * The second line is drawn as text when rank[i] is 0 and as digit sprites otherwise. The slot
     * at index manu is drawn in a highlight colour.
     */
    void drawFade(Graphics g)
    {
        if(screenWidth == 240)
            if(pageMode == 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(onScreenKey != null)
                    g.drawImage(onScreenKey, 0, screenHeight, 36);
            } else
            {
                paintGame(g);
            }
        gWidth = 0;
        gHeight = 0;
        imgWidth = screenWidth;
        imgHeight = screenHeight;
        if(screenWidth == 240)
        {
            imgWidth = 176;
            imgHeight = 220;
            if(XConnection.gameOver)
                imgHeight = 190;
            // On a 240x320 screen this gives gWidth (240 - 176) / 2 = 32, and gHeight 50, or 65
            // when the window is 190 tall.
            gWidth = screenWidth - imgWidth >> 1;
            gHeight = screenHeight - imgHeight >> 1;
            g.setClip(gWidth, gHeight, imgWidth, imgHeight);
        }
        if(monXuong == null)
        {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            g.drawImage(monXuong, screenWidth >> 1, screenHeight >> 1, 3);
        }
        titleW = imgWidth - 44;
        titH = 52;
        int lineOffset = 20;
        if(XConnection.gameOver)
            titH = 48;
        if(screenWidth != 176) { }
        titleH = 48;
        if(screenWidth != 176) { }
        titleX = (imgWidth - titleW) / 2;
        titleY = 40;
        // Keeps the three slots above the bottom 27 pixels. Example: 176x208 with gHeight 0 gives
        // 40 + 104 + 48 = 192 > 181, so titleY becomes 208 - 27 - 104 - 48 = 29.
        if(titleY - gHeight + 2 * titH + titleH > imgHeight - 27)
            titleY = (gHeight + imgHeight) - 27 - 2 * titH - titleH;
        alset.paintFrame(g, screenWidth >> 1, (titleY - 15) + gHeight, 12);
        for(int i = 0; i < 3; i++)
        {
            // Each box starts 15 pixels left of titleX and is 30 pixels wider than titleW, so the
            // text at titleX + 5 sits 20 pixels in.
            if(i == manu)
                drawColorBox(g, 15327168, (titleX - 15) + gWidth, titleY + i * titH + gHeight, titleW + 30, titleH);
            else
                drawColorBox(g, 9472631, (titleX - 15) + gWidth, titleY + i * titH + gHeight, titleW + 30, titleH);
            // the selected slot blinks while the confirm animation starts
            if(animating && crid <= 1 && manu == i)
                continue;
            int color = 16777215;
            if(i == manu)
                color = 16711680;
            XConnection.drawOutlinedString(g, gpis[i][0], color, 0, titleX + 5 + gWidth, titleY + i * titH + 5 + gHeight, 0, 1);
            if(rank[i] == 0)
            {
                XConnection.drawOutlinedString(g, gpis[i][1], color, 0, titleX + 5 + gWidth, titleY + i * titH + 5 + lineOffset + gHeight, 0, 1);
                continue;
            }
            drawDigits(g, gpis[i][1], titleX + 10 + gWidth, titleY + i * titH + 5 + lineOffset + gHeight);
            drawDigits(g, gpis[i][1], titleX + 10 + gWidth, titleY + i * titH + 5 + lineOffset + gHeight);
        }

        // crid counts paints while animating: on counts 0 and 1 the selected slot's text is
        // hidden, on 2 to 8 sbooks frame 4 is drawn over the slot centre, and at the ninth paint
        // the flag and counter reset.
        if(animating)
        {
            if(crid > 1)
                sbooks.paintFrame(g, screenWidth / 2, titleY + manu * titH + gHeight + titleH / 2 + 9, 4);
            if(++crid > 8)
            {
                animating = false;
                crid = 0;
            }
        }
        // The bottom-left soft-key frame depends on pageMode; the bottom-right frame is always
        // drawn.
        if(pageMode == 0)
            alset.paintFrame(g, 4, screenHeight - 4, 82);
        else
            alset.paintFrame(g, 4, screenHeight - 4, 81);
        alset.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        drawPanel(g, gWidth, gHeight, imgWidth, imgHeight, false);
    }


    /**
     * Draws s as 7x10 digit cells cut from the littleStar strip, with frame 83 as a backing 15
     * pixels below y. Each '-' takes the next booktables entry as extra gap. A dash still uses its
     * own 7-pixel slot, so booktables needs at least as many entries as s has dashes. Only '0' to
     * '9' map to columns of the strip.
     */
    void drawDigits(Graphics g, String s, int x, int y)
    {
        alset.paintFrame(g, x, y + 15, 83);
        int gap = 0;
        int dash = 0;
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) == '-')
            {
                gap += booktables[dash++];
            } else
            {
                // each digit is a 7px cell cut out of the digit strip
                g.setClip(x + i * 7 + gap - 15, y + 5, 7, 10);
                // Moves the strip left by digit times 7 so that the digit's column falls in the
                // clip. Example: '3' at i 0 with no gap puts the cell at x - 15 and the strip at x
                // - 36, which shows strip columns 21 to 27.
                g.drawImage(littleStar, (x + i * 7) - (s.charAt(i) - 48) * 7 + gap - 15, y + 5, 0);
            }

        // Resets the clip, since each digit left a 7x10 clip in place.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws a tabbed page: a row of tabs from tabFrames with local_item selected, then either a
     * paged image or a scrolling TextPanel below it.
     */
    void drawItems(Graphics g, TextPanel texts[], int tabFrames[])
    {
        if(screenWidth == 240)
            if(pageMode == 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(onScreenKey != null)
                    g.drawImage(onScreenKey, 0, screenHeight, 36);
            } else
            {
                paintGame(g);
            }
        gWidth = 0;
        gHeight = 0;
        imgWidth = screenWidth;
        imgHeight = screenHeight;
        if(screenWidth == 240)
        {
            imgWidth = 176;
            imgHeight = 220;
            if(XConnection.gameOver)
                imgHeight = 190;
            gWidth = screenWidth - imgWidth >> 1;
            gHeight = screenHeight - imgHeight >> 1;
            g.setClip(gWidth, gHeight, imgWidth, imgHeight);
        }
        if(monXuong == null)
        {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            g.drawImage(monXuong, screenWidth >> 1, screenHeight >> 1, 3);
        }
        // The image view is used only outside gameState 4 and on a tab other than 0; every other
        // case shows texts[local_item].
        if(gameState != 4 && local_item != 0)
        {
            titleX = 8;
            titleY = 37;
            titleW = 160;
            titleH = imgHeight - 50;
            g.setColor(0);
            g.fillRoundRect((gWidth + titleX) - 3, (gHeight + titleY) - 3, titleW + 6, titleH + 6, 10, 10);
            // load the page image only when the page changes
            if(imgBack == null || pageIndex != loadedPage)
            {
                imgBack = XConnection.loadImage("juZhao/juZhao" + pageIndex);
                loadedPage = pageIndex;
            }
            g.setClip(gWidth + titleX, gHeight + titleY, titleW, titleH);
            g.drawImage(imgBack, gWidth + titleX, gHeight + titleY, 0);
            // The up arrow is hidden on the first page and the down arrow on the last page of
            // pages.
            if(pageIndex != 0)
                alset.paintFrame(g, titleX + titleW / 2 + gWidth, (titleY - 9) + gHeight, 50);
            if(pageIndex != pages.length - 1)
                alset.paintFrame(g, titleX + titleW / 2 + gWidth, titleY + gHeight + titleH + 9, 51);
        } else
        {
            drawScrollPanel(g, texts[local_item], gWidth, gHeight, imgWidth, imgHeight);
        }
        g.setClip(gWidth, gHeight, imgWidth, imgHeight);
        // Sets titleH and titleY again, because drawScrollPanel overwrote the shared layout
        // fields.
        titleH = 21;
        titleY = 3;
        if(gameState == 4)
            titH = 37;
        else
            titH = 62;
        // Centres the tabs at a pitch of titH. Example: four tabs at 37 in a 176 window give 88 -
        // 74 = 14.
        titleX = imgWidth / 2 - (titH * tabFrames.length) / 2;
        if(gameState == 4)
        {
            for(int i = 0; i < tabFrames.length; i++)
            {
                if(i == local_item)
                    alset.paintFrame(g, titleX + 3 + i * titH + gWidth, titleY + 1 + gHeight, 10);
                else
                    alset.paintFrame(g, titleX + 3 + i * titH + gWidth, titleY + 1 + gHeight, 9);
                alset.paintFrame(g, titleX + 8 + i * titH + gWidth, titleY + 4 + gHeight, tabFrames[i]);
            }

        } else
        {
            for(int i = 0; i < tabFrames.length; i++)
            {
                if(i == local_item)
                    alset.paintFrame(g, titleX + 3 + i * titH + gWidth, titleY + 1 + gHeight, 56);
                else
                    alset.paintFrame(g, titleX + 3 + i * titH + gWidth, titleY + 1 + gHeight, 55);
                alset.paintFrame(g, titleX + 8 + i * titH + gWidth, titleY + 4 + gHeight, tabFrames[i]);
            }

        }
        alset.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        drawPanel(g, gWidth, gHeight, imgWidth, imgHeight, false);
        // The header bar sits right under the tabs, at titleY + titleH = 24 below the window top.
        drawHeaderBar(g, gWidth, titleY + titleH + gHeight, imgWidth);
    }

    /**
     * Draws a clipped text area with a scroll track 8 pixels wide on its right. titleBox_y is the
     * text's top; each paint moves it by btnState and then clamps it. The thumb length and
     * position come from how far the text overflows the visible area.
     */
    void drawScrollPanel(Graphics g, TextPanel text, int x, int y, int width, int height)
    {
        titleY = 35;
        titleX = 5;
        titH = 20;
        titleW = width - (titleX << 1);
        titleH = height - titleY - 25;
        g.setColor(1709847);
        g.fillRect(titleX + x, titleY + y, titleW, titleH);
        g.setColor(3615506);
        g.fillRect((titleX + titleW) - 8 + x, titleY + y, 8, titleH);
        g.setColor(12298629);
        g.setClip((titleX + titleW) - 7 + x, titleY + 1 + y, 7, titleH);
        g.drawRect((titleX + titleW) - 9 + x, (titleY - 2) + y, 8, titleH + 1);
        g.setColor(0);
        g.setClip((titleX + titleW) - 8 + x, titleY + y, 7, titleH - 1);
        g.drawRect((titleX + titleW) - 8 + x, titleY + y, 9, titleH + 2);
        alset.paintFrame(g, (titleX + titleW) - 5 + x, titleY + 1 + y, 50);
        alset.paintFrame(g, (titleX + titleW) - 5 + x, (titleY + titleH) - 1 + y, 51);
        int margin = 5;
        // btnState acts as a per-paint scroll step, so holding a nonzero value keeps the text
        // moving until a clamp stops it.
        titleBox_y += btnState;
        // keep the scrolled text inside the visible area
        if(text.lineCount * titH <= titleH - margin * 2)
            titleBox_y = titleY + margin;
        else
        if(titleBox_y < ((titleY + margin + titleH) - margin * 2) - text.lineCount * titH)
            titleBox_y = ((titleY + margin + titleH) - margin * 2) - text.lineCount * titH;
        else
        if(titleBox_y > titleY + margin)
            titleBox_y = titleY + margin;
        g.setClip(titleX + 5 + x, titleY + margin + y, titleW, titleH - margin * 2);
        text.drawText(g, titleX + 5 + x, titleBox_y + y, titH, titleY + margin + y, titleH - margin * 2);
        int thumbLen = titleH - 20;
        if(text.lineCount * titH <= titleH - margin * 2)
        {
            titleY += 7;
        } else
        {
            // The thumb shrinks by the overflow and is 0 when the overflow is larger than the
            // track. Dividing by the overflow is only reached when it is positive.
            if(thumbLen >= text.lineCount * titH - (titleH - margin * 2))
                thumbLen -= text.lineCount * titH - (titleH - margin * 2);
            else
                thumbLen = 0;
            // Continuing the example: overflow 50 gives thumbLen 140 - 50 = 90. The thumb top then
            // runs from 42 at titleBox_y 40 to 35 + (50 * 50) / 50 + 7 = 92 at -10.
            titleY += ((titleH - 20 - thumbLen) * ((titleY + margin) - titleBox_y)) / (text.lineCount * titH - (titleH - margin * 2)) + 7;
        }
        alset.paintFrame(g, (titleX + titleW) - 4 + x, titleY + y, 52);
        alset.paintFrame(g, (titleX + titleW) - 4 + x, titleY + 3 + thumbLen + y, 53);
        if(thumbLen > 0)
            drawScrollThumb(g, (titleX + titleW) - 7 + x, titleY + 3 + y, thumbLen);
    }


    /**
     * Draws the thumb as a 5-pixel column, with a 2-pixel inner stripe and a 1-pixel line on its
     * right edge.
     */
    void drawScrollThumb(Graphics g, int x, int y, int length)
    {
        g.setColor(16090369);
        g.fillRect(x, y, 5, length);
        g.setColor(16567812);
        g.fillRect(x + 1, y, 2, length);
        g.setColor(12665856);
        g.drawLine(x + 5, y, x + 5, y + length - 1);
    }

    /**
     * Draws a 4-pixel bar of four coloured lines. Ornament frame 22 is placed width / 8 in from
     * each end, the right one shifted a further 7 pixels left.
     */
    void drawHeaderBar(Graphics g, int x, int y, int width)
    {
        g.setColor(4933451);
        g.drawLine(x + 2, y, x + width - 4, y);
        g.drawLine(x + 2, y + 3, x + width - 4, y + 3);
        g.setColor(16711422);
        g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
        g.setColor(15845484);
        g.drawLine(x + 1, y + 2, x + width - 2, y + 2);
        int inset = width / 8;
        alset.paintFrame(g, x + inset, y + 1, 22);
        alset.paintFrame(g, (x + width) - inset - 7, y + 1, 22);
    }

    /**
     * Draws the level screen: a box with a bar meter for sndCount and the value sndCount / 5 below
     * it, flanked by two frames.
     */
    void drawLogo(Graphics g)
    {
        if(screenWidth == 240)
            if(pageMode == 0)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(onScreenKey != null)
                    g.drawImage(onScreenKey, 0, screenHeight, 36);
            } else
            {
                paintGame(g);
            }
        gWidth = 0;
        gHeight = 0;
        imgWidth = screenWidth;
        imgHeight = screenHeight;
        if(screenWidth == 240)
        {
            imgWidth = 176;
            imgHeight = 220;
            if(XConnection.gameOver)
                imgHeight = 190;
            gWidth = screenWidth - imgWidth >> 1;
            gHeight = screenHeight - imgHeight >> 1;
            g.setClip(gWidth, gHeight, imgWidth, imgHeight);
        }
        if(monXuong == null)
        {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            g.drawImage(monXuong, screenWidth >> 1, screenHeight >> 1, 3);
        }
        titleX = 20;
        titleY = 45;
        // The box is 20 pixels in from each side and imgHeight - 70 tall.
        drawColorBox(g, 1709847, titleX + gWidth, titleY + gHeight, imgWidth - (titleX << 1), (imgHeight - titleY - titleY) + 20);
        alset.paintFrame(g, screenWidth >> 1, (titleY - 15) + gHeight, 13);
        titleH = 44;
        titleX = 30;
        titleY = (imgHeight - titleH) / 2;
        drawBevelFrame(g, titleX + gWidth, titleY + gHeight, imgWidth - 2 * titleX, titleH);
        // center the bars, whose total width is a multiple of 20
        titleX = (imgWidth - (imgWidth - titleX * 2 - (imgWidth - titleX * 2) % 20)) / 2;
        // The meter is 10 pixels shorter than the bevel frame and centred in it.
        titleH -= 10;
        titleY = (imgHeight - titleH) / 2;
        drawBarChart(g, titleX + gWidth, titleY + gHeight, imgWidth - 2 * titleX, titleH, sndCount);
        alset.paintFrame(g, (screenWidth >> 1) + 8, titleY + titleH + 20 + gHeight, 63);
        drawNumber(g, "" + sndCount / 5, (screenWidth >> 1) + 10, titleY + titleH + 24 + gHeight, 6);
        alset.paintFrame(g, screenWidth / 2 - 28, titleY + titleH + 27 + gHeight, 78);
        alset.paintFrame(g, screenWidth / 2 + 28, titleY + titleH + 27 + gHeight, 79);
        alset.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        drawPanel(g, gWidth, gHeight, imgWidth, imgHeight, false);
    }

    void paintWidget(Graphics g)
    {
        myMoGa.draw(g);
    }

    /**
     * Draws 20 columns for the steps 0, 5, ... 95, each with dotted rows on every other line. A
     * column is lit when its step is below level, so a level of 42 lights 9 columns.
     */
    void drawBarChart(Graphics g, int x, int y, int width, int height, int level)
    {
        int barW = width / 20 - 1;
        g.setColor(10066329);
        int barH = 0;
        for(int step = 0; step < 100; step += 5)
        {
            for(int row = 1; row <= height; row += 2)
                g.drawLine(x, y + height - row, x + barW - 1, y + height - row);

            if(step < level)
            {
                g.setColor(16776960);
                // Each lit bar gets a fresh random height of 0 to 15 fifteenths of height every
                // paint, so the meter flickers; the mask keeps the value non-negative.
                barH = height * (random.nextInt() & 0xf) / 15;
                g.fillRect(x, y + height - barH, barW, barH);
                g.setColor(10066329);
            }
            // Advances x past a bar and its 1-pixel gap; x is the parameter copy, so the caller's
            // value is unchanged.
            x += barW + 1;
        }

    }

    /**
     * Draws three outlines under a clip narrowed to the frame. The last two reach past width - 1,
     * so their right and bottom edges are cut off by that clip. Afterwards the clip is set to the
     * full screen, not back to any window clip set before.
     */
    void drawBevelFrame(Graphics g, int x, int y, int width, int height)
    {
        g.clipRect(x, y, width, height);
        g.setColor(16777215);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(3355443);
        g.drawRect(x + 1, y + 1, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows progress as sndVolume / totalSnd, so totalSnd must be nonzero. The touch layout shows
     * an image bar; the other layout shows a striped bar inside a panel.
     */
    void drawLoadingScreen(Graphics g)
    {
        titleH = 42;
        if(XConnection.touchEnabled)
        {
            // Both images load on the first paint, and the check uses only loadSp.
            if(loadSp == null)
            {
                loadSp = XConnection.loadImageRaw("loadSp.png");
                loadSpr = XConnection.loadImageRaw("loadRect.png");
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            titleY = (screenHeight - titleH >> 1) - 47;
            g.setColor(2980311);
            // The ring's radius steps from 8 to 25 as md rises, wrapping every 18 values while md
            // is non-negative.
            int radius = 8 + md % 18;
            g.drawArc(screenWidth / 2 - 30 - radius, (titleY + 2) - radius, radius * 2, radius * 2, 0, 360);
            g.drawImage(loadSp, screenWidth >> 1, titleY, 17);
            titleX = (screenWidth - loadSpr.getWidth()) / 2;
            // Shows only the left part of loadRect. Example: a 100-pixel image at 30 of 60 shows
            // 50 pixels.
            g.setClip(titleX, titleY + 35, (loadSpr.getWidth() * sndVolume) / totalSnd, loadSpr.getHeight());
            g.drawImage(loadSpr, screenWidth >> 1, titleY + 35, 17);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Moves titleY down so that the button below clears the bar.
            titleY += 20;
        } else
        {
            titleX = 25;
            titleW = screenWidth - titleX * 2;
            titleY = (screenHeight - titleH >> 1) - 20;
            drawPanel(g, 0, 0, screenWidth, screenHeight, true);
            g.setColor(3811099);
            drawColorBox(g, 9472631, titleX, titleY - 3, titleW, titleH);
            alset.nextFrame();
            alset.paint(g, titleX + 5, screenHeight / 2 - 2 - 20);
            g.setColor(2960152);
            g.fillRect(titleX + 5, (screenHeight / 2 + 3) - 20, titleW - 10, 5);
            g.setColor(656390);
            g.drawLine(titleX + 5, (screenHeight / 2 + 2) - 20, (titleX + titleW) - 6, (screenHeight / 2 + 2) - 20);
            g.setColor(6970970);
            g.drawLine(titleX + 5, (screenHeight / 2 + 2 + 6) - 20, (titleX + titleW) - 6, (screenHeight / 2 + 2 + 6) - 20);
            g.drawLine(titleX + 4, (screenHeight / 2 + 3) - 20, titleX + 4, (screenHeight / 2 + 3 + 4) - 20);
            g.drawLine((titleX + titleW) - 5, (screenHeight / 2 + 3) - 20, (titleX + titleW) - 5, (screenHeight / 2 + 3 + 4) - 20);
            // Example: a 176-wide screen gives titleW 126, so half progress draws stripes 57
            // pixels long.
            drawStripes(g, titleX + 5, (screenHeight / 2 + 3) - 20, ((titleW - 11) * sndVolume) / totalSnd);
        }
        // offset is reset before drawing, so myBtn is drawn from its start each paint, centred
        // below the bar.
        if(myBtn != null)
        {
            myBtn.offset = 0;
            myBtn.drawAt(g, screenWidth >> 1, titleY + titleH + 10, 20, 17);
        }
    }

    /**
     * Draws a bar 5 pixels tall and length + 1 pixels wide, one colour per row, with the top and
     * bottom rows the same.
     */
    void drawStripes(Graphics g, int x, int y, int length)
    {
        g.setColor(6553600);
        g.drawLine(x, y, x + length, y);
        g.drawLine(x, y + 4, x + length, y + 4);
        g.setColor(16735838);
        g.drawLine(x, y + 1, x + length, y + 1);
        g.setColor(16711680);
        g.drawLine(x, y + 2, x + length, y + 2);
        g.setColor(11468800);
        g.drawLine(x, y + 3, x + length, y + 3);
    }

    boolean paused;
    Sprite samtie;
    String gpis[][];
    Image onScreenKey;
    GameMain myMoGa;
    /**
     * Layout scratch shared by every painter; a call may leave other values here than its caller
     * set.
     */
    int titleX;
    int titleY;
    int titleW;
    int titleH;
    int titH;
    /**
     * A 0 entry makes drawFade show that slot's second line as text instead of digits.
     */
    int rank[];
    boolean clearScreen;
    int imgTitle[];
    /**
     * Gap widths added in drawDigits, one per '-' in order.
     */
    int booktables[];
    /**
     * Index of the selected slot in drawFade, from 0 to 2.
     */
    int manu;
    Image imgBack;
    /**
     * Page whose image is held in imgBack.
     */
    int loadedPage;
    int local_item;
    int pageIndex;
    int pages[];
    /**
     * Top of the scrolled text in drawScrollPanel, kept within its clamp range.
     */
    int titleBox_y;
    int btnState;
    /**
     * Window origin and size; the origin is 0 and the size is the full screen except on 240-wide
     * screens.
     */
    int gWidth;
    int gHeight;
    int imgWidth;
    int imgHeight;
    Image loadSp;
    Image loadSpr;
    int sHeight;
    boolean repaint;
    Image monXuong;
    Image littleStar;
    Image feibiao;
    int bookStop;
    Sprite sbooks;
    boolean animating;
    /**
     * Paint counter for the confirm animation, from 0 up to 9.
     */
    int crid;
    boolean gameOver;
    int bookDy;
    int md;
    int titAsw;
    /**
     * Progress numerator and denominator for drawLoadingScreen.
     */
    int sndVolume;
    int totalSnd;
    Random random;
    final int alset_0;
    int gameState;
    int pageMode;
    final int screenWidth;
    final int screenHeight;
    Sprite alset;
    TextPanel myBtn;
    /**
     * Level shown by drawLogo; each multiple of 5 lights one more bar.
     */
    private int sndCount;

}
