/*
 * Draws one frame of the game on a single Canvas. paintGame tries its exclusive modes in a fixed
 * order: boss-round snow scene, loading delay, intro text over a flashing backdrop, full-screen
 * text page, then the map view, and it returns after the first mode that applies. The map view
 * stacks the base map, optional debug overlays, actors, a skill ring, the top layer, the level
 * name, buttons and a task hint, all shifted by the camera scroll. paintFlash supplies the
 * randomised backdrop for the intro, and drawBackground draws a title bar or a centred text box
 * from items. Painting also changes shared state: scroll offsets, particle positions, flash
 * counters and the scratch rectangle.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game scene, debug overlay, fade effects and in-game status text.
 */
class Battle extends Canvas implements Runnable {
    /**
     * Scratch rectangle shared by several paint paths, which overwrite it each frame; it holds no
     * state between frames.
     */
    int snapshotX;
    int snapshotY;
    int snapshotWidth;
    int snapshotHeight;
    int hintLineHeight;
    boolean clearBackground;
    boolean busy;
    int subState;
    int delayTicks;
    int introScrollY;
    int introClipHeight;
    final int lineHeight;
    boolean bossRound;
    int scrollOffsetY;
    int scrollOffsetX;
    boolean debugView;
    final int boxWidth;
    int boxHeight;
    final int itemHeight;
    int textHeight;
    TextBlock[] items;
    int itemIndex;
    TextBlock taskHint;
    Image backgroundImage;
    final int headHeight;
    final int fontHeight;
    final int textX;
    Image flashImage;
    int step;
    AnimSprite sprite_ui_bg;
    AnimSprite sprite_ui_cb;
    /**
     * Particle table indexed as snowParams[row][particle]: row 0 is an active flag (1 means
     * drawn), row 1 an index into snowImages, rows 2 and 3 the x and y position, and rows 4 and 5
     * the per-frame x and y step.
     */
    int[][] snowParams;
    Image[] snowImages;
    int snowCount;
    int titleOffsetY;
    int titleShake;
    int titleTextY;
    int pendingScene;
    int skillRadius;
    int skillX;
    int skillY;
    int currentRow;
    int tick;
    int layoutMode;
    int textAlign;
    MapLayer camera;
    MapLayer topLayer;
    Actor[] actors;
    int actorCount;
    /**
     * The first actorCount entries are indices into actors, so their order sets the draw order and
     * later actors paint over earlier ones.
     */
    int[] actorState;
    short[][] collisionGrid;
    short[][] areaTable;
    short[][] storyTriggers;
    Image loadingImage;
    int currentLevel;
    int animFrame3;
    boolean firstRun;
    boolean cancelFlag;
    TextBlock card;
    int pageScrollY;
    int pageTop;
    Random random;
    final int limit;
    int gameState;
    final int screenWidth;
    final int screenHeight;
    String pendingMessage;
    boolean standingInArea;
    AnimSprite sprite_ui_b;
    Image alternateFadeImage;
    /**
     * Flash cycle: flashTimer counts up to flashInterval, and then a burst of flashSteps
     * alternating frames starts, with flashStep tracking progress through it.
     */
    int flashInterval;
    int flashTimer;
    int flashStep;
    int flashSteps;

    /**
     * Each branch below returns early, so only one mode is drawn per frame, and the boss round
     * takes precedence over everything else.
     */
    void paintGame(Graphics g) {

        if (bossRound) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // initSnowParticles is called every frame, before the particles are moved.
            initSnowParticles();

            for (int x = 0; x < snowCount; x++) {
                if (snowParams[0][x] == 1) {
                    g.drawImage(snowImages[snowParams[1][x]], snowParams[2][x], snowParams[3][x], 0);
                    snowParams[2][x] += snowParams[4][x];
                    snowParams[3][x] += snowParams[5][x];
                    // A particle is retired once it passes the right or bottom edge, or rises more
                    // than 6 pixels above the top. Its slot is then free for reuse.
                    if ((snowParams[2][x] > screenWidth) || (snowParams[3][x] > screenHeight)
                            || (snowParams[3][x] < -6)) {
                        snowParams[0][x] = 0;
                    }
                }
            }
            // The two animated sprites sit 40 pixels in from each side at mid height.
            sprite_ui_bg.nextFrame();
            sprite_ui_bg.paint(g, 40, screenHeight >> 1);
            sprite_ui_cb.nextFrame();
            sprite_ui_cb.paint(g, screenWidth - 40, screenHeight >> 1);
            return;
        }
        if (clearBackground) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }

        // Progress marker reported when drawing fails
        int k = 0;
        // Any exception in map painting is caught and reported with k, which records the last
        // stage reached; k is only a progress marker.
        try {
            if (scrollOffsetY != 0 || scrollOffsetX != 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            // While delayTicks is nonzero, only the loading image is drawn. Above 2, every even
            // tick is overpainted white to make a blink. At 1 or 2, a 20-pixel black band centred
            // vertically carries the loading notice. A negative value shows just the image.
            if ((delayTicks != 0)) {
                g.drawImage(loadingImage, 0, 0, 0);
                if (delayTicks > 2) {
                    if (delayTicks % 2 == 0) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    return;
                } else if ((delayTicks > 0) && (delayTicks <= 2)) {
                    g.setColor(0);
                    g.fillRect(0, screenHeight / 2 - 10, screenWidth, 20);
                    g.setColor(0xffffff);
                    g.drawString("加载资源中，请稍候！", screenWidth >> 1, (screenHeight / 2) -
                            9, Graphics.TOP | Graphics.HCENTER);

                }
                return;
            }
            k = 1;
            if (firstRun) {
                paintFlash(g); /*先绘制黑底*/
                k = 2;
                // Clipping to the band that starts two lines down keeps the scrolling intro text
                // out of the top two line heights.
                g.setClip(0, lineHeight * 2, screenWidth, introClipHeight);
                card.paintScrolling(g, textX, introScrollY, lineHeight,
                        lineHeight * 2, introClipHeight);
                sprite_ui_b.paintFrame(g, screenWidth - 4, screenHeight - 4, 90);
                return;
            }
            k = 3;
            if (cancelFlag) {
                k = 4;
                if (backgroundImage == null) {
                    g.setColor(0x8e5f44);
                    g.fillRect(0, 0, screenWidth, screenHeight);

                } else {
                    g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The page uses a 15-pixel margin on both sides and leaves 28 pixels at the bottom
                // for the header bar. For example, with a 240x320 screen and pageTop 40, the clip
                // is 210 wide and 252 high.
                snapshotX = 15;
                snapshotWidth = screenWidth - snapshotX * 2;
                snapshotHeight = screenHeight - pageTop - 28;
                g.setClip(snapshotX, pageTop, snapshotWidth, snapshotHeight);
                if (card.lineCount * lineHeight < snapshotHeight) {
                    // Short text is centred vertically
                    snapshotY = (screenHeight - card.lineCount * lineHeight) >> 1;
                    card.paintScrolling(g, textX, snapshotY, lineHeight, snapshotY, snapshotHeight);
                    sprite_ui_b.paintFrame(g, screenWidth - 4, screenHeight - 4, 49);
                } else {
                    // Text taller than the clip scrolls from pageScrollY, and a panel plus an
                    // extra sprite frame are drawn over it.
                    card.paintScrolling(g, textX, pageScrollY, lineHeight, pageTop, snapshotHeight);
                    sprite_ui_b.paintFrame(g, screenWidth - 4, screenHeight - 4, 49);
                    drawPanel(g, 0, 0, screenWidth, screenHeight, false);
                    sprite_ui_b.paintFrame(g, screenWidth >> 1, screenHeight - 14, 51);
                }
                drawHeaderBar(g, 0, screenHeight - 28, screenWidth);
                return;
            }

            // Scroll offsets shrink every other frame until the map settles
            if ((animFrame3 % 2 == 0) && (scrollOffsetY != 0)) {
                // Each step shrinks the offset by 3 and then adds the reduced offset to the
                // camera, so the camera moves in smaller and smaller steps. Example: 7 gives moves
                // of 4, then 1; the next step drops below zero, which enters pendingScene and
                // clamps to 0.
                scrollOffsetY -= 3;
                if (scrollOffsetY <= 0) {
                    enterScene(pendingScene);
                    pendingScene = -1;
                    scrollOffsetY = 0;
                }
                camera.scrollY += scrollOffsetY;
                // The top layer copies the camera scroll so both map layers stay aligned.
                topLayer.scrollY = camera.scrollY;
            }
            if ((animFrame3 % 2 == 0) && (scrollOffsetX != 0)) {
                // The horizontal slide eases the same way, but it only clamps at zero and never
                // changes scene.
                scrollOffsetX -= 3;
                if (scrollOffsetX < 0) {
                    scrollOffsetX = 0;
                }
                camera.scrollX += scrollOffsetX;
                topLayer.scrollX = camera.scrollX;
            }
            k = 4;
            /*绘制地图底层*/
            camera.paint(g);
            k = 5;

            /*绘制区域*/
            if (debugView) {
                g.setColor(0x0ff00);
                // Each areaTable row holds level, tile x, tile y, length in tiles, orientation and
                // a flag. Tiles are 8 pixels. An orientation below 2 draws a horizontal strip,
                // otherwise a vertical one. The flag at index 5 picks red when it is 0, otherwise
                // magenta.
                for (int r = 0; r < areaTable.length; r++) {
                    if (areaTable[r][0] == currentLevel) {
                        if (areaTable[r][5] == 0) {
                            g.setColor(0xff0000);
                        } else {
                            g.setColor(0xff00ff);
                        }
                        if (areaTable[r][4] < 2) {
                            g.fillRect(areaTable[r][1] * 8 + camera.scrollX, areaTable[r][2] *
                                    8 + camera.scrollY, areaTable[r][3] * 8, 8);
                        } else {
                            g.fillRect(areaTable[r][1] * 8 + camera.scrollX, areaTable[r][2] *
                                    8 + camera.scrollY, 8, areaTable[r][3] * 8);
                        }
                    }
                }
            }
            k = 6;

            /*绘制角色*/
            for (int r = 0; r < actorCount; r++) {
                // Actor positions are in map coordinates, so the camera scroll is added to place
                // them on screen.
                actors[actorState[r]].draw(g, actors[actorState[r]].posX + camera.scrollX, actors[actorState[r]].posY + camera.scrollY);
            }
            k = 7;

            //画范围技能
            if (skillRadius > 0) {
                // The clip is reset to the full screen so the ring is not cut by a clip left over
                // from earlier drawing.
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                // The ring is drawn after the actors but before the top layer, so upper map tiles
                // can cover it.
                g.drawArc(skillX + camera.scrollX - skillRadius, skillY + camera.scrollY - skillRadius, skillRadius << 1, skillRadius << 1, 0, 360);
            }
            topLayer.paint(g);
            k = 8;

            /*绘制名字*/
            XConnection.drawOutlinedString(g, GameTextTable.caseTexts[currentLevel], 0xffffff, 0, screenWidth - 5, 5, 24 | Graphics.RIGHT, 1);
            snapshotX = screenWidth - 75;
            snapshotY = 30;

            //绘制按钮和音乐开关
            if (gameState == 7 && !standingInArea && (busy == false) && (animFrame3 > 2)) {
                sprite_ui_b.paintFrame(g, screenWidth - 4, screenHeight - 4, 84);
                sprite_ui_b.paintFrame(g, 4, screenHeight - 4, 85);
                if (XConnection.soundOn) {
                    sprite_ui_b.paintFrame(g, (screenWidth / 2) - 15, screenHeight - 4, 86);
                }
            }
            k = 10;

            /*绘制任务提示*/
            if (standingInArea && areaTable[currentRow][6] > 5 && areaTable[currentRow][6] < 10
                    && pendingMessage == "" && taskHint != null) {
                // The hint box is 176 pixels wide, centred, and lineCount * 20 + 8 pixels high.
                // With sound on, it is lifted 23 pixels to make room for the sound buttons. For
                // example, 2 lines make a 48-pixel box whose top is at screenHeight - 71.
                hintLineHeight = 20;
                if (XConnection.soundOn) {
                    drawBorderBox(g, (screenWidth - 176) / 2, screenHeight - (taskHint.lineCount * hintLineHeight) - 8 - 23, 176, (taskHint.lineCount * hintLineHeight) + 8, true);
                    taskHint.paintCentered(g, screenWidth >> 1, screenHeight - (taskHint.lineCount * hintLineHeight) - 4 - 23, hintLineHeight, Graphics.TOP | Graphics.HCENTER);
                    //绘制任务提示完成后绘制音乐控制按钮
                    sprite_ui_b.paintFrame(g, (screenWidth / 2) - 30, screenHeight - 4, 86);
                    sprite_ui_b.paintFrame(g, (screenWidth / 2) + 1, screenHeight - 4, 88);
                } else {
                    drawBorderBox(g, (screenWidth - 176) / 2, screenHeight - (taskHint.lineCount * hintLineHeight) - 8, 176, (taskHint.lineCount * hintLineHeight) + 8, true);
                    taskHint.paintCentered(g, screenWidth >> 1, screenHeight - (taskHint.lineCount * hintLineHeight) - 4, hintLineHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }
            k = 101;
            if (debugView) {
                /*绘制物理碰撞*/
                g.setColor(0xff0000);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Grid cells with value 1 are outlined as 8-pixel squares at their map position
                // plus the camera scroll.
                for (int r = 0; r < collisionGrid.length; r++) {
                    for (int col = 0; col < collisionGrid[0].length; col++) {
                        if (collisionGrid[r][col] == 1) {
                            g.drawRect((camera.scrollX + col * 8), (camera.scrollY + r * 8), 8, 8);
                        }
                    }
                }
                /*绘制剧情触发*/
                g.setColor(0xff00);
                for (int r = 0; r < storyTriggers.length; r++) {
                    if (storyTriggers[r][0] == currentLevel) {

                        // Story triggers use the same row layout as areas but are outlined 16
                        // pixels thick instead of filled.
                        if (storyTriggers[r][4] < 2) {
                            g.drawRect((storyTriggers[r][1] * 8 + camera.scrollX), (storyTriggers[r][2] * 8 + camera.scrollY), storyTriggers[r][3] * 8, 16);
                        } else {
                            g.drawRect((storyTriggers[r][1] * 8 + camera.scrollX), (storyTriggers[r][2] * 8 + camera.scrollY), 16, storyTriggers[r][3] * 8);
                        }

                    }
                }

            }
        } catch (Exception e) {
            System.out.println("drawGameErro=" + k);
        }
    }

    /**
     * Cover the screen with black first, then randomly interleave between flash frames and an
     * alternate fade surface.
     */
    void paintFlash(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // When the timer reaches the interval, a new cycle starts. The next interval is 16 to 65
        // frames, because the shift keeps nextInt non-negative before the modulo, and the burst
        // length is 3 to 6 steps.
        if (flashInterval == flashTimer) {
            flashInterval = (random.nextInt() >>> 1) % 50 + 16;
            flashTimer = 0;
            flashStep = 1;
            flashSteps = 3 + ((random.nextInt() >>> 1) % 4);
        } else {
            flashTimer++;
        }
        // Outside a burst, flashImage is shown steadily over a dark strip across the top 100
        // pixels.
        if (flashStep == 0) {
            if (flashImage != null) {
                g.setColor(16);
                g.fillRect(0, 0, screenWidth, 100);
                g.drawImage(flashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (flashStep < flashSteps) {
            g.setColor(16);
            // During a burst, even steps show flashImage and odd steps show alternateFadeImage. On
            // a 240-wide screen the odd-step strip uses a different colour.
            if (flashStep % 2 == 0) {
                if (flashImage != null) {
                    g.fillRect(0, 0, screenWidth, 100);
                    g.drawImage(flashImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else if (alternateFadeImage != null) {
                if (screenWidth == 240) {
                    g.setColor(50);
                }
                g.fillRect(0, 0, screenWidth, 100);
                g.drawImage(alternateFadeImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            flashStep++;
            // Reaching flashSteps ends the burst and returns to the steady image until the timer
            // fires again.
            if (flashStep >= flashSteps) {
                flashStep = 0;
            }
        }
    }

    /**
     * 封装绘制背景块的函数
     */
    void drawBackground(Graphics g) {
        // With no items loaded, nothing is drawn.
        if (items != null) {
            if (layoutMode == 0) {
                int k = 0;
                // The shake offset only applies on even frames while the bar rests at offset 0, so
                // it jitters by titleShake on alternate frames.
                if (titleOffsetY == 0 && titleShake != 0) {
                    if (animFrame3 % 2 == 0) {
                        k = titleShake;
                    }
                }
                // The bar is fontHeight + 6 high. It is skipped once its bottom edge is above y =
                // 8; with fontHeight 16 that happens when titleOffsetY + k is below -14.
                if ((titleOffsetY + k + fontHeight + 6) < 8)
                {
                    return;
                }
                drawColorBox(g, 0x908a77, 0, titleOffsetY + k, screenWidth, fontHeight + 6);

                g.setClip(0, 6 + titleOffsetY + k, screenWidth, headHeight * 2);
                // An alignment of 0 starts text at x = 8; any other value anchors it at the screen
                // centre.
                if (textAlign == 0) {
                    items[itemIndex].paintScrollingAligned(g, 8, titleTextY + titleOffsetY + k, headHeight,
                            titleOffsetY + k, fontHeight + 6, textAlign);
                } else {
                    items[itemIndex].paintScrollingAligned(g, screenWidth >> 1, titleTextY + titleOffsetY + k,
                            headHeight, titleOffsetY + k, fontHeight + 6, textAlign);
                }

            } else { //居中文字框

                // Boxes under 8 pixels are skipped, because the 4-pixel inset on each side would
                // leave no clip area.
                if (boxHeight < 8) {
                    return;
                }

                snapshotX = (screenWidth - boxWidth) / 2;
                snapshotY = (screenHeight - boxHeight) / 2;
                drawColorBox(g, 0x908a77, snapshotX, snapshotY, boxWidth, boxHeight);
                g.setClip(snapshotX + (4), snapshotY + (4), boxWidth - (8), boxHeight - (8));
                // The text is centred vertically using textHeight rather than boxHeight, plus 5
                // pixels, so it can sit off the box centre when the two differ.
                items[itemIndex].paintCentered(g, screenWidth >> 1,
                        (screenHeight - textHeight) / 2 + 5, itemHeight, Graphics.TOP |
                        Graphics.HCENTER);
            }


        }
    }
}
