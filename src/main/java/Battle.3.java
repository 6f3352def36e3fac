/*
 * Runs the game's screens as a numbered state machine on one canvas. `drawState` picks the drawing
 * routine for `gameState`, and `paint` wraps it with the fade overlay, the pause box, debug text
 * and the gray fill outside the game area. `changeState` records the target state and saves the
 * map's object states when leaving state 7; it then either switches at once or grabs the current
 * screen into `bufferImage` for a fade. `startTransition` loads and schedules two effect
 * animations, `drawTransition` plays them frame by frame from `paint`, and `endTransition` frees
 * them and loads what the reached state needs. The map helpers fill the tile grid, show or hide
 * switch groups and load walking-character data.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Battle extends Canvas implements Runnable {
    boolean auxFlag;
    Animation menuCursorAnim;
    Image menuBackground;
    Image gameNameImage;
    ListEntry[] state4Items;
    ListEntry[] state3Items;
    int menuCenterX;
    int walkCharacterCount;
    boolean musicStarted;
    Image skill19Image;
    Image skill20Image;
    int effectCount;
    short[] skill19Clips;
    short[][] skill19Frames;
    short[][] skill19Modules;
    short[] skill20Clips;
    short[][] skill20Frames;
    short[][] skill20Modules;
    /**
     * One 4444-format color repeated, drawn in 32-row strips when DirectGraphics is used;
     * `drawPixels` with scan length SW and height 32 reads SW*32 entries, so the array must be at
     * least that long.
     */
    static short[] fadePixels;
    /**
     * ARGB strip used on the `drawRGB` path; every entry is set to `fadeColors[fadeLevel / 3]`
     * before drawing.
     */
    int[] fadeRgb;
    int[] fadeColors;
    boolean fading;
    int nextState;
    Image sideBorderImage;
    /**
     * Advanced once per `drawTransition` call; negative values are the lead-in flashes, and it is
     * reset to 0 when all effects finish so the closing flashes count from 1.
     */
    int transitionFrame;
    boolean fightInitPending;
    boolean fightLayoutPending;
    int previousState;
    boolean menuSubScreen;
    int menuScrollY;
    int menuItemSpacing;
    int menuArrowOffset;
    int menuTargetY;
    /**
     * `uiSprite` frame numbers, one per main menu entry, indexed by `menuIndex` and wrapped with
     * modulo for the neighbouring entries.
     */
    int[] menuItemFrames;
    Image stateImage;
    int auxCounter;
    int[] state4Values;
    int[] state3Values;
    Image state6Background;
    Image state6Overlay;
    int auxIndex;
    boolean auxToggle;
    ListEntry auxEntry;
    Image uiBackground;
    int auxValue;
    Image bannerImage;
    Image panelImage;
    int auxOffset;
    int auxStep;
    int teamSize;
    Image fightMapImage;
    Animation fightEffect;
    Combatant[] fighters;
    boolean showDebugInfo;
    int totalMemory;
    int freeMemory;
    int actualLoopMs;
    boolean transitionActive;
    Animation[] impactEffects;
    Animation[] flashEffects;
    /**
     * Row 0 is each effect's phase, row 1 its start frame, row 2 its x and row 3 its y; there is
     * one column per effect.
     */
    int[][] effectStates;
    boolean transitionDone;
    /**
     * Set to 1 when a fade starts; shifted left 12 to form the top nibble of a 4444 pixel, or
     * divided by 3 to index `fadeColors`.
     */
    int fadeLevel;
    boolean stateReady;
    int auxMode;
    int viewX;
    int viewY;
    int pendingMapIndex;
    boolean fightMapLoaded;
    boolean fightEnded;
    boolean auxSwitch;
    int teamStart;
    int auxAmount;
    boolean fightHudPending;
    MapView foregroundView;
    MapView backgroundView;
    MapObject[] mapObjects;
    short[][] tileGrid;
    short[][] walkClips;
    short[][][] walkFrames;
    short[][][] walkModules;
    short[][] walkBoxX;
    short[][] walkBoxY;
    short[][] walkBoxWidth;
    short[][] walkBoxHeight;
    boolean paused;
    short[][][] mapObjectData;
    /**
     * Per group, element 1 is the current flag (0 shown, 1 hidden, as `toggleSwitchGroup` applies
     * it) and elements from index 2 are object ids.
     */
    short[][] switchGroups;
    short[][] mapInfo;
    /**
     * Off-screen SW by SH image created lazily; holds the last grabbed screen shown under fades
     * and shaken during transitions.
     */
    Image bufferImage;
    Graphics bufferGraphics;
    int mapIndex;
    int tickCount;
    int menuIndex;
    Image firstLogo;
    Image secondLogo;
    Image thirdLogo;
    boolean showFirstLogo;
    boolean showSecondLogo;
    boolean showThirdLogo;
    boolean showTitle;
    boolean showMenu;
    boolean logoTimerStarted;
    long logoStartTime;
    boolean menuReady;
    static Font FONT;
    static DirectGraphics directGraphics;
    Random random;
    final int configValue;
    int gameState;
    int normalFrameMillis;
    int frameMillis;
    /**
     * SW and SH are the game area size; `paint` works in `XConnection.screenWidth` and
     * `screenHeight` and shifts the game area right by 40 in landscape mode.
     */
    final int SW;
    final int SH;
    String message;
    Animation uiSprite;
    Image frameImage;
    /**
     * Per map index, one slot per type 6 object in `mapObjects` order: -1 if hidden, otherwise the
     * object's state. Allocated the first time that map is left.
     */
    int[][] savedObjectStates;
    /**
     * When non-zero, both transition start and end play the music for the current `gameState`.
     */
    private int introArgC;

    // Grabs the current screen and prepares the shattering transition effects
    void startTransition() {
        prepareStateChange();
        // Entering the fight state marks its setup steps pending and drops the fight map image,
        // effect and every fighter's sprite before the collection request below, freeing memory
        // for the effect animations; `endTransition` reloads the fight map.
        if (gameState == 10) {
            fightInitPending = true;
            fightLayoutPending = true;
            fightHudPending = true;
            fightEnded = false;
            fightMapImage = null;
            fightEffect = null;
            for (int i = 0; i < fighters.length; i++) {
                fighters[i].sprite = null;
            }
        }
        System.gc();
        if (bufferImage == null) {
            bufferImage = Image.createImage(SW, SH);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setFont(FONT);
        }
        // The current state is drawn into the buffer before `transitionActive` is set, since
        // `drawState` would otherwise route to `drawTransition`; this frozen screen is what the
        // transition shakes and flashes.
        drawState(bufferGraphics, gameState);
        transitionActive = true;
        // Outside the fight the map views are released; `endTransition` rebuilds them with
        // `loadMapView` for states 7 and 9.
        if (gameState != 10) {
            backgroundView = null;
            foregroundView = null;
        }
        // Each animation needs an image plus three tables read from sections 0, 1 and 2 of one
        // resource; section 0 holds a single array, so only its first row is kept.
        skill19Image = XConnection.loadImage("fight_skill/bin19");
        skill19Clips = XConnection.loadShorts("/fight_skill/19", 0)[0];
        skill19Frames = XConnection.loadShorts("/fight_skill/19", 1);
        skill19Modules = XConnection.loadShorts("/fight_skill/19", 2);
        skill20Image = XConnection.loadImage("fight_skill/bin20");
        skill20Clips = XConnection.loadShorts("/fight_skill/20", 0)[0];
        skill20Frames = XConnection.loadShorts("/fight_skill/20", 1);
        skill20Modules = XConnection.loadShorts("/fight_skill/20", 2);
        // Ten effects are used normally and three when SH is 294.
        effectCount = 10;
        if (SH == 294) {
            effectCount = 3;
        }
        impactEffects = new Animation[effectCount];
        flashEffects = new Animation[effectCount];
        effectStates = new int[4][effectCount];
        for (int i = 0; i < effectCount; i++) {
            // Shifting the random int right unsigned makes it non-negative, so each modulo stays
            // in range. Start frame is 0..39, x is 10..SW-11 and y runs from SH/2 up to SH-49;
            // with SW 240 and SH 320 that gives x 10..229 and y 160..271.
            effectStates[1][i] = (random.nextInt() >>> 1) % 40;
            effectStates[2][i] = 10 + (random.nextInt() >>> 1) % (SW - 20);
            effectStates[3][i] = (SH >> 1) + (random.nextInt() >>> 1) % (SH / 2 - 48);
            impactEffects[i] = new Animation(skill19Image, skill19Clips, skill19Frames, skill19Modules);
            flashEffects[i] = new Animation(skill20Image, skill20Clips, skill20Frames, skill20Modules);
        }
        if (SH == 294) {
            // start the effects one after another
            effectStates[1][0] = (random.nextInt() >>> 1) % 10;
            for (int i = 1; i < effectCount; i++) {
                effectStates[1][i] = effectStates[1][i - 1] + impactEffects[i].frameData[0].length
                        + flashEffects[i].frameData[0].length;
            }
        }
        // sort effects by their y position
        for (int i = 0; i < effectCount; i++) {
            for (int i1 = i + 1; i1 < effectCount; i1++) {
                // The order is ascending, so effects later in the arrays sit lower and are drawn
                // over earlier ones.
                if (effectStates[3][i1] < effectStates[3][i]) {
                    int swap = effectStates[3][i1];
                    effectStates[3][i1] = effectStates[3][i];
                    effectStates[3][i] = swap;
                }
            }
        }
        // The first `drawTransition` call raises this to -5, so five alternating white and screen
        // frames (-5 to -1) play before effects may start at frame 0.
        transitionFrame = -6;
        transitionActive = true;
        transitionDone = false;
        XConnection.updatePrompt("", -1);
        if (introArgC != 0) {
            playMusic(musicForState(gameState));
            musicStarted = true;
        }
    }

    /**
     * Frees the transition's animations and images, then loads what the reached state needs. The
     * fight (10) gets its map image and puts every living fighter of the active team into action
     * 2. States 7 and 9 get rebuilt map views scrolled to `viewX`, `viewY`. Called from
     * `drawTransition` when the closing flashes end.
     */
    void endTransition() {
        prepareStateChange();
        transitionActive = false;
        impactEffects = null;
        effectStates = null;
        skill19Image = null;
        skill19Clips = null;
        skill19Frames = null;
        skill19Modules = null;
        skill20Image = null;
        skill20Clips = null;
        skill20Frames = null;
        skill20Modules = null;
        System.gc();
        if (gameState != 7 && gameState != 9) {
            if (gameState == 10) {
                // The name is built from the map's `mapInfo` column 1 and SW; a value of 3 at
                // width 240 gives `binmap_fight_3_240`.
                fightMapImage = XConnection.loadImage(new StringBuffer().append("binmap_fight_")
                        .append(mapInfo[mapIndex][1]).append("_").append(SW).toString());
                fightMapLoaded = true;
                // The team spans `teamStart` to `teamStart + teamSize - 1`; fighters with health 0
                // or below are left as they are.
                for (int index = this.teamStart; index < teamSize + this.teamStart; index++) {
                    if (fighters[index].health > 0) {
                        fighters[index].setAction(2);
                    }
                }
            }
        } else {
            loadMapView();
            // Both layers get the same scroll so foreground and background stay aligned.
            foregroundView.scrollX = backgroundView.scrollX = viewX;
            foregroundView.scrollY = backgroundView.scrollY = viewY;
        }
        if (introArgC != 0) {
            playMusic(musicForState(gameState));
            musicStarted = true;
        }
        XConnection.updatePrompt("", -1);
    }

    /**
     * Sets `tileGrid` cells for rows `rowStart` up to but not including `rowEnd` and columns
     * `colStart` to `colEnd` exclusive. The byte is sign-extended, so values above 127 arrive
     * negative; `fillTiles(5, 0, 2, 3, 5)` sets the four cells in rows 0-1, columns 3-4.
     */
    void fillTiles(byte value, int rowStart, int rowEnd, int colStart, int colEnd) {
        for (int row = rowStart; row < rowEnd; row++) {
            for (int col = colStart; col < colEnd; col++) {
                tileGrid[row][col] = (short) value;
            }
        }
    }

    // Shows or hides the map objects of a switch group; with toggle set the group's state flips
    void toggleSwitchGroup(int group, boolean toggle) {
        // A negative group number means no group and is ignored.
        if (group < 0) {
            return;
        }
        // Every object whose id is listed from index 2 follows the flag and the argument. Flag 0
        // without toggle shows it and with toggle hides it; flag 1 does the opposite. So `toggle`
        // false reapplies the current state and `toggle` true applies the flipped one.
        for (int i1 = 0; i1 < mapObjects.length; i1++) {
            for (int i2 = 2; i2 < switchGroups[group].length; i2++) {
                if (mapObjects[i1].id == switchGroups[group][i2]) {
                    if (switchGroups[group][1] == 0) {
                        if (toggle) {
                            mapObjects[i1].hidden = true;
                            mapObjects[i1].active = false;
                        } else {
                            mapObjects[i1].hidden = false;
                            mapObjects[i1].active = true;
                        }
                    } else if (!toggle) {
                        mapObjects[i1].hidden = true;
                        mapObjects[i1].active = false;
                    } else {
                        mapObjects[i1].hidden = false;
                        mapObjects[i1].active = true;
                    }
                }
            }
        }
        // The flag flips once per call, even when no object matched the group's ids.
        if (toggle) {
            if (switchGroups[group][1] == 0) {
                switchGroups[group][1] = 1;
            } else {
                switchGroups[group][1] = 0;
            }
        }
    }

    /**
     * Each character uses consecutive sections of `/walk_character/data` starting at `index*5`: 0
     * clips, 1 boxes, 2 frames, 3 modules. Collision boxes are built only when SW is 240;
     * otherwise the box arrays are left unallocated.
     */
    void loadWalkCharacters() {
        int count = walkCharacterCount;
        walkClips = new short[count][];
        if (SW == 240) {
            walkBoxX = new short[count][];
            walkBoxY = new short[count][];
            walkBoxWidth = new short[count][];
            walkBoxHeight = new short[count][];
        }
        walkFrames = new short[count][][];
        walkModules = new short[count][][];
        for (int i1 = 0; i1 < count; i1++) {
            walkClips[i1] = XConnection.loadShorts("/walk_character/data", i1 * 5 + 0)[0];
            short[] boxes = XConnection.loadShorts("/walk_character/data", i1 * 5 + 1)[0];
            // Boxes take 8 shorts each; elements 4 to 7 are read as left, top, right, bottom and
            // turned into x, y, width, height. Values 10, 20, 30, 50 give x 10, y 20, width 20,
            // height 30.
            int boxCount = boxes.length / 8;
            if (SW == 240) {
                walkBoxX[i1] = new short[boxCount];
                walkBoxY[i1] = new short[boxCount];
                walkBoxWidth[i1] = new short[boxCount];
                walkBoxHeight[i1] = new short[boxCount];
            }
            for (int i3 = 0; i3 < boxCount; i3++) {
                if (SW == 240) {
                    // an empty box reuses the first one
                    if (boxes[i3 * 8 + 6] - boxes[i3 * 8 + 4] <= 0) {
                        // If box 0 itself is empty, it copies its own freshly allocated zeros.
                        walkBoxX[i1][i3] = walkBoxX[i1][0];
                        walkBoxY[i1][i3] = walkBoxY[i1][0];
                        walkBoxWidth[i1][i3] = walkBoxWidth[i1][0];
                        walkBoxHeight[i1][i3] = walkBoxHeight[i1][0];
                    } else {
                        walkBoxX[i1][i3] = boxes[i3 * 8 + 4];
                        walkBoxY[i1][i3] = boxes[i3 * 8 + 5];
                        walkBoxWidth[i1][i3] = (short) (boxes[i3 * 8 + 6] - walkBoxX[i1][i3]);
                        walkBoxHeight[i1][i3] = (short) (boxes[i3 * 8 + 7] - walkBoxY[i1][i3]);
                    }
                }
            }
            walkFrames[i1] = XConnection.loadShorts("/walk_character/data", i1 * 5 + 2);
            walkModules[i1] = XConnection.loadShorts("/walk_character/data", i1 * 5 + 3);
            // Every module value is masked to 0..255, so a value read as -1 becomes 255.
            int length = walkModules[i1].length;
            while (--length >= 0) {
                int length1 = walkModules[i1][length].length;
                while (--length1 >= 0) {
                    walkModules[i1][length][length1] &= 0xff;
                }
            }
        }
    }

    protected void paint(Graphics graphics) {
        // In landscape mode the 320 by 240 screen is cleared white, except on the title and menu,
        // and drawing shifts 40 px right so the game area sits between the side borders drawn at
        // the end.
        graphics.setFont(FONT);
        graphics.setClip(0, 0, XConnection.screenWidth, XConnection.screenHeight);
        if (XConnection.landscapeMode) {
            if (!showTitle && !showMenu) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 320, 240);
            }
            graphics.translate(40, 0);
        }
        // During a fade the frozen buffer is drawn, then a translucent layer goes over it. On the
        // DirectGraphics path `fadeLevel << 12` fills the top nibble of a 4444 pixel, so level 1
        // gives 0x1000. Otherwise `fadeColors[fadeLevel / 3]` is used, so level 7 picks index 2.
        if (fading) {
            graphics.drawImage(bufferImage, 0, 0, 0);
            graphics.setClip(0, 0, SW, SH);
            if (XConnection.useDirectGraphics) {
                int color = fadeLevel << 12;
                for (int i2 = 0; i2 < fadePixels.length; i2++) {
                    fadePixels[i2] = (short) color;
                }
                for (int i2 = 0; i2 < SH; i2 += 32) {
                    // Strips of 32 rows let one strip-sized pixel array cover the whole height.
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    directGraphics.drawPixels(fadePixels, true, 0, SW, 0, i2, SW, 32, 0, 4444);
                }
            } else {
                for (int i = 0; i < fadeRgb.length; i++) {
                    fadeRgb[i] = fadeColors[fadeLevel / 3];
                }
                for (int i = 0; i < 10; i++) {
                    graphics.drawRGB(fadeRgb, 0, SW, 0, i * 32, SW, 32, true);
                }
            }
            // The loading text appears only while fading from the map state to a different map.
            if (gameState == 7 && nextState == 7 && pendingMapIndex != -1 && mapIndex != pendingMapIndex) {
                graphics.setClip(0, 0, SW, SH);
                graphics.setColor(16777215);
                graphics.drawString("\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026\u2026", SW >> 1, SH / 2 - 10, 17);
            }
        } else {
            drawState(graphics, gameState);
        }
        if (paused) {
            // The box is the text width plus 20 wide and 50 high, centred on screen; touch screens
            // get a different second line.
            int boxWidth = FONT.stringWidth("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed") + 20;
            drawDialogBox(graphics, (SW - boxWidth) / 2, SH - 50 >> 1, boxWidth, 50, true);
            XConnection.drawOutlinedString(graphics, "\u6e38\u620f\u6682\u505c\u4e2d", 16777215, 0, SW >> 1,
                    (SH >> 1) - 2, 33, 1);
            if (XConnection.touchScreen) {
                XConnection.drawOutlinedString(graphics, "\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 16777215, 0,
                        SW >> 1, (SH >> 1) + 2, 17, 1);
            } else {
                XConnection.drawOutlinedString(graphics, "\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed", 16777215, 0,
                        SW >> 1, (SH >> 1) + 2, 17, 1);
            }
        }
        if (showDebugInfo) {
            graphics.setClip(0, 0, SW, SH);
            graphics.setColor(16711680);
            // Memory is shown in kilobytes, so a total of 2097152 bytes prints as 2048.
            graphics.drawString(new StringBuffer().append("\u603b\u8ba1\u5185\u5b58\uff1a").append(totalMemory / 1024)
                    .toString(), 10, 25, 0);
            graphics.drawString(new StringBuffer().append("\u4f7f\u7528\u5185\u5b58\uff1a")
                    .append((totalMemory - freeMemory) / 1024).toString(), 10, 40, 0);
            graphics.drawString(new StringBuffer().append("\u5355\u6b21\u5faa\u73af\uff1a\u8bbe\u5b9a")
                    .append(frameMillis).append(" \u5b9e\u9645 ").append(actualLoopMs).toString(), 10, 10, 0);
        }
        int width = getWidth();
        int height = getHeight();
        // fill the screen area outside the game view
        if (XConnection.screenWidth < width) {
            if (graphics.getTranslateX() != 0) {
                graphics.translate(-graphics.getTranslateX(), 0);
            }
            if (graphics.getTranslateY() != 0) {
                graphics.translate(-graphics.getTranslateY(), 0);
            }
            graphics.setClip(0, 0, width, height);
            graphics.setColor(8421504);
            graphics.fillRect(XConnection.screenWidth, 0, width - SW, height);
        }
        if (XConnection.screenHeight < height) {
            if (graphics.getTranslateX() != 0) {
                graphics.translate(-graphics.getTranslateX(), 0);
            }
            if (graphics.getTranslateY() != 0) {
                graphics.translate(0, -graphics.getTranslateY());
            }
            graphics.setClip(0, 0, 320, height);
            graphics.setColor(8421504);
            graphics.fillRect(0, XConnection.screenHeight, XConnection.screenWidth, height - XConnection.screenHeight);
        }
        if (XConnection.landscapeMode) {
            // The side border image is drawn at x 0 and x 281 with an outline spanning x 39 to
            // 280, only over the title, menu or a fade.
            graphics.translate(-graphics.getTranslateX(), 0);
            graphics.setClip(0, 0, XConnection.screenWidth, XConnection.screenHeight);
            if (sideBorderImage != null && (showTitle || showMenu || fading)) {
                graphics.drawImage(sideBorderImage, 0, 0, 0);
                graphics.drawImage(sideBorderImage, 281, 0, 0);
                graphics.setColor(3227463);
                graphics.drawRect(39, 0, 241, 239);
            }
        }
    }

    void drawState(Graphics graphics, int state) {
        graphics.setClip(0, 0, SW, SH);
        // While a transition is active every state routes here, and each call also advances the
        // transition, so its speed follows the paint rate.
        if (transitionActive) {
            drawTransition(graphics);
            return;
        }
        switch (state) {
            case 0:
                drawMainMenu(graphics);
                break;
            case 1:
                drawState1(graphics);
                break;
            case 2:
                drawState2(graphics);
                break;
            case 3:
                drawItemList(graphics, state3Items, state3Values);
                break;
            case 4:
                drawItemList(graphics, state4Items, state4Values);
                break;
            case 5:
                drawState5(graphics);
                break;
            case 6:
                drawState6(graphics);
                break;
            case 7:
                drawMap(graphics);
                break;
            case 8:
                // State 8 draws the map underneath only on screens wider than 176.
                if (SW > 176) {
                    drawMap(graphics);
                }
                drawState8(graphics);
                break;
            case 9:
                drawMap(graphics);
                drawState9(graphics);
                break;
            case 10:
                drawFight(graphics);
                break;
            case 11:
                drawState11(graphics);
                break;
            case 12:
                drawState12(graphics);
                break;
            case 13:
                drawState13(graphics);
                break;
            case 14:
                drawState14(graphics);
                break;
            default:
                break;
        }
        if (message != "" && gameState != 6) {
            drawMessage(graphics);
        }
    }

    // Draws a filled box with cut corners and a black outline
    void drawRoundedBox(Graphics graphics, int color, int x, int y, int w, int h) {
        graphics.setColor(0);
        // Two outlines, each inset 4 px on one axis, leave the corners cut; three fills then
        // colour the top band, middle and bottom band inside them. With x = y = 0 and w = h = 20
        // the outlines are (4, 0, 11, 19) and (0, 4, 19, 11).
        graphics.drawRect(x + 4, y, w - 9, h - 1);
        graphics.drawRect(x, y + 4, w - 1, h - 9);
        graphics.setColor(color);
        graphics.fillRect(x + 5, y + 1, w - 10, 4);
        graphics.fillRect(x + 1, y + 5, w - 2, h - 10);
        graphics.fillRect(x + 5, y + h - 5, w - 10, 4);
    }

    void drawTransition(Graphics graphics) {
        // There are two phases. Until every effect reaches phase 3, the screen shakes and the
        // effects play. After that, frames 1 to 9 alternate white and the frozen screen, and at
        // frame 10 the normal frame time is restored and `endTransition` runs.
        transitionFrame++;
        if (transitionDone) {
            if (transitionFrame < 10) {
                // flash between white and the grabbed screen
                if (transitionFrame % 2 == 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, SW, SH);
                } else {
                    graphics.drawImage(bufferImage, 0, 0, 0);
                }
            } else {
                frameMillis = normalFrameMillis;
                endTransition();
            }
        } else {
            int shake = 0;
            if (transitionFrame < 0) {
                if (transitionFrame % 2 == 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, SW, SH);
                } else {
                    graphics.drawImage(bufferImage, 0, 0, 0);
                }
            } else {
                // The shake is 1 to 4 px, with its sign flipping with `tickCount` parity; it
                // offsets both the screen image and each effect's y.
                shake = (random.nextInt() >>> 1) % 4 + 1;
                if (tickCount % 2 == 0) {
                    shake = -shake;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, SW, SH);
                graphics.drawImage(bufferImage, 0, shake, 0);
            }
            // each effect: 0 waiting, 1 flash, 2 impact, 3 done
            for (int i1 = 0; i1 < effectCount; i1++) {
                if (effectStates[0][i1] == 0) {
                    // An effect waits until the counter equals its start frame exactly; flash
                    // plays first, then impact, and the frame an animation finishes draws nothing.
                    if (effectStates[1][i1] == transitionFrame) {
                        effectStates[0][i1] = 1;
                    }
                } else if (effectStates[0][i1] == 1) {
                    flashEffects[i1].update();
                    if (flashEffects[i1].finished) {
                        effectStates[0][i1] = 2;
                    } else {
                        flashEffects[i1].draw(graphics, effectStates[2][i1], effectStates[3][i1] + shake);
                    }
                } else if (effectStates[0][i1] == 2) {
                    impactEffects[i1].update();
                    if (impactEffects[i1].finished) {
                        effectStates[0][i1] = 3;
                    } else {
                        impactEffects[i1].draw(graphics, effectStates[2][i1], effectStates[3][i1] + shake);
                    }
                }
            }
            // The transition is done only when every effect is in phase 3; the counter then
            // restarts at 0 for the closing flashes.
            transitionDone = true;
            for (int i1 = 0; i1 < effectCount; i1++) {
                if (effectStates[0][i1] != 3) {
                    transitionDone = false;
                }
            }
            if (transitionDone) {
                transitionFrame = 0;
            }
        }
    }

    void changeState(int nextState) {
        System.gc();
        pointerReleased(0, 0);
        if (bufferImage == null) {
            bufferImage = Image.createImage(SW, SH);
            bufferGraphics = bufferImage.getGraphics();
            bufferGraphics.setFont(FONT);
        }
        // `gameState` is still the state being left, so this runs when leaving the map.
        if (gameState == 7) {
            // remember the state of the map's type 6 objects
            int count = 0;
            // The slot array is sized once by counting type 6 entries in `mapObjectData` but
            // filled in `mapObjects` order, so both must hold the same type 6 objects in the same
            // order.
            if (savedObjectStates[mapIndex] == null) {
                for (int i1 = 0; i1 < mapObjectData[mapIndex].length; i1++) {
                    if (mapObjectData[mapIndex][i1][0] == 6) {
                        count++;
                    }
                }
                savedObjectStates[mapIndex] = new int[count];
            }
            int slot = 0;
            for (int i2 = 0; i2 < mapObjects.length; i2++) {
                if (mapObjects[i2].type == 6) {
                    if (mapObjects[i2].hidden) {
                        savedObjectStates[mapIndex][slot++] = -1;
                    } else {
                        savedObjectStates[mapIndex][slot++] = mapObjects[i2].state;
                    }
                }
            }
        }
        this.nextState = nextState;
        previousState = gameState;
        // Targets 1, 2, 3, 4, 5 and 8 switch at once, and so does target 0 unless coming from 8, 0
        // or 13; every other change fades. For example, 0 from 1 is instant and 0 from 8 fades.
        if (this.nextState != 1 && this.nextState != 2 && this.nextState != 5 && this.nextState != 4
                && this.nextState != 3 && this.nextState != 8
                && (this.nextState != 0 || previousState == 8 || previousState == 0 || previousState == 13)) {
            stateReady = false;
            fadeLevel = 1;
            // While logos are showing, the fade path only advances the logo sequence, first to
            // second to third, without grabbing the screen.
            if (showFirstLogo) {
                showFirstLogo = false;
                showSecondLogo = true;
            } else if (showSecondLogo) {
                showSecondLogo = false;
                showThirdLogo = true;
            } else {
                // The current screen is grabbed for `paint` to show under the fade overlay;
                // `gameState` keeps its old value here.
                fading = true;
                drawState(bufferGraphics, gameState);
                if (previousState == 6) {
                    state6Overlay = null;
                    state6Background = null;
                    System.gc();
                }
            }
        } else {
            // An instant switch drops these images and sets `gameState` right away.
            bannerImage = null;
            frameImage = null;
            panelImage = null;
            gameState = this.nextState;
        }
        stateImage = null;
        if (gameState == 13) {
            bannerImage = null;
            frameImage = null;
            System.gc();
        }
        // Entering the main menu with no UI background loaded releases the map views and loads the
        // menu images, named by SW or by screen width.
        if (this.nextState == 0 && uiBackground == null) {
            if (foregroundView != null) {
                backgroundView = null;
                foregroundView = null;
            }
            if (!XConnection.skipUiBackground) {
                uiBackground = XConnection.loadImage(new StringBuffer().append("binuiBack_").append(SW).toString());
            }
            menuBackground = XConnection.loadImage(new StringBuffer().append("binmenuBack_")
                    .append(XConnection.screenWidth).toString());
            gameNameImage = XConnection.loadImage(new StringBuffer().append("bingameName_").append(SW).toString());
        }
    }

    // Logos, title screen and main menu
    void drawMainMenu(Graphics graphics) {
        // The start time is taken only on the first call after the flag is cleared.
        if (!logoTimerStarted) {
            logoStartTime = System.currentTimeMillis();
            logoTimerStarted = true;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, SW, SH);
        // Only one screen is drawn per frame, chosen by the first set flag in logo, title, menu
        // order.
        if (showFirstLogo) {
            graphics.drawImage(firstLogo, SW >> 1, SH >> 1, 3);
        } else if (showSecondLogo) {
            if (XConnection.blackLogoBackground) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, SW, SH);
            }
            graphics.drawImage(secondLogo, SW >> 1, SH >> 1, 3);
        } else if (showThirdLogo) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, SW, SH);
            graphics.drawImage(thirdLogo, SW >> 1, SH >> 1, 3);
        } else if (showTitle) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, SW, SH);
            if (XConnection.altMenu && !XConnection.altMenuOverride) {
                if (menuBackground != null) {
                    graphics.drawImage(menuBackground, 0, SH, 36);
                }
            } else if (menuBackground != null) {
                graphics.drawImage(menuBackground, 0, SH, 36);
            }
            uiSprite.drawFrame(graphics, SW >> 1, SH - 13, 77);
            uiSprite.drawFrame(graphics, 1, SH - 1, 75);
            uiSprite.drawFrame(graphics, SW - 1, SH - 1, 76);
            if (!XConnection.altMenu) {
                // The game name is centred at y 104 when SW is 176; otherwise it is top-centred at
                // y 80.
                if (SW == 176) {
                    graphics.drawImage(gameNameImage, SW >> 1, 104, 3);
                } else if (SH == 240) {
                    graphics.drawImage(gameNameImage, SW >> 1, 80, 17);
                } else {
                    graphics.drawImage(gameNameImage, SW >> 1, 80, 17);
                }
            }
        } else if (showMenu && menuReady) {
            if (XConnection.altMenu && !XConnection.altMenuOverride) {
                if (menuBackground == null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, SW, SH);
                } else {
                    graphics.drawImage(menuBackground, 0, SH, 36);
                }
            } else if (menuBackground == null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, SW, SH);
            } else {
                graphics.drawImage(menuBackground, 0, SH, 36);
            }
            if (menuSubScreen) {
                uiSprite.drawFrame(graphics, SW >> 1, SH - 13, 91);
                uiSprite.drawFrame(graphics, 1, SH - 1, 75);
                uiSprite.drawFrame(graphics, SW - 1, SH - 1, 76);
            } else {
                menuCenterX = SW >> 1;
                // scroll the item list towards the selected entry
                if (menuScrollY < menuTargetY) {
                    menuScrollY += 4;
                    if (menuScrollY > menuTargetY) {
                        menuScrollY = menuTargetY;
                    }
                    uiSprite.drawFrame(graphics, menuCenterX, menuScrollY + menuItemSpacing,
                            menuItemFrames[(menuIndex + 1) % menuItemFrames.length]);
                } else if (menuScrollY > menuTargetY) {
                    menuScrollY -= 4;
                    if (menuScrollY < menuTargetY) {
                        menuScrollY = menuTargetY;
                    }
                    uiSprite.drawFrame(graphics, menuCenterX, menuScrollY - menuItemSpacing,
                            menuItemFrames[(menuIndex - 1 + menuItemFrames.length) % menuItemFrames.length]);
                }
                uiSprite.drawFrame(graphics, menuCenterX, menuScrollY, menuItemFrames[menuIndex]);
                // cover the scrolling items above and below the selection with the background
                graphics.setClip(menuCenterX - 55, menuTargetY + menuItemSpacing / 2, SW - (menuCenterX - 55) * 2, 20);
                graphics.drawImage(menuBackground, 0, SH, 36);
                graphics.setClip(menuCenterX - 55, menuTargetY - 20 - menuItemSpacing / 2,
                        SW - (menuCenterX - 55) * 2, 20);
                graphics.drawImage(menuBackground, 0, SH, 36);
                graphics.setClip(0, 0, SW, SH);
                if (SW == 176) {
                    graphics.drawImage(gameNameImage, SW >> 1, 104, 3);
                } else if (SH == 240) {
                    graphics.drawImage(gameNameImage, SW >> 1, 80, 17);
                } else {
                    graphics.drawImage(gameNameImage, SW >> 1, 80, 17);
                }
                // A negative offset shifts the upper arrow, and a positive one the lower arrow, in
                // its direction. The offset is cleared after drawing, so each nudge lasts one
                // frame.
                if (menuArrowOffset < 0) {
                    uiSprite.drawFrame(graphics, SW >> 1, menuTargetY - 15 + menuArrowOffset, 50);
                } else {
                    uiSprite.drawFrame(graphics, SW >> 1, menuTargetY - 15, 50);
                }
                if (menuArrowOffset > 0) {
                    uiSprite.drawFrame(graphics, SW >> 1, menuTargetY + 15 + menuArrowOffset, 51);
                } else {
                    uiSprite.drawFrame(graphics, SW >> 1, menuTargetY + 15, 51);
                }
                menuArrowOffset = 0;
                // The cursor animation advances once per frame and is drawn twice, 55 px to each
                // side of centre.
                menuCursorAnim.update();
                menuCursorAnim.draw(graphics, menuCenterX - 55, menuTargetY + 15);
                menuCursorAnim.draw(graphics, menuCenterX + 55, menuTargetY + 15);
            }
        }
    }
}
