/*
 * Drives a game canvas from one loop thread: run calls the update method chosen by gameState,
 * repaints, then sleeps out the rest of a frameMillis budget. Whenever busy is set, updateScene
 * takes over, ramps fadeLevel up to 15, applies pendingState once at full fade, then ramps back
 * down and clears busy. updateDialog and clearDialog run a text overlay on top of most states.
 * updateGame moves the actors, keeps the playerB and camera maps scrolled together, and hands
 * scripted steps to updateStage, which reads the hitZones row picked by currentRow.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Besides being the Canvas, the object is the Runnable of the loop thread, so every field is read
 * and written from run and its callees on that thread.
 */
class Battle extends Canvas implements Runnable {
    /**
     * The fields are set from many places; where one carries a range or a role that the code below
     * relies on, that rule is noted at its use.
     */
    boolean paused;
    String[][] textTable;
    int panelWidth;
    int imageCount;
    boolean fightReady;
    int scrollX;
    short[][] fightFrames2;
    boolean busy;
    /**
     * State that updateScene copies into gameState once the fade is complete; 0, 7, 13 and 14
     * carry extra setup there.
     */
    int pendingState;
    boolean autoPlay;
    int counter;
    int[] heroFrames;
    /**
     * Countdown used by updateGame: at 1 the fight is entered, and at 0 gameState becomes 10.
     */
    int delayTicks;
    int drawY;
    int cellSize;
    final int bottomBarY;
    /**
     * Pause counter for updateBossScroll: 8 ticks after each line, 16 once every line of the card
     * is shown.
     */
    int lastMenu;
    final int scrollStep;
    boolean bossRound;
    boolean listShown;
    boolean dirty;
    final int boxWidth;
    int barProgress;
    final int itemHeight;
    int barTarget;
    TextPanel[] items;
    int itemIndex;
    boolean barGrowing;
    final int headHeight;
    int mode;
    int cursorX;
    int comboCount;
    final int fontHeight;
    final int edgeMargin;
    Image failImage;
    Image charImage;
    TextPanel bottomButton;
    int bgOffset;
    boolean debugMode;
    int introStep;
    int freeMem;
    int actualLoopMs;
    boolean bulletOn;
    /**
     * Fade amount from 0 to 15, moved by fadeStep each tick in updateScene.
     */
    int fadeLevel;
    boolean fadedOut;
    boolean exiting;
    final int fadeStep;
    Sprite hChuiXueSprite;
    Sprite rightIndicator;
    /**
     * Six rows indexed by particle; row 0 is the in-use flag that initSnowParticles tests before
     * filling the other five rows.
     */
    int[][] snowParams;
    Image[] numberImages;
    int snowCount;
    int pickedItemId;
    int enemyBuf;
    int lastTime;
    int dropChance;
    int dropCount;
    int bombCount;
    int actionStep;
    int bonusPoints;
    boolean alarmOn;
    int actionIndex;
    int attackPower;
    int bombs;
    int cameraY2;
    int lastX;
    int lastY;
    int currentRow;
    Actor[] enemies;
    /**
     * Per enemy, a path of (column, row) cell pairs; frozenFlags holds each enemy's index into its
     * own pair list.
     */
    short[][] bigTiles;
    int[] frozenFlags;
    int cameraShiftX;
    int cameraShiftY;
    int[] enemyDir;
    int[] enemyCol;
    int[] atkRow;
    int lastPhase;
    boolean defeatShown;
    final int logicDelay;
    Sprite bgSprite;
    int cursorRow;
    boolean coinFlag;
    boolean critical;
    int introTimer;
    int damageTotal;
    boolean gameFlag;
    int cursor;
    int dragOffset;
    int layoutMode;
    int errorCode;
    PinMap camera;
    PinMap playerB;
    Actor[] heroes;
    Actor[] actors;
    boolean gamePaused;
    short[][][] layerH;
    /**
     * Rows of scripted steps indexed by currentRow; column 6 selects the step kind and columns 7
     * to 14 carry its parameters.
     */
    short[][] hitZones;
    Image backBuffer;
    Graphics offscreenGraphics;
    int currentLevel;
    int animFrame3;
    boolean activeFlag;
    int idleTicks;
    int progressTotal;
    Image gameOverImage;
    Image introImage3;
    boolean introStage1;
    boolean introStage2;
    boolean binFlag;
    boolean hintFlag;
    boolean inGame;
    boolean logoEnabled;
    int frameDelay;
    boolean logoReady;
    long lastLogoTime;
    boolean bootFlag;
    boolean drawLogo;
    boolean firstRun;
    boolean cancelFlag;
    TextPanel card;
    int cardTop;
    int cardHeight;
    static Font font;
    Thread gameThread;
    Random random;
    int cheatIndex;
    final int baseX;
    int gameState;
    int afterDialogDelay;
    int frameMillis;
    XConnection connection;
    boolean running;
    final int screenWidth;
    final int screenHeight;
    String pendingMessage;
    String[] dialogTexts;
    boolean fastMode;
    Actor currentHero;
    Image alternateFadeImage;
    int awaitFlag;
    int attackTimer;
    int dialogCount;
    int actionPhase;
    Player musicPlayer;
    /**
     * Used as the music volume level, kept in 0 to 100 by updateVolume; a nonzero value also makes
     * updateScene call processEvent.
     */
    private int autoStart;

    /**
     * Draws up to three bars with centred "value:max" text under them; the 240-wide layout uses
     * 7-pixel digits and fixed offsets, while the other layout uses 5-pixel digits and draws the
     * third bar only when c.shape is below 3.
     */
    void drawPlayerRow(Graphics g, FightCharacter c, int x, int y) {
        // The text is centred on panelWidth / 2 = 24; for example "35:120" has 6 characters, so in
        // the 240 layout it starts at x + 24 - 21 = x + 3.
        this.panelWidth = 49;
        y += 4;
        if (this.screenWidth == 240) {
            // First bar is moveProgress against logicDelay, second is hp against maxHp, third is
            // animIndex against stance.
            drawBar(g, x, y, this.panelWidth, 15203303, 6750054, 65280, c.moveProgress, this.logicDelay);
            drawBar(g, x, y + 8, this.panelWidth, 16771818, 16756398, 16711680, c.hp, c.maxHp);
            String s = new StringBuffer().append(c.hp).append(":").append(c.maxHp).toString();
            drawNumber(g, s, (x + (this.panelWidth / 2)) - (((s.length() * 7) / 2) - 0), y + 14, 6);
            drawBar(g, x, y + 22, this.panelWidth, 14018557, 8304895, 1076187, c.animIndex, c.stance);
            String str = new StringBuffer().append(c.animIndex).append(":").append(c.stance).toString();
            drawNumber(g, str, (x + (this.panelWidth / 2)) - (((str.length() * 7) / 2) - 0), y + 28, 6);
            return;
        }
        drawBar(g, x, y, this.panelWidth, 15203303, 6750054, 65280, c.moveProgress, this.logicDelay);
        drawBar(g, x, (y + 7) + 3, this.panelWidth, 16771818, 16756398, 16711680, c.hp, c.maxHp);
        String hp = new StringBuffer().append(c.hp).append(":").append(c.maxHp).toString();
        drawNumber(g, hp, (x + (this.panelWidth / 2)) - (((hp.length() * 5) / 2) - 0), y + 6, 0);
        if (c.shape < 3) {
            drawBar(g, x, y + 20, this.panelWidth, 14018557, 8304895, 1076187, c.animIndex, c.stance);
            String mp = new StringBuffer().append(c.animIndex).append(":").append(c.stance).toString();
            drawNumber(g, mp, (x + (this.panelWidth / 2)) - (((mp.length() * 5) / 2) - 0), y + 16, 0);
        }
    }

    /**
     * Runs until running is cleared; then resources are released and the connection is told to
     * quit, so those two calls happen only on this thread after the last frame.
     */
    public void run() {
        while (this.running) {
            long loopStart = System.currentTimeMillis();
            this.animFrame3++;
            if (!this.gamePaused) {
                // While a fade is in progress only updateScene runs, so per-state logic is frozen
                // until busy is cleared; bulletOn freezes the state logic in the same way.
                if (this.busy) {
                    updateScene();
                } else if (!this.bulletOn) {
                    // The dialog overlay is advanced before the state update, except in state 6.
                    if (this.pendingMessage != "" && this.gameState != 6) {
                        updateDialog();
                    }
                    if (this.gameState == 0) {
                        updateLogo();
                    } else if (this.gameState == 2) {
                        updateVolume();
                    } else if (this.gameState == 6) {
                        updateTextReveal();
                    } else if (this.gameState == 7) {
                        updateGame();
                    } else if (this.gameState == 9) {
                        updateSprites();
                    } else if (this.gameState == 10) {
                        runBattle();
                    }
                }
            }
            // On a 320-wide screen only the 240 by 240 region starting at x 40 is repainted unless
            // drawLogo is set; 40 + 240 + 40 fills the 320 width.
            if (XConnection.screenWidth == 320) {
                if (this.drawLogo) {
                    repaint();
                } else {
                    repaint(40, 0, 240, 240);
                }
            } else {
                repaint();
            }
            // serviceRepaints blocks until paint has run, so the frame is drawn before the
            // animations advance and before the sleep is measured.
            serviceRepaints();
            updateAnimations();
            // In debug mode a collection is forced first so the stored total and free memory
            // figures are taken after garbage is cleared.
            if (this.debugMode) {
                System.gc();
                this.introStep = (int) Runtime.getRuntime().totalMemory();
                this.freeMem = (int) Runtime.getRuntime().freeMemory();
            }
            // Sleeps only what is left of the budget: with frameMillis 50 and 30 ms of work it
            // sleeps 20 ms; with 60 ms of work it does not sleep at all.
            long timeToWait = ((long) this.frameMillis) - (System.currentTimeMillis() - loopStart);
            if (timeToWait > 0) {
                try {
                    Thread.sleep(timeToWait);
                } catch (InterruptedException e) {
                }
            }
            // Measured after the sleep, so this is the full frame time, including the wait.
            if (this.debugMode) {
                this.actualLoopMs = (int) (System.currentTimeMillis() - loopStart);
            }
        }
        releaseResources();
        this.connection.quit();
    }

    /**
     * Runs one fade tick. With fadeStep 5, fadeLevel goes 0, 5, 10, 15; the next tick sets
     * fadedOut; the tick after that applies pendingState and starts down 10, 5, 0, where busy is
     * cleared. Because fadeLevel drops below 15 in that same tick, the state switch runs only once
     * per transition.
     */
    final void updateScene() {
        if (this.fadedOut && this.fadeLevel >= 15) {
            // State 0 advances the intro chain by one stage per fade: introStage1, introStage2,
            // binFlag, hintFlag, inGame, then bootFlag.
            if (this.pendingState == 0) {
                if (this.introStage1) {
                    this.introStage1 = false;
                    this.introStage2 = true;
                } else if (this.introStage2) {
                    this.introStage2 = false;
                    this.binFlag = true;
                } else if (this.binFlag) {
                    this.binFlag = false;
                    this.hintFlag = true;
                } else if (this.hintFlag) {
                    this.hintFlag = false;
                    this.inGame = true;
                    if (this.autoStart != 0) {
                        processEvent(getStageCode(0));
                        this.fightReady = true;
                    }
                } else if (this.inGame && !this.bootFlag) {
                    this.bootFlag = true;
                }
            } else if (this.pendingState == 7) {
                // Leaving the first-run scroll: the fight is set up and both fail images are
                // dropped so they can be freed.
                if (this.firstRun && this.gameState == 7 && this.exiting) {
                    setupBattle();
                    this.failImage = null;
                    this.alternateFadeImage = null;
                    this.firstRun = false;
                } else if (this.gameState == 7 && this.fastMode && this.hitZones[this.currentRow][6] == 2) {
                    // A second pass over the same row clears cancelFlag and ends the scene when
                    // column 11 is set, except during the first run.
                    if (this.cancelFlag) {
                        if (!this.firstRun) {
                            if (this.hitZones[this.currentRow][11] != -1) {
                                endScene();
                            }
                            this.cancelFlag = false;
                        }
                    } else if (this.hitZones[this.currentRow][8] == -1) {
                        // Builds the card from the text at column 10, placed 28 pixels above its
                        // 20-pixel height from the bottom; with screenHeight 320 cardTop is 272.
                        this.card = new TextPanel(this.dialogTexts[this.hitZones[this.currentRow][10]], font, this.screenWidth - (this.edgeMargin * 2), 0);
                        this.card.alignment = 0;
                        this.cardHeight = 20;
                        this.enemyBuf = 0;
                        this.cardTop = (this.screenHeight - this.cardHeight) - 28;
                        this.cancelFlag = true;
                    } else {
                        // Columns 11 to 14 give the next phase, then the hero's cell column, cell
                        // row and facing.
                        this.lastPhase = this.hitZones[this.currentRow][11];
                        this.enemyCol[0] = this.hitZones[this.currentRow][12];
                        this.atkRow[0] = this.hitZones[this.currentRow][13];
                        this.enemyDir[0] = this.hitZones[this.currentRow][14];
                        if (this.lastPhase == -1) {
                            // Cell coordinates become the pixel at the cell centre: column 5 gives
                            // 5 * 8 + 4 = 44.
                            this.heroes[0].posX = (this.enemyCol[0] * 8) + 4;
                            this.heroes[0].posY = (this.atkRow[0] * 8) + 4;
                            this.heroes[0].setFacing(this.enemyDir[0]);
                            centerCameraOn(this.heroes[0].posX, this.heroes[0].posY);
                            // Both maps get the same scroll so they stay aligned.
                            this.playerB.scrollX = this.cameraShiftX;
                            this.camera.scrollX = this.cameraShiftX;
                            this.playerB.scrollY = this.cameraShiftY;
                            this.camera.scrollY = this.cameraShiftY;
                            setupBattle();
                            // A negative text index in column 10 marks the boss round, which loads
                            // six particle images and sizes all six rows of snowParams to
                            // snowCount.
                            if (this.hitZones[this.currentRow][10] < 0) {
                                this.bossRound = true;
                                this.numberImages = new Image[6];
                                for (int i = 0; i < this.numberImages.length; i++) {
                                    this.numberImages[i] = XConnection.loadImageRaw(new StringBuffer().append("snow/").append(i).append(".png").toString());
                                }
                                this.snowParams = new int[][]{new int[this.snowCount], new int[this.snowCount], new int[this.snowCount], new int[this.snowCount], new int[this.snowCount], new int[this.snowCount]};
                                // Both maps' images and tiles are released here, before the two
                                // large sprites are loaded.
                                this.playerB.sprite.image = null;
                                this.camera.sprite.image = null;
                                this.playerB.tiles = null;
                                this.camera.tiles = null;
                                this.hChuiXueSprite = new Sprite(XConnection.loadImage("fight_character/binHuaChuiXue"), XConnection.loadShortTable("/fight_character/huaChuiXue", 0)[0], XConnection.loadShortTable("/fight_character/huaChuiXue", 2), XConnection.loadShortTable("/fight_character/huaChuiXue", 3));
                                this.rightIndicator = new Sprite(XConnection.loadImage("fight_character/bin0"), XConnection.loadShortTable("/fight_character/0", 0)[0], XConnection.loadShortTable("/fight_character/0", 2), XConnection.loadShortTable("/fight_character/0", 3));
                            }
                        }
                    }
                } else if (this.gameState == 10) {
                    // Leaving the fight: repaint and serviceRepaints run before exitFight so a
                    // frame is drawn with the resources already released.
                    releaseResources();
                    repaint();
                    serviceRepaints();
                    exitFight();
                    if (this.fastMode) {
                        endScene();
                    }
                    if (this.autoStart != 0) {
                        processEvent(getStageCode(this.pendingState));
                        this.fightReady = true;
                    }
                }
                // Runs for every switch to state 7: when the row named another phase, currentLevel
                // takes it and onEnemyChanged is called with activeFlag set.
                if (this.lastPhase != -1 && this.currentLevel != this.lastPhase) {
                    this.activeFlag = true;
                    this.currentLevel = this.lastPhase;
                    onEnemyChanged();
                }
            } else if (this.pendingState == 14) {
                if (this.screenWidth == 240) {
                    this.bottomButton = new TextPanel(this.dialogTexts[26], font, this.screenWidth - 30, 0);
                } else {
                    this.bottomButton = new TextPanel(this.dialogTexts[26], font, this.screenWidth - 10, 0);
                }
            } else if (this.pendingState == 13) {
                // The unsigned shift keeps the random value non-negative, so awaitFlag falls in 32
                // to 81.
                this.awaitFlag = (((this.random.nextInt() >>> 1) % 50) / 1) + 32;
                this.dialogCount = 0;
                this.attackTimer = 0;
                this.actionPhase = 7;
                // Fight data and both maps are dropped and a collection is forced before the
                // full-screen fail images are loaded.
                this.playerB = null;
                this.camera = null;
                releaseFightData();
                System.gc();
                if (!XConnection.active) {
                    this.failImage = XConnection.loadImage(new StringBuffer().append("binfail_").append(this.screenWidth).toString());
                    // The 240 layout has its own second image; other widths reuse the first.
                    if (this.screenWidth == 240) {
                        this.alternateFadeImage = XConnection.loadImage(new StringBuffer().append("binfail_1_").append(this.screenWidth).toString());
                    } else {
                        this.alternateFadeImage = this.failImage;
                    }
                }
                this.charImage = XConnection.loadImage(new StringBuffer().append("binfail_font_").append(this.screenWidth).toString());
            } else if (this.hintFlag) {
                // Resets the back-buffer clip to its full size.
                this.offscreenGraphics.setClip(0, 0, this.backBuffer.getWidth(), this.backBuffer.getHeight());
            }
            // gameState changes only here, at full fade, and the new state is drawn straight into
            // the back buffer.
            this.gameState = this.pendingState;
            drawState(this.offscreenGraphics, this.pendingState);
        }
        if (!this.fadedOut) {
            if (this.fadeLevel >= 15) {
                this.fadedOut = true;
                // Leaving state 6 during the first run switches to 7 at once and clears busy, so
                // no fade back in takes place.
                if (this.gameState == 6 && this.firstRun) {
                    this.gameState = 7;
                    this.busy = false;
                    this.animFrame3 = 0;
                    return;
                }
                return;
            }
            this.fadeLevel += this.fadeStep;
            if (this.fadeLevel >= 15) {
                this.fadeLevel = 15;
                return;
            }
            return;
        }
        this.fadeLevel -= this.fadeStep;
        if (this.fadeLevel <= 0) {
            this.fadeLevel = 0;
            this.fadedOut = false;
            this.busy = false;
            this.animFrame3 = 0;
            // A card step that finishes its fade back in without a pending card ends the scene
            // right away.
            if (this.gameState == 7 && this.fastMode && !this.cancelFlag && this.hitZones[this.currentRow][6] == 2) {
                endScene();
            }
        }
    }

    /**
     * Fills only unused slots (row 0 equal to 0) and marks them used. Row 1 gets an image index
     * below numberImages.length, row 2 a value from -9 to 0, and row 3 a value in the middle half
     * of the screen (80 to 239 when screenHeight is 320). Row 4 gets 4 to 33 and row 5 gets -19 to
     * 19, since that last value has no unsigned shift.
     */
    void initSnowParticles() {
        for (int i = 0; i < this.snowCount; i++) {
            if (this.snowParams[0][i] == 0) {
                this.snowParams[0][i] = 1;
                this.snowParams[1][i] = ((this.random.nextInt() >>> 1) % this.numberImages.length) / 1;
                this.snowParams[2][i] = (((((this.random.nextInt() >>> 1) % 10) * 1) / 1) * 1) * -1;
                this.snowParams[3][i] = (this.screenHeight / 4) + ((((this.random.nextInt() >>> 1) % (this.screenHeight / 2)) * 1) / 1);
                this.snowParams[4][i] = 4 + ((((this.random.nextInt() >>> 1) % 30) * 1) / 1);
                this.snowParams[5][i] = (this.random.nextInt() % 20) / 1;
            }
        }
    }

    /**
     * Each intro stage loads its image once, then after frameDelay ms calls setMode with the
     * unchanged gameState. Only the first two stages reset lastLogoTime, and the binFlag stage
     * waits for logoReady instead of an image.
     */
    void updateLogo() {
        if (this.logoEnabled) {
            if (this.introStage1) {
                if (this.gameOverImage == null) {
                    this.gameOverImage = XConnection.loadImageRaw(new StringBuffer().append("logo_sp_").append(this.screenWidth).append(".png").toString());
                }
                if (System.currentTimeMillis() - this.lastLogoTime > ((long) this.frameDelay) && this.gameOverImage != null) {
                    setMode(this.gameState);
                    this.lastLogoTime = System.currentTimeMillis();
                }
            } else if (this.introStage2) {
                if (this.introImage3 == null) {
                    loadLogoImage(1);
                    this.introImage3 = XConnection.loadImage("binlogo_cp");
                }
                if (System.currentTimeMillis() - this.lastLogoTime > ((long) this.frameDelay) && this.introImage3 != null) {
                    setMode(this.gameState);
                    this.lastLogoTime = System.currentTimeMillis();
                }
            } else if (this.binFlag) {
                if (!this.logoReady) {
                    loadLogoImage(2);
                }
                if (System.currentTimeMillis() - this.lastLogoTime > ((long) this.frameDelay) && this.logoReady) {
                    setMode(this.gameState);
                }
            }
        }
    }

    /**
     * Adds cheatIndex to the level each tick; for example, 20 with a step of -10 lands on 10 and
     * becomes 0. The level is then clamped to 0 to 100, and the player is updated only when the
     * level actually changed.
     */
    void updateVolume() {
        int oldVolume = this.autoStart;
        this.autoStart += this.cheatIndex;
        // Level 10 is skipped in both directions.
        if (this.autoStart == 10) {
            if (this.cheatIndex == 10) {
                this.autoStart = 20;
            } else if (this.cheatIndex == -10) {
                this.autoStart = 0;
            }
        }
        if (this.autoStart > 100) {
            this.autoStart = 100;
        } else if (this.autoStart <= 0) {
            this.autoStart = 0;
        }
        if (this.autoStart != oldVolume && this.musicPlayer != null) {
            ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(this.autoStart);
        }
    }

    /**
     * A null gameThread is used as the "not yet initialised" flag, so initResources runs once per
     * visit to this state.
     */
    void updateTextReveal() {
        if (this.gameThread == null) {
            initResources();
        }
        // Ticks run every 20 ms here; afterDialogDelay is restored on the way out.
        this.frameMillis = 20;
        if (this.idleTicks < this.progressTotal) {
            this.idleTicks++;
            // While activeFlag is set, progress is held 20 short of the end: with progressTotal
            // 100 it stops at 80.
            if (this.activeFlag && this.idleTicks >= this.progressTotal - 20) {
                this.idleTicks = this.progressTotal - 20;
            }
        } else if (!this.activeFlag) {
            // Leaving the state nulls gameThread so the next visit initialises again.
            setMode(7);
            this.frameMillis = this.afterDialogDelay;
            this.gameThread = null;
        }
        System.gc();
    }

    void updateSprites() {
        // step records how far the update got, for the error log.
        int step = 0;
        try {
            int i = this.actors.length - 1;
            while (i >= 0) {
                Actor actor = this.actors[i];
                actor.update();
                i--;
            }
            step = 1;
            if (this.comboCount < 0) {
                step = 2;
                // A negative comboCount is first clamped to -screenWidth, then halved toward zero
                // and snapped to 0 once above -10: -100, -50, -25, -13, then -7, which becomes 0.
                if (this.comboCount < (-this.screenWidth)) {
                    this.comboCount = -this.screenWidth;
                } else {
                    this.comboCount -= this.comboCount / 2;
                    if (this.comboCount > -10) {
                        this.comboCount = 0;
                    }
                }
                step = 3;
            } else {
                step = 4;
                // Otherwise dropCount falls by 4 per tick and stops at bombCount.
                if (this.dropCount > this.bombCount) {
                    this.dropCount -= 4;
                    if (this.dropCount <= this.bombCount) {
                        this.dropCount = this.bombCount;
                        if (this.currentRow == 11) {
                            // On row 11 the landing offset gives a slot: dropCount -60 with
                            // headHeight 20 gives 60 / 20 + 2 = 5, and initScene runs when that
                            // matches pickedItemId.
                            int t = ((-this.dropCount) / this.headHeight) + 2;
                            if (this.pickedItemId == t) {
                                initScene();
                            }
                        }
                    }
                }
                step = 5;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("runDialogErro=").append(step).toString());
        }
    }

    void updateGame() {
        // step records how far the update got, for the error log.
        int step = 0;
        try {
            // With delayTicks 3 the ticks go 2 (nothing), 1 (enterFight), 0 (gameState 10); no
            // other game logic runs during the countdown.
            if (this.delayTicks != 0) {
                this.delayTicks--;
                if (this.delayTicks == 1) {
                    enterFight();
                    return;
                } else if (this.delayTicks <= 0) {
                    gameState = 10;
                    return;
                } else {
                    return;
                }
            }
            // During the first run only the scroll advances until it sets exiting.
            if (this.firstRun) {
                updateBossScroll();
                if (!this.exiting) {
                    return;
                }
            }
            step = 100;
            // The hero is updated before the other actors, and the loop skips it so it is never
            // updated twice.
            this.currentHero.update();
            step = 11;
            int i = this.actors.length - 1;
            while (i >= 0) {
                if (this.actors[i] != this.currentHero) {
                    Actor actor = this.actors[i];
                    actor.update();
                }
                i--;
            }
            step = 2;
            // Outside a running fast-mode step, a changed camera target loads the next stage and
            // adopts that target; with no change, the camera follows the hero unless fastMode is
            // set.
            if (!this.fastMode || this.pendingMessage != "" || this.gameState != 7 || this.busy) {
                if (this.bombs != this.lastX || this.cameraY2 != this.lastY) {
                    loadNextStage();
                    this.cameraShiftX = this.bombs;
                    this.cameraShiftY = this.cameraY2;
                } else if (!this.fastMode) {
                    centerCameraOn(this.currentHero.posX, this.currentHero.posY);
                }
            } else {
                updateStage();
            }
            step = 3;
            // Both maps always end the tick with the same scroll.
            this.playerB.scrollX = this.cameraShiftX;
            this.camera.scrollX = this.cameraShiftX;
            this.playerB.scrollY = this.cameraShiftY;
            this.camera.scrollY = this.cameraShiftY;
            step = 4;
            setupBattle();
            step = 6;
            checkSceneTriggers();
            step = 7;
            checkZoneTriggers();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("runErro=").append(step).toString());
            System.out.println(e.toString());
        }
    }

    /**
     * Reveals the card line by line: cellSize grows 4 pixels per tick, and each exact multiple of
     * scrollStep starts an 8-tick pause. With scrollStep 16 that is a pause after every 4 ticks.
     * After the last line the pause is 16 ticks, then exiting is set and setMode(7) is called.
     */
    void updateBossScroll() {
        if (this.cellSize < this.bottomBarY) {
            if (this.lastMenu == 0) {
                this.cellSize += 4;
                if (this.cellSize % this.scrollStep == 0) {
                    this.lastMenu = 8;
                    if (this.cellSize >= this.card.lineCount * this.scrollStep) {
                        this.lastMenu = 16;
                    }
                }
            } else {
                this.lastMenu--;
                if (this.lastMenu == 0 && this.cellSize >= this.card.lineCount * this.scrollStep) {
                    this.exiting = true;
                    setMode(7);
                }
            }
        } else if (this.lastMenu == 0) {
            this.drawY -= 4;
            if (this.drawY % this.scrollStep == 0) {
                this.lastMenu = 8;
                if (this.scrollStep * 2 - this.drawY + this.cellSize >= this.card.lineCount * this.scrollStep) {
                    this.lastMenu = 16;
                }
            }
        } else {
            this.lastMenu--;
            if (this.lastMenu == 0 && this.scrollStep * 2 - this.drawY + this.cellSize >= this.card.lineCount * this.scrollStep) {
                this.exiting = true;
                setMode(7);
            }
        }
    }

    /**
     * The first call only splits pendingMessage and resets the overlay; later calls animate it.
     */
    void updateDialog() {
        if (this.items == null) {
            if (this.layoutMode == 0) {
                // Layout 0 wraps to the screen width less 16, the box layout to boxWidth less 10.
                this.items = XConnection.splitParts(this.pendingMessage, font, this.screenWidth - 16, 0);
            } else {
                this.items = XConnection.splitParts(this.pendingMessage, font, this.boxWidth - 10, 0);
            }
            this.listShown = true;
            this.dirty = false;
            this.barGrowing = true;
            this.itemIndex = 0;
            this.barProgress = 0;
            this.damageTotal = 0;
            // The bar target is the item's height plus 10: 3 lines with itemHeight 14 give 52.
            this.barTarget = (this.items[this.itemIndex].lineCount * this.itemHeight) + 10;
            // The banner starts fully above its rest position, at minus (fontHeight + 6).
            this.lastTime = -(this.fontHeight + 6);
            this.dropChance = 4;
            this.bombCount = 6;
            this.dropCount = 6;
            return;
        }
        if (this.layoutMode == 0) {
            if (this.listShown) {
                if (this.lastTime < 0) {
                    // Slides in 15 per tick and snaps to 0 once above -13: with fontHeight 12 it
                    // starts at -18, goes to -3, then 0.
                    this.lastTime += 15;
                    if (this.lastTime >= 0 || this.lastTime > -13) {
                        this.lastTime = 0;
                    }
                } else if (this.dropChance != 0) {
                    this.dropChance--;
                    if (this.dropChance < 0) {
                        this.dropChance = 0;
                    }
                } else if (this.dropCount > this.bombCount) {
                    this.dropCount -= 4;
                    if (this.dropCount - this.bombCount < 0) {
                        this.dropCount = this.bombCount;
                    }
                }
            }
            // Once dirty is set the banner slides back out; at its start position it ends a
            // fast-mode scene (outside battle) and clears the dialog.
            if (this.dirty && this.lastTime > -(this.fontHeight + 6)) {
                this.lastTime -= 15;
                if (this.lastTime <= -(this.fontHeight + 6)) {
                    if (this.fastMode && this.gameState != 10) {
                        endScene();
                    }
                    clearDialog();
                    return;
                }
                return;
            }
            return;
        }
        // Box layout: the bar grows 8 per tick and is clamped to barTarget, so 52 is reached in 7
        // ticks.
        if (this.barGrowing) {
            if (this.barProgress < this.barTarget) {
                this.barProgress += 3 + 5;
            }
            if (this.barProgress > this.barTarget) {
                this.barProgress = this.barTarget;
                return;
            }
            return;
        }
        // Once barGrowing is false the bar shrinks 8 per tick; at 0 the next item starts, and
        // after the last one the dialog is cleared.
        if (this.barProgress > 0) {
            this.barProgress -= 3 + 5;
            if (this.barProgress <= 0) {
                this.barProgress = 0;
                this.itemIndex++;
                if (this.itemIndex >= this.items.length) {
                    clearDialog();
                    return;
                }
                this.barGrowing = true;
                this.barTarget = (this.items[this.itemIndex].lineCount * this.itemHeight) + 10;
            }
        }
    }

    /**
     * An empty pendingMessage and null items together mean no dialog. In battle, coinFlag leads to
     * state 7 and defeatShown to 13; if both are set, both calls run and 13 is requested last.
     */
    void clearDialog() {
        this.pendingMessage = "";
        this.items = null;
        if (this.gameState == 10) {
            if (this.coinFlag) {
                setMode(7);
            }
            if (this.defeatShown) {
                setMode(13);
            }
        }
    }

    /**
     * Runs one tick of the fast-mode step in the hitZones row at currentRow; with alarmOn clear,
     * beginScene starts a step instead.
     */
    void updateStage() {
        if (this.bombs != this.lastX || this.cameraY2 != this.lastY) {
            loadNextStage();
            this.cameraShiftX = this.bombs;
            this.cameraShiftY = this.cameraY2;
        } else if (this.alarmOn) {
            int allArrived;
            // Kind 0 walks every enemy along its pair list; a single enemy still moving keeps the
            // step alive, and an empty enemy list ends it at once.
            if (this.hitZones[this.currentRow][6] == 0) {
                allArrived = 1;
                int i2 = 0;
                while (i2 < this.enemies.length) {
                    Actor e = this.enemies[i2];
                    // An enemy at its current cell centre moves to the next pair; at the last pair
                    // it faces the value stored at index 1 of its list.
                    if (e.posX == (this.bigTiles[i2][this.frozenFlags[i2]] * 8) + 4 && e.posY == (this.bigTiles[i2][this.frozenFlags[i2] + 1] * 8) + 4) {
                        if (this.frozenFlags[i2] + 2 >= this.bigTiles[i2].length) {
                            e.setFacing(this.bigTiles[i2][1]);
                        } else {
                            this.frozenFlags[i2] += 2;
                            allArrived = 0;
                            // Column 14 picks the mover: 0 uses moveSprite at 2 pixels per axis,
                            // anything else uses moveTowards.
                            if (this.hitZones[this.currentRow][14] == 0) {
                                moveSprite(e, (this.bigTiles[i2][this.frozenFlags[i2]] * 8) + 4, (this.bigTiles[i2][this.frozenFlags[i2] + 1] * 8) + 4);
                            } else {
                                e.moveTowards((this.bigTiles[i2][this.frozenFlags[i2]] * 8) + 4, (this.bigTiles[i2][this.frozenFlags[i2] + 1] * 8) + 4);
                            }
                        }
                    } else {
                        allArrived = 0;
                        if (this.hitZones[this.currentRow][14] == 0) {
                            moveSprite(e, (this.bigTiles[i2][this.frozenFlags[i2]] * 8) + 4, (this.bigTiles[i2][this.frozenFlags[i2] + 1] * 8) + 4);
                        } else {
                            e.moveTowards((this.bigTiles[i2][this.frozenFlags[i2]] * 8) + 4, (this.bigTiles[i2][this.frozenFlags[i2] + 1] * 8) + 4);
                        }
                    }
                    i2++;
                }
                if (this.hitZones[this.currentRow][7] == 2) {
                    centerCameraOn(this.currentHero.posX, this.currentHero.posY);
                }
                if (allArrived != 0) {
                    endScene();
                }
            } else if (this.hitZones[this.currentRow][6] == 2) {
                // Kind 2 moves the card by enemyBuf minus 2 each tick. It finishes once the card's
                // last line passes cardHeight, and is clamped so it never sinks below screenHeight
                // - cardHeight.
                this.cardTop += -2 + this.enemyBuf;
                if (this.cardTop < this.cardHeight - (this.card.lineCount * this.scrollStep)) {
                    setMode(7);
                } else if (this.cardTop > this.screenHeight - this.cardHeight) {
                    this.cardTop = this.screenHeight - this.cardHeight;
                }
            } else if (this.hitZones[this.currentRow][6] == 3 || this.hitZones[this.currentRow][6] == 4) {
                // Kinds 3 and 4 walk the hero to (actionIndex, attackPower) and end there, with
                // the camera following when column 7 is 2.
                if (this.currentHero.posX == this.actionIndex && this.currentHero.posY == this.attackPower) {
                    endScene();
                } else {
                    this.currentHero.moveTowards(this.actionIndex, this.attackPower);
                    if (this.hitZones[this.currentRow][7] == 2) {
                        centerCameraOn(this.currentHero.posX, this.currentHero.posY);
                    }
                }
            } else if (this.hitZones[this.currentRow][6] == 5) {
                // Kind 5 ends either after bonusPoints ticks, or, when bonusPoints is 0, after the
                // hero's sprite finishes.
                if (this.bonusPoints == 0) {
                    if (this.currentHero.sprite.finished) {
                        endScene();
                    }
                } else {
                    this.bonusPoints--;
                    if (this.bonusPoints == 0) {
                        endScene();
                    }
                }
            } else if (this.hitZones[this.currentRow][6] == 10) {
                // Kind 10 with column 12 set waits until actionStep passes 15: from 0 that takes 8
                // ticks of +2. After that the message is shown on every tick until the step
                // changes.
                if (this.hitZones[this.currentRow][12] != -1) {
                    this.actionStep += 2;
                    if (this.actionStep > 15) {
                        showMessage(this.dialogTexts[this.hitZones[this.currentRow][10]], 0, 0, false);
                    }
                } else {
                    this.actionStep = 0;
                    showMessage(this.dialogTexts[this.hitZones[this.currentRow][10]], 0, 0, false);
                }
            }
        } else {
            beginScene();
        }
    }

    /**
     * Steps each axis 2 pixels toward the target and clamps so it never overshoots: from 40 toward
     * 43 it goes to 42, then 43. Both axes move in the same tick, so the path runs diagonally
     * until one axis matches.
     */
    void moveSprite(Actor e, int x, int y) {
        int speed = 2;
        if (e.posX < x) {
            e.posX += speed;
            if (e.posX > x) {
                e.posX = x;
            }
        } else if (e.posX > x) {
            e.posX -= speed;
            if (e.posX < x) {
                e.posX = x;
            }
        }
        if (e.posY < y) {
            e.posY += speed;
            if (e.posY > y) {
                e.posY = y;
            }
            return;
        }
        if (e.posY > y) {
            e.posY -= speed;
            if (e.posY < y) {
                e.posY = y;
            }
        }
    }
}
