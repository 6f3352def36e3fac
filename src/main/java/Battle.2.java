/*
 * Sets up and rebuilds the game world on a javax.microedition.lcdui Canvas. loadGameData reads the
 * static tables once from "/data_game", frame images and touch layouts. onEnemyChanged then
 * rebuilds the current level: it clears per-level state, optionally seeds new-game values, applies
 * the save header, loads map layers and collision, and recreates heroes and stage actors. After
 * that it applies the save body, sets level gates and runs one update. applySaveSlot reads the
 * save in two calls that share the cursor scrollX, and the second call needs heroes and actors to
 * exist already.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Keeps all game state in fields shared by the methods below. Per-hero arrays always have length
 * 3, and levelData holds 8 levels.
 */
class Battle extends Canvas implements Runnable {
   boolean paused;
   Image menuBackground;
   Image gameNameImage;
   int imageCount;
   /**
    * One entry per frame image, used only on the per-level image path. It is set to 1 for images
    * the current level's actors need, and entry 0 is never cleared.
    */
   int[] itemFlags;
   boolean fightReady;
   boolean clearBackground;
   /**
    * Indexed by the save slot in cameraY and passed to XConnection.bytesToInts together with that
    * slot's record.
    */
   int[] levelIndexes;
   /**
    * Also serves as the read cursor into saveData. applySaveSlot(1) leaves it after the hero block
    * and applySaveSlot(2) carries on from there, so the two calls must run in that order.
    */
   int scrollX;
   boolean busy;
   Image backgroundImage;
   boolean isSuccess;
   /**
    * Selects the save record: it names the record "ciLing_" + cameraY and indexes levelIndexes.
    */
   int cameraY;
   int attackPower;
   int selectedIndex;
   Image backImage;
   int delayTicks;
   int storyTop;
   int storyScroll;
   int storySpeed;
   final int edgeMargin;
   boolean bossRound;
   TextPanel hoverButton;
   TextPanel banner;
   Image background;
   Image cardImage;
   Image chipImage1;
   Image chipImage2;
   int cellSize;
   final int textMargin;
   Image failImage;
   Image charImage;
   int gameLoad;
   int[] cardCounts;
   /**
    * Touch points built in loadGameData as {x, y} pairs: hitAreas[r][l] lists r+1 right-side
    * points, then l+1 left-side points.
    */
   int[][][][] hitAreas;
   boolean bulletOn;
   boolean exiting;
   Sprite hChuiXueSprite;
   Sprite rightIndicator;
   int[][] snowParams;
   Image[] numberImages;
   int storyLine;
   int lastMenu;
   Actor[] enemies;
   int mapOffsetX;
   int mapOffsetY;
   /**
    * enemyDir, enemyCol, atkRow and defRow hold per-hero start values for the Actor constructor. A
    * new game sets only hero 0's first three values.
    */
   int[] enemyDir;
   int[] enemyCol;
   int[] atkRow;
   int[] defRow;
   int lastPhase;
   boolean defeatShown;
   boolean coinFlag;
   boolean autoPlay;
   Sprite bonusSprite;
   Sprite bookSprite;
   int[] saveData;
   short[][] bgTiles;
   int eatenCount;
   int cheatCode;
   int errorCode;
   String[] actionNames;
   String[] stringsB;
   int gold;
   int[][] attrPercent;
   int[] equipIndex;
   int[] dropTimes;
   PinMap camera;
   PinMap playerB;
   Actor[] heroes;
   /**
    * Stage actors come first and the three heroes fill the last slots in reverse order, so hero 0
    * is the final element.
    */
   Actor[] actors;
   int[] actorFlags;
   /**
    * After loading, every cell is 0 or 1.
    */
   short[][] collisionMap;
   Image[] frameImages;
   short[][] itemData;
   short[][][] levelData;
   /**
    * Column 0 holds a level number and column 1 a count. The count is restored from countArr on a
    * new game and from the save on a load.
    */
   short[][] groupTable;
   short[][][] groupTriggers;
   /**
    * Column 5 is a per-zone state that is reset on a new game and saved and restored by
    * applySaveSlot.
    */
   short[][] hitZones;
   short[][] indexTable;
   short[][] animTable;
   short[][] bonusTable;
   short[][] stageTable;
   short[][] frameData;
   short[][] layerQ;
   short[][] layerR;
   short[][] layerS;
   short[][] characterInfo;
   short[][][] animData;
   short[] bossData;
   short[][] layerV;
   short[][] layerW;
   int currentLevel;
   int animFrame3;
   boolean activeFlag;
   Image introImage1;
   Image gameOverImage;
   Image introImage3;
   boolean drawLogo;
   boolean newGame;
   boolean cancelFlag;
   TextPanel storyPanel;
   int panelY;
   int panelHeight;
   /**
    * Two rows of equal length. When a save is loaded, the last index whose row-1 value is 0
    * supplies cheatCode.
    */
   int[][] extraSlots;
   int hoverIndex;
   int eventId;
   static Font font;
   Random random;
   final int scrollStep;
   int gameState;
   final int screenWidth;
   final int screenHeight;
   int lastKeyCode;
   String pendingMessage;
   String[] dialogTexts;
   int[] charLevel;
   int[] charExp;
   int[] savedIndexes;
   Actor currentHero;
   /**
    * Snapshot of groupTable column 1 taken right after loading, used to restore the counts on a
    * new game.
    */
   int[] countArr;
   int choice;
   int defaultValue;
   Image alternateFadeImage;
   int awaitFlag;
   int attackTimer;
   int dialogCount;
   int actionPhase;
   /**
    * One list per level giving facings for that level's kind-6 actors in actor order, where -1
    * marks one dead. A null entry leaves those actors as constructed.
    */
   int[][] actionLists;
   boolean redraw;
   private int pendingStage;

   /**
    * Rebuilds the current level. It first sends release events for the last key and for the
    * pointer.
    */
   void onEnemyChanged() {
      keyReleased(lastKeyCode);
      pointerReleased(0, 0);
      // progress marker printed if loading fails
      int id = 0;
      try {
         // Stays true during the rebuild and is cleared only when the whole try block succeeds.
         activeFlag = true;
         // Frees the previous level's resources before anything large is loaded.
         releaseResources();
         System.gc();
         if (XConnection.active) {
            background = null;
            menuBackground = null;
            gameNameImage = null;
         }
         backgroundImage = null;
         // drawLogo is cleared at the end, so the static tables are loaded only on the first
         // rebuild.
         if (drawLogo) {
            loadGameData();
         }
         // Per-level state reset. These fields must not carry over from the previous level.
         selectedIndex = -1;
         backImage = null;
         playerB = null;
         camera = null;
         collisionMap = null;
         eventId = -1;
         hoverIndex = -1;
         pendingMessage = "";
         defeatShown = false;
         coinFlag = false;
         exiting = false;
         bulletOn = false;
         cancelFlag = false;
         bossRound = false;
         delayTicks = 0;
         animFrame3 = 0;
         eatenCount = -1;
         actors = null;
         charImage = null;
         alternateFadeImage = null;
         failImage = null;
         snowParams = null;
         numberImages = null;
         hChuiXueSprite = null;
         rightIndicator = null;
         System.gc();
         id = 27;
         // Seeds party state for a fresh start. It also runs before a load (redraw), because the
         // save header then overwrites most of these values.
         if (newGame || redraw) {
            // Under XConnection.dirty the game starts at level 7 with hero 0 at enemyCol 22,
            // atkRow 37, enemyDir 0, and newGame cleared.
            if (XConnection.dirty) {
               currentLevel = 7;
               enemyCol[0] = 22;
               atkRow[0] = 37;
               enemyDir[0] = 0;
               newGame = false;
            }
            defRow[2] = defaultValue;
            defRow[1] = defaultValue;
            defRow[0] = defaultValue;
            // Otherwise it starts at level 0. newGame is set only for a real new game, not when a
            // save is being loaded.
            if (!XConnection.dirty) {
               currentLevel = 0;
               enemyCol[0] = 10;
               atkRow[0] = 15;
               enemyDir[0] = 8;
               if (!redraw) {
                  newGame = true;
               }
            }
            id = 271;
            // The panel width leaves textMargin on each side. With screenHeight 208 and edgeMargin
            // 4, panelY = 208 - 35 - 4 = 169.
            storyPanel = new TextPanel(dialogTexts[0], font, screenWidth - textMargin * 2, 0);
            storyPanel.textColor = 255;
            storyScroll = 0;
            storyTop = edgeMargin * 2;
            storySpeed = 8;
            storyLine = 0;
            panelHeight = 35;
            panelY = screenHeight - panelHeight - edgeMargin;
            // Restores every group count to the value captured at load time.
            for (int i = 0; i < countArr.length; i++)
               groupTable[i][1] = (short) countArr[i];
            // One slot per level, all null until a save fills them.
            actionLists = new int[levelData.length][];
            id = 272;
            attrPercent = new int[][] { { -1, -1, -1 }, { 12, 13, 14 }, { 0, 0, 0 } };
            equipIndex = new int[] { -1, -1, -1 };
            dropTimes = new int[3];
            gold = 0;
            // Two parallel rows of ten entries. Under dirty they become one entry per stringsB
            // item, with row 0 holding 0..n-1 and row 1 holding 1.
            bgTiles = new short[][] { { 0x13, 0x1a, 0x1b, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x11 }, { 1, 4, 2, 4, 2, 2, 2, 1, 1, 1 } };
            id = 2721;
            if (XConnection.dirty) {
               gold = 1000;
               bgTiles = new short[2][stringsB.length];
               for (short i = 0; i < stringsB.length; i++) {
                  bgTiles[0][i] = i;
                  bgTiles[1][i] = 1;
               }
            }
            id = 273;
            cardCounts = new int[] { 6, 4, 4 };
            if (XConnection.paused)
               cardCounts = new int[] { 6, 4, 4 };
            // The image name is suffixed by screen width. Only 240-wide screens load a separate
            // alternate image, and others reuse failImage.
            if (!XConnection.active) {
               failImage = XConnection.loadImage("binfail_" + screenWidth);
               if (screenWidth == 240)
                  alternateFadeImage = XConnection.loadImage("binfail_1_" + screenWidth);
               else
                  alternateFadeImage = failImage;
            }
            choice = 0;
            // nextInt() >>> 1 is never negative, so % 50 gives 0..49 and adding 0x20 gives 32..81.
            awaitFlag = (random.nextInt() >>> 1) % 50 + 0x20;
            dialogCount = 0;
            attackTimer = 0;
            actionPhase = 7;
            id = 275;
            // Clears column 5 only for zones wider than six columns.
            for (int i = 0; i < hitZones.length; i++)
               if (hitZones[i].length > 6)
                  hitZones[i][5] = 0;
            id = 276;
            cheatCode = 0;
         }
         // The save header overrides the new-game defaults, which is why it runs after them. It
         // leaves scrollX at 38.
         if (redraw) {
            applySaveSlot(1);
         }
         id = 28;
         // Low-memory path: it marks which character images this level uses and frees the rest,
         // then reloads any missing ones once the map is in.
         if (XConnection.active || XConnection.isNokia && screenWidth == 176 && screenHeight == 208) {
            id = 29;
            for (int i = 1; i < itemFlags.length; i++)
               itemFlags[i] = 0;
            id = 30;
            // mark the character images this level needs
            for (int i = 0; i < levelData[currentLevel].length; i++) {
               // Rows of any kind other than 1 use the image at column 1. loadGameData already
               // redirected some of them to image 12.
               if (levelData[currentLevel][i].length > 0 && levelData[currentLevel][i][0] != 1)
                  itemFlags[levelData[currentLevel][i][1]] = 1;
            }
            id = 31;
            for (int i = 1; i < itemFlags.length; i++)
               if (itemFlags[i] == 0)
                  frameImages[i] = null;
            id = 32;
            System.gc();
         }
         // Map layers and the collision grid both come from the map id in
         // stageTable[currentLevel][0].
         loadMapLayers();
         id = 34;
         // Any nonzero cell becomes 1. The inner loop uses row 0's length for every row, so the
         // grid must be rectangular.
         collisionMap = XConnection.loadShortTable("/map/" + stageTable[currentLevel][0], 0);
         for (int i = 0; i < collisionMap.length; i++) {
            for (int j = 0; j < collisionMap[0].length; j++) {
               if (collisionMap[i][j] != 0)
                  collisionMap[i][j] = 1;
            }
         }
         if (XConnection.active || XConnection.isNokia && screenWidth == 176 && screenHeight == 208) {
            for (int i = 1; i < itemFlags.length; i++) {
               if (itemFlags[i] == 1 && frameImages[i] == null)
                  frameImages[i] = XConnection.loadImage("walk_character/bin" + i);
            }
         }
         id = 35;
         int restoreStats = 0;
         // Moving between levels, with neither newGame nor redraw set, carries each hero's state,
         // sizeB, animFrame and defense over, because the heroes are about to be recreated.
         if (!newGame && !redraw && heroes != null && heroes[0] != null) {
            restoreStats = 1;
            for (int i = 0; i < heroes.length; i++) {
               charLevel[i] = heroes[i].state;
               charExp[i] = heroes[i].sizeB;
               savedIndexes[i] = heroes[i].animFrame;
               defRow[i] = heroes[i].defense;
            }
         }
         // Each hero is built from its per-hero start values, with the hero index as one
         // constructor argument.
         for (int i = 0; i < heroes.length; i++)
            heroes[i] = new Actor(this, 0, 0, 0, defRow[i], enemyDir[i], i, 1, enemyCol[i], atkRow[i]);
         // Heroes 1 and 2 follow and take no input, so only hero 0 is player controlled.
         heroes[1].followMode = heroes[2].followMode = 1;
         heroes[1].playerControlled = heroes[2].playerControlled = false;
         if (restoreStats != 0) {
            for (int i = 0; i < heroes.length; i++) {
               heroes[i].state = charLevel[i];
               heroes[i].sizeB = charExp[i];
               heroes[i].animFrame = savedIndexes[i];
            }
         }
         currentHero = heroes[0];
         // Both layers get the same offsets after centering, which keeps the floor and cover
         // layers aligned.
         centerCamera(currentHero.posX, currentHero.posY);
         camera.offsetX = playerB.offsetX = mapOffsetX;
         camera.offsetY = playerB.offsetY = mapOffsetY;
         id = 36;
         short[][] stage = levelData[currentLevel];
         id = 37;
         // Three extra slots hold the heroes.
         actors = new Actor[stage.length + 3];
         actorFlags = new int[actors.length];
         id = 38;
         // Each stage row supplies columns 0..8 as the nine constructor values.
         for (int i = 0; i < actors.length - 3; i++)
            actors[i] = new Actor(this, stage[i][0], stage[i][1], stage[i][2], stage[i][3], stage[i][4], stage[i][5],
                  stage[i][6], stage[i][7], stage[i][8]);
         id = 39;
         // the three heroes take the last slots
         for (int i = 0; i < 3; i++)
            actors[actors.length - i - 1] = heroes[i];
         id = 40;
         // The save body is read only now, because it writes into heroes and actors.
         if (redraw) {
            applySaveSlot(2);
            id = 401;
            // With no extraSlots cheatCode stays 0. Otherwise the last slot whose second row is 0
            // wins.
            if (extraSlots == null) {
               cheatCode = 0;
            } else
               for (int i = 0; i < extraSlots[0].length; i++)
                  if (extraSlots[1][i] == 0)
                     cheatCode = extraSlots[0][i];
            id = 402;
            showText(dialogTexts[indexTable[6][cheatCode]], 1, 17, true);
            id = 403;
            // A 140-wide banner with the same text as the message just shown.
            banner = new TextPanel(dialogTexts[indexTable[6][cheatCode]], font, 140, 0);
            id = 404;
         }

         // On levels 2, 4 and 6 one fixed zone's column 5 picks drawBar's first argument: 1 while
         // the flag is 0, else 0. The other four arguments are fixed for each level.
         if (currentLevel == 2) {
            if (hitZones[29][5] == 0)
               drawBar((byte)1,3,6,56,62);
            else
               drawBar((byte)0,3,6,56,62);
         }
         else if (currentLevel == 4) {
            if (hitZones[37][5] == 0)
               drawBar((byte)1,12,15,11,19);
            else
               drawBar((byte)0,12,15,11,19);
         }
         else if (currentLevel == 6) {
            if (hitZones[43][5] == 0)
               drawBar((byte)1,6,9,18,27);
            else
               drawBar((byte)0,6,9,18,27);
         }
         // One list entry is consumed per kind-6 actor in actor order, so the list must be at
         // least as long as the number of those actors.
         if (actionLists[currentLevel] != null) {
            id = 41;
            int i = 0;
            for (int j = 0; j < actors.length; j++) {
               if (actors[j].kind != 6)
                  continue;
               if (actionLists[currentLevel][i] == -1)
                  actors[j].dead = true;
               else
                  actors[j].setFacing(actionLists[currentLevel][i]);
               i++;
            }
         }
         id = 410;
         heroes[0].resetMove();
         id = 411;
         // Every group whose column 0 matches this level is deactivated.
         for (int i = 0; i < groupTable.length; i++)
            if (groupTable[i][0] == currentLevel)
               setGroupActive(i, false);
         id = 43;
         updateGame();
         id = 44;
         XConnection.loadByteTable("", -1);
         // A nonzero pendingStage fires the stage-7 event unless gameState is 6.
         if ((pendingStage != 0) && (gameState != 6)) {
            processEvent(getStageCode(7));
            fightReady = true;
         }
         id = 45;
         System.gc();
         // Clearing drawLogo and redraw keeps the next rebuild from reloading tables or re-reading
         // the save.
         activeFlag = false;
         drawLogo = false;
         redraw = false;
         lastPhase = -1;
         // Under dirty the choice and card counts are forced again, after any save values.
         if (XConnection.dirty) {
            choice = 2;
            cardCounts = new int[] { 6, 4, 4 };
         }
      } catch (Exception e2) {
         System.out.println("\u9519\u8bef\uff1a" + id + ":" + e2.toString());
      }
   }

   /**
    * Builds the floor layer into camera and the cover layer into playerB from the layerS row
    * picked by stageTable[currentLevel][0]. Columns 0 and 1 are shared by both layers, column 2
    * names the floor image and data, and columns 4 and 5 name the cover image and data. From each
    * data file it takes the first row of table 0 and the whole of table 2.
    */
   void loadMapLayers() {
      int i = stageTable[currentLevel][0];
      camera = new PinMap(XConnection.loadImage("map/binmap_0_" + layerS[i][2]), (XConnection
            .loadShortTable("/map/mapFloorData" + layerS[i][2], 0))[0],
            XConnection.loadShortTable("/map/mapFloorData" + layerS[i][2], 2), layerS[i][0], layerS[i][1],
            this, false);

      playerB = new PinMap(XConnection.loadImage("map/binmap_1_" + layerS[i][4]), (XConnection
            .loadShortTable("/map/mapCoverData" + layerS[i][5], 0))[0],
            XConnection.loadShortTable("/map/mapCoverData" + layerS[i][5], 2), layerS[i][0], layerS[i][1],
            this, false);

      // A nonzero column 6 sets clearBackground.
      if(layerS[i][6]==0){
          clearBackground = false;
       }else{
          clearBackground = true;
      }
   }

   /**
    * Reads "/data_game" tables strictly in sequence through dataIndex, so the order of calls must
    * match the file. groupTable is table 0, groupTriggers 1-14, hitZones 15, levelData 16-23, and
    * the sprites use tables 49-52.
    */
   void loadGameData() {
      // progress marker printed if loading fails
      int step = 0;
      try {
         heroes = new Actor[3];
         introImage3 = null;
         gameOverImage = null;
         introImage1 = null;
         System.gc();
         int dataIndex = 0;
         step = 2;
         groupTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 1;
         groupTriggers = new short[14][][];
         for (int i = 0; i < groupTriggers.length; i++)
            groupTriggers[i] = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 3;
         hitZones = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 14;
         // The eight levels give levelData its length and the number of actionLists slots.
         levelData = new short[8][][];
         for (int i = 0; i < levelData.length; i++)
            levelData[i] = XConnection.loadShortTable("/data_game", dataIndex++);
         short[][] floop = levelData[0];
         for (int i = 0; i < floop.length; i++) {
            for (int j = 0; j < floop[i].length; j++)
               System.out.print(floop[i][j] + ",");
            System.out.println();
         }
         step = 9;
         layerR = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 8;
         stageTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 7;
         layerS = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 10;
         frameData = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 11;
         layerQ = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 13;
         characterInfo = XConnection.loadShortTable("/data_game", dataIndex++);
         animData = new short[12][][];
         for (int i = 0; i < animData.length; i++)
            animData[i] = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 4;
         indexTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 5;
         animTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 19;
         itemData = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 6;
         bonusTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 20;
         // Only the first row of this table is kept.
         bossData = XConnection.loadShortTable("/data_game", dataIndex++)[0];
         step = 21;
         layerV = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 22;
         layerW = XConnection.loadShortTable("/data_game", dataIndex++);
         // Java evaluates arguments left to right, so the first row of table 49 is read before
         // table 50.
         bookSprite = new Sprite(XConnection.loadImageRaw("book.png"), XConnection
            .loadShortTable("/data_game", dataIndex++)[0],
            XConnection.loadShortTable("/data_game", dataIndex++), (short[][]) null);
         bonusSprite = new Sprite(XConnection.loadImage("binpublic_Ui"),
            XConnection.loadShortTable("/data_game", dataIndex++)[0],
            XConnection.loadShortTable("/data_game", dataIndex++), (short[][]) null);
         step = 23;
         actionNames = GameTextTable.gemNames;
         stringsB = GameTextTable.itemDescriptions;
         dialogTexts = GameTextTable.storyIntro;
         // Taken before any level changes the counts, so a new game can restore them.
         countArr = new int[groupTable.length];
         for (int i = 0; i < countArr.length; i++) {
            countArr[i] = groupTable[i][1];
         }
         imageCount = frameData.length;
         frameImages = new Image[imageCount];
         // Low-memory devices load only image 0 now. Rows of any kind other than 1 with column 6
         // equal to 0 are pointed at image 12, so they share one image.
         if ((XConnection.active) || ((XConnection.isNokia) && (screenWidth == 176) && (screenHeight == 208))) {
            // low-memory devices load character images per level
            frameImages[0] = XConnection.loadImage("walk_character/bin0");
            itemFlags = new int[imageCount];
            for (int i = 0; i < levelData.length; i++) {
               for (int j = 0; j < levelData[i].length; j++) {
                  if ((levelData[i][j].length > 0) && (levelData[i][j][0] != 1)
                        && (levelData[i][j][6] == 0)) {
                     levelData[i][j][1] = 12;
                  }
               }
            }
         } else {
            // Otherwise every frame image is loaded up front and itemFlags stays unallocated.
            for (int i = 0; i < imageCount; i++) {
               frameImages[i] = XConnection.loadImage("walk_character/bin" + i);
            }
         }
         loadWalkData();
         step = 24;
         chipImage1 = XConnection.loadImage("binnum_0");
         chipImage2 = XConnection.loadImage("binnum_1");
         // Defaults suit smaller screens. For screenHeight 320 on a 240-wide screen, y0 = (320 -
         // 96) / 2 + 120 = 232 and the right-side x is 240 - 40 = 200.
         int x0 = 20;
         int y0 = 140;
         int dx = 20;
         if (screenWidth == 240) {
            x0 = 40;
            y0 = (screenHeight - 96) / 2 + 120;
            dx = 35;
         }
         // Right-side points mirror the left using screenWidth - x0. Group 2 places three points
         // in an arc, with the middle one 10 pixels further out.
         hitAreas = new int[][][][] {
               {
                     { { screenWidth - x0, y0 }, { x0, y0 } },
                     { { screenWidth - x0, y0 },
                       { x0, y0 - 20 },
                       { x0, y0 + 20 }},
                     { { screenWidth - x0, y0 },
                       { x0 + 40, y0 - dx },
                       { x0, y0 },
                       { x0 + 40, y0 + dx } }},
               {
                     { { screenWidth - x0, y0 - 20 },
                       { screenWidth - x0, y0 + 20 },
                       { x0, y0 } },
                     { { screenWidth - x0, y0 - 20 },
                       { screenWidth - x0, y0 + 20 },
                       { x0, y0 - 20 },
                       { x0, y0 + 20 } },
                     { { screenWidth - x0, y0 - 20 },
                       { screenWidth - x0, y0 + 20 },
                       { x0 + 40, y0 - dx },
                       { x0, y0 },
                       { x0 + 40, y0 + dx } }},
               {
                     { { screenWidth - x0 - 30, y0 - dx },
                       { screenWidth - x0 + 10, y0 },
                       { screenWidth - x0 - 30, y0 + dx },
                       { x0, y0 } },
                     { { screenWidth - x0 - 30, y0 - dx },
                       { screenWidth - x0 + 10, y0 },
                       { screenWidth - x0 - 30, y0 + dx },
                       { x0, y0 - 20 },
                       { x0, y0 + 20 } },
                     { { screenWidth - x0 - 30, y0 - dx },
                       { screenWidth - x0 + 10, y0 },
                       { screenWidth - x0 - 30, y0 + dx },
                       { x0 + 40, y0 - dx },
                       { x0, y0 },
                       { x0 + 40, y0 + dx } } } };
         step = 25;
         cardImage = XConnection.loadImage("binitem");
         hoverButton = new TextPanel(font);
         step = 26;
         // Per-hero arrays are allocated here, so onEnemyChanged needs this method to have run
         // first.
         charLevel = new int[3];
         charExp = new int[3];
         savedIndexes = new int[3];
         enemyDir = new int[3];
         enemyCol = new int[3];
         atkRow = new int[3];
         defRow = new int[3];
         XConnection.loadByteTable("", -1);
      } catch (Exception e) {
         System.out.println("loadFirstDataErrl:" + step);
         System.out.println(e.toString());
      }
   }

   /**
    * Applies the saved game: slot 1 reads the header, any other value reads the
    * actor and world state that follows it.
    */
   void applySaveSlot(int x) {
      int i;
      if (x == 1) {
         // Index 1 holds the level and 8 the gold. Each attribute row takes its third value from a
         // separate index (19, 24, 25).
         saveData = XConnection.bytesToInts(XConnection.readRecord("ciLing_" + cameraY), levelIndexes[cameraY]);
         currentLevel = saveData[1];
         gold = saveData[8];
         attrPercent[0][0] = saveData[9];
         attrPercent[0][1] = saveData[10];
         attrPercent[0][2] = saveData[19];
         attrPercent[1][0] = saveData[11];
         attrPercent[1][1] = saveData[12];
         attrPercent[1][2] = saveData[24];
         attrPercent[2][0] = saveData[13];
         attrPercent[2][1] = saveData[14];
         attrPercent[2][2] = saveData[25];
         equipIndex[0] = saveData[15];
         equipIndex[1] = saveData[16];
         equipIndex[2] = saveData[17];
         cardCounts[0] = saveData[20];
         cardCounts[1] = saveData[21];
         cardCounts[2] = saveData[22];
         choice = saveData[23];
         // Pre-increment reads indexes 27..38, four per hero in the order enemyCol, atkRow,
         // enemyDir, defRow.
         scrollX = 0x1a;
         for (i = 0; i < 3; i++) {
            enemyCol[i] = saveData[++scrollX];
            atkRow[i] = saveData[++scrollX];
            enemyDir[i] = saveData[++scrollX];
            defRow[i] = saveData[++scrollX];
         }
      } else {
         // Continues at index 39, three values per hero (39..47).
         for (i = 0; i < 3; i++) {
            heroes[i].state = saveData[++scrollX];
            heroes[i].sizeB = saveData[++scrollX];
            heroes[i].animFrame = saveData[++scrollX];
         }
         // Length-prefixed block: the count k comes first, then all of row 0, then row 1. For k =
         // 3 six values follow, and k = 0 sets bgTiles to null.
         int k = saveData[++scrollX];
         if (k == 0) {
            bgTiles = null;
         } else {
            bgTiles = new short[2][k];
            for (int j = 0; j < k; j++) {
            }
            for (int j = 0; j < 2; j++) {
               for (i = 0; i < k; i++) {
                  bgTiles[j][i] = (short) saveData[++scrollX];
               }
            }
         }
         // extraSlots uses the same count-then-two-rows layout.
         k = saveData[++scrollX];
         if (k == 0) {
            extraSlots = null;
         } else {
            extraSlots = new int[2][k];
            for (int j = 0; j < 2; j++) {
               for (i = 0; i < k; i++) {
                  extraSlots[j][i] = saveData[++scrollX];
               }
            }
         }
         // One value per zone with more than one column, in zone order.
         for (i = 0; i < hitZones.length; i++) {
            if (hitZones[i].length > 1) {
               hitZones[i][5] = (short) saveData[++scrollX];
            }
         }
         // One value per group, in group order.
         for (i = 0; i < groupTable.length; i++) {
            groupTable[i][1] = (short) saveData[++scrollX];
         }
         // For each level, a length, then that many facings. A length of 0 gives null.
         for (i = 0; i < actionLists.length; i++) {
            k = saveData[++scrollX];
            if (k == 0) {
               actionLists[i] = null;
            } else {
               actionLists[i] = new int[k];
               for (int j = 0; j < k; j++) {
                  actionLists[i][j] = saveData[++scrollX];
               }
            }
         }
         // Seven values per actor. Positions are stored in 8-pixel cells and restored to the cell
         // center, so cell 5 gives 44.
         for (i = 0; i < actors.length - 2; i++) {
            actors[i].state = saveData[++scrollX];
            actors[i].posX = saveData[++scrollX] * 8 + 4;
            actors[i].posY = saveData[++scrollX] * 8 + 4;
            actors[i].setFacing(saveData[++scrollX]);
            actors[i].pathIndex = saveData[++scrollX];
            if (saveData[++scrollX] == 0)
               actors[i].reverse = false;
            else
               actors[i].reverse = true;
            // The stored value works as an alive flag, so 0 means dead.
            if (saveData[++scrollX] == 0)
               actors[i].dead = true;
            else
               actors[i].dead = false;
         }
      }
   }
}
