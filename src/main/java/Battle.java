/*
 * Full-screen MIDP canvas that sets up the game's screen, menus and startup logo, and runs on a
 * thread of its own as a Runnable. The constructor fixes the logical screen size from the device
 * width, derives layout constants from it, and lets the first matching XConnection channel flag
 * choose the intro image and about text. loadMenuResources loads menu resources in two phases
 * selected by kind: 1 for the first, 2 for the second, 100 for both. Both phases read consecutive
 * "/data_menu" records through the shared dataCursor, so phase 1 must run before phase 2.
 * initResources starts the level loader, a BattleThread, at top priority.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class Battle
  extends Canvas
  implements Runnable
{
  final int tierCount = 3;
  /**
   * Nine entries that rise to a peak in the middle and fall back in the same steps, so the table
   * reads the same from either end.
   */
  int[] colors = { 3342336, 6684672, 10027008, 13369344, 16711680, 13369344, 10027008, 6684672, 3342336 };
  Sprite effectSprite;
  /**
   * One row per save slot: index 0 is the title line and index 1 the time line. The rows start as
   * the empty-slot text, are filled in from the stored records in loadMenuResources, and saveGame
   * rewrites the row of slot selectedSlot.
   */
  String[][] saveSlotTexts;
  /**
   * Random index into GameTextTable.tipTexts, chosen once during phase 1 of loadMenuResources.
   */
  int tipIndex;
  Image menuBackground;
  Image gameNameImage;
  /**
   * Running index of the next record to read from "/data_menu". Each load step advances it, and
   * records are reached only by position, so every load must happen in a fixed order.
   */
  int dataCursor;
  /**
   * The value of dataCursor just before the three icon-sprite records are read, kept so those
   * records can be located again later.
   */
  int menuDataIndex;
  GameMain gameMain;
  TextPanel[] helpPanels;
  TextPanel[] aboutPanels;
  /**
   * Layout scratch fields (panelX through rowHeight) are reassigned inside every draw method, so
   * their values only mean something in the middle of a call. drawMenu and drawHead read them on
   * entry, overwrite panelHeight, panelWidth and rowHeight and may add to panelY.
   */
  int panelX;
  int panelY;
  int panelHeight;
  int panelWidth;
  int keyCache;
  int rowHeight;
  boolean paused;
  boolean gamePaused;
  /**
   * First value of each save record, the record length that saveGame wrote for the slot; it is
   * passed to XConnection.bytesToInts together with that slot's record. Zero marks an empty slot:
   * drawSaveSlots then shows the slot's second line as text instead of digits, and the load branch
   * of onKeySaveSlots ignores the confirm key.
   */
  int[] savedSlots;
  int bossX;
  Image cardImage;
  Image dialogImage;
  int gameTimer;
  short[] pathList;
  short[][] mapLayers;
  short[][] tileData;
  short[] findList;
  short[][] encounterGroups;
  short[][] charData;
  /**
   * Short-pixel scratch buffers, allocated only when XConnection.shortPixelMode is set. Otherwise
   * the int buffers rowBuffer and rgbPixels are allocated in their place. pixelBuffer holds one
   * 4444-format color repeated, drawn in 32-row strips when DirectGraphics is used; `drawPixels`
   * with scan length SW and height 32 reads SW*32 entries, so the array must be at least that long.
   */
  static short[] pixelBuffer;
  /**
   * ARGB strip used on the `drawRGB` path; every entry is set to `rowColors[fadeLevel / 3]` before
   * drawing.
   */
  int[] rowBuffer;
  /**
   * Pixel buffer for DirectGraphics.drawPixels in the 4444 ARGB format; it is blitted in strips of
   * screenWidth - 6 by fontHeight, so it must hold at least that many entries.
   */
  static short[] pixels;
    /**
     * Int ARGB buffer with the same strip shape, used by Graphics.drawRGB when XConnection.isNokia
     * is false.
     */
  int[] rgbPixels;
  int[] rowColors = { 0, 855638016, 1711276032, -1728053248, -872415232, -16777216 };
  boolean bulletOn;
  int pickIndex;
  Image backgroundImage;
  int endTimer;
  int bossTimer;
  boolean finishing;
  boolean fightItemUsed;
  int itemTarget;
  boolean pickingItemTarget;
  int menuRestY;
  int menuEntryPitch = 15;
  int menuSlideY;
  /**
   * Menu entry ids for the boot menu, also used as their `iconSprites` frame numbers; the entry
   * under mainMenuIndex picks the action in onKeyBoot, and the neighbouring entries wrap with
   * modulo.
   */
  int[] mainMenuEntries = { 11, 12, 13, 14, 17, 18 };
    /**
     * Gap widths added in drawDigits, one per '-' in order.
     */
  int[] dashGaps = { 8, 4, 6, -2, -2 };
  int fightItemId;
  final int spriteSlots = 3;
  Image overlayImage;
    /**
     * Id of the portrait currently held in backImage; drawHead compares it with
     * headTypes[headSlot] so the image is only reloaded when the id changes.
     */
  int shownPortraitId = -1;
  int[] helpTabFrames = { 37, 38, 39 };
  int[] aboutTabFrames = { 40, 41 };
  final int panelCount = 4;
  int cardTop;
  int[] photoIds = { 0, 1, 2, 3 };
  int systemRow = -1;
  Image charImage;
    /**
     * The position in photoIds. It is clamped rather than wrapped, and onKeyCycle resets it to 0
     * whenever infoTab changes.
     */
  int photoIndex;
  int fighterCount;
  int attackTarget;
  int defenderIndex;
  int activeFighter;
  int chosenMove;
  Image loadSpImage;
  Image loadRectImage;
  int panelState;
  int messageBoxTargetHeight;
  int coinsEarned;
  final int bottomBarY;
  int errorCode;
    /**
     * Line height used by the scrolling description boxes.
     */
  final int textLineHeight;
  boolean revealStatus;
  int dragOffset;
  /**
   * Y position of the scrolling text in the description boxes; it drops by 2 on each paint, wraps
   * back to the box bottom, and is kept between frames so the scroll continues from where it
   * stopped.
   */
  int descTextY;
  boolean counterAttack;
  boolean defeatShown;
  boolean battleEnded;
  final int boxWidth;
  int bossHp;
  final int itemHeight;
  int attackPower;
  TextPanel[] messagePages;
  int rowIndex;
  boolean autoPlay;
    /**
     * Values here are used as iconSprites frame numbers, indexed by selectedPlayer or by
     * companionId.
     */
  int[] heroIconFrames = { 20, 21, 92 };
  boolean alarmOn;
  TextPanel selectedButton;
  int selectedPlayer;
  TextPanel card;
  TextPanel headPanel;
  Image uiBackground;
  final int slotCount = 6;
    /**
     * headSlot picks the current TextPanel in headSprites, and dialogTopLine is the first visible
     * line of that panel.
     */
  int headSlot;
  /**
   * Cursor index into the item grids (filteredList or dataGrid): column gridCursor % 10, row
   * gridCursor / 10. It moves by 1 or by 10, and any step that would leave the range is undone.
   */
  int gridCursor;
  int itemsReturnState;
  int bagRow;
    /**
     * Current tab, 0 to 5, choosing the panel drawn and the highlighted tab.
     */
  int menuTab;
  int actualLoopMs;
  final int columnCount = 4;
  final int rowCount = 8;
  Image frameImage;
  int offeredQuest;
  Image arrowImage;
  Image cursorImage;
  Image digitFont;
  final int headHeight;
  int tradeMode;
  int eventId;
  String[] tradeLabels = { "购买", "卖出", "取消" };
  int charState;
  int pickedItemId;
  boolean fightStarted;
  TextPanel[] headSprites;
   /**
    * Snapshot of groupTable column 1 taken right after loading, used to restore the counts on a
    * new game.
    */
  int[] initialGroupFlags;
  final int pageCount = 2;
  final int fontHeight;
  final int edgeMargin;
  short[][] msgData;
  int msgX;
  String messageText;
  Image messageImage;
  Image portraitImage;
  TextPanel messagePanel;
  boolean redraw;
  boolean stopFlag;
  int snowCount;
  int dataSize;
  int[][] menuGroups = { { 0, 1, 2, 3, 4, 5 }, { 6, 7, 8, 9 }, { 10, 11, 12, 13 } };
  String[] battleCommands = { "攻击", "技能", "道具", "商店" };
   /**
    * heroStartDir, heroStartCol, heroStartRow and heroStartLevel hold per-hero start values for the
    * Actor constructor. A new game sets only hero 0's first three values.
    */
  int[] heroStartDir;
  int acceleration;
  int[] heroStartCol;
  int actorCount;
  int actionStep;
  Image shopImage;
  Sprite bgSprite;
  /**
   * Party members fill slots 0 to playerCount - 1 and are drawn along the bottom; enemies fill the
   * following fightEnemyCount slots and are drawn along the top.
   */
  FightCharacter[] fighters;
  /**
   * Marker positions indexed as [playerCount - 1][fightEnemyCount - 1][fighter slot][0 for x, 1
   * for y], so each party and enemy count combination has its own layout and both counts must be
   * at least 1. loadGameData builds them as {x, y} pairs: fighterSpots[r][l] lists r+1 right-side
   * points, then l+1 left-side points.
   */
  int[][][][] fighterSpots;
  int lastModel = 0;
  int autoStartIndex = 0;
  int introStep;
  boolean gameOverFlag;
  Sprite[] leftSprites;
  Sprite[] rightSprites;
  int[][] fighterTimings;
  boolean battleLocked;
  int battleTurn;
  boolean turnDone;
  boolean turnStarted;
  final int fadeStep;
  Sprite coinSprite;
  Sprite rightIndicator;
  /**
   * Particle table indexed as snowParams[row][particle]: row 0 is the in-use flag (1 means drawn)
   * that initSnowParticles tests before filling the other five rows, row 1 an index into
   * snowImages, rows 2 and 3 the x and y position, and rows 4 and 5 the per-frame x and y step.
   */
  int[][] snowParams;
  Image[] effectImages;
  int effectLimit = 200;
  int effectCount;
  int effectIndex = -1;
  int shakeX;
  int shakeY;
  int shakeTimer;
  int flashTimer;
  int flashColor;
  boolean flashOn;
  int targetIndex = -1;
  int targetX;
  int targetY;
  int targetDx;
  int targetDy;
  boolean targetLocked;
  int moveX;
  int moveY;
  int viewX;
  int viewY;
  int viewWidth;
  int viewHeight;
  int viewStep;
   /**
    * Stage actors come first and the three heroes fill the last slots in reverse order, so hero 0
    * is the final element.
    */
  Actor[] actors;
  short[][] actorData;
  int[] actorFlags;
   /**
    * Screen-space point that centerCameraOn keeps the target on; targets left of or above it leave
    * the camera offset at 0.
    */
  final int centerX;
  final int centerY;
   /**
    * Also serves as the read cursor into saveData. applySaveSlot(1) leaves it after the hero block
    * and applySaveSlot(2) carries on from there, so the two calls must run in that order.
    */
  int saveCursor;
  int scrollY;
  boolean scrolling;
  int mapCols;
  int mapRows;
  int[] mapTiles;
  int[] mapTypes;
  int[] mapFlags;
  int[] mapEvents;
  int mapIndex;
  boolean mapLoaded;
   /**
    * FightCharacter.progress value at which a fighter is ready to act; runBattle only starts turns
    * for fighters at exactly this value.
    */
  final int readyProgress;
  boolean soundOn;
  boolean vibrateOn;
  boolean musicOn;
  boolean hintShown;
  boolean dialogOpen;
  boolean dialogDone;
  int dialogLine;
  int dialogPage;
  int dialogSpeaker;
  Sprite dialogSprite;
  int dialogTimer;
  int dialogX;
  int dialogY;
  int dialogWidth;
  boolean choiceOpen;
  boolean choiceMade;
  boolean choiceLocked;
  boolean confirmOpen;
  int introTimer;
  Sprite weaponSprite;
  Sprite armorSprite;
  Sprite bonusSprite;
  Image[] frameImages;
  short[] pathBuffer;
  int pathLength;
  int pathStep;
  int healthMax = 100;
  int healthValue;
  int moneyValue;
  int expValue;
  int levelValue;
  Date lastDate;
  Calendar calendar;
  int[] saveData;
  boolean saveDone;
  int saveSlot;
  int saveTimer;
  short[][] saveCache;
  int[] tierColors = { 255, 16776960, 16711680 };
  int tierIndex;
  boolean tierLocked;
  boolean tierShown;
  int tradeCount;
  int tradePrice;
  int tradeIndex;
  int[][] shopStock;
  int[] shopPrices = { 20, 25, 30, 35, 40, 50 };
  boolean shopOpen;
  int shopCursor;
  boolean shopDirty;
  int shopPage;
  int shopItem;
  int shopRow;
  int shopCol;
  String[] shopNames;
  String[] shopDescriptions;
  int skillIndex;
  int[][] skillTable;
  int[] skillCosts;
  int[] skillLevels;
  String[] gradeNames = { "普通", "铜", "银", "金", "超级" };
  int gradeIndex;
  boolean gradeVisible = true;
  PinMap playerMap;
  PinMap enemyMap;
  Actor[] heroes;
  int heroCount;
  Actor[] enemies;
  int enemyTotal;
  int[] enemyIds;
  short[][] animFrames;
  short[][] animModules;
  short[][][] animSequences;
  short[][][] animOffsets;
  short[][] effectFrames;
  short[][] effectModules;
  short[][] shadowFrames;
  short[][] shadowModules;
  Image[] sceneImages;
  boolean sceneLoaded;
  short[][] sceneFrames;
  short[][][] sceneActions;
  /**
   * Indexed by gameState, touchLayer and entry; 5-element entries are tap boxes of x, y, width,
   * height and command. The records are filled only on a 240x320 screen; on any other size each
   * group stays null.
   */
  short[][][][] menuData;
  short[][] menuModules;
  short[][][] menuSequences;
  short[][] uiFrames;
  short[][] uiModules;
  short[][] iconFrames;
  short[][] iconModules;
  short[][] titleFrames;
  short[][] titleModules;
  short[][] cursorFrames;
  short[][] cursorModules;
  short[][] barFrames;
  short[][] barModules;
  short[][][] barSequences;
  short[] barOffsets;
  short[][] numberFrames;
  short[][] numberModules;
  /**
   * Off-screen SW by SH image created lazily and drawn through offscreenGraphics with the shared
   * small font already set; it holds the last grabbed screen shown under fades and shaken during
   * transitions.
   */
  Image backBuffer;
  Graphics offscreenGraphics;
  int logoFrame;
  int logoTimer;
  boolean logoDone;
  int mainMenuIndex;
  int arrowTimer;
  int arrowPeriod = 60;
  Image introImage1;
  Image introImage2;
  Image introImage3;
  boolean introStage1;
  boolean introStage2;
  boolean binFlag;
  boolean hintFlag;
  boolean inGame;
  boolean loadingDone;
  int idleLimit = 1200;
  /**
   * Becomes true only when phase 2 of loadMenuResources finishes without an exception.
   */
  boolean logoReady;
  long lastTick;
  boolean bootFlag;
  boolean drawLogo;
  boolean firstRun;
  boolean pauseRequested;
  TextPanel pausePanel;
  int pauseIndex;
  int pauseTimer;
  int[][] effectList;
    /**
     * State that updateScene copies into gameState once the fade is complete; 0, 7, 13 and 14
     * carry extra setup there.
     */
  int pendingState = -1;
  int pendingArg = -1;
  static Font font;
  Thread gameThread;
  static DirectGraphics directGraphics;
  Random random;
  int frameTick;
  static final int stateMainMenu = 0;
  static final int stateSaveSlots = 1;
  static final int stateOptions = 2;
  static final int stateAbout = 3;
  static final int stateHelp = 4;
  static final int stateChapters = 5;
  static final int stateLoading = 6;
  static final int stateWorld = 7;
  static final int stateGameMenu = 8;
  static final int stateDialog = 9;
  static final int stateBattle = 10;
  static final int stateItems = 11;
  static final int stateFightItems = 12;
  static final int stateGameOver = 13;
  static final int stateEnding = 14;
  int gameState = stateMainMenu;
  int lastMenuState;
  int stateTimer;
  int afterDialogDelay = 80;
  /**
   * Field initializers run in textual order, so this starts at 80, the value afterDialogDelay
   * already holds.
   */
  int frameMillis = afterDialogDelay;
  XConnection connection;
  boolean running = true;
    /**
     * SW and SH are the game area size; `paint` works in `XConnection.screenWidth` and
     * `screenHeight` and shifts the game area right by 40 in landscape mode.
     */
  final int screenWidth;
  final int screenHeight;
  int loadTicksMax = 100;
  boolean loadFailed;
    /**
     * Text shown in the battle status bar; when it is wider than the screen, it scrolls using
     * statusScrollX.
     */
  String statusText = "";
  String[] statusLines;
  boolean statusVisible;
  int[] questSteps;
  int[] questItems;
  Actor questActor;
  int[] questTargets;
  int questIndex;
  int questLimit = 20;
  Sprite iconSprites;
  Image mapImage;
  int mapX;
  int mapY;
  int mapWidth;
  int mapHeight;
  TextPanel mapPanel;
  boolean canEscape;
  int[][] mapLinks;
  boolean mapVisible;
  Player musicPlayer;
  /**
   * The music volume, kept in 0 to 100 by updateVolume and passed to VolumeControl.setLevel;
   * drawVolume lights one more bar for each multiple of 5. A nonzero value makes transitions,
   * updateScene and enterFight play the music for the current `gameState`, and zero makes
   * updateAnimations stop the music.
   */
  private int musicVolume;
  int soundIndex = -1;
  int soundVolume;
  int imageCount;
   /**
    * One entry per frame image, used only on the per-level image path. It is set to 1 for images
    * the current level's actors need, and entry 0 is never cleared.
    */
  int[] walkImageNeeded;
	/**
	 * Set by releaseResources so that the next updateAnimations call skips starting a player once;
	 * that call then clears it.
	 */
  boolean skipMusicStart;
  boolean clearBackground;
  boolean busy;
  boolean isSuccess;
  /**
   * The selected save slot, from 0 to 2: the wrap-around in onKeySaveSlots keeps it in range,
   * drawSaveSlots highlights it, and it forms the suffix of the record name "ciLing_" +
   * selectedSlot and indexes savedSlots.
   */
  int selectedSlot;
  Image backImage;
  /**
   * Countdown used by updateGame: at 1 the fight is entered, and at 0 gameState becomes 10. While
   * it is non-zero, onGameKey ignores every key; openMenu sets it to 9.
   */
  int delayTicks;
  int drawY;
  int cellSize;
  int storySpeed;
  boolean bossRound;
    /**
     * Text scrolled in the description box; tabs 2 and 3 call it without a null check, so it must
     * be set whenever those tabs are shown.
     */
  TextPanel descPanel;
  TextPanel banner;
  Image background;
  Image chipImage1;
  Image chipImage2;
  Image failImage;
  int gameLoad;
  int[] cardCounts;
  boolean exiting;
  Sprite hChuiXueSprite;
  Image[] snowImages;
    /**
     * Pause counter for updateBossScroll: 8 ticks after each line, 16 once every line of the card
     * is shown.
     */
  int cardScrollPause;
  int cameraShiftX;
  int cameraShiftY;
  int[] heroStartRow;
  int[] heroStartLevel;
  int targetLevel;
  boolean coinFlag;
  Sprite bookSprite;
  /**
   * Inventory: row 0 holds item ids and row 1 the matching counts, both the same length and read
   * at the same column; null means the bag is empty. saveGame writes the same layout after a
   * length prefix.
   */
  short[][] bagItems;
  int activeQuest;
  String[] itemNameTexts;
  String[] itemDescTexts;
  int gold;
  /**
   * Row 0 holds the weapon id per hero index, with -1 meaning none; row 1 holds the upgrade level,
   * which scales attack in tenths, and row 2 indexes gradeNames.
   */
  int[][] heroWeapons;
    /**
     * -1 means no entry; otherwise a row of itemTable whose column 1 is added to the shown value.
     */
  int[] heroArmor;
  int[] dropTimes;
  PinMap camera;
  PinMap playerB;
   /**
    * After loading, every cell is 0 or 1.
    */
  short[][] collisionMap;
  short[][][] levelData;
  /**
   * Per group, element 0 is a level number, element 1 the current flag (0 shown, 1 hidden, as
   * `toggleSwitchGroup` applies it) and elements from index 2 are object ids. The flags are
   * restored from initialGroupFlags on a new game and from the save on a load.
   */
  short[][] groupTable;
  short[][][] groupTriggers;
  /**
   * Scene trigger rows, indexed by currentRow. Columns as the code reads them: 0 level, 1-2 tile
   * x/y, 3 strip length, 4 direction, 5 already-fired flag (reset on a new game and saved and
   * restored by applySaveSlot), 6 action kind (which also decides the keys that pass in fastMode),
   * 7 camera mode, 8-9 camera tile, 10-14 kind parameters (12 also the menu opened when a scene
   * ends, or -1), 15 chained row, 16-21 end effects, 22 required quest flag (-1 for none).
   */
  short[][] sceneTriggers;
  short[][] questTable;
  short[][] itemLists;
	/**
	 * Per-item rows: column 0 is the category that addItem and useItem switch on, column 5 is the
	 * price, and columns 1 and 2 are category parameters.
	 */
  short[][] itemTable;
  short[][] stageTable;
  short[][] frameData;
  short[][] levelTable;
   /**
    * Zone rows read by checkZoneTriggers: 0 level, 1-2 tile x/y, 3 length, 4 required facing, 5
    * phase, 6-7 destination column/row, 8 destination direction, 9 required quest flag or -1.
    */
  short[][] exitZones;
  short[][] mapDefs;
  short[][] characterInfo;
  short[][][] skillScripts;
  short[] fightUiCells;
  short[][] fightUiModules;
  short[][] fightUiFrames;
  int currentLevel;
  /**
   * Animation counter: modulo colors.length it picks the highlight colour, and modulo 2 it shifts
   * cursors and pointer sprites by one pixel so they jiggle.
   */
  int blinkTick;
  boolean activeFlag;
  boolean cancelFlag;
  /**
   * Row 0 lists the questTable columns already picked and row 1 their flags, two rows of equal
   * length; selectItem and onInteract compare a flag with 0 and 1, and a quest counts as done
   * only when its flag is 1. When a save is loaded, the last index whose row-1 value is 0
   * supplies activeQuest.
   */
  int[][] questLog;
  int lastKeyCode;
  String pendingMessage = "";
  String[] dialogTexts;
  int[] savedHp;
  int[] savedMp;
  int[] savedExp;
  Actor currentHero;
  int companionId;
  int defaultValue;
  Image alternateFadeImage;
  int awaitFlag;
  int attackTimer;
  int dialogCount;
  int actionPhase;
  /**
   * Per map index, one slot per type 6 object in `actors` order: -1 if dead, otherwise its dir.
   * Allocated the first time that map is left; a null entry leaves those actors as constructed.
   */
  int[][] actionLists;
  boolean auxFlag;
  int menuCenterX;
  Image skill19Image;
  Image skill20Image;
  short[] skill19Clips;
  short[][] skill19Frames;
  short[][] skill19Modules;
  short[] skill20Clips;
  short[][] skill20Frames;
  short[][] skill20Modules;
    /**
     * Advanced once per `drawTransition` call; negative values are the lead-in flashes, and it is
     * reset to 0 when all effects finish so the closing flashes count from 1.
     */
  int transitionFrame;
  boolean fightInitPending;
  boolean fightLayoutPending;
//状态标记
	
  int previousState;
  boolean clearScreen;
  int bounceOffset;
  Image stateImage;
  int auxCounter;
  Image state6Background;
  Image state6Overlay;
  int auxIndex;
  boolean auxToggle;
  TextPanel auxEntry;
  int auxValue;
  Image bannerImage;
  Image panelImage;
  int auxOffset;
  int auxStep;
  int fightEnemyCount;
  Image battleBackground;
  Sprite magicSprite;
  boolean debugMode;
  int freeMem;
  boolean transitionActive;
  Sprite[] impactEffects;
  Sprite[] flashEffects;
    /**
     * Row 0 is each effect's phase, row 1 its start frame, row 2 its x and row 3 its y; there is
     * one column per effect.
     */
  int[][] effectStates;
  boolean transitionDone;
  /**
   * Fade amount from 0 to 15, set to 1 when a fade starts and moved by fadeStep each tick in
   * updateScene; shifted left 12 it forms the top nibble of a 4444 pixel, and divided by 3 it
   * indexes `rowColors`.
   */
  int fadeLevel;
  boolean fadedOut;
  int auxMode;
  boolean fightMapLoaded;
  boolean fightEnded;
  boolean auxSwitch;
  int playerCount;
  int auxAmount;
  boolean fightHudPending;
  short[][] walkClips;
  short[][][] walkFrames;
  short[][][] walkModules;
  /**
   * Per character and frame, walkBoxX to walkBoxHeight give the x offset, y offset, width and
   * height of the tap box.
   */
  short[][] walkBoxX;
  short[][] walkBoxY;
  short[][] walkBoxWidth;
  short[][] walkBoxHeight;
  int tickCount;
  boolean logoTimerStarted;
  long lastLogoTime;
  int configValue;
  Sprite titleMarker;
    /**
     * Layout scratch shared by every painter; a call may leave other values here than its caller
     * set.
     */
  int titleX;
  int titleY;
  int titleW;
  int titleH;
  int titlePitch;
  int imgTitle[];
  Image imgBack;
    /**
     * Page whose image is held in imgBack.
     */
  int loadedPage;
    /**
     * The index browsed with left and right. It wraps over helpTabFrames, or over aboutTabFrames
     * when onKeyCycle runs outside gameState 4.
     */
  int infoTab;
    /**
     * Top of the scrolled text in drawScrollPanel, kept within its clamp range.
     */
  int scrollTextTop;
  int scrollTextStep;
    /**
     * Window origin and size; the origin is 0 and the size is the full screen except on 240-wide
     * screens.
     */
  int windowX;
  int windowY;
  int windowWidth;
  int windowHeight;
  int sHeight;
  boolean repaint;
  int bookStop;
  boolean animating;
    /**
     * Paint counter for the confirm animation, from 0 up to 9.
     */
  int confirmFrame;
  boolean gameOver;
  int bookDy;
  int loadRingPhase;
  int titleRow;
  /**
   * Progress numerator for drawLoadingScreen; loadTicksMax is the denominator.
   */
  int loadTicks;
    /**
     * The screen that key code -7 returns to through changeState.
     */
  int backState;
  TextPanel tipPanel;
    /**
     * Scratch rectangle shared by several paint paths, which overwrite it each frame; it holds no
     * state between frames.
     */
  int snapshotX;
  int snapshotY;
  int snapshotWidth;
  int snapshotHeight;
  int hintLineHeight;
  int subState;
  int scrollOffsetY;
  int scrollOffsetX;
  boolean debugView;
  int messageBoxHeight;
  int messagePage;
  TextPanel taskHint;
  int step;
  /**
   * Holds 0 when a text panel may advance; onKeyAdvance only acts while this and messageBounce are
   * 0.
   */
  int messageSlideY;
  int messageBounce;
  /**
   * Vertical offset of the dialog text inside the strip. onKeyScreen accepts a page key only while
   * textScrollTargetY equals textScrollY, and it sets both to 6 for each new panel.
   */
  int textScrollY;
  int pendingScene;
  int skillRadius;
  int skillX;
  int skillY;
  int currentRow;
  int tick;
  int layoutMode;
  int textAlign;
  /**
   * Indexes into actors; only the first actorCount entries are valid, in the order setupBattle
   * sorts them, so later actors paint over earlier ones.
   */
  int[] actorState;
  int cardWindowTop;
  int limit;
  boolean fastMode;
    /**
     * Flash cycle: flashTimer counts up to flashInterval, and then a burst of flashSteps
     * alternating frames starts, with flashStep tracking progress through it.
     */
  int flashInterval;
  int flashStep;
  int flashSteps;
  String[][] textLines;
  boolean ready;
  boolean pickingItemUser;
  int skillRow;
    /**
     * First list row shown: tab 2 shows four rows from here, tab 3 shows eight.
     */
  int firstVisible;
  int equipSlot;
  /**
   * Horizontal offset of the dialog strip in drawHead; it is added on the left-hand layout and
   * subtracted on the right-hand one. While it is non-zero, onKeyScreen ignores keys; moving to a
   * new dialog panel sets it to the negative screen width.
   */
  int dialogSlideX;
    /**
     * Per-slot portrait type: 0 puts the portrait on the left and loads image id 0; any other
     * value is itself the image id and puts it on the right.
     */
  int[] headTypes;
  int counter;
  int offset;
  boolean exitFlag;
    /**
     * Selects the dialog screen variant in onKeyScreen: 6, 4 and 100 get their own handling, and
     * any other value pages through dialog.
     */
  int dialogVariant;
  int frame;
  int timer;
  int itemUser;
  int baseOffset;
  String message;
  int maxLevel;
  String[][] textRows;
  int stateValue;
    /**
     * Built by openTargetList: row 0 holds ids and, when owned items are listed, row 1 holds their
     * counts. It is null when nothing is listed.
     */
  short[][] filteredList;
  int statusScrollX;
  TextPanel bottomButton;
  boolean pickingSkill;
  boolean pickingEnemy;
  int selectedValue;
  int retryCount;
  String[] commandNames;
  int[] activeIndexes;
  int pageIndex;
  int commandRow;
  int cursorRow;
  Image[] fightImages;
  boolean fixedEncounter;
  /**
   * Row 0 holds the item ids shown in the 10-by-4 grid of state 12.
   */
  int[][] dataGrid;
  int loopCounter;
  int extraValue;
  String[][] textTable;
  boolean listShown;
  boolean dirty;
  boolean barGrowing;
  int cursorX;
  int bgOffset;
  int cardScrollBoost;
  int textScrollTargetY;
  int sceneWaitTicks;
  int actionIndex;
  int cameraEaseX;
  int cameraEaseY;
  int cameraGoalX;
  int cameraGoalY;
    /**
     * Per enemy, a path of (column, row) cell pairs; scriptPathPos holds each enemy's index into
     * its own pair list.
     */
  short[][] scriptPaths;
  int[] scriptPathPos;
  boolean critical;
  int messageTopLine;
  boolean logoEnabled;
  int logoHoldMs;
  int volumeStep;
  int baseX;
  short[][] frameTable;
  int lastPressedKey;
  int repeatDelay;
  int stepCount;
  int lastKey;
  /**
   * Last key made from a touch, or 100 when none is held; pointerReleased releases it and restores
   * 100.
   */
  int touchKey = 100;
  int touchCommand;
  /**
   * Second index into menuData that selects a touch layer; pointerReleased resets it to 0.
   */
  int touchLayer;
  int pointerX;
  int pointerY;
  boolean visible;
  int dialogTopLine;
  /**
   * Element 0 selects a reward row when fixedEncounter is set, with -1 meaning none. Elements 1
   * onward are enemy ids, which is why fightEnemyCount is the length minus 1.
   */
  short[] encounterGroup;
  int cursorFrame;
  short[][][] sceneData;
  Sprite effect;
  int keyCode;
  short[][] mapData;
	/**
	 * Track number that is playing, or -1 after releaseResources.
	 */
  int currentTrack = -1;
	/**
	 * Track number just started by processEvent, copied into currentTrack once the volume has been
	 * raised.
	 */
  int pendingTrack;
  boolean paintRequested;
  int elapsed;
  int blockingMode;
  int score;
  int lastChoice = -1;
  int actionParam1;
  int actionParam2;
  boolean actionStarted;
  boolean unlocked;
    /**
     * An attack normally sets moving, then skillPhase, then hitPhase, then damagePhase.
     * updateAttack tests these flags from the latest to the earliest, so a later flag takes over
     * even while earlier ones are still true.
     */
  boolean hitPhase;
  Sprite skillSprite;
    /**
     * Index into skillScripts[character][skill], advanced by 3 for each effect step of the script.
     */
  int scriptOffset;
  boolean skillPhase;
  Sprite uiSprite;
  boolean instantKill;
  boolean fightMenuOpen;
  int[] tempValues;
  int savedSelection;
  int selectedTarget;
  boolean menuVisible;
  int frameCounter;
  int mapColumn;
  boolean fleeing;
  int canvasWidth;
  boolean damagePhase;
    /**
     * The item path uses its own flags: it waits for magicSprite to finish, sets itemEffectDone,
     * and then runs the hp and mp flash.
     */
  boolean itemEffectPhase;
  boolean itemEffectStarted;
  boolean itemEffectDone;
  int turnCount;
  boolean dodged;
  boolean doubleDamage;
  boolean autoMode;
  boolean targetAll;
  int messageTimer;
    /**
     * Halved into each fighter's dodgeChance, which rollDodge treats as a percent chance to dodge.
     */
  int[] evasionStats;
  int menuType;

  
  public Battle(XConnection xc)
  {
    setFullScreenMode(true);
    // The display size is known once the canvas is full screen.
    XConnection.screenWidth = XConnection.clipWidth = XConnection.deviceWidth = getWidth();
    XConnection.screenHeight = XConnection.clipHeight = XConnection.deviceHeight = getHeight();
    this.connection = xc;
    // A 320-pixel-wide device is driven as a 240x240 logical screen and flagged wideScreen. Every
    // other device uses its own dimensions. The result is published back to XConnection.gameWidth
    // and gameHeight.
    if (XConnection.deviceWidth == 320)
    {
      XConnection.wideScreen = true;
      this.screenWidth = 240;
      this.screenHeight = 240;
    }
    else
    {
      this.screenWidth = XConnection.deviceWidth;
      this.screenHeight = XConnection.deviceHeight;
    }
    XConnection.gameWidth = this.screenWidth;
    XConnection.gameHeight = this.screenHeight;
    // Layout constants depend on the logical width. At 240 the margin is 30, the bottom bar sits
    // at height minus 80, and the box width is 240-80=160. Every other width gets 15, height minus
    // 50, and width minus 15.
    if (this.screenWidth == 240)
    {
      this.edgeMargin = 30;
      this.bottomBarY = (this.screenHeight - 80);
      this.boxWidth = (this.screenWidth - 80);
    }
    else
    {
      this.edgeMargin = 15;
      this.bottomBarY = (this.screenHeight - 50);
      this.boxWidth = (this.screenWidth - 15);
    }
    this.itemHeight = 22;
    this.headHeight = 20;
    this.textLineHeight = 20;
    // Worked value: 2*20+8-6 = 42. It also sets the height of the pixel buffers allocated in
    // loadMenuResources.
    this.fontHeight = (2 * this.headHeight + 8 - 6);
    // Shifting right by one halves the size, so a 240-wide screen gives a center of 120.
    this.centerX = (this.screenWidth >> 1);
    this.centerY = (this.screenHeight >> 1);
    this.fadeStep = 5;
    this.random = new Random();
    this.lastDate = new Date();
    this.calendar = Calendar.getInstance();
    // Uses the system face, plain style and small size. The font is static, so every Battle
    // instance shares it.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // A resumed game skips the logo and channel screens. It loads both menu phases at once, and
    // because the state it sets is past the save-slot state (6) it then restores the game through
    // rebuildLevel.
    if (XConnection.resumeGame)
    {
      this.gameState = stateWorld;
      if (this.gameState == stateMainMenu)
      {
        this.canEscape = true;
        XConnection.resumeGame = false;
      }
      this.firstRun = true;
      loadMenuResources(100);
      this.inGame = true;
      this.drawLogo = true;
      this.bootFlag = true;
      this.mainMenuIndex = 0;
      this.logoFrame = 0;
      if (this.gameState > stateLoading) {
        rebuildLevel();
      }
      if ((this.gameState == stateFightItems) || (this.gameState == stateBattle))
      {
        this.panelState = 9;
        enterFight();
      }
    }
    else if (XConnection.mobileChannel)
    {
      this.introStage1 = true;
      this.drawLogo = true;
      this.introImage1 = XConnection.loadImageRaw("logo_mobil_" + this.screenWidth + ".png");
      GameTextTable.aboutTexts[0] = "【游戏名称】/刺陵/【开发商】/示例工作室/【客服信箱】/service@studio.example";
      GameTextTable.aboutStyle = GameTextTable.mobileAboutStyle;
    }
    else if (XConnection.mmChannel)
    {
      GameTextTable.aboutTexts[0] = "本应用经过中国移动测试认证中心安全测试，感谢您的支持！/【开发公司】/示例工作室/【客服信箱】/service@studio.example/【MM版本】/V1.0";
      
      this.introStage2 = true;
      this.drawLogo = true;
      this.introImage2 = XConnection.loadImageRaw("logo_MM.png");
      // Setting versionChannel here makes the later loadMenuResources call take the menu-background
      // branch keyed by logical width.
      XConnection.versionChannel = true;
    }
    else if (XConnection.spChannel)
    {
      this.introStage2 = true;
      this.drawLogo = true;
      this.introImage2 = XConnection.loadImageRaw("logo_sp_" + this.screenWidth + ".png");
      GameTextTable.aboutTexts[0] = "发行公司:/示例发行公司/客服电话:/02-00000000 /服务时间:/上班日10:00~19:00/客服信箱:/java@publisher.example/http:／／www.publisher.example";
    }
    else if (XConnection.versionChannel)
    {
      // The about text must be in place before loadMenuResources, because phase 2 builds
      // aboutPanels from aboutTexts[0].
      GameTextTable.aboutTexts[0] = "【版本号】/V1.0";
      
      loadMenuResources(100);
      this.hintFlag = true;
      this.drawLogo = true;
    }
    else if (XConnection.cpChannel)
    {
      this.binFlag = true;
      this.drawLogo = true;
      this.introImage3 = XConnection.loadImage("binlogo_cp");
      
      // Only phase 1 is loaded here, so phase 2 (kind 2) still has to be requested before the menu
      // buttons and GameMain exist.
      loadMenuResources(1);
      GameTextTable.aboutTexts[0] = "【开发商】/示例工作室/【客服信箱】/service@studio.example/【版本号】/V1.0";
    }
    else
    {
      this.introStage1 = true;
      this.drawLogo = true;
      this.introImage1 = XConnection.loadImageRaw("logo_mobil_" + this.screenWidth + ".png");
    }
    this.readyProgress = 500;
    // Each logo stays at least logoHoldMs ms before the chain moves on.
    this.logoEnabled = true;
    this.logoHoldMs = 1000;
    if (XConnection.shortPixelMode) {}
    // A Thread built on this object runs this object's run method. Priority 5 is
    // Thread.NORM_PRIORITY.
    Thread t = new Thread(this);
    t.setPriority(5);
    t.start();
  }

  
  void loadMenuResources(int kind)
  {
    // Records how far loading got, so the catch block can report the last step reached when an
    // exception occurs.
    int step = 0;
    try
    {
      if ((kind == 1) || (kind == 100))
      {
        if (XConnection.wideScreen) {
          this.backgroundImage = XConnection.loadImage("game_back");
        }
        // In the version channel the menu background is keyed by the logical width. Otherwise it
        // is keyed by the real device width, which differs from the logical width on a 320-wide
        // device.
        if (XConnection.versionChannel)
        {
          this.menuBackground = XConnection.loadImage("binmenuBack_" + this.screenWidth);
          this.gameNameImage = XConnection.loadImage("bingameName_" + this.screenWidth);
        }
        else
        {
          this.gameNameImage = XConnection.loadImage("bingameName_" + this.screenWidth);
          this.menuBackground = XConnection.loadImage("binmenuBack_" + XConnection.deviceWidth);
        }
        // Number of records in each menu group, 21 in total. They are read back to back from
        // "/data_menu" starting at dataCursor.
        int[] menuVectors = { 1, 1, 1, 2, 
          1, 1, 1, 1, 6, 
          1, 1, 1, 1, 1, 
          1 };
        if ((this.screenWidth == 240) && (this.screenHeight == 320))
        {
          this.menuData = new short[menuVectors.length][][][];
          for (int i = 0; i < menuVectors.length; i++)
          {
            this.menuData[i] = new short[menuVectors[i]][][];
            for (int i1 = 0; i1 < menuVectors[i]; i1++) {
              this.menuData[i][i1] = XConnection.loadShortTable("/data_menu", this.dataCursor++);
            }
          }
        }
        else
        {
          // other screen sizes only skip over the menu data entries
          this.menuData = new short[menuVectors.length][][][];
          // Advancing the cursor by the same 21 records keeps dataCursor pointing at the same
          // place as on a 240x320 screen, so the icon-sprite reads in phase 2 find the right
          // records.
          for (int i = 0; i < menuVectors.length; i++) {
            for (int i1 = 0; i1 < menuVectors[i]; i1++) {
              this.dataCursor += 1;
            }
          }
        }
        step = 1;
        if (XConnection.spChannel)
        {
          this.loadSpImage = XConnection.loadImageRaw("loadSp.png");
          this.loadRectImage = XConnection.loadImageRaw("loadRect.png");
        }
        step = 2;
        
        // menuSlideY and menuRestY both become the screen height minus 19. For example, a 320-high
        // screen gives 301.
        this.menuSlideY = (this.menuRestY = this.screenHeight - 19);
        
        this.saveSlotTexts = new String[][] { { "回忆1", "没有记录" }, 
          { "回忆2", "没有记录" }, { "回忆3", "没有记录" } };
        step = 31;
        this.savedSlots = new int[3];
        // Reads the three slot records "ciLing_0" to "ciLing_2" as eight ints each. Element 1
        // indexes GameTextTable.chapterNames, and elements 2 to 7 are printed as tens digit then
        // ones digit, so a stored 7 appears as "07".
        for (int i = 0; i < 3; i++)
        {
          this.saveData = XConnection.bytesToInts(XConnection.readRecord("ciLing_" + i), 8);
          this.savedSlots[i] = this.saveData[0];
          if (this.saveData[0] != 0)
          {
            this.saveSlotTexts[i][0] = ("回忆" + (i + 1) + ":" + 
              GameTextTable.chapterNames[this.saveData[1]]);
            // two-digit date and time fields joined by '-'
            this.saveSlotTexts[i][1] = (this.saveData[2] / 10 + "" + 
              this.saveData[2] % 10 + 
              "-" + this.saveData[3] / 10 + this.saveData[3] % 10 + 
              "-" + this.saveData[4] / 10 + this.saveData[4] % 10 + 
              "-" + this.saveData[5] / 10 + this.saveData[5] % 10 + 
              "-" + this.saveData[6] / 10 + this.saveData[6] % 10 + 
              "-" + this.saveData[7] / 10 + this.saveData[7] % 10);
          }
        }
        step = 4;
        // The unsigned shift clears the sign bit, so the remainder is never negative and always
        // falls inside tipTexts.
        this.tipIndex = ((this.random.nextInt() >>> 1) % GameTextTable.tipTexts.length);
        // Both branches allocate a row buffer of screenWidth*32 entries and a text area of
        // (screenWidth-6)*fontHeight entries, filled with one constant. At width 240 these hold
        // 7680 and 234*42=9828 entries.
        if (XConnection.shortPixelMode)
        {
          pixelBuffer = new short[this.screenWidth * 32];
          pixels = new short[(this.screenWidth - 6) * this.fontHeight];
          for (int i = 0; i < pixels.length; i++) {
            pixels[i] = -32768;
          }
        }
        else
        {
          this.rowBuffer = new int[this.screenWidth * 32];
          this.rgbPixels = new int[(this.screenWidth - 6) * this.fontHeight];
          for (int i = 0; i < this.rgbPixels.length; i++) {
            this.rgbPixels[i] = -1728053248;
          }
        }
        step = 5;
        this.uiBackground = XConnection.loadImage("binuiBack_" + this.screenWidth);
        // The sprite combines one image with three records from "/walk_character/data". Only the
        // first row of record 30 is passed, followed by records 32 and 33 whole.
        this.effectSprite = new Sprite(XConnection.loadImage("walk_character/bin6"), 
          XConnection.loadShortTable("/walk_character/data", 30)[0], 
          XConnection.loadShortTable("/walk_character/data", 32), 
          XConnection.loadShortTable("/walk_character/data", 33));
        
        this.digitFont = XConnection.loadImage("binnum_2");
        // the slot screen's date digits, reachable from the title before any level loads them
        this.chipImage2 = XConnection.loadImage("binnum_1");
        
        step = 6;
        // The back buffer is sized to the logical screen, not the device. On a 320-wide device it
        // is 240x240.
        this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
        this.offscreenGraphics = this.backBuffer.getGraphics();
        this.offscreenGraphics.setFont(font);
        step = 7;
        this.introTimer = 18;
        step = 8;
      }
      if ((kind == 2) || (kind == 100))
      {
        // The panel base size is 176, or 208 on a 208-wide screen. Text panels are built 38
        // narrower, giving 138 or 170.
        int hh = 176;
        if (this.screenWidth == 208) {
          hh = 208;
        }
        this.helpPanels = new TextPanel[3];
        for (int i = 0; i < this.helpPanels.length; i++) {
          this.helpPanels[i] = new TextPanel(GameTextTable.helpTexts[i], 
            font, hh - 38, 0);
        }
        this.aboutPanels = new TextPanel[1];
        for (int i = 0; i < this.aboutPanels.length; i++) {
          this.aboutPanels[i] = new TextPanel(GameTextTable.aboutTexts[i], 
            font, hh - 38, 0);
        }
        step = 9;
        // Java evaluates arguments left to right, so the three cursor increments read three
        // consecutive records in the order frame, modules and sequences.
        this.menuDataIndex = this.dataCursor;
        this.iconSprites = new Sprite(XConnection.loadImage("binUI"), 
          XConnection.loadShortTable("/data_menu", this.dataCursor++)[0], 
          XConnection.loadShortTable("/data_menu", this.dataCursor++), 
          XConnection.loadShortTable("/data_menu", this.dataCursor++));
        this.iconSprites.setSequence(0);
        
        step = 10;
        this.gameMain = new GameMain(this);
        
        XConnection.loadByteTable("", -1);
        
        // Set last, so any exception earlier in either phase leaves it false.
        this.logoReady = true;
      }
    }
    catch (Exception ex)
    {
      System.out.println("initMenuErro=" + step);
      System.out.println(ex.toString());
    }
  }

  
  /**
   * Runs the level loader, a BattleThread, alongside the canvas thread. Priority 10 is
   * Thread.MAX_PRIORITY.
   */
  void initResources()
  {
    this.gameThread = new BattleThread(this);
    this.gameThread.setPriority(10);
    this.gameThread.start();
  }


  /*
   * Sets up and rebuilds the game world on a javax.microedition.lcdui Canvas. loadGameData reads
   * the static tables once from "/data_game", frame images and touch layouts. rebuildLevel then
   * rebuilds the current level: it clears per-level state, optionally seeds new-game values,
   * applies the save header, loads map layers and collision, and recreates heroes and stage actors.
   * After that it applies the save body, sets level gates and runs one update. applySaveSlot reads
   * the save in two calls that share the cursor saveCursor, and the second call needs heroes and
   * actors to exist already.
   */
  /**
   * Keeps all game state in fields shared by the methods below. Per-hero arrays always have length
   * 3, and levelData holds 8 levels.
   */


   /**
    * Rebuilds the current level. It first sends release events for the last key and for the
    * pointer.
    */
   void rebuildLevel() {
      keyReleased(lastPressedKey);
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
         shownPortraitId = -1;
         backImage = null;
         playerB = null;
         camera = null;
         collisionMap = null;
         eventId = -1;
         offeredQuest = -1;
         pendingMessage = "";
         defeatShown = false;
         coinFlag = false;
         exiting = false;
         bulletOn = false;
         cancelFlag = false;
         bossRound = false;
         delayTicks = 0;
         blinkTick = 0;
         pickedItemId = -1;
         actors = null;
         charImage = null;
         alternateFadeImage = null;
         failImage = null;
         snowParams = null;
         snowImages = null;
         hChuiXueSprite = null;
         rightIndicator = null;
         System.gc();
         id = 27;
         // Seeds party state for a fresh start. It also runs before a load (redraw), because the
         // save header then overwrites most of these values.
         if (firstRun || redraw) {
            // Under XConnection.dirty the game starts at level 7 with hero 0 at heroStartCol 22,
            // heroStartRow 37, heroStartDir 0, and firstRun cleared.
            if (XConnection.dirty) {
               currentLevel = 7;
               heroStartCol[0] = 22;
               heroStartRow[0] = 37;
               heroStartDir[0] = 0;
               firstRun = false;
            }
            heroStartLevel[2] = defaultValue;
            heroStartLevel[1] = defaultValue;
            heroStartLevel[0] = defaultValue;
            // Otherwise it starts at level 0. firstRun is set only for a real new game, not when a
            // save is being loaded.
            if (!XConnection.dirty) {
               currentLevel = 0;
               heroStartCol[0] = 10;
               heroStartRow[0] = 15;
               heroStartDir[0] = 8;
               if (!redraw) {
                  firstRun = true;
               }
            }
            id = 271;
            // The panel width leaves edgeMargin on each side. With screenHeight 208 and edgeMargin
            // 4, panelY = 208 - 35 - 4 = 169.
            card = new TextPanel(dialogTexts[0], font, screenWidth - edgeMargin * 2, 0);
            card.textColor = 255;
            cellSize = 0;
            drawY = edgeMargin * 2;
            storySpeed = 8;
            cardScrollPause = 0;
            panelHeight = 35;
            panelY = screenHeight - panelHeight - edgeMargin;
            // Restores every group count to the value captured at load time.
            for (int i = 0; i < initialGroupFlags.length; i++)
               groupTable[i][1] = (short) initialGroupFlags[i];
            // One slot per level, all null until a save fills them.
            actionLists = new int[levelData.length][];
            id = 272;
            heroWeapons = new int[][] { { -1, -1, -1 }, { 12, 13, 14 }, { 0, 0, 0 } };
            heroArmor = new int[] { -1, -1, -1 };
            dropTimes = new int[3];
            gold = 0;
            // Two parallel rows of ten entries. Under dirty they become one entry per itemDescTexts
            // item, with row 0 holding 0..n-1 and row 1 holding 1.
            bagItems = new short[][] { { 0x13, 0x1a, 0x1b, 0x1d, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x11 }, { 1, 4, 2, 4, 2, 2, 2, 1, 1, 1 } };
            id = 2721;
            if (XConnection.dirty) {
               gold = 1000;
               bagItems = new short[2][itemDescTexts.length];
               for (short i = 0; i < itemDescTexts.length; i++) {
                  bagItems[0][i] = i;
                  bagItems[1][i] = 1;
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
            companionId = 0;
            // nextInt() >>> 1 is never negative, so % 50 gives 0..49 and adding 0x20 gives 32..81.
            awaitFlag = (random.nextInt() >>> 1) % 50 + 0x20;
            dialogCount = 0;
            attackTimer = 0;
            actionPhase = 7;
            id = 275;
            // Clears column 5 only for zones wider than six columns.
            for (int i = 0; i < sceneTriggers.length; i++)
               if (sceneTriggers[i].length > 6)
                  sceneTriggers[i][5] = 0;
            id = 276;
            activeQuest = 0;
         }
         // The save header overrides the new-game defaults, which is why it runs after them. It
         // leaves saveCursor at 38.
         if (redraw) {
            applySaveSlot(1);
         }
         id = 28;
         // Low-memory path: it marks which character images this level uses and frees the rest,
         // then reloads any missing ones once the map is in.
         if (XConnection.active || XConnection.isNokia && screenWidth == 176 && screenHeight == 208) {
            id = 29;
            for (int i = 1; i < walkImageNeeded.length; i++)
               walkImageNeeded[i] = 0;
            id = 30;
            // mark the character images this level needs
            for (int i = 0; i < levelData[currentLevel].length; i++) {
               // Rows of any kind other than 1 use the image at column 1. loadGameData already
               // redirected some of them to image 12.
               if (levelData[currentLevel][i].length > 0 && levelData[currentLevel][i][0] != 1)
                  walkImageNeeded[levelData[currentLevel][i][1]] = 1;
            }
            id = 31;
            for (int i = 1; i < walkImageNeeded.length; i++)
               if (walkImageNeeded[i] == 0)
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
            for (int i = 1; i < walkImageNeeded.length; i++) {
               if (walkImageNeeded[i] == 1 && frameImages[i] == null)
                  frameImages[i] = XConnection.loadImage("walk_character/bin" + i);
            }
         }
         id = 35;
         int restoreStats = 0;
         // Moving between levels, with neither firstRun nor redraw set, carries each hero's hp,
         // mp, exp and level over, because the heroes are about to be recreated.
         if (!firstRun && !redraw && heroes != null && heroes[0] != null) {
            restoreStats = 1;
            for (int i = 0; i < heroes.length; i++) {
               savedHp[i] = heroes[i].hp;
               savedMp[i] = heroes[i].mp;
               savedExp[i] = heroes[i].exp;
               heroStartLevel[i] = heroes[i].level;
            }
         }
         // Each hero is built from its per-hero start values, with the hero index as one
         // constructor argument.
         for (int i = 0; i < heroes.length; i++)
            heroes[i] = new Actor(this, 0, 0, 0, heroStartLevel[i], heroStartDir[i], i, 1, heroStartCol[i], heroStartRow[i]);
         // Heroes 1 and 2 follow and take no input, so only hero 0 is player controlled.
         heroes[1].followMode = heroes[2].followMode = 1;
         heroes[1].playerControlled = heroes[2].playerControlled = false;
         if (restoreStats != 0) {
            for (int i = 0; i < heroes.length; i++) {
               heroes[i].hp = savedHp[i];
               heroes[i].mp = savedMp[i];
               heroes[i].exp = savedExp[i];
            }
         }
         currentHero = heroes[0];
         // Both layers get the same offsets after centering, which keeps the floor and cover
         // layers aligned.
         centerCameraOn(currentHero.posX, currentHero.posY);
         camera.scrollX = playerB.scrollX = cameraShiftX;
         camera.scrollY = playerB.scrollY = cameraShiftY;
         id = 36;
         short[][] stage = levelData[currentLevel];
         id = 37;
         // Three extra slots hold the heroes.
         actors = new Actor[stage.length + 3];
         actorState = new int[actors.length];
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
            // With no questLog activeQuest stays 0. Otherwise the last slot whose second row is 0
            // wins.
            if (questLog == null) {
               activeQuest = 0;
            } else
               for (int i = 0; i < questLog[0].length; i++)
                  if (questLog[1][i] == 0)
                     activeQuest = questLog[0][i];
            id = 402;
            showMessage(dialogTexts[questTable[6][activeQuest]], 1, 17, true);
            id = 403;
            // A 140-wide banner with the same text as the message just shown.
            banner = new TextPanel(dialogTexts[questTable[6][activeQuest]], font, 140, 0);
            id = 404;
         }

         // On levels 2, 4 and 6 one fixed zone's column 5 picks drawBar's first argument: 1 while
         // the flag is 0, else 0. The other four arguments are fixed for each level.
         if (currentLevel == 2) {
            if (sceneTriggers[29][5] == 0)
               fillTiles((byte)1,3,6,56,62);
            else
               fillTiles((byte)0,3,6,56,62);
         }
         else if (currentLevel == 4) {
            if (sceneTriggers[37][5] == 0)
               fillTiles((byte)1,12,15,11,19);
            else
               fillTiles((byte)0,12,15,11,19);
         }
         else if (currentLevel == 6) {
            if (sceneTriggers[43][5] == 0)
               fillTiles((byte)1,6,9,18,27);
            else
               fillTiles((byte)0,6,9,18,27);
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
               toggleSwitchGroup(i, false);
         id = 43;
         updateGame();
         id = 44;
         XConnection.loadByteTable("", -1);
         // A nonzero musicVolume starts the map's music unless gameState is 6.
         if ((musicVolume != 0) && (gameState != stateLoading)) {
            processEvent(getStageCode(stateWorld));
            skipMusicStart = true;
         }
         id = 45;
         System.gc();
         // Clearing drawLogo and redraw keeps the next rebuild from reloading tables or re-reading
         // the save.
         activeFlag = false;
         drawLogo = false;
         redraw = false;
         targetLevel = -1;
         // Under dirty the companionId and card counts are forced again, after any save values.
         if (XConnection.dirty) {
            companionId = 2;
            cardCounts = new int[] { 6, 4, 4 };
         }
      } catch (Exception e2) {
         System.out.println("\u9519\u8bef\uff1a" + id + ":" + e2.toString());
      }
   }


   /**
    * Builds the floor layer into camera and the cover layer into playerB from the mapDefs row
    * picked by stageTable[currentLevel][0]. Columns 0 and 1 are shared by both layers, column 2
    * names the floor image and data, and columns 4 and 5 name the cover image and data. From each
    * data file it takes the first row of table 0 and the whole of table 2.
    */
   void loadMapLayers() {
      int i = stageTable[currentLevel][0];
      camera = new PinMap(XConnection.loadImage("map/binmap_0_" + mapDefs[i][2]), (XConnection
            .loadShortTable("/map/mapFloorData" + mapDefs[i][2], 0))[0],
            XConnection.loadShortTable("/map/mapFloorData" + mapDefs[i][2], 2), mapDefs[i][0], mapDefs[i][1],
            this, false);

      playerB = new PinMap(XConnection.loadImage("map/binmap_1_" + mapDefs[i][4]), (XConnection
            .loadShortTable("/map/mapCoverData" + mapDefs[i][5], 0))[0],
            XConnection.loadShortTable("/map/mapCoverData" + mapDefs[i][5], 2), mapDefs[i][0], mapDefs[i][1],
            this, false);

      // A nonzero column 6 sets clearBackground.
      if(mapDefs[i][6]==0){
          clearBackground = false;
       }else{
          clearBackground = true;
      }
   }


   /**
    * Reads "/data_game" tables strictly in sequence through dataIndex, so the order of calls must
    * match the file. groupTable is table 0, groupTriggers 1-14, sceneTriggers 15, levelData 16-23,
    * and the sprites use tables 49-52.
    */
   void loadGameData() {
      // progress marker printed if loading fails
      int step = 0;
      try {
         heroes = new Actor[3];
         introImage3 = null;
         introImage2 = null;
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
         sceneTriggers = XConnection.loadShortTable("/data_game", dataIndex++);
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
         exitZones = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 8;
         stageTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 7;
         mapDefs = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 10;
         frameData = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 11;
         levelTable = XConnection.loadShortTable("/data_game", dataIndex++);
         // Heroes start at level 1 and rise to the last row of levelTable.
         defaultValue = 1;
         maxLevel = levelTable.length;
         step = 13;
         characterInfo = XConnection.loadShortTable("/data_game", dataIndex++);
         skillScripts = new short[12][][];
         for (int i = 0; i < skillScripts.length; i++)
            skillScripts[i] = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 4;
         questTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 5;
         itemLists = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 19;
         encounterGroups = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 6;
         itemTable = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 20;
         // Only the first row of this table is kept.
         fightUiCells = XConnection.loadShortTable("/data_game", dataIndex++)[0];
         step = 21;
         fightUiModules = XConnection.loadShortTable("/data_game", dataIndex++);
         step = 22;
         fightUiFrames = XConnection.loadShortTable("/data_game", dataIndex++);
         // Java evaluates arguments left to right, so the first row of table 49 is read before
         // table 50.
         bookSprite = new Sprite(XConnection.loadImageRaw("book.png"), XConnection
            .loadShortTable("/data_game", dataIndex++)[0],
            XConnection.loadShortTable("/data_game", dataIndex++), (short[][]) null);
         bonusSprite = new Sprite(XConnection.loadImage("binpublic_Ui"),
            XConnection.loadShortTable("/data_game", dataIndex++)[0],
            XConnection.loadShortTable("/data_game", dataIndex++), (short[][]) null);
         step = 23;
         itemNameTexts = GameTextTable.itemNames;
         itemDescTexts = GameTextTable.itemDescriptions;
         dialogTexts = GameTextTable.storyTexts;
         // Taken before any level changes the counts, so a new game can restore them.
         initialGroupFlags = new int[groupTable.length];
         for (int i = 0; i < initialGroupFlags.length; i++) {
            initialGroupFlags[i] = groupTable[i][1];
         }
         imageCount = frameData.length;
         frameImages = new Image[imageCount];
         // Low-memory devices load only image 0 now. Rows of any kind other than 1 with column 6
         // equal to 0 are pointed at image 12, so they share one image.
         if ((XConnection.active) || ((XConnection.isNokia) && (screenWidth == 176) && (screenHeight == 208))) {
            // low-memory devices load character images per level
            frameImages[0] = XConnection.loadImage("walk_character/bin0");
            walkImageNeeded = new int[imageCount];
            for (int i = 0; i < levelData.length; i++) {
               for (int j = 0; j < levelData[i].length; j++) {
                  if ((levelData[i][j].length > 0) && (levelData[i][j][0] != 1)
                        && (levelData[i][j][6] == 0)) {
                     levelData[i][j][1] = 12;
                  }
               }
            }
         } else {
            // Otherwise every frame image is loaded up front and walkImageNeeded stays unallocated.
            for (int i = 0; i < imageCount; i++) {
               frameImages[i] = XConnection.loadImage("walk_character/bin" + i);
            }
         }
         loadWalkCharacters();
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
         fighterSpots = new int[][][][] {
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
         descPanel = new TextPanel(font);
         step = 26;
         // Per-hero arrays are allocated here, so rebuildLevel needs this method to have run
         // first.
         savedHp = new int[3];
         savedMp = new int[3];
         savedExp = new int[3];
         heroStartDir = new int[3];
         heroStartCol = new int[3];
         heroStartRow = new int[3];
         heroStartLevel = new int[3];
         skillLevels = new int[3];
         evasionStats = new int[3];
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
         saveData = XConnection.bytesToInts(XConnection.readRecord("ciLing_" + selectedSlot), savedSlots[selectedSlot]);
         currentLevel = saveData[1];
         gold = saveData[8];
         heroWeapons[0][0] = saveData[9];
         heroWeapons[0][1] = saveData[10];
         heroWeapons[0][2] = saveData[19];
         heroWeapons[1][0] = saveData[11];
         heroWeapons[1][1] = saveData[12];
         heroWeapons[1][2] = saveData[24];
         heroWeapons[2][0] = saveData[13];
         heroWeapons[2][1] = saveData[14];
         heroWeapons[2][2] = saveData[25];
         heroArmor[0] = saveData[15];
         heroArmor[1] = saveData[16];
         heroArmor[2] = saveData[17];
         cardCounts[0] = saveData[20];
         cardCounts[1] = saveData[21];
         cardCounts[2] = saveData[22];
         companionId = saveData[23];
         // Pre-increment reads indexes 27..38, four per hero in the order heroStartCol,
         // heroStartRow, heroStartDir, heroStartLevel.
         saveCursor = 0x1a;
         for (i = 0; i < 3; i++) {
            heroStartCol[i] = saveData[++saveCursor];
            heroStartRow[i] = saveData[++saveCursor];
            heroStartDir[i] = saveData[++saveCursor];
            heroStartLevel[i] = saveData[++saveCursor];
         }
      } else {
         // Continues at index 39, three values per hero (39..47).
         for (i = 0; i < 3; i++) {
            heroes[i].hp = saveData[++saveCursor];
            heroes[i].mp = saveData[++saveCursor];
            heroes[i].exp = saveData[++saveCursor];
         }
         // Length-prefixed block: the count k comes first, then all of row 0, then row 1. For k =
         // 3 six values follow, and k = 0 sets bagItems to null.
         int k = saveData[++saveCursor];
         if (k == 0) {
            bagItems = null;
         } else {
            bagItems = new short[2][k];
            for (int j = 0; j < 2; j++) {
               for (i = 0; i < k; i++) {
                  bagItems[j][i] = (short) saveData[++saveCursor];
               }
            }
         }
         // questLog uses the same count-then-two-rows layout.
         k = saveData[++saveCursor];
         if (k == 0) {
            questLog = null;
         } else {
            questLog = new int[2][k];
            for (int j = 0; j < 2; j++) {
               for (i = 0; i < k; i++) {
                  questLog[j][i] = saveData[++saveCursor];
               }
            }
         }
         // One value per zone that has a column 5, in zone order.
         for (i = 0; i < sceneTriggers.length; i++) {
            if (sceneTriggers[i].length > 5) {
               sceneTriggers[i][5] = (short) saveData[++saveCursor];
            }
         }
         // One value per group, in group order.
         for (i = 0; i < groupTable.length; i++) {
            groupTable[i][1] = (short) saveData[++saveCursor];
         }
         // For each level, a length, then that many facings. A length of 0 gives null.
         for (i = 0; i < actionLists.length; i++) {
            k = saveData[++saveCursor];
            if (k == 0) {
               actionLists[i] = null;
            } else {
               actionLists[i] = new int[k];
               for (int j = 0; j < k; j++) {
                  actionLists[i][j] = saveData[++saveCursor];
               }
            }
         }
         // Seven values per actor. Positions are stored in 8-pixel cells and restored to the cell
         // center, so cell 5 gives 44.
         for (i = 0; i < actors.length - 2; i++) {
            actors[i].hp = saveData[++saveCursor];
            actors[i].posX = saveData[++saveCursor] * 8 + 4;
            actors[i].posY = saveData[++saveCursor] * 8 + 4;
            actors[i].setFacing(saveData[++saveCursor]);
            actors[i].pathIndex = saveData[++saveCursor];
            if (saveData[++saveCursor] == 0)
               actors[i].reverse = false;
            else
               actors[i].reverse = true;
            // The stored value works as an alive flag, so 0 means dead.
            if (saveData[++saveCursor] == 0)
               actors[i].dead = true;
            else
               actors[i].dead = false;
         }
      }
   }


  /*
   * Runs the game's screens as a numbered state machine on one canvas. `drawState` picks the drawing
   * routine for `gameState`, and `paint` wraps it with the fade overlay, the pause box, debug text
   * and the gray fill outside the game area. `changeState` records the target state and saves the
   * map's object states when leaving state 7; it then either switches at once or grabs the current
   * screen into `backBuffer` for a fade. `startTransition` loads and schedules two effect
   * animations, `drawTransition` plays them frame by frame from `paint`, and `endTransition` frees
   * them and loads what the reached state needs. The map helpers fill the tile grid, show or hide
   * switch groups and load walking-character data.
   */


    // Grabs the current screen and prepares the shattering transition effects
    void startTransition() {
        releaseResources();
        // Entering the fight state marks its setup steps pending and drops the fight map image,
        // effect and every fighter's sprite before the collection request below, freeing memory
        // for the effect animations; `endTransition` reloads the fight map.
        if (gameState == stateBattle) {
            fightInitPending = true;
            fightLayoutPending = true;
            fightHudPending = true;
            fightEnded = false;
            battleBackground = null;
            magicSprite = null;
        }
        System.gc();
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = backBuffer.getGraphics();
            offscreenGraphics.setFont(font);
        }
        // The current state is drawn into the buffer before `transitionActive` is set, since
        // `drawState` would otherwise route to `drawTransition`; this frozen screen is what the
        // transition shakes and flashes.
        drawState(offscreenGraphics, gameState);
        transitionActive = true;
        // Outside the fight the map views are released; `endTransition` rebuilds them with
        // `loadMapLayers` for states 7 and 9.
        if (gameState != stateBattle) {
            camera = null;
            playerB = null;
        }
        // Each animation needs an image plus three tables read from sections 0, 1 and 2 of one
        // resource; section 0 holds a single array, so only its first row is kept.
        skill19Image = XConnection.loadImage("fight_skill/bin19");
        skill19Clips = XConnection.loadShortTable("/fight_skill/19", 0)[0];
        skill19Frames = XConnection.loadShortTable("/fight_skill/19", 1);
        skill19Modules = XConnection.loadShortTable("/fight_skill/19", 2);
        skill20Image = XConnection.loadImage("fight_skill/bin20");
        skill20Clips = XConnection.loadShortTable("/fight_skill/20", 0)[0];
        skill20Frames = XConnection.loadShortTable("/fight_skill/20", 1);
        skill20Modules = XConnection.loadShortTable("/fight_skill/20", 2);
        // Ten effects are used normally and three when SH is 294.
        effectCount = 10;
        if (screenHeight == 294) {
            effectCount = 3;
        }
        impactEffects = new Sprite[effectCount];
        flashEffects = new Sprite[effectCount];
        effectStates = new int[4][effectCount];
        for (int i = 0; i < effectCount; i++) {
            // Shifting the random int right unsigned makes it non-negative, so each modulo stays
            // in range. Start frame is 0..39, x is 10..SW-11 and y runs from SH/2 up to SH-49;
            // with SW 240 and SH 320 that gives x 10..229 and y 160..271.
            effectStates[1][i] = (random.nextInt() >>> 1) % 40;
            effectStates[2][i] = 10 + (random.nextInt() >>> 1) % (screenWidth - 20);
            effectStates[3][i] = (screenHeight >> 1) + (random.nextInt() >>> 1) % (screenHeight / 2 - 48);
            impactEffects[i] = new Sprite(skill19Image, skill19Clips, skill19Frames, skill19Modules);
            flashEffects[i] = new Sprite(skill20Image, skill20Clips, skill20Frames, skill20Modules);
        }
        if (screenHeight == 294) {
            // start the effects one after another
            effectStates[1][0] = (random.nextInt() >>> 1) % 10;
            for (int i = 1; i < effectCount; i++) {
                effectStates[1][i] = effectStates[1][i - 1] + impactEffects[i].frames[0].length
                        + flashEffects[i].frames[0].length;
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
        XConnection.loadByteTable("", -1);
        if (musicVolume != 0) {
            processEvent(getStageCode(gameState));
            skipMusicStart = true;
        }
    }


    /**
     * Frees the transition's animations and images, then loads what the reached state needs. The
     * fight (10) gets its map image and puts every living fighter of the active team into action
     * 2. States 7 and 9 get rebuilt map views scrolled to `cameraShiftX`, `cameraShiftY`. Called from
     * `drawTransition` when the closing flashes end.
     */
    void endTransition() {
        releaseResources();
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
        if (gameState != stateWorld && gameState != stateDialog) {
            if (gameState == stateBattle) {
                // The name is built from the map's `stageTable` column 1 and SW; a value of 3 at
                // width 240 gives `binmap_fight_3_240`.
                battleBackground = XConnection.loadImage("binmap_fight_" + stageTable[currentLevel][1] + "_" + screenWidth);
                fightMapLoaded = true;
                // The enemies it leaves in the hit pose take the acting hero's blow.
                damagePhase = true;
                // The team spans `playerCount` to `playerCount + fightEnemyCount - 1`; fighters
                // with health 0 or below are left as they are.
                for (int index = this.playerCount; index < fightEnemyCount + this.playerCount; index++) {
                    if (fighters[index].hp > 0) {
                        fighters[index].setFrame(2);
                    }
                }
            }
        } else {
            loadMapLayers();
            // Both layers get the same scroll so foreground and background stay aligned.
            playerB.scrollX = camera.scrollX = cameraShiftX;
            playerB.scrollY = camera.scrollY = cameraShiftY;
        }
        if (musicVolume != 0) {
            processEvent(getStageCode(gameState));
            skipMusicStart = true;
        }
        XConnection.loadByteTable("", -1);
    }


    /**
     * Sets `collisionMap` cells for rows `rowStart` up to but not including `rowEnd` and columns
     * `colStart` to `colEnd` exclusive. The byte is sign-extended, so values above 127 arrive
     * negative; `fillTiles(5, 0, 2, 3, 5)` sets the four cells in rows 0-1, columns 3-4.
     */
    void fillTiles(byte value, int rowStart, int rowEnd, int colStart, int colEnd) {
        for (int row = rowStart; row < rowEnd; row++) {
            for (int col = colStart; col < colEnd; col++) {
                collisionMap[row][col] = (short) value;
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
        for (int i1 = 0; i1 < actors.length; i1++) {
            for (int i2 = 2; i2 < groupTable[group].length; i2++) {
                if (actors[i1].objectId == groupTable[group][i2]) {
                    if (groupTable[group][1] == 0) {
                        if (toggle) {
                            actors[i1].dead = true;
                            actors[i1].visible = false;
                        } else {
                            actors[i1].dead = false;
                            actors[i1].visible = true;
                        }
                    } else if (!toggle) {
                        actors[i1].dead = true;
                        actors[i1].visible = false;
                    } else {
                        actors[i1].dead = false;
                        actors[i1].visible = true;
                    }
                }
            }
        }
        // The flag flips once per call, even when no object matched the group's ids.
        if (toggle) {
            if (groupTable[group][1] == 0) {
                groupTable[group][1] = 1;
            } else {
                groupTable[group][1] = 0;
            }
        }
    }


    /**
     * Each character uses consecutive sections of `/walk_character/data` starting at `index*5`: 0
     * clips, 1 boxes, 2 frames, 3 modules. Collision boxes are built only when SW is 240;
     * otherwise the box arrays are left unallocated.
     */
    void loadWalkCharacters() {
        int count = imageCount;
        walkClips = new short[count][];
        if (screenWidth == 240) {
            walkBoxX = new short[count][];
            walkBoxY = new short[count][];
            walkBoxWidth = new short[count][];
            walkBoxHeight = new short[count][];
        }
        walkFrames = new short[count][][];
        walkModules = new short[count][][];
        for (int i1 = 0; i1 < count; i1++) {
            walkClips[i1] = XConnection.loadShortTable("/walk_character/data", i1 * 5 + 0)[0];
            short[] boxes = XConnection.loadShortTable("/walk_character/data", i1 * 5 + 1)[0];
            // Boxes take 8 shorts each; elements 4 to 7 are read as left, top, right, bottom and
            // turned into x, y, width, height. Values 10, 20, 30, 50 give x 10, y 20, width 20,
            // height 30.
            int boxCount = boxes.length / 8;
            if (screenWidth == 240) {
                walkBoxX[i1] = new short[boxCount];
                walkBoxY[i1] = new short[boxCount];
                walkBoxWidth[i1] = new short[boxCount];
                walkBoxHeight[i1] = new short[boxCount];
            }
            for (int i3 = 0; i3 < boxCount; i3++) {
                if (screenWidth == 240) {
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
            walkFrames[i1] = XConnection.loadShortTable("/walk_character/data", i1 * 5 + 2);
            walkModules[i1] = XConnection.loadShortTable("/walk_character/data", i1 * 5 + 3);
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
        graphics.setFont(font);
        graphics.setClip(0, 0, XConnection.screenWidth, XConnection.screenHeight);
        if (XConnection.landscapeMode) {
            if (!hintFlag && !bootFlag) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 320, 240);
            }
            graphics.translate(40, 0);
        }
        // During a fade the frozen buffer is drawn, then a translucent layer goes over it. On the
        // DirectGraphics path `fadeLevel << 12` fills the top nibble of a 4444 pixel, so level 1
        // gives 0x1000. Otherwise `rowColors[fadeLevel / 3]` is used, so level 7 picks index 2.
        if (busy) {
            graphics.drawImage(backBuffer, 0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            if (XConnection.useDirectGraphics) {
                int color = fadeLevel << 12;
                for (int i2 = 0; i2 < pixelBuffer.length; i2++) {
                    pixelBuffer[i2] = (short) color;
                }
                for (int i2 = 0; i2 < screenHeight; i2 += 32) {
                    // Strips of 32 rows let one strip-sized pixel array cover the whole height.
                    directGraphics = DirectUtils.getDirectGraphics(graphics);
                    directGraphics.drawPixels(pixelBuffer, true, 0, screenWidth, 0, i2, screenWidth, 32, 0, 4444);
                }
            } else {
                for (int i = 0; i < rowBuffer.length; i++) {
                    rowBuffer[i] = rowColors[fadeLevel / 3];
                }
                for (int i = 0; i < 10; i++) {
                    graphics.drawRGB(rowBuffer, 0, screenWidth, 0, i * 32, screenWidth, 32, true);
                }
            }
            // The loading text appears only while fading from the map state to a different map.
            if (gameState == stateWorld && pendingState == stateWorld && targetLevel != -1 && currentLevel != targetLevel) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u5019\u2026\u2026", screenWidth >> 1, screenHeight / 2 - 10, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawState(graphics, gameState);
        }
        if (gamePaused) {
            // The box is the text width plus 20 wide and 50 high, centred on screen; touch screens
            // get a different second line.
            int boxWidth = font.stringWidth("\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed") + 20;
            drawBorderBox(graphics, (screenWidth - boxWidth) / 2, screenHeight - 50 >> 1, boxWidth, 50, true);
            XConnection.drawOutlinedString(graphics, "\u6e38\u620f\u6682\u505c\u4e2d", 16777215, 0, screenWidth >> 1,
                    (screenHeight >> 1) - 2, Graphics.BOTTOM | Graphics.HCENTER, XConnection.bgOutline);
            if (XConnection.touchScreen) {
                XConnection.drawOutlinedString(graphics, "\u70b9\u51fb\u5c4f\u5e55\u7ee7\u7eed", 16777215, 0,
                        screenWidth >> 1, (screenHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER, XConnection.bgOutline);
            } else {
                XConnection.drawOutlinedString(graphics, "\u6309\u53f3\u8f6f\u952e\u7ee7\u7eed", 16777215, 0,
                        screenWidth >> 1, (screenHeight >> 1) + 2, Graphics.TOP | Graphics.HCENTER, XConnection.bgOutline);
            }
        }
        if (debugMode) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(16711680);
            // Memory is shown in kilobytes, so a total of 2097152 bytes prints as 2048.
            graphics.drawString("\u603b\u8ba1\u5185\u5b58\uff1a" + introStep / 1024, 10, 25, 0);
            graphics.drawString("\u4f7f\u7528\u5185\u5b58\uff1a" + (introStep - freeMem) / 1024, 10, 40, 0);
            graphics.drawString("\u5355\u6b21\u5faa\u73af\uff1a\u8bbe\u5b9a" + frameMillis + " \u5b9e\u9645 " + actualLoopMs, 10, 10, 0);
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
            graphics.fillRect(XConnection.screenWidth, 0, width - screenWidth, height);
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
            if (backgroundImage != null && (hintFlag || bootFlag || busy)) {
                graphics.drawImage(backgroundImage, 0, 0, 0);
                graphics.drawImage(backgroundImage, 281, 0, 0);
                graphics.setColor(3227463);
                graphics.drawRect(39, 0, 241, 239);
            }
        }
    }


    void drawState(Graphics graphics, int state) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // While a transition is active every state routes here, and each call also advances the
        // transition, so its speed follows the paint rate.
        if (transitionActive) {
            drawTransition(graphics);
            return;
        }
        switch (state) {
            case stateMainMenu:
                drawMainMenu(graphics);
                break;
            case stateSaveSlots:
                drawSaveSlots(graphics);
                break;
            case stateOptions:
                drawVolume(graphics);
                break;
            case stateAbout:
                drawItems(graphics, aboutPanels, aboutTabFrames);
                break;
            case stateHelp:
                drawItems(graphics, helpPanels, helpTabFrames);
                break;
            case stateChapters:
                drawChapters(graphics);
                break;
            case stateLoading:
                drawLoadingScreen(graphics);
                break;
            case stateWorld:
                paintGame(graphics);
                break;
            case stateGameMenu:
                // State 8 draws the map underneath only on screens wider than 176.
                if (screenWidth > 176) {
                    paintGame(graphics);
                }
                drawMenu(graphics);
                break;
            case stateDialog:
                paintGame(graphics);
                drawHead(graphics);
                break;
            case stateBattle:
                drawBattle(graphics);
                break;
            case stateItems:
                drawItemList(graphics);
                break;
            case stateFightItems:
                drawFightItems(graphics);
                break;
            case stateGameOver:
                drawGameOver(graphics);
                break;
            case stateEnding:
                drawEnding(graphics);
                break;
            default:
                break;
        }
        if (pendingMessage != "" && gameState != stateLoading) {
            drawBackground(graphics);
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
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.drawImage(backBuffer, 0, 0, 0);
                }
            } else {
                frameMillis = afterDialogDelay;
                endTransition();
            }
        } else {
            int shake = 0;
            if (transitionFrame < 0) {
                if (transitionFrame % 2 == 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.drawImage(backBuffer, 0, 0, 0);
                }
            } else {
                // The shake is 1 to 4 px, with its sign flipping with `tickCount` parity; it
                // offsets both the screen image and each effect's y.
                shake = (random.nextInt() >>> 1) % 4 + 1;
                if (tickCount % 2 == 0) {
                    shake = -shake;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(backBuffer, 0, shake, 0);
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
                    flashEffects[i1].nextFrame();
                    if (flashEffects[i1].finished) {
                        effectStates[0][i1] = 2;
                    } else {
                        flashEffects[i1].paint(graphics, effectStates[2][i1], effectStates[3][i1] + shake);
                    }
                } else if (effectStates[0][i1] == 2) {
                    impactEffects[i1].nextFrame();
                    if (impactEffects[i1].finished) {
                        effectStates[0][i1] = 3;
                    } else {
                        impactEffects[i1].paint(graphics, effectStates[2][i1], effectStates[3][i1] + shake);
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


    void changeState(int pendingState) {
        System.gc();
        pointerReleased(0, 0);
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, screenHeight);
            offscreenGraphics = backBuffer.getGraphics();
            offscreenGraphics.setFont(font);
        }
        // `gameState` is still the state being left, so this runs when leaving the map.
        if (gameState == stateWorld) {
            // remember the state of the map's type 6 objects
            int count = 0;
            // The slot array is sized once by counting type 6 entries in `levelData` but
            // filled in `actors` order, so both must hold the same type 6 objects in the same
            // order.
            if (actionLists[currentLevel] == null) {
                for (int i1 = 0; i1 < levelData[currentLevel].length; i1++) {
                    if (levelData[currentLevel][i1][0] == 6) {
                        count++;
                    }
                }
                actionLists[currentLevel] = new int[count];
            }
            int slot = 0;
            for (int i2 = 0; i2 < actors.length; i2++) {
                if (actors[i2].kind == 6) {
                    if (actors[i2].dead) {
                        actionLists[currentLevel][slot++] = -1;
                    } else {
                        actionLists[currentLevel][slot++] = actors[i2].dir;
                    }
                }
            }
        }
        this.pendingState = pendingState;
        previousState = gameState;
        // Targets 1, 2, 3, 4, 5 and 8 switch at once, and so does target 0 unless coming from 8, 0
        // or 13; every other change fades. For example, 0 from 1 is instant and 0 from 8 fades.
        if (this.pendingState != stateSaveSlots && this.pendingState != stateOptions && this.pendingState != stateChapters && this.pendingState != stateHelp
                && this.pendingState != stateAbout && this.pendingState != stateGameMenu
                && (this.pendingState != stateMainMenu || previousState == stateGameMenu || previousState == stateMainMenu || previousState == stateGameOver)) {
            fadedOut = false;
            fadeLevel = 1;
            // While logos are showing, the fade path only advances the logo sequence, first to
            // second to third, without grabbing the screen.
            if (introStage1) {
                introStage1 = false;
                introStage2 = true;
            } else if (introStage2) {
                introStage2 = false;
                binFlag = true;
            } else {
                // The current screen is grabbed for `paint` to show under the fade overlay;
                // `gameState` keeps its old value here.
                busy = true;
                drawState(offscreenGraphics, gameState);
                if (previousState == stateLoading) {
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
            gameState = this.pendingState;
        }
        stateImage = null;
        if (gameState == stateGameOver) {
            bannerImage = null;
            frameImage = null;
            System.gc();
        }
        // Entering the main menu with no UI background loaded releases the map views and loads the
        // menu images, named by SW or by screen width.
        if (this.pendingState == stateMainMenu && uiBackground == null) {
            if (playerB != null) {
                camera = null;
                playerB = null;
            }
            if (!XConnection.skipUiBackground) {
                uiBackground = XConnection.loadImage("binuiBack_" + screenWidth);
            }
            menuBackground = XConnection.loadImage("binmenuBack_" + XConnection.screenWidth);
            gameNameImage = XConnection.loadImage("bingameName_" + screenWidth);
        }
    }


    // Logos, title screen and main menu
    void drawMainMenu(Graphics graphics) {
        // The start time is taken only on the first call after the flag is cleared.
        if (!logoTimerStarted) {
            lastLogoTime = System.currentTimeMillis();
            logoTimerStarted = true;
        }
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // Only one screen is drawn per frame, chosen by the first set flag in logo, title, menu
        // order.
        if (introStage1) {
            graphics.drawImage(introImage1, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (introStage2) {
            if (XConnection.blackLogoBackground) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
            graphics.drawImage(introImage2, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (binFlag) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(introImage3, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        } else if (hintFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (XConnection.altMenu && !XConnection.altMenuOverride) {
                if (menuBackground != null) {
                    graphics.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (menuBackground != null) {
                graphics.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            iconSprites.paintFrame(graphics, screenWidth >> 1, screenHeight - 13, 77);
            iconSprites.paintFrame(graphics, 1, screenHeight - 1, 75);
            iconSprites.paintFrame(graphics, screenWidth - 1, screenHeight - 1, 76);
            if (!XConnection.altMenu) {
                // The game name is centred at y 104 when SW is 176; otherwise it is top-centred at
                // y 80.
                if (screenWidth == 176) {
                    graphics.drawImage(gameNameImage, screenWidth >> 1, 104, Graphics.HCENTER | Graphics.VCENTER);
                } else if (screenHeight == 240) {
                    graphics.drawImage(gameNameImage, screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(gameNameImage, screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else if (bootFlag && logoReady) {
            if (XConnection.altMenu && !XConnection.altMenuOverride) {
                if (menuBackground == null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                } else {
                    graphics.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
            } else if (menuBackground == null) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                graphics.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (clearScreen) {
                iconSprites.paintFrame(graphics, screenWidth >> 1, screenHeight - 13, 91);
                iconSprites.paintFrame(graphics, 1, screenHeight - 1, 75);
                iconSprites.paintFrame(graphics, screenWidth - 1, screenHeight - 1, 76);
            } else {
                menuCenterX = screenWidth >> 1;
                // scroll the item list towards the selected entry
                if (menuSlideY < menuRestY) {
                    menuSlideY += 4;
                    if (menuSlideY > menuRestY) {
                        menuSlideY = menuRestY;
                    }
                    iconSprites.paintFrame(graphics, menuCenterX, menuSlideY + menuEntryPitch,
                            mainMenuEntries[(mainMenuIndex + 1) % mainMenuEntries.length]);
                } else if (menuSlideY > menuRestY) {
                    menuSlideY -= 4;
                    if (menuSlideY < menuRestY) {
                        menuSlideY = menuRestY;
                    }
                    iconSprites.paintFrame(graphics, menuCenterX, menuSlideY - menuEntryPitch,
                            mainMenuEntries[(mainMenuIndex - 1 + mainMenuEntries.length) % mainMenuEntries.length]);
                }
                iconSprites.paintFrame(graphics, menuCenterX, menuSlideY, mainMenuEntries[mainMenuIndex]);
                // cover the scrolling items above and below the selection with the background
                graphics.setClip(menuCenterX - 55, menuRestY + menuEntryPitch / 2, screenWidth - (menuCenterX - 55) * 2, 20);
                graphics.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setClip(menuCenterX - 55, menuRestY - 20 - menuEntryPitch / 2,
                        screenWidth - (menuCenterX - 55) * 2, 20);
                graphics.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (screenWidth == 176) {
                    graphics.drawImage(gameNameImage, screenWidth >> 1, 104, Graphics.HCENTER | Graphics.VCENTER);
                } else if (screenHeight == 240) {
                    graphics.drawImage(gameNameImage, screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(gameNameImage, screenWidth >> 1, 80, Graphics.TOP | Graphics.HCENTER);
                }
                // A negative offset shifts the upper arrow, and a positive one the lower arrow, in
                // its direction. The offset is cleared after drawing, so each nudge lasts one
                // frame.
                if (bounceOffset < 0) {
                    iconSprites.paintFrame(graphics, screenWidth >> 1, menuRestY - 15 + bounceOffset, 50);
                } else {
                    iconSprites.paintFrame(graphics, screenWidth >> 1, menuRestY - 15, 50);
                }
                if (bounceOffset > 0) {
                    iconSprites.paintFrame(graphics, screenWidth >> 1, menuRestY + 15 + bounceOffset, 51);
                } else {
                    iconSprites.paintFrame(graphics, screenWidth >> 1, menuRestY + 15, 51);
                }
                bounceOffset = 0;
                // The cursor animation advances once per frame and is drawn twice, 55 px to each
                // side of centre.
                effectSprite.nextFrame();
                effectSprite.paint(graphics, menuCenterX - 55, menuRestY + 15);
                effectSprite.paint(graphics, menuCenterX + 55, menuRestY + 15);
            }
        }
    }


  /*
   * Draws the game's menu screens: the title screen, a three-slot list, a tabbed page of text or
   * images, a level-meter screen and a loading screen. On 240-pixel-wide screens each screen sits
   * in a centred 176x220 window (190 tall when XConnection.gameOver), drawn over black with
   * uiBackground or over paintGame output, depending on backState. Layout is passed through the
   * shared fields titleX, titleY, titleW, titleH and titlePitch, which each painter sets again
   * before use. Helpers such as drawScrollPanel overwrite those fields, so callers must set them
   * again after calling one. Most screens finish with drawPanel to frame the window.
   */


    /**
     * When clearScreen is set, it paints black plus three fixed frames and returns. Otherwise it
     * centres a 176x204 box (full height on 176-wide screens) and stacks the imgTitle frames inside
     * it. Example: three entries, lineH 13 and titlePitch 8 leave (204 - 39 - 16) / 2 + 7 = 81
     * pixels above the first entry.
     */
    void paintTitle(Graphics g)
    {
        if(clearScreen)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            iconSprites.paintFrame(g, screenWidth >> 1, screenHeight - 13, 91);
            iconSprites.paintFrame(g, 1, screenHeight - 1, 75);
            iconSprites.paintFrame(g, screenWidth - 1, screenHeight - 1, 76);
            return;
        }
        if(screenWidth > 176)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        titlePitch = 8;
        int lineH = 13;
        titleW = 176;
        titleH = 204;
        if(screenWidth == 176)
            titleH = screenHeight;
        // The shift binds looser than the minus, so this is (screenWidth - titleW) / 2.
        titleX = screenWidth - titleW >> 1;
        titleY = screenHeight - titleH >> 1;
        drawBorderBox(g, titleX, titleY, titleW, titleH, true);
        titleY += (titleH - imgTitle.length * lineH - (imgTitle.length - 1) * titlePitch) / 2 + 7;
        // Advances samtie by one frame per paint, so the markers animate only while the title is
        // repainted.
        titleMarker.nextFrame();
        for(int i = 0; i < imgTitle.length; i++)
            iconSprites.paintFrame(g, screenWidth >> 1, titleY + i * (titlePitch + lineH), imgTitle[i]);

        // Places one marker 37 pixels on each side of centre, half a line down into row titleRow.
        titleMarker.paint(g, (screenWidth >> 1) - 37, titleY + titleRow * (titlePitch + lineH) + lineH / 2);
        titleMarker.paint(g, (screenWidth >> 1) + 37, titleY + titleRow * (titlePitch + lineH) + lineH / 2);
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
            // is no uiBackground image; otherwise uiBackground is drawn centred.
            if(gameState == stateLoading && XConnection.active
               || uiBackground == null)
            {
                g.setColor(9330500);
                g.fillRect(0, 0, screenWidth, screenHeight);
            } else
            {
                g.drawImage(uiBackground, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            // Resets the clip to the full screen before the border is drawn, so the border can
            // cover the 3-pixel edge left out of the face.
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        drawBorderBox(g, x, y, width, height, false);
        iconSprites.paintFrame(g, x, y, 26);
        iconSprites.paintFrame(g, x, y + height, 28);
        iconSprites.paintFrame(g, x + width, y, 27);
        iconSprites.paintFrame(g, x + width, y + height, 29);
    }


    /**
     * Draws the three-slot list. Each slot is a box with saveSlotTexts[i][0] on top and
     * saveSlotTexts[i][1] below. The second line is drawn as text when savedSlots[i] is 0 and as
     * digit sprites otherwise. The slot at index selectedSlot is drawn in a highlight colour.
     */
    void drawSaveSlots(Graphics g)
    {
        if(screenWidth == 240)
            if(backState == stateMainMenu)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(menuBackground != null)
                    g.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else
            {
                paintGame(g);
            }
        windowX = 0;
        windowY = 0;
        windowWidth = screenWidth;
        windowHeight = screenHeight;
        if(screenWidth == 240)
        {
            windowWidth = 176;
            windowHeight = 220;
            if(XConnection.gameOver)
                windowHeight = 190;
            // On a 240x320 screen this gives windowX (240 - 176) / 2 = 32, and windowY 50, or 65
            // when the window is 190 tall.
            windowX = screenWidth - windowWidth >> 1;
            windowY = screenHeight - windowHeight >> 1;
            g.setClip(windowX, windowY, windowWidth, windowHeight);
        }
        if(uiBackground == null)
        {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            g.drawImage(uiBackground, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        titleW = windowWidth - 44;
        titlePitch = 52;
        int lineOffset = 20;
        if(XConnection.gameOver)
            titlePitch = 48;
        if(screenWidth != 176) { }
        titleH = 48;
        if(screenWidth != 176) { }
        titleX = (windowWidth - titleW) / 2;
        titleY = 40;
        // Keeps the three slots above the bottom 27 pixels. Example: 176x208 with windowY 0 gives
        // 40 + 104 + 48 = 192 > 181, so titleY becomes 208 - 27 - 104 - 48 = 29.
        if(titleY - windowY + 2 * titlePitch + titleH > windowHeight - 27)
            titleY = (windowY + windowHeight) - 27 - 2 * titlePitch - titleH;
        iconSprites.paintFrame(g, screenWidth >> 1, (titleY - 15) + windowY, 12);
        for(int i = 0; i < 3; i++)
        {
            // Each box starts 15 pixels left of titleX and is 30 pixels wider than titleW, so the
            // text at titleX + 5 sits 20 pixels in.
            if(i == selectedSlot)
                drawRoundedBox(g, 15327168, (titleX - 15) + windowX, titleY + i * titlePitch + windowY, titleW + 30, titleH);
            else
                drawRoundedBox(g, 9472631, (titleX - 15) + windowX, titleY + i * titlePitch + windowY, titleW + 30, titleH);
            // the selected slot blinks while the confirm animation starts
            if(animating && confirmFrame <= 1 && selectedSlot == i)
                continue;
            int color = 16777215;
            if(i == selectedSlot)
                color = 16711680;
            XConnection.drawOutlinedString(g, saveSlotTexts[i][0], color, 0, titleX + 5 + windowX, titleY + i * titlePitch + 5 + windowY, 0, XConnection.bgOutline);
            if(savedSlots[i] == 0)
            {
                XConnection.drawOutlinedString(g, saveSlotTexts[i][1], color, 0, titleX + 5 + windowX, titleY + i * titlePitch + 5 + lineOffset + windowY, 0, XConnection.bgOutline);
                continue;
            }
            drawDigits(g, saveSlotTexts[i][1], titleX + 10 + windowX, titleY + i * titlePitch + 5 + lineOffset + windowY);
            drawDigits(g, saveSlotTexts[i][1], titleX + 10 + windowX, titleY + i * titlePitch + 5 + lineOffset + windowY);
        }

        // crid counts paints while animating: on counts 0 and 1 the selected slot's text is
        // hidden, on 2 to 8 sbooks frame 4 is drawn over the slot centre, and at the ninth paint
        // the flag and counter reset.
        if(animating)
        {
            if(confirmFrame > 1)
                bookSprite.paintFrame(g, screenWidth / 2, titleY + selectedSlot * titlePitch + windowY + titleH / 2 + 9, 4);
            if(++confirmFrame > 8)
            {
                animating = false;
                confirmFrame = 0;
            }
        }
        // The bottom-left soft-key frame depends on backState; the bottom-right frame is always
        // drawn.
        if(backState == stateMainMenu)
            iconSprites.paintFrame(g, 4, screenHeight - 4, 82);
        else
            iconSprites.paintFrame(g, 4, screenHeight - 4, 81);
        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        drawPanel(g, windowX, windowY, windowWidth, windowHeight, false);
    }



    /**
     * Draws s as 7x10 digit cells cut from the chipImage2 strip, with frame 83 as a backing 15
     * pixels below y. Each '-' takes the next dashGaps entry as extra gap. A dash still uses its
     * own 7-pixel slot, so dashGaps needs at least as many entries as s has dashes. Only '0' to
     * '9' map to columns of the strip.
     */
    void drawDigits(Graphics g, String s, int x, int y)
    {
        iconSprites.paintFrame(g, x, y + 15, 83);
        int gap = 0;
        int dash = 0;
        for(int i = 0; i < s.length(); i++)
            if(s.charAt(i) == '-')
            {
                gap += dashGaps[dash++];
            } else
            {
                // each digit is a 7px cell cut out of the digit strip
                g.setClip(x + i * 7 + gap - 15, y + 5, 7, 10);
                // Moves the strip left by digit times 7 so that the digit's column falls in the
                // clip. Example: '3' at i 0 with no gap puts the cell at x - 15 and the strip at x
                // - 36, which shows strip columns 21 to 27.
                g.drawImage(chipImage2, (x + i * 7) - (s.charAt(i) - 48) * 7 + gap - 15, y + 5, 0);
            }

        // Resets the clip, since each digit left a 7x10 clip in place.
        g.setClip(0, 0, screenWidth, screenHeight);
    }


    /**
     * Draws a tabbed page: a row of tabs from tabFrames with infoTab selected, then either a
     * paged image or a scrolling TextPanel below it.
     */
    void drawItems(Graphics g, TextPanel texts[], int tabFrames[])
    {
        if(screenWidth == 240)
            if(backState == stateMainMenu)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(menuBackground != null)
                    g.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else
            {
                paintGame(g);
            }
        windowX = 0;
        windowY = 0;
        windowWidth = screenWidth;
        windowHeight = screenHeight;
        if(screenWidth == 240)
        {
            windowWidth = 176;
            windowHeight = 220;
            if(XConnection.gameOver)
                windowHeight = 190;
            windowX = screenWidth - windowWidth >> 1;
            windowY = screenHeight - windowHeight >> 1;
            g.setClip(windowX, windowY, windowWidth, windowHeight);
        }
        if(uiBackground == null)
        {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            g.drawImage(uiBackground, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The image view is used only outside gameState 4 and on a tab other than 0; every other
        // case shows texts[infoTab].
        if(gameState != stateHelp && infoTab != 0)
        {
            titleX = 8;
            titleY = 37;
            titleW = 160;
            titleH = windowHeight - 50;
            g.setColor(0);
            g.fillRoundRect((windowX + titleX) - 3, (windowY + titleY) - 3, titleW + 6, titleH + 6, 10, 10);
            // load the page image only when the page changes
            if(imgBack == null || photoIndex != loadedPage)
            {
                imgBack = XConnection.loadImage("juZhao/juZhao" + photoIndex);
                loadedPage = photoIndex;
            }
            g.setClip(windowX + titleX, windowY + titleY, titleW, titleH);
            g.drawImage(imgBack, windowX + titleX, windowY + titleY, 0);
            // The up arrow is hidden on the first page and the down arrow on the last page of
            // pages.
            if(photoIndex != 0)
                iconSprites.paintFrame(g, titleX + titleW / 2 + windowX, (titleY - 9) + windowY, 50);
            if(photoIndex != photoIds.length - 1)
                iconSprites.paintFrame(g, titleX + titleW / 2 + windowX, titleY + windowY + titleH + 9, 51);
        } else
        {
            drawScrollPanel(g, texts[infoTab], windowX, windowY, windowWidth, windowHeight);
        }
        g.setClip(windowX, windowY, windowWidth, windowHeight);
        // Sets titleH and titleY again, because drawScrollPanel overwrote the shared layout
        // fields.
        titleH = 21;
        titleY = 3;
        if(gameState == stateHelp)
            titlePitch = 37;
        else
            titlePitch = 62;
        // Centres the tabs at a pitch of titlePitch. Example: four tabs at 37 in a 176 window give
        // 88 - 74 = 14.
        titleX = windowWidth / 2 - (titlePitch * tabFrames.length) / 2;
        if(gameState == stateHelp)
        {
            for(int i = 0; i < tabFrames.length; i++)
            {
                if(i == infoTab)
                    iconSprites.paintFrame(g, titleX + 3 + i * titlePitch + windowX, titleY + 1 + windowY, 10);
                else
                    iconSprites.paintFrame(g, titleX + 3 + i * titlePitch + windowX, titleY + 1 + windowY, 9);
                iconSprites.paintFrame(g, titleX + 8 + i * titlePitch + windowX, titleY + 4 + windowY, tabFrames[i]);
            }

        } else
        {
            for(int i = 0; i < tabFrames.length; i++)
            {
                if(i == infoTab)
                    iconSprites.paintFrame(g, titleX + 3 + i * titlePitch + windowX, titleY + 1 + windowY, 56);
                else
                    iconSprites.paintFrame(g, titleX + 3 + i * titlePitch + windowX, titleY + 1 + windowY, 55);
                iconSprites.paintFrame(g, titleX + 8 + i * titlePitch + windowX, titleY + 4 + windowY, tabFrames[i]);
            }

        }
        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        drawPanel(g, windowX, windowY, windowWidth, windowHeight, false);
        // The header bar sits right under the tabs, at titleY + titleH = 24 below the window top.
        drawHeaderBar(g, windowX, titleY + titleH + windowY, windowWidth);
    }


    /**
     * Draws a clipped text area with a scroll track 8 pixels wide on its right. scrollTextTop is
     * the text's top; each paint moves it by scrollTextStep and then clamps it. The thumb length
     * and position come from how far the text overflows the visible area.
     */
    void drawScrollPanel(Graphics g, TextPanel text, int x, int y, int width, int height)
    {
        titleY = 35;
        titleX = 5;
        titlePitch = 20;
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
        iconSprites.paintFrame(g, (titleX + titleW) - 5 + x, titleY + 1 + y, 50);
        iconSprites.paintFrame(g, (titleX + titleW) - 5 + x, (titleY + titleH) - 1 + y, 51);
        int margin = 5;
        // scrollTextStep acts as a per-paint scroll step, so holding a nonzero value keeps the text
        // moving until a clamp stops it.
        scrollTextTop += scrollTextStep;
        // keep the scrolled text inside the visible area
        if(text.lineCount * titlePitch <= titleH - margin * 2)
            scrollTextTop = titleY + margin;
        else
        if(scrollTextTop < ((titleY + margin + titleH) - margin * 2) - text.lineCount * titlePitch)
            scrollTextTop = ((titleY + margin + titleH) - margin * 2) - text.lineCount * titlePitch;
        else
        if(scrollTextTop > titleY + margin)
            scrollTextTop = titleY + margin;
        g.setClip(titleX + 5 + x, titleY + margin + y, titleW, titleH - margin * 2);
        text.draw(g, titleX + 5 + x, scrollTextTop + y, titlePitch, titleY + margin + y, titleH - margin * 2);
        int thumbLen = titleH - 20;
        if(text.lineCount * titlePitch <= titleH - margin * 2)
        {
            titleY += 7;
        } else
        {
            // The thumb shrinks by the overflow and is 0 when the overflow is larger than the
            // track. Dividing by the overflow is only reached when it is positive.
            if(thumbLen >= text.lineCount * titlePitch - (titleH - margin * 2))
                thumbLen -= text.lineCount * titlePitch - (titleH - margin * 2);
            else
                thumbLen = 0;
            // Continuing the example: overflow 50 gives thumbLen 140 - 50 = 90. The thumb top then
            // runs from 42 at scrollTextTop 40 to 35 + (50 * 50) / 50 + 7 = 92 at -10.
            titleY += ((titleH - 20 - thumbLen) * ((titleY + margin) - scrollTextTop)) / (text.lineCount * titlePitch - (titleH - margin * 2)) + 7;
        }
        iconSprites.paintFrame(g, (titleX + titleW) - 4 + x, titleY + y, 52);
        iconSprites.paintFrame(g, (titleX + titleW) - 4 + x, titleY + 3 + thumbLen + y, 53);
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
        iconSprites.paintFrame(g, x + inset, y + 1, 22);
        iconSprites.paintFrame(g, (x + width) - inset - 7, y + 1, 22);
    }


    /**
     * Draws the level screen: a box with a bar meter for musicVolume and the value musicVolume / 5
     * below it, flanked by two frames.
     */
    void drawVolume(Graphics g)
    {
        if(screenWidth == 240)
            if(backState == stateMainMenu)
            {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if(menuBackground != null)
                    g.drawImage(menuBackground, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else
            {
                paintGame(g);
            }
        windowX = 0;
        windowY = 0;
        windowWidth = screenWidth;
        windowHeight = screenHeight;
        if(screenWidth == 240)
        {
            windowWidth = 176;
            windowHeight = 220;
            if(XConnection.gameOver)
                windowHeight = 190;
            windowX = screenWidth - windowWidth >> 1;
            windowY = screenHeight - windowHeight >> 1;
            g.setClip(windowX, windowY, windowWidth, windowHeight);
        }
        if(uiBackground == null)
        {
            g.setColor(9330500);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            g.drawImage(uiBackground, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        titleX = 20;
        titleY = 45;
        // The box is 20 pixels in from each side and windowHeight - 70 tall.
        drawRoundedBox(g, 1709847, titleX + windowX, titleY + windowY, windowWidth - (titleX << 1), (windowHeight - titleY - titleY) + 20);
        iconSprites.paintFrame(g, screenWidth >> 1, (titleY - 15) + windowY, 13);
        titleH = 44;
        titleX = 30;
        titleY = (windowHeight - titleH) / 2;
        drawBevelFrame(g, titleX + windowX, titleY + windowY, windowWidth - 2 * titleX, titleH);
        // center the bars, whose total width is a multiple of 20
        titleX = (windowWidth - (windowWidth - titleX * 2 - (windowWidth - titleX * 2) % 20)) / 2;
        // The meter is 10 pixels shorter than the bevel frame and centred in it.
        titleH -= 10;
        titleY = (windowHeight - titleH) / 2;
        drawBarChart(g, titleX + windowX, titleY + windowY, windowWidth - 2 * titleX, titleH, musicVolume);
        iconSprites.paintFrame(g, (screenWidth >> 1) + 8, titleY + titleH + 20 + windowY, 63);
        drawNumber(g, "" + musicVolume / 5, (screenWidth >> 1) + 10, titleY + titleH + 24 + windowY, 6);
        iconSprites.paintFrame(g, screenWidth / 2 - 28, titleY + titleH + 27 + windowY, 78);
        iconSprites.paintFrame(g, screenWidth / 2 + 28, titleY + titleH + 27 + windowY, 79);
        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
        drawPanel(g, windowX, windowY, windowWidth, windowHeight, false);
    }


    void drawChapters(Graphics g)
    {
        gameMain.draw(g);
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
     * Shows progress as loadTicks / loadTicksMax, so loadTicksMax must be nonzero. The touch layout
     * shows an image bar; the other layout shows a striped bar inside a panel.
     */
    void drawLoadingScreen(Graphics g)
    {
        titleH = 42;
        if(XConnection.touchEnabled)
        {
            // Both images load on the first paint, and the check uses only loadSp.
            if(loadSpImage == null)
            {
                loadSpImage = XConnection.loadImageRaw("loadSp.png");
                loadRectImage = XConnection.loadImageRaw("loadRect.png");
            }
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            titleY = (screenHeight - titleH >> 1) - 47;
            g.setColor(2980311);
            // The ring's radius steps from 8 to 25 as loadRingPhase rises, wrapping every 18 values
            // while loadRingPhase is non-negative.
            int radius = 8 + loadRingPhase % 18;
            g.drawArc(screenWidth / 2 - 30 - radius, (titleY + 2) - radius, radius * 2, radius * 2, 0, 360);
            g.drawImage(loadSpImage, screenWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
            titleX = (screenWidth - loadRectImage.getWidth()) / 2;
            // Shows only the left part of loadRect. Example: a 100-pixel image at 30 of 60 shows
            // 50 pixels.
            g.setClip(titleX, titleY + 35, (loadRectImage.getWidth() * loadTicks) / loadTicksMax, loadRectImage.getHeight());
            g.drawImage(loadRectImage, screenWidth >> 1, titleY + 35, Graphics.TOP | Graphics.HCENTER);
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
            drawRoundedBox(g, 9472631, titleX, titleY - 3, titleW, titleH);
            iconSprites.nextFrame();
            iconSprites.paint(g, titleX + 5, screenHeight / 2 - 2 - 20);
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
            drawStripes(g, titleX + 5, (screenHeight / 2 + 3) - 20, ((titleW - 11) * loadTicks) / loadTicksMax);
        }
        // offset is reset before drawing, so tipPanel is drawn from its start each paint, centred
        // below the bar.
        if(tipPanel != null)
        {
            tipPanel.offset = 0;
            tipPanel.drawAt(g, screenWidth >> 1, titleY + titleH + 10, 20, 17);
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


  /*
   * Draws one frame of the game on a single Canvas. paintGame tries its exclusive modes in a fixed
   * order: boss-round snow scene, loading delay, intro text over a flashing backdrop, full-screen
   * text page, then the map view, and it returns after the first mode that applies. The map view
   * stacks the base map, optional debug overlays, actors, a skill ring, the top layer, the level
   * name, buttons and a task hint, all shifted by the camera scroll. paintFlash supplies the
   * randomised backdrop for the intro, and drawBackground draws a title bar or a centred text box
   * from messagePages. Painting also changes shared state: scroll offsets, particle positions,
   * flash counters and the scratch rectangle.
   */
  /**
   * Game scene, debug overlay, fade effects and in-game status text.
   */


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
            hChuiXueSprite.nextFrame();
            hChuiXueSprite.paint(g, 40, screenHeight >> 1);
            rightIndicator.nextFrame();
            rightIndicator.paint(g, screenWidth - 40, screenHeight >> 1);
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
                g.drawImage(backBuffer, 0, 0, 0);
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
                g.setClip(0, textLineHeight * 2, screenWidth, cellSize);
                card.draw(g, edgeMargin, drawY, textLineHeight,
                        textLineHeight * 2, cellSize);
                iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 90);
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
                // for the header bar. For example, with a 240x320 screen and cardWindowTop 40, the
                // clip is 210 wide and 252 high.
                snapshotX = 15;
                snapshotWidth = screenWidth - snapshotX * 2;
                snapshotHeight = screenHeight - cardWindowTop - 28;
                g.setClip(snapshotX, cardWindowTop, snapshotWidth, snapshotHeight);
                if (card.lineCount * textLineHeight < snapshotHeight) {
                    // Short text is centred vertically
                    snapshotY = (screenHeight - card.lineCount * textLineHeight) >> 1;
                    card.draw(g, edgeMargin, snapshotY, textLineHeight, snapshotY, snapshotHeight);
                    iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 49);
                } else {
                    // Text taller than the clip scrolls from cardTop, and a panel plus an
                    // extra sprite frame are drawn over it.
                    card.draw(g, edgeMargin, cardTop, textLineHeight, cardWindowTop, snapshotHeight);
                    iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 49);
                    drawPanel(g, 0, 0, screenWidth, screenHeight, false);
                    iconSprites.paintFrame(g, screenWidth >> 1, screenHeight - 14, 51);
                }
                drawHeaderBar(g, 0, screenHeight - 28, screenWidth);
                return;
            }

            // Scroll offsets shrink every other frame until the map settles
            if ((blinkTick % 2 == 0) && (scrollOffsetY != 0)) {
                // Each step shrinks the offset by 3 and then adds the reduced offset to the
                // camera, so the camera moves in smaller and smaller steps. Example: 7 gives moves
                // of 4, then 1; the next step drops below zero, which enters pendingScene and
                // clamps to 0.
                scrollOffsetY -= 3;
                if (scrollOffsetY <= 0) {
                    setGameAction(pendingScene);
                    pendingScene = -1;
                    scrollOffsetY = 0;
                }
                camera.scrollY += scrollOffsetY;
                // The top layer copies the camera scroll so both map layers stay aligned.
                playerB.scrollY = camera.scrollY;
            }
            if ((blinkTick % 2 == 0) && (scrollOffsetX != 0)) {
                // The horizontal slide eases the same way, but it only clamps at zero and never
                // changes scene.
                scrollOffsetX -= 3;
                if (scrollOffsetX < 0) {
                    scrollOffsetX = 0;
                }
                camera.scrollX += scrollOffsetX;
                playerB.scrollX = camera.scrollX;
            }
            k = 4;
            /*绘制地图底层*/
            camera.paint(g);
            k = 5;

            /*绘制区域*/
            if (debugView) {
                g.setColor(0x0ff00);
                // Each sceneTriggers row holds level, tile x, tile y, length in tiles, orientation
                // and a flag. Tiles are 8 pixels. An orientation below 2 draws a horizontal strip,
                // otherwise a vertical one. The flag at index 5 picks red when it is 0, otherwise
                // magenta.
                for (int r = 0; r < sceneTriggers.length; r++) {
                    if (sceneTriggers[r][0] == currentLevel) {
                        if (sceneTriggers[r][5] == 0) {
                            g.setColor(0xff0000);
                        } else {
                            g.setColor(0xff00ff);
                        }
                        if (sceneTriggers[r][4] < 2) {
                            g.fillRect(sceneTriggers[r][1] * 8 + camera.scrollX, sceneTriggers[r][2] *
                                    8 + camera.scrollY, sceneTriggers[r][3] * 8, 8);
                        } else {
                            g.fillRect(sceneTriggers[r][1] * 8 + camera.scrollX, sceneTriggers[r][2] *
                                    8 + camera.scrollY, 8, sceneTriggers[r][3] * 8);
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
            playerB.paint(g);
            k = 8;

            /*绘制名字*/
            XConnection.drawOutlinedString(g, GameTextTable.chapterNames[currentLevel], 0xffffff, 0, screenWidth - 5, 5, Graphics.TOP | Graphics.RIGHT, XConnection.bgOutline);
            snapshotX = screenWidth - 75;
            snapshotY = 30;

            //绘制按钮和音乐开关
            if (gameState == stateWorld && !fastMode && (busy == false) && (blinkTick > 2)) {
                iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 84);
                iconSprites.paintFrame(g, 4, screenHeight - 4, 85);
                if (XConnection.soundOn) {
                    iconSprites.paintFrame(g, (screenWidth / 2) - 15, screenHeight - 4, 86);
                }
            }
            k = 10;

            /*绘制任务提示*/
            if (fastMode && sceneTriggers[currentRow][6] > 5 && sceneTriggers[currentRow][6] < 10
                    && pendingMessage == "" && taskHint != null) {
                // The hint box is 176 pixels wide, centred, and lineCount * 20 + 8 pixels high.
                // With sound on, it is lifted 23 pixels to make room for the sound buttons. For
                // example, 2 lines make a 48-pixel box whose top is at screenHeight - 71.
                hintLineHeight = 20;
                if (XConnection.soundOn) {
                    drawBorderBox(g, (screenWidth - 176) / 2, screenHeight - (taskHint.lineCount * hintLineHeight) - 8 - 23, 176, (taskHint.lineCount * hintLineHeight) + 8, true);
                    taskHint.drawAt(g, screenWidth >> 1, screenHeight - (taskHint.lineCount * hintLineHeight) - 4 - 23, hintLineHeight, Graphics.TOP | Graphics.HCENTER);
                    //绘制任务提示完成后绘制音乐控制按钮
                    iconSprites.paintFrame(g, (screenWidth / 2) - 30, screenHeight - 4, 86);
                    iconSprites.paintFrame(g, (screenWidth / 2) + 1, screenHeight - 4, 88);
                } else {
                    drawBorderBox(g, (screenWidth - 176) / 2, screenHeight - (taskHint.lineCount * hintLineHeight) - 8, 176, (taskHint.lineCount * hintLineHeight) + 8, true);
                    taskHint.drawAt(g, screenWidth >> 1, screenHeight - (taskHint.lineCount * hintLineHeight) - 4, hintLineHeight, Graphics.TOP | Graphics.HCENTER);
                }
            }
            k = 101;
            if (debugView) {
                /*绘制物理碰撞*/
                g.setColor(0xff0000);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Grid cells with value 1 are outlined as 8-pixel squares at their map position
                // plus the camera scroll.
                for (int r = 0; r < collisionMap.length; r++) {
                    for (int col = 0; col < collisionMap[0].length; col++) {
                        if (collisionMap[r][col] == 1) {
                            g.drawRect((camera.scrollX + col * 8), (camera.scrollY + r * 8), 8, 8);
                        }
                    }
                }
                /*绘制剧情触发*/
                g.setColor(0xff00);
                for (int r = 0; r < exitZones.length; r++) {
                    if (exitZones[r][0] == currentLevel) {

                        // Story triggers use the same row layout as areas but are outlined 16
                        // pixels thick instead of filled.
                        if (exitZones[r][4] < 2) {
                            g.drawRect((exitZones[r][1] * 8 + camera.scrollX), (exitZones[r][2] * 8 + camera.scrollY), exitZones[r][3] * 8, 16);
                        } else {
                            g.drawRect((exitZones[r][1] * 8 + camera.scrollX), (exitZones[r][2] * 8 + camera.scrollY), 16, exitZones[r][3] * 8);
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
        // Outside a burst, failImage is shown steadily over a dark strip across the top 100
        // pixels.
        if (flashStep == 0) {
            if (failImage != null) {
                g.setColor(16);
                g.fillRect(0, 0, screenWidth, 100);
                g.drawImage(failImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
        } else if (flashStep < flashSteps) {
            g.setColor(16);
            // During a burst, even steps show flashImage and odd steps show alternateFadeImage. On
            // a 240-wide screen the odd-step strip uses a different colour.
            if (flashStep % 2 == 0) {
                if (failImage != null) {
                    g.fillRect(0, 0, screenWidth, 100);
                    g.drawImage(failImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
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
        // With no messagePages loaded, nothing is drawn.
        if (messagePages != null) {
            if (layoutMode == 0) {
                int k = 0;
                // The shake offset only applies on even frames while the bar rests at offset 0, so
                // it jitters by messageBounce on alternate frames.
                if (messageSlideY == 0 && messageBounce != 0) {
                    if (blinkTick % 2 == 0) {
                        k = messageBounce;
                    }
                }
                // The bar is fontHeight + 6 high. It is skipped once its bottom edge is above y =
                // 8; with fontHeight 16 that happens when messageSlideY + k is below -14.
                if ((messageSlideY + k + fontHeight + 6) < 8)
                {
                    return;
                }
                drawRoundedBox(g, 0x908a77, 0, messageSlideY + k, screenWidth, fontHeight + 6);

                g.setClip(0, 6 + messageSlideY + k, screenWidth, headHeight * 2);
                // An alignment of 0 starts text at x = 8; any other value anchors it at the screen
                // centre.
                if (textAlign == 0) {
                    messagePages[messagePage].draw(g, 8, textScrollY + messageSlideY + k, headHeight,
                            messageSlideY + k, fontHeight + 6, textAlign);
                } else {
                    messagePages[messagePage].draw(g, screenWidth >> 1, textScrollY + messageSlideY + k,
                            headHeight, messageSlideY + k, fontHeight + 6, textAlign);
                }

            } else { //居中文字框

                // Boxes under 8 pixels are skipped, because the 4-pixel inset on each side would
                // leave no clip area.
                if (messageBoxHeight < 8) {
                    return;
                }

                snapshotX = (screenWidth - boxWidth) / 2;
                snapshotY = (screenHeight - messageBoxHeight) / 2;
                drawRoundedBox(g, 0x908a77, snapshotX, snapshotY, boxWidth, messageBoxHeight);
                g.setClip(snapshotX + (4), snapshotY + (4), boxWidth - (8), messageBoxHeight - (8));
                // The text is centred vertically using messageBoxTargetHeight rather than
                // messageBoxHeight, plus 5 pixels, so it can sit off the box centre when the two
                // differ.
                messagePages[messagePage].drawAt(g, screenWidth >> 1,
                        (screenHeight - messageBoxTargetHeight) / 2 + 5, itemHeight, Graphics.TOP |
                        Graphics.HCENTER);
            }


        }
    }


  /*
   * Paints a tabbed status screen and a bottom dialog strip onto a MIDP canvas, using helpers for
   * bitmap digits, bars and card cells. drawMenu draws the background, then one of six panels chosen
   * by menuTab, then the tab row and footer. It uses
   * panelX/panelY/panelWidth/panelHeight/rowHeight as working layout and overwrites them as it goes,
   * so those fields hold the last panel's geometry afterwards. Scrolling text boxes share descTextY
   * as their scroll position. drawHead draws a portrait, a translucent band, a dialog box and text,
   * shifted sideways by dialogSlideX.
   */


    /**
     * Draws the whole status screen: background, the panel for menuTab, then the tab row,
     * footer bar and scroll arrows; startX/startY keep the list origin that the arrows at the end
     * are placed against.
     */
    void drawMenu(Graphics g) {
        drawPanelFrame(g);
        int startX = this.panelX;
        int startY = this.panelY;
        if (this.menuTab == 0) {
            // The space below the tab row is split into two halves, one per player slot, and
            // rowHeight centres a 64-high icon frame in each half; e.g. panelHeight 208 gives h
            // 164, half 82 and rowHeight (82 - 64) / 2 = 9.
            int h = this.panelHeight - 44;
            this.panelHeight = 64;
            this.panelWidth = 54;
            this.rowHeight = (h / 2 - this.panelHeight) / 2;
            g.setColor(3811099);
            drawRoundedBox(g, 9472631, this.panelX + 68, this.panelY + 22, 102, h);
            // The highlighted half follows selectedPlayer: 0 uses the upper half, any other value
            // the lower half.
            drawRoundedBox(g, 9472631, this.panelX + 5, (this.panelY + 22) + (h * (this.selectedPlayer == 0 ? 0 : 1)) / 2, 75, h >> 1);
            g.setColor(15845484);
            g.drawRect(this.panelX + 9, this.panelY + 22 + this.rowHeight + (h * (this.selectedPlayer == 0 ? 0 : 1)) / 2, this.panelWidth - 1, this.panelHeight - 1);
            g.setColor(8421504);
            g.drawRect(this.panelX + 10, this.panelY + 22 + this.rowHeight + 1, this.panelWidth - 3, this.panelHeight - 3);
            this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 22 + this.rowHeight + 2, 60);
            if (this.companionId > 0) {
                g.drawRect(this.panelX + 10, this.panelY + 22 + this.rowHeight + (h / 2) + 1, this.panelWidth - 3, this.panelHeight - 3);
                this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 22 + this.rowHeight + (h / 2) + 2, this.heroIconFrames[this.companionId]);
            }
            Actor a = null;
            a = this.heroes[this.selectedPlayer];
            // Bar of a.level out of maxLevel; the number to its left is centred by subtracting
            // half its width at 7 pixels per glyph, e.g. "12" starts 7 pixels left of panelX +
            // 110.
            drawBar(g, this.panelX + 126, this.panelY + 37, 32, 16773543, 16766976, 7166976, a.level, this.maxLevel);
            String text = "" + a.level;
            drawNumber(g, text, this.panelX + 110 - ((text.length() * 7) / 2), this.panelY + 35, 1);
            drawBar(g, this.panelX + 105, this.panelY + 56, 54, 16754599, 16711680, 7143424, a.hp, a.maxHp);
            text = "" + a.hp + ":" + a.maxHp;
            // 5-pixel glyphs centred on the middle (27) of the 54-wide bar, e.g. "30:60" is 25
            // wide and starts 12 pixels before the middle.
            drawNumber(g, text, this.panelX + 105 + 27 - ((text.length() * 5) / 2), this.panelY + 51, 0);
            drawBar(g, this.panelX + 105, this.panelY + 75, 54, 10998783, 32767, 13933, a.mp, a.maxMp);
            text = "" + a.mp + ":" + a.maxMp;
            drawNumber(g, text, this.panelX + 105 + 27 - ((text.length() * 5) / 2), this.panelY + 70, 0);
            drawBar(g, this.panelX + 105, this.panelY + 91, 54, 11009985, 65357, 27937, a.exp, a.expNext);
            text = "" + a.exp + ":" + a.expNext;
            drawNumber(g, text, this.panelX + 105 + 27 - ((text.length() * 5) / 2), this.panelY + 86, 0);
            g.setColor(7100749);
            for (int i = 0; i < 5; i++) {
                g.drawLine(this.panelX + 86, this.panelY + 116 + (i * 14), this.panelX + 166, this.panelY + 116 + (i * 14));
            }
            // Row pitch 14 matches the five separator lines drawn just above, so each value sits
            // between two lines.
            this.rowHeight = 14;
            drawNumber(g, "" + this.cardCounts[this.selectedPlayer], this.panelX + 130, this.panelY + 108, 1);
            int attrib = a.attack;
            if (this.heroWeapons[0][this.selectedPlayer] != -1) {
                // Example: attack 30 with a multiplier of 12 tenths shows 36; integer division
                // drops any remainder.
                attrib = (attrib * this.heroWeapons[1][this.selectedPlayer]) / 10;
            }
            drawNumber(g, "" + attrib, this.panelX + 130, this.panelY + 108 + (this.rowHeight * 1), 2);
            attrib = a.defense;
            if (this.heroArmor[this.selectedPlayer] != -1) {
                // The equipped entry's column-1 bonus is added to defense before it is shown.
                attrib += this.itemTable[this.heroArmor[this.selectedPlayer]][1];
            }
            drawNumber(g, "" + attrib, this.panelX + 130, this.panelY + 108 + (this.rowHeight * 2), 3);
            // ':' is drawn by drawNumber as cell 10 of the digit strip, because its character code
            // is '0' + 10.
            drawNumber(g, "" + (this.cardCounts[this.selectedPlayer] / 2) + ":", this.panelX + 130, this.panelY + 108 + (this.rowHeight * 3), 4);
            drawNumber(g, "" + (this.cardCounts[this.selectedPlayer] / 2) + ":", this.panelX + 130, this.panelY + 108 + (this.rowHeight * 4), 4);
        } else if (this.menuTab == 1) {
            g.setColor(3811099);
            for (int st = 0; st < 2; st++) {
                // The clip keeps only the top 5 rows of the 10-high rounded rectangle, starting at
                // panelX + 73, so the rounded left end, which lies 10 pixels further left, is cut
                // off.
                g.setClip(this.panelX + 73, this.panelY + 52 + (st * 25), 88, 5);
                g.fillRoundRect(this.panelX + 73 - 10, this.panelY + 52 + (st * 25), 98, 10, 10, 10);
            }
            // Selection marker beside row equipSlot, rows being 25 pixels apart.
            this.iconSprites.paintFrame(g, this.panelX + 92 + ((this.blinkTick % 2) * 2), this.panelY + 49 + (this.equipSlot * 25), 6);
            this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 32, this.heroIconFrames[this.selectedPlayer]);
            g.setColor(8421504);
            g.drawRect(this.panelX + 10, this.panelY + 31, 51, 61);
            g.setColor(15845484);
            g.drawRect(this.panelX + 9, this.panelY + 30, 53, 63);
            if (this.descPanel != null) {
                this.panelHeight = 72;
                this.panelY += 104;
                this.rowHeight = this.textLineHeight;
                drawRoundedBox(g, 9472631, this.panelX + 9, this.panelY, this.panelWidth - 18, this.panelHeight);
                // scroll the text upwards when it does not fit into the box
                if (((this.descPanel.lineCount * this.rowHeight) + 4) <= this.panelHeight) {
                    // When every line fits, the text is pinned 2 pixels below the box top and
                    // descTextY is reset, so a later long text starts from there.
                    this.descTextY = this.panelY + 2;
                } else {
                    // Otherwise the text moves up 2 pixels per paint and restarts at the box
                    // bottom once its last line has left the top; e.g. panelY 130, 10 lines of 12
                    // restart when descTextY drops below 10.
                    this.descTextY -= 2;
                    if (this.descTextY < this.panelY - (this.descPanel.lineCount * this.rowHeight)) {
                        this.descTextY = this.panelY + this.panelHeight;
                    } else if (this.descTextY > this.panelY + this.panelHeight) {
                        this.descTextY = this.panelY + this.panelHeight;
                    }
                }
                // Clip to the box interior, leaving 2 pixels of border at top and bottom.
                g.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
                this.descPanel.draw(g, this.panelX + 14, this.descTextY, this.rowHeight, this.panelY, this.panelHeight);
            }
        } else if (this.menuTab == 2) {
            this.iconSprites.paintFrame(g, this.panelX + 11, this.panelY + 32, this.heroIconFrames[this.selectedPlayer]);
            g.setColor(8421504);
            g.drawRect(this.panelX + 10, this.panelY + 31, 51, 61);
            g.setColor(15845484);
            g.drawRect(this.panelX + 9, this.panelY + 30, 53, 63);
            g.setColor(3811099);
            drawRoundedBox(g, 9472631, this.panelX + 70, this.panelY + 25, 97, 70);
            this.rowHeight = 16;
            // Up to four entries from firstVisible are drawn, stopping early at cardCounts for
            // this player.
            int d = firstVisible;
            while (d < this.firstVisible + 4 && d < this.cardCounts[this.selectedPlayer]) {
                this.bonusSprite.paintFrame(g, this.panelX + 120, (this.panelY + 37) + ((d - this.firstVisible) * this.rowHeight), this.menuGroups[this.selectedPlayer][d]);
                d++;
            }
            // The marker row is skillRow measured from firstVisible, so skillRow has to lie in
            // the visible window for it to land inside the box.
            this.iconSprites.paintFrame(g, this.panelX + 92 + ((this.blinkTick % 2) * 2), (this.panelY + 37) + this.rowHeight * (this.skillRow - this.firstVisible), 6);
            // Frames 50 and 51 are drawn above and below the list when rows are hidden before or
            // after the window.
            if (this.firstVisible > 0) {
                this.iconSprites.paintFrame(g, this.panelX + 103, this.panelY + 20, 50);
            }
            if (this.firstVisible + 4 < this.cardCounts[this.selectedPlayer]) {
                this.iconSprites.paintFrame(g, this.panelX + 103, this.panelY + 31 + 70, 51);
            }
            this.panelHeight = 72;
            this.panelY += 104;
            this.rowHeight = this.textLineHeight;
            drawRoundedBox(g, 9472631, this.panelX + 9, this.panelY, this.panelWidth - 18, this.panelHeight);
            // Same scroll rule as tab 1, but descPanel is read without a null check.
            if (((this.descPanel.lineCount * this.rowHeight) + 4) <= this.panelHeight) {
                this.descTextY = this.panelY + 2;
            } else {
                this.descTextY -= 2;
                if (this.descTextY < this.panelY - (this.descPanel.lineCount * this.rowHeight)) {
                    this.descTextY = this.panelY + this.panelHeight;
                } else if (this.descTextY > this.panelY + this.panelHeight) {
                    this.descTextY = this.panelY + this.panelHeight;
                }
            }
            g.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
            this.descPanel.draw(g, this.panelX + 14, this.descTextY, this.rowHeight, this.panelY, this.panelHeight);
        } else if (this.menuTab == 3) {
            this.rowHeight = 17;
            // Eight rows of 17 pixels make the 136-high card column and description box.
            this.panelHeight = this.rowHeight * 8;
            this.panelY += 43;
            this.panelWidth = 123;
            for (int k = 0; k < 8; k++) {
                this.iconSprites.paintFrame(g, this.panelX + 8, this.panelY + (this.rowHeight * k), 8);
            }
            if (this.bagItems != null) {
                int c = firstVisible;
                // Up to eight cards from firstVisible; the count is prefixed with ';', which
                // drawNumber mode 0 draws as cell 11 because its code is '0' + 11.
                while (c < 8 + firstVisible && c < this.bagItems[0].length) {
                    int tx = this.panelX + 8 + 1;
                    int ty = (this.panelY + ((c - this.firstVisible) * this.rowHeight)) + 1;
                    drawCard(g, tx, ty, this.bagItems[0][c]);
                    drawNumber(g, ";" + this.bagItems[1][c], tx + 18, ty + 10, 0);
                    c++;
                }
                // Clip is reset because drawCard and drawNumber each leave their own clip on the
                // Graphics.
                g.setClip(0, 0, this.screenWidth, this.screenHeight);
                g.setColor(this.colors[this.blinkTick % this.colors.length]);
                // Two nested rectangles outline the card at bagRow, their colour cycling
                // through colors with blinkTick.
                g.drawRect(this.panelX + 8 - 1, (this.panelY - 1) + ((this.bagRow - this.firstVisible) * this.rowHeight), 16 + 1, 16 + 1);
                g.drawRect((this.panelX + 8) - 2, ((this.panelY - 1) + ((this.bagRow - this.firstVisible) * this.rowHeight)) - 1, 16 + 3, 16 + 3);
            }
            this.rowHeight = this.textLineHeight;
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
            drawRoundedBox(g, 9472631, this.panelX + 44, this.panelY, this.panelWidth, this.panelHeight);
            if (((this.descPanel.lineCount * this.rowHeight) + 4) <= this.panelHeight) {
                this.descTextY = this.panelY + 2;
            } else {
                this.descTextY -= 2;
                if (this.descTextY < this.panelY - (this.descPanel.lineCount * this.rowHeight)) {
                    this.descTextY = this.panelY + this.panelHeight;
                } else if (this.descTextY > this.panelY + this.panelHeight) {
                    this.descTextY = this.panelY + this.panelHeight;
                }
            }
            g.setClip(0, this.panelY + 2, this.screenWidth, this.panelHeight - 4);
            this.descPanel.draw(g, this.panelX + 44 + 4, this.descTextY, this.rowHeight, this.panelY, this.panelHeight);
            // Centred two-option popup: h2 = 29 + 36 + 8 = 73 and the marker sits on row 0 or 1
            // depending on whether itemUser is 0.
            if (this.pickingItemUser && this.companionId > 0) {
                int w = 90;
                int lineH = 18;
                int h2 = 29 + (2 * lineH) + 8;
                int py = (this.screenHeight - h2) >> 1;
                int px = (this.screenWidth - w) >> 1;
                drawBorderBox(g, px, py, w, h2, true);
                g.setColor(0);
                g.drawString("\u4e54\u98de", px + 38, py + 4, 0);
                g.drawString(GameTextTable.speakerNames[this.companionId], px + 38, py + 4 + lineH, 0);
                this.iconSprites.paintFrame(g, px + 36 - ((this.blinkTick % 2) * 2), py + 12 + ((this.itemUser == 0 ? 0 : 1) * lineH), 6);
                this.iconSprites.paintFrame(g, px + w - 4, (py + h2) - 4, 16);
                this.iconSprites.paintFrame(g, px + 4, (py + h2) - 4, 19);
                drawHeaderBar(g, px, (py + h2) - 27, w);
            }
            // The list origin is taken after panelY was moved down by 43, so the scroll arrows at
            // the end line up with the card column.
            startX = this.panelX;
            startY = this.panelY;
        } else if (this.menuTab == 4) {
            if (this.banner != null) {
                // The banner box is drawn 10 pixels higher and 8 pixels taller than the panel.
                drawScrollPanel(g, this.banner, this.panelX, this.panelY - 10, this.panelWidth, this.panelHeight + 8);
            }
        } else if (this.menuTab == 5) {
            // Six 21-high boxes 24 pixels apart; two markers at row systemRow move in
            // opposite directions with blinkTick.
            this.panelY -= 15;
            this.rowHeight = 24;
            g.setColor(3811099);
            for (int k = 0; k < 6; k++) {
                if (k == 3 && this.systemRow == 3) {
                    drawRoundedBox(g, 9472631, (this.panelX + (this.panelWidth / 2)) - 61, this.panelY + 46 + (this.rowHeight * k), 122, 21);
                } else {
                    drawRoundedBox(g, 9472631, (this.panelX + (this.panelWidth / 2)) - 61, this.panelY + 46 + (this.rowHeight * k), 122, 21);
                }
            }
            this.iconSprites.paintFrame(g, ((this.panelX + (this.panelWidth / 2)) - 38) + ((this.blinkTick % 2) * 2), this.panelY + 56 + (this.rowHeight * this.systemRow), 6);
            this.iconSprites.paintFrame(g, ((this.panelX + (this.panelWidth / 2)) + 38) - ((this.blinkTick % 2) * 2), this.panelY + 56 + (this.rowHeight * this.systemRow), 7);
        }
        drawCornerFrame(g);
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
        // tab row, the current tab is drawn highlighted
        for (int k = 0; k < 6; k++) {
            g.setColor(0);
            // Tabs are 28 pixels apart; each is drawn as two overlapping rectangles giving notched
            // corners, and the current tab is one pixel larger on every side and uses a different
            // fill.
            if (k == this.menuTab) {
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
        // Frame number equal to menuTab, drawn at screen centre.
        this.iconSprites.paintFrame(g, this.screenWidth >> 1, this.screenHeight >> 1, this.menuTab);
        this.iconSprites.paintFrame(g, (this.panelX + this.panelWidth) - 4, (this.panelY + this.panelHeight) - 3, 16);
        if (this.menuTab == 3) {
            drawHeaderBar(g, this.panelX, this.panelY + 41, this.panelWidth);
        }
        if ((this.menuTab == 3) || (this.menuTab == 5)) {
            this.iconSprites.paintFrame(g, this.panelX + 4, (this.panelY + this.panelHeight) - 3, 19);
        }
        // Only tabs 0 to 2 with a non-zero companionId show this icon, its frame chosen by
        // XConnection.soundOn.
        if ((this.companionId > 0) && (this.menuTab < 3)) {
            if (XConnection.soundOn) {
                this.iconSprites.paintFrame(g, this.screenWidth >> 1, (this.panelY + this.panelHeight) - 3, 87);
            } else {
                this.iconSprites.paintFrame(g, this.screenWidth >> 1, (this.panelY + this.panelHeight) - 3, 30);
            }
        }
        // The footer uses the panel geometry as the tab left it, so it moves with the description
        // box in tabs 1 to 3.
        drawHeaderBar(g, this.panelX, (this.panelY + this.panelHeight) - 26, this.panelWidth);
        if (this.menuTab == 3) {
            g.setColor(3811099);
            String text = "" + this.gold;
            // panelWidth is reused as the gold label width, e.g. gold 1250 gives 4 * 7 + 55 = 83;
            // the clip keeps only the top 6 rows of the round rectangle.
            this.panelWidth = (text.length() * 7) + 48 + 7;
            g.setClip(this.panelX + 8, this.panelY + 35, this.panelWidth, 6);
            g.fillRoundRect(this.panelX - 2, this.panelY + 35, this.panelWidth + 10, 10, 10, 10);
            drawNumber(g, text, this.panelX + 48 + 4, this.panelY + 34, 6);
            this.iconSprites.paintFrame(g, this.panelX + 8, this.panelY + 41, 62);
            if (this.bagItems != null) {
                // Arrows above and below the eight-row card column when cards lie before or after
                // the window.
                if (this.firstVisible > 0) {
                    this.iconSprites.paintFrame(g, startX + 16, startY - 8, 50);
                }
                if (this.firstVisible + 8 < this.bagItems[0].length) {
                    this.iconSprites.paintFrame(g, startX + 16, (startY + (8 * 17)) - 17, 51);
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
                g.drawImage(this.chipImage1, (x + (i * 5)) - ((num.charAt(i) - '0') * 5), y, 0);
            }
        } else if (mode == 6) {
            for (i = 0; i < num.length(); i++) {
                g.setClip(x + (i * 7), y, 7, 7);
                g.drawImage(this.digitFont, (x + (i * 7)) - ((num.charAt(i) - '0') * 7), y, 0);
            }
        } else {
            for (i = 0; i < num.length(); i++) {
                g.setClip(x + (i * 7), y, 7, 10);
                if (num.charAt(i) == '-') {
                    // '-' and '+' use cells 11 and 12 of the strip (77 and 84 pixels); the strip
                    // is also moved up (mode - 1) * 10, e.g. mode 4 reads the row 30 pixels down.
                    g.drawImage(this.chipImage2, (x + (i * 7)) - 77, y - ((mode - 1) * 10), 0);
                } else if (num.charAt(i) == '+') {
                    g.drawImage(this.chipImage2, (x + (i * 7)) - 84, y - ((mode - 1) * 10), 0);
                } else {
                    g.drawImage(this.chipImage2, (x + (i * 7)) - ((num.charAt(i) - '0') * 7), y - ((mode - 1) * 10), 0);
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
                if (this.headTypes[this.headSlot] != this.shownPortraitId) {
                    this.shownPortraitId = this.headTypes[this.headSlot];
                    try {
                        // A failed load is ignored and backImage keeps its previous portrait; the
                        // text fallback is used only while backImage is null.
                        this.backImage = XConnection.loadImage("head/binhead_" + this.shownPortraitId);
                    } catch (Exception ex) {
                    }
                }
                if (this.backImage != null) {
                    // Anchor 0x24 is Graphics.BOTTOM | Graphics.LEFT, so the portrait stands on
                    // top of the strip.
                    g.drawImage(this.backImage, this.dialogSlideX, this.panelY, 0x24);
                } else {
                    XConnection.drawOutlinedString(g, GameTextTable.speakerNames[this.shownPortraitId], 0xffffff, 0, this.dialogSlideX + 4, this.panelY, Graphics.BOTTOM | Graphics.LEFT, XConnection.bgOutline);
                }
                step = 2;
                if (XConnection.isNokia) {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    // The translucent band fills the strip inside a 3-pixel border, with
                    // fontHeight rows of screenWidth - 6 pixels.
                    directGraphics.drawPixels(pixels, true, 0, this.screenWidth - 6, this.dialogSlideX + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, 0, 0x115c);
                } else {
                    g.drawRGB(this.rgbPixels, 0, this.screenWidth - 6, this.dialogSlideX + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, true);
                }
                step = 3;
                drawBorderBox(g, this.dialogSlideX, this.panelY, this.screenWidth, this.panelHeight, false);
                step = 4;
                g.setClip(this.dialogSlideX + 5, this.panelY + 6, this.screenWidth - 10, this.headHeight * 2);
                // Text scrolls vertically with textScrollY inside a clip two headHeight lines tall.
                this.headSprites[this.headSlot].draw(g, this.dialogSlideX + 5, this.panelY + this.textScrollY, this.rowHeight, this.panelY, this.panelHeight);
                step = 5;

            } else {

                step = 6;

                if (this.headTypes[this.headSlot] != this.shownPortraitId) {
                    this.shownPortraitId = this.headTypes[this.headSlot];
                    try {
                        this.backImage = XConnection.loadImage("head/binhead_" + this.shownPortraitId);
                    } catch (Exception ex1) {
                    }
                }
                if (this.backImage != null) {
                    // Anchor 0x28 is Graphics.BOTTOM | Graphics.RIGHT; this layout mirrors the
                    // left one, with dialogSlideX subtracted instead of added.
                    g.drawImage(this.backImage, this.screenWidth - this.dialogSlideX, this.panelY, 0x28);
                } else {
                    XConnection.drawOutlinedString(g, GameTextTable.speakerNames[this.shownPortraitId], 0xffffff, 0, (this.screenWidth - this.dialogSlideX) - 4, this.panelY, Graphics.BOTTOM | Graphics.RIGHT, XConnection.bgOutline);
                }
                step = 7;

                if (XConnection.isNokia) {
                    directGraphics = DirectUtils.getDirectGraphics(g);
                    directGraphics.drawPixels(pixels, true, 0, this.screenWidth - 6, -this.dialogSlideX + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, 0, 0x115c);
                } else {
                    g.drawRGB(this.rgbPixels, 0, this.screenWidth - 6, -this.dialogSlideX + 3, this.panelY + 3, this.screenWidth - 6, this.fontHeight, true);
                }

                step = 8;
                drawBorderBox(g, -this.dialogSlideX, this.panelY, this.screenWidth, this.panelHeight, false);
                step = 9;
                g.setClip(-this.dialogSlideX + 5, this.panelY + 6, this.screenWidth - 10, this.headHeight * 2);
                this.headSprites[this.headSlot].draw(g, -this.dialogSlideX + 5, this.panelY + this.textScrollY, this.rowHeight, this.panelY, this.panelHeight);
                step = 10;
            }
            step = 11;
            // Three choice labels are spread over width w, and tradeMode chooses which label the
            // marker points at; on a 176-wide screen x 30, w 136 put them at 30, 75 and 120.
            if ((this.dialogVariant == 4) && !this.exitFlag) {
                step = 12;
                int w = 176;
                int x = 40;
                if (this.screenWidth == 176) {
                    x = 30;
                    w = 136;
                }
                for (int k = 0; k < 3; k++) {
                    g.drawString(this.tradeLabels[k], (x + ((k * w) / 3)) - this.dialogSlideX, this.panelY + this.textScrollY + this.rowHeight, 0);
                }
                step = 13;
                this.iconSprites.paintFrame(g, (((x + ((this.tradeMode * w) / 3)) - 5) - this.dialogSlideX) + (this.blinkTick % 2), this.panelY + this.textScrollY + this.rowHeight + 8, 6);
            }
        } catch (Exception ex2) {
            // Any exception in the strip is caught and printed with the last step reached, so one
            // failed paint does not end the paint call with an error.
            System.out.println("drawDialogErro=" + step);
            System.out.println(ex2.toString());
        }
    }


  /*
   * Draws several screens of a game canvas: an item grid with a scrolling description box
   * (drawItemList, drawFightItems), the battle screen with fighter portraits, a status bar and
   * command menus (drawBattle), and simple text and picture screens. All of them share the mutable
   * layout fields panelX, panelY, panelWidth, panelHeight and rowHeight, and each routine
   * overwrites them step by step. Helpers such as drawPanelFrame and drawCornerFrame must therefore
   * run in the order shown, or later coordinates are wrong. Scroll offsets descTextY and
   * statusScrollX persist between calls, so each repaint moves scrolling text by two pixels.
   * Layouts branch on exact screen sizes, with special cases for 240 wide, 176 wide and 208 high.
   */


    /**
     * Each call paints a single frame, so the scroll advances once per repaint.
     */
    void drawItemList(Graphics g) {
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
        // numbers shown in tradeMode 1. Both rows are read with the same index, so they must be the
        // same length.
        if (filteredList != null) {
            int i = 0;
            while (i < filteredList[0].length) {
                drawCard(g, panelX + i % 10 * CELL + 9, (panelY+26) + i / 10 * CELL, filteredList[0][i]);
                i++;
            }
            if (tradeMode == 1) {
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
        g.setColor(colors[blinkTick % colors.length]);
        // Two nested rectangles around cell gridCursor, one pixel apart, make a two-pixel cursor
        // in the cycling colour.
        g.drawRect((panelX + gridCursor % 10 * CELL + 7), ((panelY+24) + gridCursor / 10 * CELL), CELL + 1, CELL + 1);
        g.drawRect((panelX + gridCursor % 10 * CELL + 7 - 1), ((panelY+24) + gridCursor / 10 * CELL) - 1, CELL + 3, CELL + 3);
        int itemH = this.textLineHeight;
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
        if (descPanel.lineCount * itemH + 4 <= panelHeight) {
            descTextY = panelY + 2;
        } else {
            descTextY -= 2;
            if (descTextY < panelY - descPanel.lineCount * itemH) {
                descTextY = panelY + panelHeight;
            } else if (descTextY > panelY + panelHeight) {
                descTextY = panelY + panelHeight;
            }
        }
        // The clip keeps the scrolling text inside the rounded box, with a 2 pixel margin top and
        // bottom.
        g.setClip(0, panelY + 2, screenWidth, panelHeight - 4);
        descPanel.draw(g, panelX + 13, descTextY, itemH, panelY, panelHeight);
        // drawCornerFrame resets the panel fields to the outer 176 wide frame, so the heading code
        // below uses that panelX and panelY rather than the text box.
        drawCornerFrame(g);
        g.setColor(255);
        // Only the 240x320 layout draws the heading and the gold amount as two separate lines at
        // fixed y 10 and 30. Other sizes put them on one line, anchored bottom-left (36) at panelY
        // + 23.
        if (screenWidth == 240 && screenHeight == 320) {
            if (itemsReturnState == stateBattle) {
                effectSprite.paintFrame(g, panelX + 20, panelY + 5, 9);
            } else {
                iconSprites.paintFrame(g, panelX + 20, panelY + 5, 47);
            }
            if (tradeMode == 0) {
                g.drawString("【购买物品】", panelX, 10, 0);
                g.drawString("拥有金钱:" + gold, panelX, 30, 0);
            } else {
                g.drawString("【卖出物品】", panelX, 10, 0);
                g.drawString("拥有金钱:" + gold, panelX, 30, 0);
            }
        } else {
            if (tradeMode == 0) {
                g.drawString("【购买】  金钱:" + gold, panelX + 6, panelY + 23, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawString("【出售】  金钱:" + gold, panelX + 6, panelY + 23, Graphics.BOTTOM | Graphics.LEFT);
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
                        drawRotatedImage(g, battleBackground, screenWidth, 48 + (screenHeight - 48) / 2 - battleBackground.getHeight() / 2, 0, 0, 120, battleBackground.getHeight(), 2);
                    } else {
                        g.drawImage(battleBackground, screenWidth >> 1, 48 + (screenHeight - 48) / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    g.drawImage(battleBackground, 0, 22, 0);
                }
            } else {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
            step = 1;
            // ban becomes true as soon as any of the first playerCount fighters has progress
            // equal to readyProgress. Only then can the status bar and menus be drawn.
            boolean ban = false;
            int n = 0;
            while (n < playerCount) {
                if (fighters[n].progress == readyProgress) {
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
                    fighters[activeIndexes[p]].paint(g);
                    // A pointer is drawn above the attacker's fighterSpots position, jiggling by
                    // blinkTick % 2, while pickingEnemy is set and the battle has not ended.
                    if (pickingEnemy && activeIndexes[p] == attackTarget && !battleEnded) {
                        effectSprite.paintFrame(g,
                            fighterSpots[playerCount - 1][fightEnemyCount - 1][attackTarget][0] + 20 + blinkTick % 2,
                            fighterSpots[playerCount - 1][fightEnemyCount - 1][attackTarget][1] - 30, 10);
                    }
                    p++;
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                drawBorderBox(g, 0, 0, screenWidth, panelHeight, true);
                // The top panel is split into fightEnemyCount equal slots. With width 240 and
                // fightEnemyCount 3 the slots are 75 wide, so portraits land at x 3, 78 and 153.
                rowHeight = (screenWidth - 14) / fightEnemyCount;
                // The fightEnemyCount check also guards the division result. With one entry, fixed
                // positions are used instead of a slot offset.
                if (fightEnemyCount > 1) {
                    int q = 0;
                    while (q < fightEnemyCount) {
                        g.drawImage(fightImages[fighters[q + playerCount].charIndex], 3 + q * rowHeight, 3, 0);
                        q++;
                    }
                } else {
                    g.drawImage(fightImages[fighters[playerCount].charIndex], 3, 3, 0);
                }
                if (fightEnemyCount > 1) {
                    int q = 0;
                    while (q < fightEnemyCount) {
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
                    g.drawImage(fightImages[0], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    // When companionId is positive, a second portrait and row for fighters[1] are
                    // added, and fighters[0]'s row shifts left to x 48.
                    if (companionId > 0) {
                        g.drawImage(fightImages[fighters[1].charIndex], 85, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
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
                        g.drawImage(fightImages[fighters[q].charIndex], 4 + rowHeight * q + rowHeight / 2, screenHeight - 4, Graphics.BOTTOM | Graphics.HCENTER);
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
                    fighters[activeIndexes[o]].paint(g);
                    if (pickingEnemy && activeIndexes[o] == attackTarget && !battleEnded) {
                        effectSprite.paintFrame(g,
                            fighterSpots[playerCount - 1][fightEnemyCount - 1][attackTarget][0] + 20 + blinkTick % 2,
                            fighterSpots[playerCount - 1][fightEnemyCount - 1][attackTarget][1] - 30, 10);
                    }
                    o++;
                }
                drawBorderBox(g, 0, 0, screenWidth, panelHeight, true);
                rowHeight = (screenWidth - 14) / fightEnemyCount;
                g.setClip(3, 3, screenWidth - 6, panelHeight - 6);
                if (fightEnemyCount > 1) {
                    int m = 0;
                    while (m < fightEnemyCount) {
                        g.drawImage(fightImages[fighters[m + playerCount].charIndex], 3 + m * rowHeight, 3, 0);
                        m++;
                    }
                } else {
                    g.drawImage(fightImages[fighters[playerCount].charIndex], 3, 3, 0);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                if (fightEnemyCount > 1) {
                    int m = 0;
                    while (m < fightEnemyCount) {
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
                        g.drawImage(fightImages[fighters[m].charIndex], 3 + m * rowHeight + rowHeight / 2, screenHeight - 3, Graphics.BOTTOM | Graphics.HCENTER);
                    } else {
                        g.drawImage(fightImages[fighters[m].charIndex], 3 + m * rowHeight, screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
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
            // Menus only appear while ban is true and coinFlag, defeatShown and battleEnded are all
            // false. pickingEnemy and pickingItemTarget each return early with only their pointer.
            if (!coinFlag && !defeatShown && ban && !battleEnded) {
                if (pickingEnemy) {
                    step = 31;
                    if (!battleEnded) {
                        iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
                    }
                    return;
                }
                if (pickingItemTarget) {
                    step = 32;
                    if (!fightItemUsed) {
                        // This pointer sits 20 pixels left of the itemTarget fighter's fighterSpots
                        // position, whereas the attacker pointer sits 20 pixels to the right.
                        effectSprite.paintFrame(g,
                            fighterSpots[playerCount - 1][fightEnemyCount - 1][itemTarget][0] - 20 - blinkTick % 2,
                            fighterSpots[playerCount - 1][fightEnemyCount - 1][itemTarget][1] - 30, 5);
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
                    g.drawString(statusText, screenWidth >> 1, panelY + 2, Graphics.TOP | Graphics.HCENTER);
                } else {
                    // Status text wider than the screen scrolls to the left.
                    if (statusScrollX > -textW) {
                        statusScrollX -= 2;
                    }
                    // Once the text has fully left the left edge, it restarts at screenWidth - 20.
                    // For example, a 300 pixel text on a 240 wide screen runs from x 220 down to
                    // -300.
                    if (statusScrollX <= -textW) {
                        statusScrollX = screenWidth - 20;
                    }
                    g.drawString(statusText, statusScrollX, panelY + 2, 0);
                }
                step = 331;
                rowHeight = 20;
                if (pickingSkill) {
                    step = 332;
                    panelWidth = 110;
                    // Shift binds looser than minus, so this is (screenWidth - panelWidth) >> 1.
                    // On a 240 wide screen that gives 65.
                    panelX = screenWidth - panelWidth >> 1;
                    if (screenWidth == 240 && !XConnection.gameOver) {
                        // One 20 pixel row per entry of cardCounts for the active fighter's charIndex,
                        // plus 37 for padding and the header bar. Three entries give 97, centred
                        // at y 111 on a 320 high screen.
                        panelHeight = cardCounts[fighters[activeFighter].charIndex] * rowHeight + 10 + 27;
                        panelY = screenHeight - panelHeight >> 1;
                    } else {
                        // This uses the previous panelHeight (the 38 or 48 pixel bottom panel)
                        // before the next line replaces it. The menu is therefore centred in the
                        // space between the status bar and the bottom panel, so these two lines
                        // must stay in this order.
                        panelY = (screenHeight - panelHeight - 22 - cardCounts[fighters[activeFighter].charIndex] * rowHeight - 10) / 2 + 22;
                        panelHeight = cardCounts[fighters[activeFighter].charIndex] * rowHeight + 10;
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
                            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                    int r = 0;
                    // Each row paints the bonusSprite frame given by menuGroups for the
                    // fighter's charIndex. That table row must have at least cardCounts[charIndex]
                    // entries.
                    while (r < cardCounts[fighters[activeFighter].charIndex]) {
                        bonusSprite.paintFrame(g, screenWidth / 2, panelY + 15 + r * rowHeight,
                            menuGroups[fighters[activeFighter].charIndex][r]);
                        r++;
                    }
                    if (screenWidth == 240 && !XConnection.gameOver) {
                        drawHeaderBar(g, panelX, panelY + panelHeight - 28, panelWidth);
                        effectSprite.paintFrame(g, panelX + 4, panelY + panelHeight - 4, 6);
                        effectSprite.paintFrame(g, panelX + panelWidth - 4, panelY + panelHeight - 4, 7);
                    }
                    // Selection pointer on row cursorRow, 26 pixels left of centre.
                    effectSprite.paintFrame(g,
                        screenWidth / 2 - 26 - blinkTick % 2, panelY + 16 + cursorRow * rowHeight, 5);
                    drawPanel(g, panelX, panelY, panelWidth, panelHeight, false);
                } else {
                    step = 333;
                    panelWidth = 90;
                    panelX = screenWidth - panelWidth >> 1;
                    if (screenWidth == 240 && !XConnection.gameOver) {
                        // The command menu has one 20 pixel row per commandNames entry, plus 20
                        // for padding.
                        panelHeight = commandNames.length * rowHeight + 20;
                        panelY = screenHeight - panelHeight >> 1;
                    } else {
                        panelY = (screenHeight - panelHeight - 22 - commandNames.length * rowHeight - 20) / 2 + 22;
                        panelHeight = commandNames.length * rowHeight + 20;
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
                    // fixedEncounter switches the centred menu sprite between frames 4 and 12. It
                    // also moves the pointer's base offset from -30 to -40, stepped by commandRow
                    // rows.
                    if (fixedEncounter) {
                        effectSprite.paintFrame(g, screenWidth >> 1, panelY + (panelHeight >> 1), 4);
                        effectSprite.paintFrame(g,
                            screenWidth / 2 - 20 - blinkTick % 2,
                            panelY + (panelHeight >> 1) - 30 + commandRow * rowHeight, 5);
                    } else {
                        effectSprite.paintFrame(g, screenWidth >> 1, panelY + (panelHeight >> 1), 12);
                        effectSprite.paintFrame(g,
                            screenWidth / 2 - 20 - blinkTick % 2,
                            panelY + (panelHeight >> 1) - 40 + commandRow * rowHeight, 5);
                    }
                }
                // Reached only when pickingEnemy and pickingItemTarget are false, so the corner
                // icon appears here for the pickingSkill menu.
                if (pickingEnemy || pickingItemTarget || pickingSkill) {
                    iconSprites.paintFrame(g, screenWidth - 4, screenHeight - 4, 16);
                }
            }
        } catch (Exception e) {
            System.out.println("drawFightErro=" + step);
            System.out.println(e.toString());
            System.out.println();
        }
    }


    void drawGameOver(Graphics g) {
        paintFlash(g);
        if (charImage != null) {
            g.drawImage(charImage, 30, 70, 0);
        }
        iconSprites.paintFrame(g, 4, screenHeight - 4, 19);
    }


    void drawEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        rowHeight = 24;
        // Lines are 24 pixels apart and the block is centred vertically. Five lines on a 320 high
        // screen start at y 100.
        panelY = screenHeight - bottomButton.lineCount * rowHeight >> 1;
        // Anchor 17 centres each line horizontally on the screen midpoint.
        bottomButton.draw(g, screenWidth >> 1, panelY, rowHeight, panelY, screenHeight, 17);
        iconSprites.paintFrame(g, 4, screenHeight - 4, 19);
    }


    /**
     * Follows the same sequence as drawItemList, but with a 5 row grid. Counts from dataGrid[1] are
     * always shown, and the text box is lower and shorter.
     */
    void drawFightItems(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawPanelFrame(g);
        int CELL = 16;
        if (screenHeight == 208) {
            // Only a 3 pixel nudge here, against 5 in drawItemList, because the extra grid row
            // takes the space.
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
        // from drawItemList's, so it hugs the cell inside the border.
        if (dataGrid != null) {
            g.setColor(colors[blinkTick % colors.length]);
            g.drawRect((panelX + gridCursor % 10 * 16 + 8), ((panelY+25) + gridCursor / 10 * 16), 16, 16);
            g.drawRect((panelX + gridCursor % 10 * 16 + 8 - 1), ((panelY+25) + gridCursor / 10 * 16) - 1, 18, 18);
        }
        int itemH = this.textLineHeight;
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
        if (descPanel.lineCount * itemH + 4 <= panelHeight) {
            descTextY = panelY + 2;
        } else {
            descTextY -= 2;
            if (descTextY < panelY - descPanel.lineCount * itemH) {
                descTextY = panelY + panelHeight;
            } else if (descTextY > panelY + panelHeight) {
                descTextY = panelY + panelHeight;
            }
        }
        g.setClip(0, panelY + 2, screenWidth, panelHeight - 4);
        descPanel.draw(g, panelX + 13, descTextY, itemH, panelY, panelHeight);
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
            g.drawImage(background, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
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
                    g.drawImage(background, x + w / 2, y + h / 2, Graphics.HCENTER | Graphics.VCENTER);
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


  /*
   * Drives a game canvas from one loop thread: run calls the update method chosen by gameState,
   * repaints, then sleeps out the rest of a frameMillis budget. Whenever busy is set, updateScene
   * takes over, ramps fadeLevel up to 15, applies pendingState once at full fade, then ramps back
   * down and clears busy. updateDialog and clearDialog run a text overlay on top of most states.
   * updateGame moves the actors, keeps the playerB and camera maps scrolled together, and hands
   * scripted steps to updateStage, which reads the sceneTriggers row picked by currentRow.
   */
  /**
   * Besides being the Canvas, the object is the Runnable of the loop thread, so every field is read
   * and written from run and its callees on that thread.
   */


    /**
     * Draws up to three bars with centred "value:max" text under them; the 240-wide layout uses
     * 7-pixel digits and fixed offsets, while the other layout uses 5-pixel digits and draws the
     * third bar only when c.charIndex is below 3.
     */
    void drawPlayerRow(Graphics g, FightCharacter c, int x, int y) {
        // The text is centred on panelWidth / 2 = 24; for example "35:120" has 6 characters, so in
        // the 240 layout it starts at x + 24 - 21 = x + 3.
        this.panelWidth = 49;
        y += 4;
        if (this.screenWidth == 240) {
            // First bar is progress against readyProgress, second is hp against maxHp, third is
            // mp against maxMp.
            drawBar(g, x, y, this.panelWidth, 15203303, 6750054, 65280, c.progress, this.readyProgress);
            drawBar(g, x, y + 8, this.panelWidth, 16771818, 16756398, 16711680, c.hp, c.maxHp);
            String s = c.hp + ":" + c.maxHp;
            drawNumber(g, s, (x + (this.panelWidth / 2)) - (((s.length() * 7) / 2) - 0), y + 14, 6);
            drawBar(g, x, y + 22, this.panelWidth, 14018557, 8304895, 1076187, c.mp, c.maxMp);
            String str = c.mp + ":" + c.maxMp;
            drawNumber(g, str, (x + (this.panelWidth / 2)) - (((str.length() * 7) / 2) - 0), y + 28, 6);
            return;
        }
        drawBar(g, x, y, this.panelWidth, 15203303, 6750054, 65280, c.progress, this.readyProgress);
        drawBar(g, x, (y + 7) + 3, this.panelWidth, 16771818, 16756398, 16711680, c.hp, c.maxHp);
        String hp = c.hp + ":" + c.maxHp;
        drawNumber(g, hp, (x + (this.panelWidth / 2)) - (((hp.length() * 5) / 2) - 0), y + 6, 0);
        if (c.charIndex < 3) {
            drawBar(g, x, y + 20, this.panelWidth, 14018557, 8304895, 1076187, c.mp, c.maxMp);
            String mp = c.mp + ":" + c.maxMp;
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
            this.blinkTick++;
            if (!this.gamePaused) {
                // While a fade is in progress only updateScene runs, so per-state logic is frozen
                // until busy is cleared; bulletOn freezes the state logic in the same way.
                if (this.busy) {
                    updateScene();
                } else if (!this.bulletOn) {
                    // The dialog overlay is advanced before the state update, except in state 6.
                    if (this.pendingMessage != "" && this.gameState != stateLoading) {
                        updateDialog();
                    }
                    if (this.gameState == stateMainMenu) {
                        updateLogo();
                    } else if (this.gameState == stateOptions) {
                        updateVolume();
                    } else if (this.gameState == stateLoading) {
                        updateTextReveal();
                    } else if (this.gameState == stateWorld) {
                        updateGame();
                    } else if (this.gameState == stateDialog) {
                        updateSprites();
                    } else if (this.gameState == stateBattle) {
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
            long timeToWait = this.frameMillis - (System.currentTimeMillis() - loopStart);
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
            if (this.pendingState == stateMainMenu) {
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
                    if (this.musicVolume != 0) {
                        processEvent(getStageCode(stateMainMenu));
                        this.skipMusicStart = true;
                    }
                } else if (this.inGame && !this.bootFlag) {
                    this.bootFlag = true;
                }
            } else if (this.pendingState == stateWorld) {
                // Leaving the first-run scroll: the fight is set up and both fail images are
                // dropped so they can be freed.
                if (this.firstRun && this.gameState == stateWorld && this.exiting) {
                    setupBattle();
                    this.failImage = null;
                    this.alternateFadeImage = null;
                    this.firstRun = false;
                } else if (this.gameState == stateWorld && this.fastMode && this.sceneTriggers[this.currentRow][6] == 2) {
                    // A second pass over the same row clears cancelFlag and ends the scene when
                    // column 11 is set, except during the first run.
                    if (this.cancelFlag) {
                        if (!this.firstRun) {
                            if (this.sceneTriggers[this.currentRow][11] != -1) {
                                endAction();
                            }
                            this.cancelFlag = false;
                        }
                    } else if (this.sceneTriggers[this.currentRow][8] == -1) {
                        // Builds the card from the text at column 10, placed 28 pixels above its
                        // 20-pixel height from the bottom; with screenHeight 320 cardTop is 272.
                        this.card = new TextPanel(this.dialogTexts[this.sceneTriggers[this.currentRow][10]], font, this.screenWidth - (this.edgeMargin * 2), 0);
                        this.card.alignment = 0;
                        this.cardWindowTop = 20;
                        this.cardScrollBoost = 0;
                        this.cardTop = (this.screenHeight - this.cardWindowTop) - 28;
                        this.cancelFlag = true;
                    } else {
                        // Columns 11 to 14 give the next phase, then the hero's cell column, cell
                        // row and facing.
                        this.targetLevel = this.sceneTriggers[this.currentRow][11];
                        this.heroStartCol[0] = this.sceneTriggers[this.currentRow][12];
                        this.heroStartRow[0] = this.sceneTriggers[this.currentRow][13];
                        this.heroStartDir[0] = this.sceneTriggers[this.currentRow][14];
                        if (this.targetLevel == -1) {
                            // Cell coordinates become the pixel at the cell centre: column 5 gives
                            // 5 * 8 + 4 = 44.
                            this.heroes[0].posX = (this.heroStartCol[0] * 8) + 4;
                            this.heroes[0].posY = (this.heroStartRow[0] * 8) + 4;
                            this.heroes[0].setFacing(this.heroStartDir[0]);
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
                            if (this.sceneTriggers[this.currentRow][10] < 0) {
                                this.bossRound = true;
                                this.snowImages = new Image[6];
                                for (int i = 0; i < this.snowImages.length; i++) {
                                    this.snowImages[i] = XConnection.loadImageRaw("snow/" + i + ".png");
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
                } else if (this.gameState == stateBattle) {
                    // Leaving the fight: repaint and serviceRepaints run before exitFight so a
                    // frame is drawn with the resources already released.
                    releaseResources();
                    repaint();
                    serviceRepaints();
                    exitFight();
                    if (this.fastMode) {
                        endAction();
                    }
                    if (this.musicVolume != 0) {
                        processEvent(getStageCode(this.pendingState));
                        this.skipMusicStart = true;
                    }
                }
                // Runs for every switch to state 7: when the row named another phase, currentLevel
                // takes it and rebuildLevel is called with activeFlag set.
                if (this.targetLevel != -1 && this.currentLevel != this.targetLevel) {
                    this.activeFlag = true;
                    this.currentLevel = this.targetLevel;
                    rebuildLevel();
                }
            } else if (this.pendingState == stateEnding) {
                if (this.screenWidth == 240) {
                    this.bottomButton = new TextPanel(this.dialogTexts[26], font, this.screenWidth - 30, 0);
                } else {
                    this.bottomButton = new TextPanel(this.dialogTexts[26], font, this.screenWidth - 10, 0);
                }
            } else if (this.pendingState == stateGameOver) {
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
                releaseFightResources();
                System.gc();
                if (!XConnection.active) {
                    this.failImage = XConnection.loadImage("binfail_" + this.screenWidth);
                    // The 240 layout has its own second image; other widths reuse the first.
                    if (this.screenWidth == 240) {
                        this.alternateFadeImage = XConnection.loadImage("binfail_1_" + this.screenWidth);
                    } else {
                        this.alternateFadeImage = this.failImage;
                    }
                }
                this.charImage = XConnection.loadImage("binfail_font_" + this.screenWidth);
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
                if (this.gameState == stateLoading && this.firstRun) {
                    this.gameState = stateWorld;
                    this.busy = false;
                    this.blinkTick = 0;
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
            this.blinkTick = 0;
            // A card step that finishes its fade back in without a pending card ends the scene
            // right away.
            if (this.gameState == stateWorld && this.fastMode && !this.cancelFlag && this.sceneTriggers[this.currentRow][6] == 2) {
                endAction();
            }
        }
    }


    /**
     * Fills only unused slots (row 0 equal to 0) and marks them used. Row 1 gets an image index
     * below snowImages.length, row 2 a value from -9 to 0, and row 3 a value in the middle half
     * of the screen (80 to 239 when screenHeight is 320). Row 4 gets 4 to 33 and row 5 gets -19 to
     * 19, since that last value has no unsigned shift.
     */
    void initSnowParticles() {
        for (int i = 0; i < this.snowCount; i++) {
            if (this.snowParams[0][i] == 0) {
                this.snowParams[0][i] = 1;
                this.snowParams[1][i] = ((this.random.nextInt() >>> 1) % this.snowImages.length) / 1;
                this.snowParams[2][i] = (((((this.random.nextInt() >>> 1) % 10) * 1) / 1) * 1) * -1;
                this.snowParams[3][i] = (this.screenHeight / 4) + ((((this.random.nextInt() >>> 1) % (this.screenHeight / 2)) * 1) / 1);
                this.snowParams[4][i] = 4 + ((((this.random.nextInt() >>> 1) % 30) * 1) / 1);
                this.snowParams[5][i] = (this.random.nextInt() % 20) / 1;
            }
        }
    }


    /**
     * Each intro stage loads its image once, then after logoHoldMs ms calls changeState with the
     * unchanged gameState. Only the first two stages reset lastLogoTime, and the binFlag stage
     * waits for logoReady instead of an image.
     */
    void updateLogo() {
        if (this.logoEnabled) {
            if (this.introStage1) {
                if (this.introImage2 == null) {
                    this.introImage2 = XConnection.loadImageRaw("logo_sp_" + this.screenWidth + ".png");
                }
                if (System.currentTimeMillis() - this.lastLogoTime > this.logoHoldMs && this.introImage2 != null) {
                    changeState(this.gameState);
                    this.lastLogoTime = System.currentTimeMillis();
                }
            } else if (this.introStage2) {
                if (this.introImage3 == null) {
                    loadMenuResources(1);
                    this.introImage3 = XConnection.loadImage("binlogo_cp");
                }
                if (System.currentTimeMillis() - this.lastLogoTime > this.logoHoldMs && this.introImage3 != null) {
                    changeState(this.gameState);
                    this.lastLogoTime = System.currentTimeMillis();
                }
            } else if (this.binFlag) {
                if (!this.logoReady) {
                    loadMenuResources(2);
                }
                if (System.currentTimeMillis() - this.lastLogoTime > this.logoHoldMs && this.logoReady) {
                    changeState(this.gameState);
                }
            }
        }
    }


    /**
     * Adds volumeStep to the level each tick; for example, 20 with a step of -10 lands on 10 and
     * becomes 0. The level is then clamped to 0 to 100, and the player is updated only when the
     * level actually changed.
     */
    void updateVolume() {
        int oldVolume = this.musicVolume;
        this.musicVolume += this.volumeStep;
        // Level 10 is skipped in both directions.
        if (this.musicVolume == 10) {
            if (this.volumeStep == 10) {
                this.musicVolume = 20;
            } else if (this.volumeStep == -10) {
                this.musicVolume = 0;
            }
        }
        if (this.musicVolume > 100) {
            this.musicVolume = 100;
        } else if (this.musicVolume <= 0) {
            this.musicVolume = 0;
        }
        if (this.musicVolume != oldVolume && this.musicPlayer != null) {
            ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(this.musicVolume);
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
        if (this.loadTicks < this.loadTicksMax) {
            this.loadTicks++;
            // While activeFlag is set, progress is held 20 short of the end: with loadTicksMax
            // 100 it stops at 80.
            if (this.activeFlag && this.loadTicks >= this.loadTicksMax - 20) {
                this.loadTicks = this.loadTicksMax - 20;
            }
        } else if (!this.activeFlag) {
            // Leaving the state nulls gameThread so the next visit initialises again.
            changeState(stateWorld);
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
            if (this.dialogSlideX < 0) {
                step = 2;
                // A negative dialogSlideX is first clamped to -screenWidth, then halved toward zero
                // and snapped to 0 once above -10: -100, -50, -25, -13, then -7, which becomes 0.
                if (this.dialogSlideX < (-this.screenWidth)) {
                    this.dialogSlideX = -this.screenWidth;
                } else {
                    this.dialogSlideX -= this.dialogSlideX / 2;
                    if (this.dialogSlideX > -10) {
                        this.dialogSlideX = 0;
                    }
                }
                step = 3;
            } else {
                step = 4;
                // Otherwise textScrollY falls by 4 per tick and stops at textScrollTargetY.
                if (this.textScrollY > this.textScrollTargetY) {
                    this.textScrollY -= 4;
                    if (this.textScrollY <= this.textScrollTargetY) {
                        this.textScrollY = this.textScrollTargetY;
                        if (this.currentRow == 11) {
                            // On row 11 the landing offset gives a slot: textScrollY -60 with
                            // headHeight 20 gives 60 / 20 + 2 = 5, and startTransition runs when
                            // that matches pickedItemId.
                            int t = ((-this.textScrollY) / this.headHeight) + 2;
                            if (this.pickedItemId == t) {
                                startTransition();
                            }
                        }
                    }
                }
                step = 5;
            }
        } catch (Exception e) {
            System.out.println("runDialogErro=" + step);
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
                    gameState = stateBattle;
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
            if (!this.fastMode || this.pendingMessage != "" || this.gameState != stateWorld || this.busy) {
                if (this.cameraEaseX != this.cameraGoalX || this.cameraEaseY != this.cameraGoalY) {
                    loadNextStage();
                    this.cameraShiftX = this.cameraEaseX;
                    this.cameraShiftY = this.cameraEaseY;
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
            System.out.println("runErro=" + step);
            System.out.println(e.toString());
        }
    }


    /**
     * Reveals the card line by line: cellSize grows 4 pixels per tick, and each exact multiple of
     * textLineHeight starts an 8-tick pause. With textLineHeight 16 that is a pause after every 4
     * ticks. After the last line the pause is 16 ticks, then exiting is set and changeState(7) is
     * called.
     */
    void updateBossScroll() {
        if (this.cellSize < this.bottomBarY) {
            if (this.cardScrollPause == 0) {
                this.cellSize += 4;
                if (this.cellSize % this.textLineHeight == 0) {
                    this.cardScrollPause = 8;
                    if (this.cellSize >= this.card.lineCount * this.textLineHeight) {
                        this.cardScrollPause = 16;
                    }
                }
            } else {
                this.cardScrollPause--;
                if (this.cardScrollPause == 0 && this.cellSize >= this.card.lineCount * this.textLineHeight) {
                    this.exiting = true;
                    changeState(stateWorld);
                }
            }
        } else if (this.cardScrollPause == 0) {
            this.drawY -= 4;
            if (this.drawY % this.textLineHeight == 0) {
                this.cardScrollPause = 8;
                if (this.textLineHeight * 2 - this.drawY + this.cellSize >= this.card.lineCount * this.textLineHeight) {
                    this.cardScrollPause = 16;
                }
            }
        } else {
            this.cardScrollPause--;
            if (this.cardScrollPause == 0 && this.textLineHeight * 2 - this.drawY + this.cellSize >= this.card.lineCount * this.textLineHeight) {
                this.exiting = true;
                changeState(stateWorld);
            }
        }
    }


    /**
     * The first call only splits pendingMessage and resets the overlay; later calls animate it.
     */
    void updateDialog() {
        if (this.messagePages == null) {
            if (this.layoutMode == 0) {
                // Layout 0 wraps to the screen width less 16, the box layout to boxWidth less 10.
                this.messagePages = XConnection.splitParts(this.pendingMessage, font, this.screenWidth - 16, 0);
            } else {
                this.messagePages = XConnection.splitParts(this.pendingMessage, font, this.boxWidth - 10, 0);
            }
            this.listShown = true;
            this.dirty = false;
            this.barGrowing = true;
            this.messagePage = 0;
            this.messageBoxHeight = 0;
            this.messageTopLine = 0;
            // The bar target is the item's height plus 10: 3 lines with itemHeight 14 give 52.
            this.messageBoxTargetHeight = (this.messagePages[this.messagePage].lineCount * this.itemHeight) + 10;
            // The banner starts fully above its rest position, at minus (fontHeight + 6).
            this.messageSlideY = -(this.fontHeight + 6);
            this.messageBounce = 4;
            this.textScrollTargetY = 6;
            this.textScrollY = 6;
            return;
        }
        if (this.layoutMode == 0) {
            if (this.listShown) {
                if (this.messageSlideY < 0) {
                    // Slides in 15 per tick and snaps to 0 once above -13: with fontHeight 12 it
                    // starts at -18, goes to -3, then 0.
                    this.messageSlideY += 15;
                    if (this.messageSlideY >= 0 || this.messageSlideY > -13) {
                        this.messageSlideY = 0;
                    }
                } else if (this.messageBounce != 0) {
                    this.messageBounce--;
                    if (this.messageBounce < 0) {
                        this.messageBounce = 0;
                    }
                } else if (this.textScrollY > this.textScrollTargetY) {
                    this.textScrollY -= 4;
                    if (this.textScrollY - this.textScrollTargetY < 0) {
                        this.textScrollY = this.textScrollTargetY;
                    }
                }
            }
            // Once dirty is set the banner slides back out; at its start position it ends a
            // fast-mode scene (outside battle) and clears the dialog.
            if (this.dirty && this.messageSlideY > -(this.fontHeight + 6)) {
                this.messageSlideY -= 15;
                if (this.messageSlideY <= -(this.fontHeight + 6)) {
                    if (this.fastMode && this.gameState != stateBattle) {
                        endAction();
                    }
                    clearDialog();
                    return;
                }
                return;
            }
            return;
        }
        // Box layout: the bar grows 8 per tick and is clamped to messageBoxTargetHeight, so 52 is
        // reached in 7 ticks.
        if (this.barGrowing) {
            if (this.messageBoxHeight < this.messageBoxTargetHeight) {
                this.messageBoxHeight += 3 + 5;
            }
            if (this.messageBoxHeight > this.messageBoxTargetHeight) {
                this.messageBoxHeight = this.messageBoxTargetHeight;
                return;
            }
            return;
        }
        // Once barGrowing is false the bar shrinks 8 per tick; at 0 the next item starts, and
        // after the last one the dialog is cleared.
        if (this.messageBoxHeight > 0) {
            this.messageBoxHeight -= 3 + 5;
            if (this.messageBoxHeight <= 0) {
                this.messageBoxHeight = 0;
                this.messagePage++;
                if (this.messagePage >= this.messagePages.length) {
                    clearDialog();
                    return;
                }
                this.barGrowing = true;
                this.messageBoxTargetHeight = (this.messagePages[this.messagePage].lineCount * this.itemHeight) + 10;
            }
        }
    }


    /**
     * An empty pendingMessage and null messagePages together mean no dialog. In battle, coinFlag
     * leads to state 7 and defeatShown to 13; if both are set, both calls run and 13 is requested
     * last.
     */
    void clearDialog() {
        this.pendingMessage = "";
        this.messagePages = null;
        if (this.gameState == stateBattle) {
            if (this.coinFlag) {
                changeState(stateWorld);
            }
            if (this.defeatShown) {
                changeState(stateGameOver);
            }
        }
    }


    /**
     * Runs one tick of the fast-mode step in the sceneTriggers row at currentRow.
     */
    void updateStage() {
        if (this.cameraEaseX != this.cameraGoalX || this.cameraEaseY != this.cameraGoalY) {
            loadNextStage();
            this.cameraShiftX = this.cameraEaseX;
            this.cameraShiftY = this.cameraEaseY;
        } else if (this.actionStarted) {
            int allArrived;
            // Kind 0 walks every enemy along its pair list; a single enemy still moving keeps the
            // step alive, and an empty enemy list ends it at once.
            if (this.sceneTriggers[this.currentRow][6] == 0) {
                allArrived = 1;
                int i2 = 0;
                while (i2 < this.enemies.length) {
                    Actor e = this.enemies[i2];
                    // An enemy at its current cell centre moves to the next pair; at the last pair
                    // it faces the value stored at index 1 of its list.
                    if (e.posX == (this.scriptPaths[i2][this.scriptPathPos[i2]] * 8) + 4 && e.posY == (this.scriptPaths[i2][this.scriptPathPos[i2] + 1] * 8) + 4) {
                        if (this.scriptPathPos[i2] + 2 >= this.scriptPaths[i2].length) {
                            e.setFacing(this.scriptPaths[i2][1]);
                        } else {
                            this.scriptPathPos[i2] += 2;
                            allArrived = 0;
                            // Column 14 picks the mover: 0 uses moveSprite at 2 pixels per axis,
                            // anything else uses moveTowards.
                            if (this.sceneTriggers[this.currentRow][14] == 0) {
                                moveSprite(e, (this.scriptPaths[i2][this.scriptPathPos[i2]] * 8) + 4, (this.scriptPaths[i2][this.scriptPathPos[i2] + 1] * 8) + 4);
                            } else {
                                e.moveTowards((this.scriptPaths[i2][this.scriptPathPos[i2]] * 8) + 4, (this.scriptPaths[i2][this.scriptPathPos[i2] + 1] * 8) + 4);
                            }
                        }
                    } else {
                        allArrived = 0;
                        if (this.sceneTriggers[this.currentRow][14] == 0) {
                            moveSprite(e, (this.scriptPaths[i2][this.scriptPathPos[i2]] * 8) + 4, (this.scriptPaths[i2][this.scriptPathPos[i2] + 1] * 8) + 4);
                        } else {
                            e.moveTowards((this.scriptPaths[i2][this.scriptPathPos[i2]] * 8) + 4, (this.scriptPaths[i2][this.scriptPathPos[i2] + 1] * 8) + 4);
                        }
                    }
                    i2++;
                }
                if (this.sceneTriggers[this.currentRow][7] == 2) {
                    centerCameraOn(this.currentHero.posX, this.currentHero.posY);
                }
                if (allArrived != 0) {
                    endAction();
                }
            } else if (this.sceneTriggers[this.currentRow][6] == 2) {
                // Kind 2 moves the card by cardScrollBoost minus 2 each tick. It finishes once the
                // card's last line passes cardWindowTop, and is clamped so it never sinks below
                // screenHeight - cardWindowTop.
                this.cardTop += -2 + this.cardScrollBoost;
                if (this.cardTop < this.cardWindowTop - (this.card.lineCount * this.textLineHeight)) {
                    changeState(stateWorld);
                } else if (this.cardTop > this.screenHeight - this.cardWindowTop) {
                    this.cardTop = this.screenHeight - this.cardWindowTop;
                }
            } else if (this.sceneTriggers[this.currentRow][6] == 3 || this.sceneTriggers[this.currentRow][6] == 4) {
                // Kinds 3 and 4 walk the hero to (actionIndex, attackPower) and end there, with
                // the camera following when column 7 is 2.
                if (this.currentHero.posX == this.actionIndex && this.currentHero.posY == this.attackPower) {
                    endAction();
                } else {
                    this.currentHero.moveTowards(this.actionIndex, this.attackPower);
                    if (this.sceneTriggers[this.currentRow][7] == 2) {
                        centerCameraOn(this.currentHero.posX, this.currentHero.posY);
                    }
                }
            } else if (this.sceneTriggers[this.currentRow][6] == 5) {
                // Kind 5 ends either after sceneWaitTicks ticks, or, when sceneWaitTicks is 0,
                // after the hero's sprite finishes.
                if (this.sceneWaitTicks == 0) {
                    if (this.currentHero.sprite.finished) {
                        endAction();
                    }
                } else {
                    this.sceneWaitTicks--;
                    if (this.sceneWaitTicks == 0) {
                        endAction();
                    }
                }
            } else if (this.sceneTriggers[this.currentRow][6] == 10) {
                // Kind 10 with column 12 set waits until actionStep passes 15: from 0 that takes 8
                // ticks of +2. After that the message is shown on every tick until the step
                // changes.
                if (this.sceneTriggers[this.currentRow][12] != -1) {
                    this.actionStep += 2;
                    if (this.actionStep > 15) {
                        showMessage(this.dialogTexts[this.sceneTriggers[this.currentRow][10]], 0, 0, false);
                    }
                } else {
                    this.actionStep = 0;
                    showMessage(this.dialogTexts[this.sceneTriggers[this.currentRow][10]], 0, 0, false);
                }
            }
        } else {
            startAction();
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


  /*
   * Turns touches and key presses on a MIDP Canvas into the game's key-driven input. pointerPressed
   * hit-tests a tap against rectangles for the current screen, taken either from the menuData
   * table for gameState and touchLayer or from fixed layouts. It then replays the tap as key codes
   * through dispatchKey, often several times, to walk a cursor to the tapped row. dispatchKey stores
   * pointer-made keys in touchKey, so pointerReleased can call keyReleased for the last one and
   * reset touchKey to 100. Every key goes either to a pending message or to the handler chosen by
   * gameState.
   */
  /**
   * Keeps screen, menu and battle state in plain fields shared by the handlers below; gameState
   * picks both the key handler and the touch layout.
   */


  protected void pointerPressed(int x, int y) {
    // Touch input works only on a 240-pixel-wide screen, when the game is not over and the touch
    // table is loaded; otherwise soundOn is cleared, and pointerReleased then does nothing.
    if (screenWidth == 240 && XConnection.gameOver == false && menuData != null) {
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
      if (gameState == stateMainMenu && hintFlag) {
        helpPanels[2] = new TextPanel("【游戏操作】/在漫游状态下:/方向键:/四个方向移动主角/确认键：/触发对话，调查物品/左软键：/调出系统菜单。",
            font, 138, 0);
      }
      pointerX = x;
      pointerY = y;
      // Taps count only when no pointer-made key is still held, since 100 is the idle marker.
      if (touchKey == 100) {
        updateScrollLimit();
        // While pendingMessage is not the "" literal reference, any tap becomes key 53, which
        // dispatchKey passes to onKeyAdvance.
        if (pendingMessage != "") {
          touchKey = KEY_NUM5;
          dispatchKey(touchKey, true);
        } else {
          int i;
          // Scans the tap boxes of the current screen and layer, and the first hit wins; entries
          // of any other length are skipped.
          for (i = 0; i < (menuData[gameState][touchLayer].length); i++) {
            // 虚拟键盘命令模块
            if (menuData[gameState][touchLayer][i].length == 5 &&
                inRect(x, y,
                    menuData[gameState][touchLayer][i][0],
                    menuData[gameState][touchLayer][i][1],
                    menuData[gameState][touchLayer][i][2],
                    menuData[gameState][touchLayer][i][3])) {
              touchCommand = menuData[gameState][touchLayer][i][4];
              // Command 110 marks a list row, so the existing key handlers move the cursor by
              // repeated steps to row i instead of taking a single key. With selectedSlot 1 and a
              // tap on row 4 in state 1, key 56 is sent three times; a tap on the current row sends
              // 53.
              if (touchCommand == 110) {
                if (gameState == stateSaveSlots) {
                  if (selectedSlot == i) {
                    dispatchKey(KEY_NUM5, true);
                  } else if (selectedSlot < i) {
                    for (int j = i - selectedSlot; j > 0; --j) {
                      dispatchKey(KEY_NUM8, true);
                    }
                  } else {
                    for (int j2 = selectedSlot - i; j2 > 0; --j2) {
                      dispatchKey(KEY_NUM2, true);
                    }
                  }
                } else if (gameState == stateAbout) {
                  if (touchLayer == 1) {
                    if (photoIndex < i) {
                      for (int k = i - photoIndex; k > 0; --k) {
                        dispatchKey(KEY_NUM8, true);
                      }
                    } else if (photoIndex > i) {
                      for (int k = photoIndex - i; k > 0; --k) {
                        dispatchKey(KEY_NUM2, true);
                      }
                    }
                  }
                } else if (gameState == stateHelp) {
                  if (infoTab < i) {
                    for (int l = i - infoTab; l > 0; --l) {
                      dispatchKey(KEY_NUM6, true);
                    }
                  } else if (infoTab > i) {
                    for (int l2 = infoTab - i; l2 > 0; --l2) {
                      dispatchKey(KEY_NUM4, true);
                    }
                  }
                } else if (gameState == stateGameMenu) {
                  if (touchLayer == 5) {
                    if (systemRow < i) {
                      for (int k = i - systemRow; k > 0; --k) {
                        dispatchKey(KEY_NUM8, true);
                      }
                    } else if (systemRow > i) {
                      for (int k = systemRow - i; k > 0; --k) {
                        dispatchKey(KEY_NUM2, true);
                      }
                    } else {
                      dispatchKey(KEY_NUM5, true);
                    }
                  }
                }
                return;
              } else {

                // Any other command indexes XConnection.keyCodes for the one key to send, and no
                // other hit test runs.
                touchKey = XConnection.keyCodes[touchCommand];
                dispatchKey(touchKey, true);
                return;
              }

            }
          }
          // In state 7, two small boxes left of and at the bottom centre send 56 and 53; each
          // applies only while cancelFlag or not fastMode allows it.
          if (gameState == stateWorld) {
            if (cancelFlag &&
                inRect(x, y, screenWidth / 2 - 30, screenHeight - 24, 29, 20)) {
              dispatchKey(KEY_NUM8, true);
              return;
            }
            if (!fastMode &&
                inRect(x, y, screenWidth / 2 - 15, screenHeight - 24, 29, 20)) {
              dispatchKey(KEY_NUM5, true);
              return;
            }
            // A tap on a living partner that has a target, tested against its current frame box
            // shifted by the camera, sends 53.
            if (heroes[0].target != null && !heroes[0].target.dead
                && heroes[0].target.hasTarget &&
                inRect(x, y,
                    heroes[0].target.posX + cameraShiftX +
                        walkBoxX[heroes[0].target.charIndex][heroes[0].target.sprite.currentFrame],
                    heroes[0].target.posY + cameraShiftY +
                        walkBoxY[heroes[0].target.charIndex][heroes[0].target.sprite.currentFrame],
                    walkBoxWidth[heroes[0].target.charIndex][heroes[0].target.sprite.currentFrame],
                    walkBoxHeight[heroes[0].target.charIndex][heroes[0].target.sprite.currentFrame])) {
              dispatchKey(KEY_NUM5, true);
            } else {
              pointerX = x;
              pointerY = y;

              // Otherwise the tap is turned into world coordinates by removing the camera shift
              // and compared with the hero, and the larger axis picks the direction. For example,
              // with posX 100, cameraShiftX -20 and x 100, dx is 20. If that beats dy, key 54 is
              // sent. Gaps of 8 pixels or less send nothing.
              if (Math.abs(
                  pointerX - cameraShiftX - heroes[0].posX) > Math.abs(
                      pointerY - cameraShiftY - heroes[0].posY)) {
                if (heroes[0].posX < pointerX - cameraShiftX
                    && pointerX - cameraShiftX - heroes[0].posX > 8) {
                  dispatchKey(KEY_NUM6, true);
                } else if (heroes[0].posX > pointerX - cameraShiftX
                    && heroes[0].posX - (pointerX - cameraShiftX) > 8) {
                  dispatchKey(KEY_NUM4, true);
                }
              } else {
                if (heroes[0].posY > pointerY - cameraShiftY && heroes[0].posY
                    - (pointerY - cameraShiftY) > 8) {
                  dispatchKey(KEY_NUM2, true);
                } else if (pointerY - cameraShiftY > heroes[0].posY
                    && (pointerY - cameraShiftY) - heroes[0].posY > 8) {
                  dispatchKey(KEY_NUM8, true);
                }
              }
            }
          } else if (gameState == stateBattle) {

            // Picking one of the player's own fighters, with a hit box around the name label: x
            // runs from screenX minus nameOffsetX minus 10, with width nameOffsetX*2+20 and height
            // offsetY.
            if (pickingItemTarget) {
              if (!fightItemUsed && !finishing) {
                for (i = 0; i < playerCount; i++)
                  if (itemTable[fightItemId][0] == 5 || fighters[i].hp > 0) {
                    if (inRect(x, y,
                        fighters[i].screenX - fighters[i].nameOffsetX - 10,
                        fighters[i].screenY - fighters[i].offsetY,
                        (fighters[i].nameOffsetX * 2 + 20),
                        fighters[i].offsetY)) {
                      // The first tap only selects the fighter, and a second tap on the same one
                      // confirms with 53.
                      if ((itemTarget) == i) {
                        dispatchKey(KEY_NUM5, true);
                      } else {
                        itemTarget = i;
                      }

                    }

                  }

              }
            } else if (pickingEnemy) {
              // Enemy targets run from playerCount to the end of fighters, using the same
              // select-then-confirm rule with attackTarget.
              for (i = (playerCount); i < (fighters.length); i++) {
                if (fighters[i].hp > 0) {
                  if (inRect(x, y,
                      fighters[i].screenX - fighters[i].nameOffsetX - 10,
                      fighters[i].screenY - fighters[i].offsetY,
                      (fighters[i].nameOffsetX * 2 + 20),
                      fighters[i].offsetY)) {
                    if (attackTarget == i) {
                      dispatchKey(KEY_NUM5, true);
                    } else {
                      attackTarget = i;
                    }
                  }
                }
              }
            } else {
              if (pickingSkill) {
                rowHeight = 20;
                panelWidth = 110;
                panelX = (screenWidth - panelWidth) >> 1;

                // The card panel is 110 wide, with 20 per row plus 37 for borders and buttons, and
                // is centred. With 3 cards it is 97 high and panelX is (240-110)>>1 = 65.
                panelHeight = cardCounts[fighters[activeFighter].charIndex] * rowHeight +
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
                  } else if (select >= cardCounts[fighters[activeFighter].charIndex]) {
                    select = cardCounts[fighters[activeFighter].charIndex] - 1;
                  }
                  if (cursorRow < select) {
                    for (int j = select - cursorRow; j > 0; --j) {
                      dispatchKey(KEY_NUM8, true);
                    }
                  } else if (cursorRow > select) {
                    for (int j2 = cursorRow - select; j2 > 0; --j2) {
                      dispatchKey(KEY_NUM2, true);
                    }
                  } else {
                    dispatchKey(KEY_NUM5, true);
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
                panelHeight = (commandNames.length) * rowHeight;
                panelY = (screenHeight - panelHeight) >> 1;

                if (inRect(x, y, panelX + 5, panelY,
                    panelWidth - 10, panelHeight)) {
                  if ((y - panelY) % rowHeight <= 15) {
                    int select = (y - panelY) / rowHeight;
                    if (select < 0) {
                      select = 0;
                    } else if (select >= (commandNames.length)) {
                      select = (commandNames.length) - 1;
                    }
                    if (commandRow < select) {
                      for (int j = select - commandRow; j > 0; --j) {
                        dispatchKey(KEY_NUM8, true);
                      }
                    } else if (commandRow > select) {
                      for (int j2 = commandRow - select; j2 > 0; --j2) {
                        dispatchKey(KEY_NUM2, true);
                      }
                    } else {
                      dispatchKey(KEY_NUM5, true);
                    }
                  }
                }
              }
            }
          } else if (gameState == stateFightItems) {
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
                // moveCursorTo with its item, while the current cell confirms with 53.
                if (cell < dataGrid[0].length) {
                  if (gridCursor == cell) {
                    dispatchKey(KEY_NUM5, true);
                  } else {
                    gridCursor = cell;
                    moveCursorTo(dataGrid[0][gridCursor], 150);
                  }
                }
              } else {
                // With no grid data, a tap inside still calls confirmItem with -1.
                moveCursorTo(-1, 150);
              }
            }
          } else if (gameState == stateItems) {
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
                  if (gridCursor == cell) {
                    dispatchKey(KEY_NUM5, true);
                  } else {
                    gridCursor = cell;
                    moveCursorTo(filteredList[0][gridCursor], 150);
                  }
                }
              }
            }
          } else if (gameState == stateDialog) {
            // subState 4 shows three 40-pixel buttons every 58 pixels from x 40, and the gaps are
            // ignored. x 110 gives 70, 70%58 = 12, so button 1 is chosen, and tradeMode is stepped
            // to it with 54 and 52.
            if (dialogVariant == 4) {
              if (exitFlag) {
                dispatchKey(KEY_NUM5, true);
              } else if (inRect(x, y, 40, 298, 160, 20) &&
                  (x - 40) % 58 < 40) {
                final int column = 3;
                int select = (x - 40) / 58;
                if (select < 0) {
                  select = 0;
                } else if (select >= column) {
                  select = column - 1;
                }
                if (tradeMode < select) {
                  for (i = select - tradeMode; i > 0; --i) {
                    dispatchKey(KEY_NUM6, true);
                  }
                } else if (tradeMode > select) {
                  for (i = tradeMode - select; i > 0; --i) {
                    dispatchKey(KEY_NUM4, true);
                  }
                } else {
                  dispatchKey(KEY_NUM5, true);
                }
              }
            } else if (dialogVariant == 100) {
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
                if (tradeMode < select) {
                  for (i = select - tradeMode; i > 0; --i) {
                    dispatchKey(KEY_NUM6, true);
                  }
                } else if (tradeMode > select) {
                  for (i = tradeMode - select; i > 0; --i) {
                    dispatchKey(KEY_NUM4, true);
                  }
                } else {
                  dispatchKey(KEY_NUM5, true);
                }
              }
            } else {
              // In any other subState, any tap confirms.
              dispatchKey(KEY_NUM5, true);
            }
          } else if (gameState == stateGameMenu) {
            // Six 28-pixel tabs; a tap steps menuTab with 54 and 52 and never confirms.
            if (inRect(x, y, 36, 54, 169, 22)) {
              int select = (x - 36) / 28;
              if (select < 0) {
                select = 0;
              } else if (select >= 6) {
                select = 5;
              }
              if (menuTab < select) {
                for (i = select - menuTab; i > 0; --i) {
                  dispatchKey(KEY_NUM6, true);
                }
              } else if (menuTab > select) {
                for (i = menuTab - select; i > 0; --i) {
                  dispatchKey(KEY_NUM4, true);
                }
              }
            } else if (menuTab == 2) {
              // Tab 2 lists 4 visible 16-pixel rows offset by firstVisible; a tap moves skillRow
              // only and never confirms.
              if (inRect(x, y, 106, 89, 90, 65)) {
                int i1 = (y - 89) / 16;
                if (i1 < 0) {
                  i1 = 0;
                } else if (i1 >= 4) {
                  i1 = 3;
                }
                i1 += firstVisible;
                if (skillRow < i1) {
                  for (i = i1 - skillRow; i > 0; --i) {
                    dispatchKey(KEY_NUM8, true);
                  }
                } else if (skillRow > i1) {
                  for (i = skillRow - i1; i > 0; --i) {
                    dispatchKey(KEY_NUM2, true);
                  }
                }
              }
            } else if (menuTab == 3) {
              if (pickingItemUser) {
                if (inRect(x, y, 95, 129, 58, 36)) {
                  // The top half of the box picks option 0 and the bottom half picks option 1. Key
                  // 53 goes out before itemUser changes, so it fires only when the tapped option
                  // was already the current one.
                  if (y < 147) {
                    if (itemUser == 0) {
                      dispatchKey(KEY_NUM5, true);
                    }
                    itemUser = 0;
                  } else {
                    if (itemUser != 0) {
                      dispatchKey(KEY_NUM5, true);
                    }
                    itemUser = companionId;
                  }
                } else if (inRect(x, y, 86, 175, 31, 21)) {
                  dispatchKey(XConnection.keyCodes[0], true);
                } else if (inRect(x, y, 127, 175, 31, 21)) {
                  dispatchKey(XConnection.keyCodes[1], true);
                }
              } else {
                // Otherwise the tab shows a column of 8 visible 17-pixel rows offset by
                // firstVisible, with bagRow as the cursor.
                if (inRect(x, y, 40, 102, 16, 135)) {
                  final int select_y = (y - 102) / 17;
                  int i1 = select_y;
                  if (i1 < 0) {
                    i1 = 0;
                  } else if (i1 >= 8) {
                    i1 = 7;
                  }
                  i1 += firstVisible;
                  if (bagRow < i1) {
                    for (i = i1 - bagRow; i > 0; --i) {
                      dispatchKey(KEY_NUM8, true);
                    }
                  } else if (bagRow > i1) {
                    for (i = bagRow - i1; i > 0; --i) {
                      dispatchKey(KEY_NUM2, true);
                    }
                  } else {
                    dispatchKey(KEY_NUM5, true);
                  }
                }
              }
            }
          }
        }
      }
    } else {
      // Clearing soundOn turns off pointerReleased and lets hardware keys through dispatchKey even
      // while touchKey is not 100.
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
    touchLayer = 0;
    // Releases only the last key sent for the tap; keys sent earlier in a repeated cursor walk get
    // no release here.
    if (touchKey != 100) {
      keyReleased(touchKey);
      touchKey = 100;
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
    // Hardware keys pass false, so they never set touchKey.
    dispatchKey(key, false);
    updateScrollLimit();

  }


  void dispatchKey(int keyCode, boolean bCheckSound) {
    // Key 42 sets frameMillis to 1000, and key 35 restores afterDialogDelay.
    if (keyCode == KEY_STAR) {
      frameMillis = 1000;
    }
    if (keyCode == KEY_POUND) {
      frameMillis = afterDialogDelay;
    }
    // Keys made from touches pass true and become the key that pointerReleased will release.
    if (bCheckSound) {
      touchKey = keyCode;
    }
    // While touch input is on and a touch key is held, hardware keys are ignored.
    if (XConnection.soundOn && touchKey != 100 && bCheckSound == false) {
      return;
    }
    // Keeps the last accepted key in lastPressedKey, even while paused or busy.
    lastPressedKey = keyCode;
    // While paused, only key -7 is acted on, and only to unpause.
    if (gamePaused) {
      if (keyCode == XConnection.keySoftRight) {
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
          case stateMainMenu:
            onKeyBoot(keyCode);
            break;
          case stateSaveSlots:
            onKeySaveSlots(keyCode);
            break;

          case stateOptions:
            onKeyVolume(keyCode);
            break;
          case stateAbout:
          case stateHelp:
            onKeyCycle(keyCode);
            break;
          case stateChapters:
            gameMain.handleKey(keyCode);
            break;
          case stateWorld:
            onGameKey(keyCode);
            break;
          case stateGameMenu:
            onKeyGameMenu(keyCode);
            break;
          case stateDialog:
            onKeyScreen(keyCode);
            break;
          case stateBattle:
            onKeyFight(keyCode);
            break;
          case stateItems:
            onKeyList(keyCode);
            break;
          case stateFightItems:
            onKeyFightItems(keyCode);
            break;
          case stateGameOver:
          case stateEnding:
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
      case KEY_NUM0:
      case KEY_NUM5:
      case KEY_NUM8:
      case XConnection.keyDown:
      case XConnection.keySoftRight:
      case XConnection.keyFire:
        if (layoutMode == 0) {
          // Acts only while the panel is settled with textScrollTargetY equal to textScrollY, which
          // the scroll step below breaks.
          if (messageSlideY == 0 && messageBounce == 0 && listShown && textScrollTargetY == textScrollY) {
            messageTopLine++;
            // A panel advances when messageTopLine+1 reaches its line count. With lineCount 5, the
            // first three presses scroll and the fourth moves on.
            if (messageTopLine + 2 - 1 >= messagePages[messagePage].lineCount) {
              messagePage++;
              // Past the last panel, messagePage stays on the last valid entry while dirty is set
              // and listShown is cleared.
              if (messagePage >= messagePages.length) {

                messagePage--;
                dirty = true;
                listShown = false;
              } else {
                messageTopLine = 0;
                textScrollY = 6;
                textScrollTargetY = 6;
              }
            } else {
              // Moves the text by textLineHeight, and further presses wait until textScrollTargetY
              // matches textScrollY again.
              textScrollTargetY -= 1 * textLineHeight;
            }

          }
        } else {
          // In the other layout, a press once the bar is full clears barGrowing.
          if (messageBoxHeight == messageBoxTargetHeight) {
            barGrowing = false;
          }
        }
        break;
    }

  }


  void onKeyBoot(int key) {
    if (bootFlag) {
      // Keys are ignored while the menu still moves, because menuSlideY equals menuRestY only when
      // it has settled.
      if (menuSlideY != menuRestY) {
        return;
      }
      // Entry 18 sets clearScreen first and waits for one more key: -6 sets musicVolume to 0 and
      // stops running, and any other key cancels.
      if (clearScreen) {
        if (key == XConnection.keySoftLeft) {
          musicVolume = 0;
          running = false;
        } else {
          clearScreen = false;
        }
        return;
      }

      switch (key) {
        case XConnection.keySoftLeft:
        case XConnection.keyFire:
        case KEY_NUM5:
          // Each entry id opens a mode, and most of them store gameState in backState as the state
          // to return to.
          switch (mainMenuEntries[mainMenuIndex]) {
            case 11:
              loadTicks = 0;
              firstRun = true;
              fastMode = false;
              redraw = false;
              tipPanel = null;
              // Each use shows the next text of GameTextTable.tipTexts, wrapping to 0 after the
              // last one.
              tipPanel = new TextPanel(
                  GameTextTable.tipTexts[tipIndex],
                  font,
                  screenWidth - 4,
                  0);
              tipIndex++;
              if (tipIndex >= GameTextTable.tipTexts.length) {
                tipIndex = 0;
              }
              changeState(stateLoading);
              break;
            case 12:
              selectedSlot = 0;
              loadTicks = 0;
              firstRun = false;
              fastMode = false;
              backState = gameState;
              changeState(stateSaveSlots);
              break;
            case 13:
              backState = gameState;
              // Passes the musicVolume value chosen on the hint screen, 50 or 0, into lastKey.
              lastKey = musicVolume;
              changeState(stateOptions);
              break;
            case 14:
              infoTab = 0;
              repeatDelay = 500;
              backState = gameState;
              changeState(stateHelp);
              break;
            case 15:
              backState = gameState;
              gameMain.selectedIndex = 0;
              changeState(stateChapters);

              break;
            case 17:
              infoTab = 0;
              repeatDelay = 500;
              backState = gameState;
              changeState(stateAbout);
              break;
            case 18:
              clearScreen = true;
              break;
          }
          break;
        case XConnection.keyDown:
        case KEY_NUM8:
          // Moving offsets menuSlideY by menuEntryPitch and wraps mainMenuIndex around the menu.
          // bounceOffset takes the sign of the move.
          menuSlideY = menuRestY + menuEntryPitch;
          mainMenuIndex = (mainMenuIndex + 1 >= mainMenuEntries.length ? 0 : mainMenuIndex + 1);
          bounceOffset = 2;
          break;
        case XConnection.keyUp:
        case KEY_NUM2:
          menuSlideY = menuRestY - menuEntryPitch;
          mainMenuIndex = (mainMenuIndex - 1 < 0 ? mainMenuEntries.length - 1 : mainMenuIndex - 1);
          bounceOffset = -2;
          break;
      }
    } else if (hintFlag) {
      if (key == XConnection.keySoftLeft) {
        bootFlag = true;
        musicVolume = 50;
        changeState(gameState);
      } else if (key == XConnection.keySoftRight) {
        bootFlag = true;
        musicVolume = 0;
        changeState(gameState);
      }
    } else if (inGame && bootFlag == false) {
      if (key == XConnection.keyFire || key == KEY_NUM5) {
        changeState(gameState);
      }
    }
  }


  /*
   * Handles the key input and the save routine for one game canvas. saveGame packs the current
   * level, a timestamp, gold, hero attributes and positions, inventory, progress flags, table
   * columns, action lists and actors into one int array. It writes that array as the record for the
   * selected slot and then refreshes the slot's title and time text. Each on* handler serves one
   * screen: slot selection, item and hero browsing, the main play screen, dialog paging, the item
   * list or the command list. The handlers share cursor fields such as selectedSlot, infoTab,
   * photoIndex and gridCursor, and most of them return to backState on key code -7. Guards such as
   * animating, delayTicks, dialogSlideX and fastMode swallow keys while an animation, a delay or a
   * scripted scene is running.
   */
  /**
   * Being a Canvas and a Runnable, the class is both drawn by the display and run on a thread, so
   * the fields below are shared by the key handlers and by the drawing and ticking code.
   */


    /**
     * 保存进度到当前选中的存档位，并刷新该存档位的标题和时间文字
     */
    void saveGame() {

        // Counts the sections written so far. It is printed if an exception aborts the save, so
        // the log shows which section failed.
        int errStep = 0;
        try {
            // A scratch buffer of 1000 ints; only its first writePos entries are copied into
            // saveData.
            int[] into = new int[1000];
            // Index 0 is left free for the total length, which is written last.
            into[1] = currentLevel;
            errStep++;//1
            long date = System.currentTimeMillis();
            lastDate.setTime(date);
            calendar.setTime(lastDate);
            into[2] = calendar.get((Calendar.YEAR)) % 100; //后两位
            into[3] = calendar.get((Calendar.MONTH)) + 1; //月份从0开始
            into[4] = calendar.get((Calendar.DATE));
            into[5] = calendar.get((Calendar.HOUR_OF_DAY));
            into[6] = calendar.get((Calendar.MINUTE));
            into[7] = calendar.get((Calendar.SECOND));

            errStep++;//2
            into[8] = gold;
            // Attribute values use fixed slots: columns 0 and 1 of each hero go to 9..14, and
            // column 2 goes to 19, 24 and 25.
            into[9] = heroWeapons[0][0];
            into[10] = heroWeapons[0][1];
            into[19] = heroWeapons[0][2];
            into[11] = heroWeapons[1][0];
            into[12] = heroWeapons[1][1];
            into[24] = heroWeapons[1][2];
            into[13] = heroWeapons[2][0];
            into[14] = heroWeapons[2][1];
            into[25] = heroWeapons[2][2];

            // Equipment indexes go to 15..17, card counts to 20..22 and companionId to 23.
            into[15] = heroArmor[0];
            into[16] = heroArmor[1];
            into[17] = heroArmor[2];
            into[20] = cardCounts[0];
            into[21] = cardCounts[1];
            into[22] = cardCounts[2];
            into[23] = companionId;

            // The variable part starts after index 26. Every write pre-increments the index, so
            // the first value lands at index 27.
            int writePos = 26;
            // Writes four values per hero: the tile coordinates (position divided by 8 with the
            // remainder dropped), the facing and the level. For example, posX 130 is stored as 16.
            for (int u = 0; u < 3; u++) {
                into[++writePos] = heroes[u].posX / 8;
                into[++writePos] = heroes[u].posY / 8;
                into[++writePos] = heroes[u].facingDir;
                into[++writePos] = heroes[u].level;
            }
            // A second pass adds three more values per hero, so the heroes fill indexes 27 through
            // 47.
            for (int u = 0; u < 3; u++) {
                into[++writePos] = heroes[u].hp;
                into[++writePos] = heroes[u].mp;
                into[++writePos] = heroes[u].exp;
            }

            errStep++;//3
            // The inventory is length-prefixed: 0 when absent, otherwise n followed by all n ids
            // and then all n counts. A reader must use the prefix to find where the next section
            // starts.
            if (bagItems == null) {
                into[++writePos] = 0;
            } else {
                into[++writePos] = bagItems[0].length;
                for (int u = 0; u < 2; u++) {
                    for (int k = 0; k < bagItems[0].length; k++) {
                        into[++writePos] = bagItems[u][k];
                    }
                }
            }

            errStep++;//4
            // questLog is saved with the same length-prefixed, two-row layout as the inventory.
            if (questLog == null) {
                into[++writePos] = 0;
            } else {
                into[++writePos] = questLog[0].length;
                for (int u = 0; u < 2; u++) {
                    for (int k = 0; k < questLog[0].length; k++) {
                        into[++writePos] = questLog[u][k];
                    }
                }
            }

            errStep++;//5
            // Only rows that have a column 5 write it, so the number of values depends on the
            // shape of the table as well as its length.
            for (int u = 0; u < sceneTriggers.length; u++) {
                if (sceneTriggers[u].length > 5) {
                    into[++writePos] = sceneTriggers[u][5];
                }
            }

            errStep++;//6
            for (int u = 0; u < groupTable.length; u++) {
                into[++writePos] = groupTable[u][1];
            }

            errStep++;//7
            // Each action list is written as its length followed by its entries; a null list
            // writes only 0.
            for (int u = 0; u < actionLists.length; u++) {
                if (actionLists[u] == null) {
                    into[++writePos] = 0;
                } else {
                    into[++writePos] = actionLists[u].length;
                    for (int k = 0; k < actionLists[u].length; k++) {
                        into[++writePos] = actionLists[u][k];
                    }
                }
            }

            errStep = 9;//9
            // The last two actors are not saved, and each other actor takes seven ints. The two
            // booleans are inverted on write: reverse and dead are stored as 0 when true and 1
            // when false.
            for (int u = 0; u < actors.length - 2; u++) {
                into[++writePos] = actors[u].hp;
                into[++writePos] = actors[u].posX / 8;
                into[++writePos] = actors[u].posY / 8;
                into[++writePos] = actors[u].dir;
                into[++writePos] = actors[u].pathIndex;
                if (actors[u].reverse) {
                    into[++writePos] = 0;
                } else {
                    into[++writePos] = 1;
                }
                if (actors[u].dead) {
                    into[++writePos] = 0;
                } else {
                    into[++writePos] = 1;
                }
            }

            errStep++;//10
            // Index 0 receives the total length, counting that slot itself. For example, if the
            // last write went to index 100, writePos becomes 101 and saveData holds indexes
            // 0..100.
            into[0] = ++writePos;
            saveData = new int[writePos];
            for (int k = 0; k < writePos; k++) {
                saveData[k] = into[k];
            }
            into = null;
            // The record name is the fixed prefix followed by the slot number 0..2.
            XConnection.writeRecord(XConnection.intsToBytes(saveData), "ciLing_" + selectedSlot);
            errStep++;//11
            // Storing a non-zero length here marks the slot as used for the load branch of
            // onKeySaveSlots.
            savedSlots[selectedSlot] = saveData[0];
            // The title joins the slot number counted from 1 with the case text chosen by the
            // saved level.
            saveSlotTexts[selectedSlot][0] = "回忆" + (selectedSlot + 1) + ":" + GameTextTable.chapterNames[saveData[1]];
            // Each time field is printed as two digits using /10 and %10. For example, hour 9 and
            // minute 5 appear as 09-05.
            saveSlotTexts[selectedSlot][1] = (saveData[2] / 10) + "" + (saveData[2] % 10) + "-" + (saveData[3] / 10) + ""
                    + (saveData[3] % 10) + "-" + (saveData[4] / 10) + "" + (saveData[4] % 10) + "-" + (saveData[5] / 10)
                    + "" + (saveData[5] % 10) + "-" + (saveData[6] / 10) + "" + (saveData[6] % 10) + "-" + (saveData[7] / 10)
                    + "" + (saveData[7] % 10);
            // saveData only carries the values into the record and the labels, so it is dropped
            // once both are written.
            saveData = null;
        } catch (Exception e) {
            // A failure is only logged with the section counter and is not rethrown, so callers
            // cannot tell that a save failed.
            System.out.println("writeRmsValueErro=" + errStep);
        }
    }


    /**
     * Key code -7 returns to backState, and the pairs -4/KEY_NUM6 and -3/KEY_NUM4 set volumeStep to
     * 5 or -5; all other keys are ignored.
     */
    void onKeyVolume(int keyCode) {
        switch (keyCode) {
            case XConnection.keySoftRight:
                changeState(backState);
                return;
            case XConnection.keyRight:
            case KEY_NUM6:
                volumeStep = 5;
                return;
            case XConnection.keyLeft:
            case KEY_NUM4:
                volumeStep = -5;
                return;
        }
    }


    /**
     * On the slot screen, the vertical pairs cycle selectedSlot over slots 0..2, and confirm loads
     * the slot when backState is 0 or saves into it otherwise.
     */
    void onKeySaveSlots(int keyCode) {
        // Keys are ignored while the save animation started below is running.
        if (animating) {
            return;
        }
        switch (keyCode) {
            case XConnection.keySoftLeft:
            case XConnection.keyFire:
            case KEY_NUM5:
                if (backState == stateMainMenu) {
                    // An empty slot has length 0 and cannot be loaded, so confirm does nothing.
                    if (savedSlots[selectedSlot] == 0) {
                        break;
                    }
                    firstRun = false;
                    tipPanel = null;
                    // The banner text steps through elseTexts in order and wraps to the first
                    // entry after the last, so each load shows the next entry.
                    tipPanel = new TextPanel(GameTextTable.tipTexts[tipIndex], font,
                            screenWidth - 4, 0);
                    ++tipIndex;
                    if (tipIndex >= GameTextTable.tipTexts.length) {
                        tipIndex = 0;
                    }
                    redraw = true;
                    fastMode = false;
                    changeState(stateLoading);
                    break;
                }
                // Outside backState 0, confirm saves into selectedSlot and starts the animation at
                // frame 0.
                saveGame();
                animating = true;
                confirmFrame = 0;
                break;
            case XConnection.keyDown:
            case KEY_NUM8:
                // Wraps 2 to 0; the opposite pair wraps 0 to 2.
                ++selectedSlot;
                if (selectedSlot >= 3) {
                    selectedSlot = 0;
                }
                break;
            case XConnection.keyUp:
            case KEY_NUM2:
                --selectedSlot;
                if (selectedSlot < 0) {
                    selectedSlot = 2;
                }
                break;
            case XConnection.keySoftRight:
                changeState(backState);
                break;
            default:
                break;
        }
    }


    /**
     * Cycles infoTab over helpTabFrames with wrap-around in both directions and resets repeatDelay
     * to 500 after each step. The vertical pairs only set scrollTextStep to -4 or 4.
     */
    void onKeyLeftRight(int keyCode) {
        switch (keyCode) {
            case XConnection.keySoftRight:
                changeState(backState);
                break;
            case XConnection.keyDown:
            case KEY_NUM8:
                scrollTextStep = -4;
                break;
            case XConnection.keyUp:
            case KEY_NUM2:
                scrollTextStep = 4;
                break;
            case XConnection.keyLeft:
            case KEY_NUM4:
                --infoTab;
                if (infoTab < 0) {
                    infoTab = helpTabFrames.length - 1;
                }
                repeatDelay = 500;
                break;
            case XConnection.keyRight:
            case KEY_NUM6:
                ++infoTab;
                if (infoTab >= helpTabFrames.length) {
                    infoTab = 0;
                }
                repeatDelay = 500;
                break;
            default:
                break;
        }
    }


    /**
     * Works like onKeyLeftRight, except that outside gameState 4 the list is aboutTabFrames. Once
     * infoTab is non-zero there, the vertical pairs move photoIndex instead of setting
     * scrollTextStep.
     */
    void onKeyCycle(int keyCode) {
        switch (keyCode) {
            case XConnection.keySoftLeft:
            case XConnection.keyFire:
            case KEY_NUM5:
                break;
            case XConnection.keySoftRight:
                changeState(backState);
                break;
            case XConnection.keyDown:
            case KEY_NUM8:
                // photoIndex is clamped at both ends. For example, with 3 photos it stops at 2
                // instead of wrapping to 0.
                if (gameState != stateHelp && infoTab != 0) {
                    ++photoIndex;
                    if (photoIndex >= photoIds.length) {
                        photoIndex = photoIds.length - 1;
                    }
                    break;
                }
                scrollTextStep = -4;
                break;
            case XConnection.keyUp:
            case KEY_NUM2:
                if (gameState != stateHelp && infoTab != 0) {
                    --photoIndex;
                    if (photoIndex < 0) {
                        photoIndex = 0;
                    }
                    break;
                }
                scrollTextStep = 4;
                break;
            case XConnection.keyLeft:
            case KEY_NUM4:
                --infoTab;
                if (infoTab < 0) {
                    if (gameState == stateHelp) {
                        infoTab = helpTabFrames.length - 1;
                    } else {
                        infoTab = aboutTabFrames.length - 1;
                    }
                }
                repeatDelay = 500;
                // Each new entry starts from its first photo.
                photoIndex = 0;
                break;
            case XConnection.keyRight:
            case KEY_NUM6:
                ++infoTab;
                if (gameState == stateHelp) {
                    if (infoTab >= helpTabFrames.length) {
                        infoTab = 0;
                    }
                } else if (infoTab >= aboutTabFrames.length) {
                    infoTab = 0;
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
            if (sceneTriggers[currentRow][6] == 2) {
                if (cancelFlag) {
                    if (keyCode == XConnection.keySoftRight) {
                        changeState(stateWorld);
                    } else if (keyCode == XConnection.keyUp || keyCode == KEY_NUM2) {
                        cardScrollBoost = 6;
                    } else if (keyCode == XConnection.keyDown || keyCode == KEY_NUM8) {
                        cardScrollBoost = -4;
                    }
                }
                return;
            } else if (sceneTriggers[currentRow][6] != 6 && sceneTriggers[currentRow][6] != 7
                    && sceneTriggers[currentRow][6] != 8) {
                if (sceneTriggers[currentRow][6] != 9) {
                    return;
                } else if (keyCode != KEY_NUM0) {
                    return;
                }
            } else if (keyCode != XConnection.keyFire && keyCode != KEY_NUM5) {
                return;
            }
        }
        // During firstRun only -7 and the vertical pairs act, and the vertical pairs set
        // cardScrollBoost to 6 or -4.
        if (firstRun) {
            if (keyCode == XConnection.keySoftRight && canEscape) {
                exiting = true;
                changeState(stateWorld);
            }
            switch (keyCode) {
                default:
                    break;
                case XConnection.keyUp:
                case KEY_NUM2:
                    cardScrollBoost = 6;
                    break;
                case XConnection.keyDown:
                case KEY_NUM8:
                    cardScrollBoost = -4;
                    break;
                case XConnection.keySoftRight:
                    exiting = true;
                    changeState(stateWorld);
                    break;
            }
            return;
        }
        // Normal play keys are handled only when both position pairs match; otherwise the key is
        // dropped.
        if (cameraEaseX == cameraGoalX && cameraEaseY == cameraGoalY) {
            switch (keyCode) {
                default:
                    // Any key not listed below, including the arrow codes, is passed to the first
                    // hero as a direction.
                    heroes[0].setDirection(keyCode);
                    break;
                case XConnection.keySoftLeft:
                    menuTab = 0;
                    gameState = stateGameMenu;
                    break;
                case KEY_STAR:
                    break;
                case XConnection.keySoftRight:
                    // Shows the dialog text chosen by row 6 of questTable at column activeQuest.
                    int lishi = questTable[6][activeQuest];
                    showMessage(dialogTexts[lishi], 1, 17, true);
                    break;
                case KEY_NUM7:
                    // KEY_NUM7 opens menu 4 with companionId 2, but only while XConnection.dirty is
                    // set.
                    if (XConnection.dirty) {
                        companionId = 2;
                        openMenu(true, 4);
                    }
                    break;
            }
            return;
        }
    }


    /**
     * Looks up the pressed code in row 0 of questTable and, for each matching column, uses
     * questLog to decide which dialog to load. Negative codes are ignored.
     */
    void selectItem(int keyCode) {
        int number2;
        if (keyCode < 0) {
            return;
        }
        for (byte index = 0; index < questTable[0].length; ++index) {
            if (keyCode != questTable[0][index]) {
                continue;
            }
            // A column already listed with flag 0 that is not eventId loads its blocked dialog
            // from row 7. A column listed with a set flag, or equal to eventId, is skipped.
            if (questLog != null) {
                number2 = 0;
                for (int index2 = 0; index2 < questLog[0].length; ++index2) {
                    if (index != questLog[0][index2]) {
                        continue;
                    }
                    if (questLog[1][index2] != 0 || eventId == questLog[0][index2]) {
                        number2 = 1;
                    } else {
                        loadDialog(questTable[7][index]);
                        return;
                    }
                    break;
                }
                if (number2 != 0) {
                    continue;
                }
                // A column that is not listed yet opens its row 6 dialog when it has no
                // prerequisite (row 1 is -1) or its prerequisite is listed with flag 1.
                // offeredQuest then holds that column.
                for (int index2 = 0; index2 < questLog[0].length; ++index2) {
                    if (questTable[1][index] != -1
                            && (questTable[1][index] != questLog[0][index2] || questLog[1][index2] != 1)) {
                        continue;
                    }
                    loadDialog(questTable[6][index]);
                    offeredQuest = index;
                    return;
                }
                continue;
            }
            // 第一次选取：没有前置条件时新建记录表
            if (questTable[1][index] == -1) {
                // The new table lists only this column, with flag 0. The banner shows the row 5
                // text, and repeatDelay restarts at 500.
                questLog = new int[2][1];
                questLog[0][0] = index;
                loadDialog(questTable[6][index]);
                offeredQuest = 0;
                banner = new TextPanel(dialogTexts[questTable[5][index]], font, 140, 0);
                repeatDelay = 500;
                return;
            }
        }
    }


    /**
     * Finds a column whose row 2 code matches and that is listed in questLog with flag 0. It
     * then requires either no item (row 3 is -1) or the row 3 id present in bagItems. The first
     * column that passes loads its row 8 dialog and sets eventId, which selectItem later treats as
     * handled.
     */
    void onInteract(int keyCode) {
        if (questLog != null) {
            for (int index = 0; index < questTable[2].length; ++index) {
                if (keyCode != questTable[2][index]) {
                    continue;
                }
                for (int index2 = 0; index2 < questLog[0].length; ++index2) {
                    if (questLog[0][index2] != index || questLog[1][index2] != 0) {
                        continue;
                    }
                    for (int index3 = 0; index3 < (bagItems == null ? 1 : bagItems[0].length); ++index3) {
                        if (questTable[3][index] != -1 && (bagItems == null || bagItems[0][index3] != questTable[3][index])) {
                            continue;
                        }
                        loadDialog(questTable[8][index]);
                        eventId = index;
                        return;
                    }
                }
            }
        }
    }


    void onKeyScreen(int keyCode) {
        // Keys are ignored while dialogSlideX is non-zero, which covers the slide-in after a new
        // panel.
        if (dialogSlideX != 0) {
            return;
        }
        // Cursor 6 closes the screen on any key.
        if (dialogVariant == 6) {
            gameState = stateWorld;
        } else if (dialogVariant == 4) {
            switch (keyCode) {
                default:
                    break;
                case XConnection.keyRight:
                case KEY_NUM6:
                    ++tradeMode;
                    if (tradeMode > 2) {
                        tradeMode = 0;
                    }
                    break;
                case XConnection.keyLeft:
                case KEY_NUM4:
                    --tradeMode;
                    if (tradeMode < 0) {
                        tradeMode = 2;
                    }
                    break;
                case XConnection.keySoftRight:
                    // Key -7 closes the screen only when exitFlag is set or the third option
                    // (tradeMode 2) is chosen.
                    if (!exitFlag && tradeMode != 2) {
                        break;
                    }
                    gameState = stateWorld;
                    break;
                case XConnection.keyFire:
                case KEY_NUM5:
                    // Confirm on options 0 and 1 opens the target list for the first hero's item
                    // category; otherwise it closes the screen like -7.
                    if (!exitFlag && tradeMode != 2) {
                        openTargetList(heroes[0].target.level);
                        break;
                    }
                    gameState = stateWorld;
                    break;
            }
        } else if (dialogVariant == 100) {
            switch (keyCode) {
                default:
                    break;
                case XConnection.keySoftLeft:
                case XConnection.keyFire:
                case KEY_NUM5:
                    // Confirm leaves dialogVariant 100 by switching to dialogVariant 0 and setting
                    // exitFlag.
                    dialogVariant = 0;
                    exitFlag = true;
                    break;
                case XConnection.keyLeft:
                case KEY_NUM4:
                    --tradeMode;
                    if (tradeMode < 0) {
                        tradeMode = 1;
                    }
                    break;
                case XConnection.keyRight:
                case KEY_NUM6:
                    ++tradeMode;
                    if (tradeMode > 1) {
                        tradeMode = 0;
                    }
                    break;
            }
        } else {
            // Default paging reacts only to confirm, -7 and the -2/KEY_NUM8 pair, and only after
            // the scroll has settled, that is, when textScrollTargetY equals textScrollY.
            if ((keyCode != XConnection.keyFire && keyCode != KEY_NUM5 && keyCode != XConnection.keySoftRight && keyCode != XConnection.keyDown && keyCode != KEY_NUM8)
                    || textScrollTargetY != textScrollY) {
                return;
            }
            // 翻到下一页对话，全部说完后结束或进入下一步
            ++dialogTopLine;
            // A panel is finished once dialogTopLine + 1 reaches lineCount, meaning its last
            // two-line window is showing. For example, with lineCount 5 it ends at dialogTopLine 4.
            if (dialogTopLine + 2 - 1 >= headSprites[headSlot].lineCount) {
                if (++headSlot >= headSprites.length) {
                    // After the last panel, headSlot is stepped back so it stays a valid index.
                    // fastMode then ends the scene or opens the group's follow-up menu, while
                    // normal mode runs the pending event.
                    --headSlot;
                    if (fastMode) {
                        gameState = stateWorld;
                        if (sceneTriggers[currentRow][12] == -1) {
                            endAction();
                        } else {
                            openMenu(true, sceneTriggers[currentRow][12]);
                        }
                    } else {
                        runEvent(eventId);
                        gameState = stateWorld;
                    }
                } else {
                    dialogTopLine = 0;
                    // A new panel starts at its first line, offset by one screen width, with both
                    // scroll values at 6.
                    dialogSlideX = -screenWidth;
                    textScrollY = 6;
                    textScrollTargetY = 6;
                }
            } else {
                // Otherwise the scroll moves up one line height, so textScrollTargetY no longer
                // equals textScrollY and further page keys are ignored until the two match again.
                textScrollTargetY -= 1 * headHeight;
            }
        }
    }


    /**
     * With listType true, the menu uses the given encounterGroups row and four categories (attack,
     * skill, item, shop). With false it uses the fixed id 100 and adds a fifth category, flee. It
     * draws at once, and delayTicks 9 then keeps onGameKey from reacting.
     */
    void openMenu(boolean listType, int pendingEventId) {
        fixedEncounter = listType;
        if (fixedEncounter) {
            this.flashTimer = pendingEventId;
            encounterGroup = encounterGroups[this.flashTimer];
            commandNames = new String[]{"攻击", "技能", "道具", "商店"};
        } else {
            this.flashTimer = 100;
            commandNames = new String[]{"攻击", "技能", "道具", "商店", "逃跑"};
        }
        drawState(offscreenGraphics, gameState);
        delayTicks = 9;
    }


    void openTargetList(int itemIndex) {
        gameState = stateItems;
        if (tradeMode == 0) {
            // Trade mode 0 fills only row 0 and leaves row 1 null, so counts must not be read in
            // this mode.
            filteredList = new short[2][];
            filteredList[0] = itemLists[itemIndex];
        } else if (bagItems == null) {
            filteredList = null;
        } else {
            // 只列出已拥有且属于该类的物品及其数量
            int number = 0;
            // The first pass counts matches to size the arrays, and the second pass fills them in
            // bagItems order. For example, owned ids 3, 7 and 9 with row ids 9 and 3 give the list
            // 3, 9.
            for (int index = 0; index < bagItems[0].length; ++index) {
                for (int index2 = 0; index2 < itemLists[itemIndex].length; ++index2) {
                    if (bagItems[0][index] != itemLists[itemIndex][index2]) {
                        continue;
                    }
                    ++number;
                    break;
                }
            }
            if (number == 0) {
                filteredList = null;
            } else {
                filteredList = new short[2][number];
                int index = 0;
                for (int index3 = 0; index3 < bagItems[0].length; ++index3) {
                    for (int index4 = 0; index4 < itemLists[itemIndex].length; ++index4) {
                        if (bagItems[0][index3] != itemLists[itemIndex][index4]) {
                            continue;
                        }
                        filteredList[0][index] = bagItems[0][index3];
                        filteredList[1][index++] = bagItems[1][index3];
                        break;
                    }
                }
            }
        }
        this.gridCursor = 0;
        // The cursor moves to the first entry, or to -1 when nothing is listed.
        if (filteredList == null) {
            moveCursorTo(-1, 150);
        } else {
            moveCursorTo(filteredList[0][this.gridCursor], 150);
        }
    }


    void onKeyList(int keyCode) {
        switch (keyCode) {
            case XConnection.keySoftRight:
                this.gridCursor = 0;
                // The effect of -7 depends on itemsReturnState: 7 loads the first hero's next
                // dialog and sets exitFlag, 10 sets gameState to 10, and any other value only
                // resets the cursor.
                if (itemsReturnState == stateWorld) {
                    loadDialog(heroes[0].target.slot + 1);
                    exitFlag = true;
                    break;
                } else if (itemsReturnState == stateBattle) {
                    gameState = itemsReturnState;
                    break;
                } else {
                    break;
                }
            case XConnection.keySoftLeft:
            case XConnection.keyFire:
            case KEY_NUM5:
                if (filteredList != null) {
                    if (tradeMode == 0) {
                        // In tradeMode 0, ids 17 to 22 are stored in cursorFrame for a later
                        // choice, and every other id is used at once.
                        if (filteredList[0][gridCursor] <= 16 || filteredList[0][gridCursor] >= 23) {
                            addItem(filteredList[0][gridCursor], 1);
                            break;
                        } else {
                            cursorFrame = filteredList[0][gridCursor];
                            break;
                        }
                    } else if (filteredList[1][gridCursor] > 0) {
                        useItem(filteredList[0][gridCursor], 1);
                        filteredList[1][gridCursor]--;
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            case XConnection.keyRight:
            case KEY_NUM6:
                if (filteredList != null) {
                    // The horizontal pairs step by one and the vertical pairs by ten, and a step
                    // past either end is undone. For example, with 12 entries at index 5 a +10
                    // step is ignored.
                    ++this.gridCursor;
                    if (this.gridCursor >= filteredList[0].length) {
                        --this.gridCursor;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.gridCursor], 150);
                        break;
                    }
                } else {
                    break;
                }
            case XConnection.keyLeft:
            case KEY_NUM4:
                if (filteredList != null) {
                    --this.gridCursor;
                    if (this.gridCursor < 0) {
                        ++this.gridCursor;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.gridCursor], 150);
                        break;
                    }
                } else {
                    break;
                }
            case XConnection.keyDown:
            case KEY_NUM8:
                if (filteredList != null) {
                    this.gridCursor += 10;
                    if (this.gridCursor >= filteredList[0].length) {
                        this.gridCursor -= 10;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.gridCursor], 150);
                        break;
                    }
                } else {
                    break;
                }
            case XConnection.keyUp:
            case KEY_NUM2:
                if (filteredList != null) {
                    this.gridCursor -= 10;
                    if (this.gridCursor < 0) {
                        this.gridCursor += 10;
                        break;
                    } else {
                        moveCursorTo(this.filteredList[0][this.gridCursor], 150);
                        break;
                    }
                } else {
                    break;
                }
        }
    }


    void onKeyFightItems(int keyCode) {
        switch (keyCode) {
            case XConnection.keySoftLeft:
            case XConnection.keyFire:
            case KEY_NUM5:
                // Confirm sets gameState 10. When a command list exists, it takes the chosen id
                // into fightItemId and clears the target and the flags.
                gameState = stateBattle;
                if (dataGrid != null) {
                    pickingItemTarget = true;
                    fightItemId = dataGrid[0][gridCursor];
                    itemTarget = 0;
                    finishing = false;
                    fightItemUsed = false;
                    // Column 0 of itemTable gives the target type. Type 3 acts at once. Type 4
                    // acts at once when column 1 is 3 or 4, and otherwise only when exactly one
                    // fighter is alive, which then becomes the target in itemTarget.
                    if (itemTable[fightItemId][0] < 5) {
                        if (itemTable[fightItemId][0] == 3) {
                            fightItemUsed = true;
                            useItem(fightItemId, 0);
                            battleEnded = true;
                            break;
                        } else if (itemTable[fightItemId][0] == 4) {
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
                            if (itemTable[fightItemId][1] != 3 && itemTable[fightItemId][1] != 4) {
                                if (number == 1) {
                                    itemTarget = lastAlive;
                                    fightItemUsed = true;
                                    useItem(fightItemId, 0);
                                    startItemEffect();
                                    battleEnded = true;
                                }
                                break;
                            } else {
                                fightItemUsed = true;
                                useItem(fightItemId, 0);
                                startItemEffect();
                                battleEnded = true;
                                break;
                            }
                        }
                    }
                }
                break;
            case XConnection.keySoftRight:
                gameState = stateBattle;
                break;
            case XConnection.keyRight:
            // Uses the same 1 and 10 steps as onKeyList; with no command list, the cursor moves to
            // -1.
            case KEY_NUM6:
                if (dataGrid != null) {
                    ++this.gridCursor;
                    if (this.gridCursor >= dataGrid[0].length) {
                        --this.gridCursor;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.gridCursor], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
            case XConnection.keyLeft:
            case KEY_NUM4:
                if (dataGrid != null) {
                    --this.gridCursor;
                    if (this.gridCursor < 0) {
                        ++this.gridCursor;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.gridCursor], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
            case XConnection.keyDown:
            case KEY_NUM8:
                if (dataGrid != null) {
                    this.gridCursor += 10;
                    if (this.gridCursor >= dataGrid[0].length) {
                        this.gridCursor -= 10;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.gridCursor], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
            case XConnection.keyUp:
            case KEY_NUM2:
                if (dataGrid != null) {
                    this.gridCursor -= 10;
                    if (this.gridCursor < 0) {
                        this.gridCursor += 10;
                        break;
                    } else {
                        moveCursorTo(dataGrid[0][this.gridCursor], 150);
                        break;
                    }
                }
                moveCursorTo(-1, 150);
                break;
        }
    }


    /**
     * Only -6 acts: mainMenuIndex records whether gameState was 13 before changeState(0).
     */
    void onKeyReturn(int keyCode) {
        if (keyCode == XConnection.keySoftLeft) {
            if (gameState == stateGameOver) {
                mainMenuIndex = 1;
            } else {
                mainMenuIndex = 0;
            }
            changeState(stateMainMenu);
        }
    }


  /*
   * Handles inventory, item effects, battle skill effects, transformed sprite drawing and background
   * music for the battle canvas. Items are stored in bagItems as a row of ids and a parallel row of
   * counts: addItem adds to it, and useItem applies an item according to its itemTable category and
   * then compacts it, with both reporting through showMessage. Item effects go to
   * fighters[pickIndex] when gameState is 10 and to heroes[itemUser] otherwise. Music follows
   * gameState: updateAnimations maps the state to a track through getStageCode, processEvent starts
   * that track muted, and the volume is then raised to musicVolume; releaseResources and hideNotify
   * stop it.
   */


	void addItem(int v, int type) {
		// 超出物品表的编号表示金钱
		if (v > itemNameTexts.length) {
			// Money ids carry a 1000 offset, so v of 1050 adds 50 gold; only type 2 announces it.
			gold += v - 1000;
			if (type == 2) {
				showMessage("得到# " + (v - 1000) + " #钱", 1, 17, false);
			}
			return;
		}
		// An id equal to the table length, or a negative id, is ignored.
		if (v == itemNameTexts.length || v < 0) {
			return;
		}
		// Type 1 is a purchase: category 0 items cannot be bought, the price in column 5 must be
		// covered by gold, and after paying the item falls through to be added to the bag.
		if (type == 1) {
			if (itemTable[v][0] == 0) {
				return;
			}
			if (gold < itemTable[v][5]) {
				showMessage("金钱不足", 1, 17, true);
				return;
			}
			showMessage("购买#【" + itemNameTexts[v] + "】/#花费#"
					+ itemTable[v][5] + "#钱", 1, 17, true);
			gold -= itemTable[v][5];
		}
		if (type == 2) {
			if (itemTable[v][0] == 2) {
				showMessage("得到书籍 /#【" + itemNameTexts[v] + "】#", 1, 17, false);
			} else {
				showMessage("得到 #" + itemNameTexts[v] + "#", 1, 17, false);
				if (itemTable[v][0] == 3) {
					if (v < 19) {
						showMessage("遇到及时战斗敌人按 #0#键可释放必杀", 1, 17,
								false);
					} else {
						showMessage("遇到回合战斗敌人#使用宝石#可释放合体必杀", 1, 17,
								false);
					}
				}
			}
			// When items 35, 44 or 36 are received and the matching slot in heroWeapons[0] (column
			// 0, 1 or 2) is empty, they are equipped directly and never enter the bag.
			if (v == 35) {
				if (heroWeapons[0][0] == -1) {
					heroWeapons[0][0] = v;
					return;
				}
			} else if (v == 44) {
				if (heroWeapons[0][1] == -1) {
					heroWeapons[0][1] = v;
					return;
				}
			} else if (v == 36) {
				if (heroWeapons[0][2] == -1) {
					heroWeapons[0][2] = v;
					return;
				}
			}
		}
		// The first item creates a one-column table with count 1.
		if (bagItems == null) {
			bagItems = new short[2][1];
			bagItems[0][0] = (short) v;
			bagItems[1][0] = 1;
			return;
		}
		// Duplicate ids stack by raising the existing count instead of adding a column.
		for (int i = 0; i < bagItems[0].length; i++) {
			if (bagItems[0][i] == v) {
				bagItems[1][i]++;
				return;
			}
		}
		// A new id grows both rows by one and is appended at the end, keeping the existing order.
		short[][] temp = new short[2][bagItems[0].length + 1];
		System.arraycopy(bagItems[0], 0, temp[0], 0, bagItems[0].length);
		System.arraycopy(bagItems[1], 0, temp[1], 0, bagItems[1].length);
		temp[0][bagItems[0].length] = (short) v;
		temp[1][bagItems[1].length] = 1;
		bagItems[0] = temp[0];
		bagItems[1] = temp[1];
	}


	void useItem(int v, int type) {
		// Acts only on a valid table id that is present in the bag; origPos records its column.
		if (v < itemNameTexts.length && bagItems != null && v >= 0) {
			int origPos = -1;
			for (int i = 0; i < bagItems[0].length; i++) {
				if (bagItems[0][i] == v) {
					origPos = i;
					break;
				}
			}
			if (origPos == -1) {
				return;
			}
			FightCharacter f = null;
			Actor a = null;
			// Combat items act on the picked fighter when gameState is 10; otherwise they act on
			// the hero selected by itemUser.
			if (gameState == stateBattle) {
				f = fighters[itemTarget];
			} else {
				a = heroes[itemUser];
			}
			// Cleared by the equipment swaps, which adjust the count themselves, so the compaction
			// pass does not decrement a second time.
			boolean remove = true;
			if (type == 0) {
				int idx = 0;
				// Category 11 only shows a hint and returns early, so the item stays in the bag.
				if (itemTable[v][0] == 11) {
					showMessage("把【" + itemNameTexts[v] + "】献给镇上的女村民，可增加" + itemTable[v][1] + "点信任值",
							1, 17, true);
					return;
				}
				if (itemTable[v][0] == 3) {//必杀卡
					// In state 7 only items 17 and 18 are consumed; in state 10 startTransition runs and
					// the item is consumed; in any other state a hint is shown and the item is
					// kept.
					if (gameState == stateWorld) {
						if (!(v == 17 || v == 18)) {
							return;
						}
					} else if (gameState == stateBattle) {
						startTransition();
					} else {
						if (v == 17 || v == 18) {
							// 合体必杀
							showMessage("及时战斗时，使用【" + itemNameTexts[v]
									+ "】可释放合体必杀", 1, 17, true);
						} else {
							showMessage("拥有【" + itemNameTexts[v]
									+ "】及时战斗时，按0键可释放必杀", 1, 17, true);
						}
						return;
					}
				} else if (itemTable[v][0] < 3) {
					return;
				} else if (itemTable[v][0] == 4) {
					if (gameState == stateBattle) {
						if (itemTable[v][1] == 1) {
							// The gain is a percentage of the maximum: with maxHp 200 and column 2
							// at 30 it adds 60, capped at maxHp, and damage carries the amount for
							// display with effect 17.
							int dw = f.maxHp * itemTable[v][2] / 100;
							f.hp += dw;
							if (f.hp > f.maxHp) {
								f.hp = f.maxHp;
							}
							f.damage = dw;
							applySkill(17, f, 2);
							f.hitTimer = 0;
						} else if (itemTable[v][1] == 2) {
							// Restores mp by a percentage of maxMp, capped at maxMp, and
							// plays effect 18.
							int dw = f.maxMp
									* itemTable[v][2] / 100;
							f.mp += dw;
							if (f.mp > f.maxMp) {
								f.mp = f.maxMp;
							}
							f.hitValue = -dw;
							applySkill(18, f, 2);
							f.hitTimer = 0;
						} else if (itemTable[v][1] == 3) {// 群加血
							for (int i = 0; i < playerCount; i++) {
								if (fighters[i].hp > 0) {
									int dw = fighters[i].maxHp
											* itemTable[v][2] / 100;
									fighters[i].hp += dw;
									if (fighters[i].hp > fighters[i].maxHp) {
										fighters[i].hp = fighters[i].maxHp;
									}
									fighters[i].damage = dw;
									applySkill(17, fighters[i], 2);
									fighters[i].hitTimer = 0;
								}
							}
						} else if (itemTable[v][1] == 4) {// 群回内力
							for (int i = 0; i < playerCount; i++) {
								if (fighters[i].hp > 0) {
									int dw = fighters[i].maxMp
											* itemTable[v][2] / 100;
									fighters[i].mp += dw;
									if (fighters[i].mp > fighters[i].maxMp) {
										fighters[i].mp = fighters[i].maxMp;
									}
									fighters[i].hitValue = -dw;
									applySkill(18, fighters[i], 2);
									fighters[i].hitTimer = 0;
								}
							}
						} else if (itemTable[v][1] == 5) {// 回复满血/内力
							// Subtype 5 fills both hp and animIndex to their maximums.
							int dw2 = f.maxHp;
							f.hp = f.maxHp;
							f.damage = dw2;
							applySkill(17, f, 2);
							f.hitTimer = 0;
							dw2 = f.maxMp;
							f.mp = f.maxMp;
							f.hitValue = dw2;
							f.setFrame(0);
						}
					} else {
						// Outside battle, Actor hp and maxHp hold life, and mp and maxMp
						// hold the second resource; each gain is capped in the same way.
						if (itemTable[v][1] == 1) {
							int dw = a.maxHp
									* itemTable[v][2] / 100;
							a.hp += dw;
							if (a.hp > a.maxHp) {
								a.hp = a.maxHp;
							}
							showMessage(GameTextTable.speakerNames[itemUser]
									+ "使用【" + itemNameTexts[v] + "】/生命值增至"
									+ a.hp, 1, 17, true);
						} else if (itemTable[v][1] == 2) {
							int dw = a.maxMp * itemTable[v][2]
									/ 100;
							a.mp += dw;
							if (a.mp > a.maxMp) {
								a.mp = a.maxMp;
							}
							showMessage(GameTextTable.speakerNames[itemUser]
									+ "使用【" + itemNameTexts[v] + "】/内力值增至" + a.mp, 1,
									17, true);
						} else if (itemTable[v][1] == 3) {
							// Subtypes 3 and 4 outside battle always treat heroes[0], and also
							// heroes[companionId] when companionId is above zero.
							int dw = heroes[0].maxHp
									* itemTable[v][2] / 100;
							heroes[0].hp += dw;
							if (heroes[0].hp > heroes[0].maxHp) {
								heroes[0].hp = heroes[0].maxHp;
							}
							showMessage("使用【" + itemNameTexts[v] + "】/乔飞生命值增至" + heroes[0].hp,
									1, 17, true);
							if (companionId > 0) {
								int dw2 = heroes[companionId].maxHp
										* itemTable[v][2] / 100;
								heroes[companionId].hp += dw2;
								if (heroes[companionId].hp > heroes[companionId].maxHp) {
									heroes[companionId].hp = heroes[companionId].maxHp;
								}
								showMessage(GameTextTable.speakerNames[companionId]
										+ "生命值增至" + heroes[companionId].hp, 1, 17,
										true);
							}
						} else if (itemTable[v][1] == 4) {
							int dw = heroes[0].maxMp
									* itemTable[v][2] / 100;
							heroes[0].mp += dw;
							if (heroes[0].mp > heroes[0].maxMp) {
								heroes[0].mp = heroes[0].maxMp;
							}
							showMessage("使用【"
									+ itemNameTexts[v]
									+ "】/乔飞内力值增至"
									+ heroes[0].mp,
									1, 17, true);
							if (companionId > 0) {
								int dw2 = heroes[companionId].maxMp
										* itemTable[v][2] / 100;
								heroes[companionId].mp += dw2;
								if (heroes[companionId].mp > heroes[companionId].maxMp) {
									heroes[companionId].mp = heroes[companionId].maxMp;
								}
								showMessage(
										GameTextTable.speakerNames[companionId]
												+ "内力值增至"
												+ heroes[companionId].mp,
										1, 17,
										true);
							}
						} else if (itemTable[v][1] == 5) {
							a.hp = a.maxHp;
							a.mp = a.maxMp;
							showMessage(
									GameTextTable.speakerNames[a.charIndex]
											+ "使用【"
											+ itemNameTexts[v]
											+ "】/生命值、内力值加满",
									1, 17, true);
						}
					}
				} else if (itemTable[v][0] == 5) {//血+内
					if (gameState == stateBattle) {
						// Category 5 raises both values, taking the hp percentage from column 1
						// and the other from column 2.
						int dw = f.maxHp * itemTable[v][1] / 100;
						f.hp += dw;
						if (f.hp > f.maxHp) {
							f.hp = f.maxHp;
						}
						f.damage = dw;
						applySkill(17, f, 2);
						f.hitTimer = 0;
						dw = f.maxMp * itemTable[v][2] / 100;
						f.mp += dw;
						if (f.mp > f.maxMp) {
							f.mp = f.maxMp;
						}
						f.hitValue = dw;
						f.setFrame(0);
					} else {
						int dw = a.maxHp
								* itemTable[v][1] / 100;
						a.hp += dw;
						if (a.hp > a.maxHp) {
							a.hp = a.maxHp;
						}
						dw = a.maxMp * itemTable[v][2] / 100;
						a.mp += dw;
						if (a.mp > a.maxMp) {
							a.mp = a.maxMp;
						}
						showMessage(GameTextTable.speakerNames[a.charIndex]
								+ "使用【" + itemNameTexts[v] + "】/生命值增至"
								+ a.hp + "/内力值增至" + a.mp, 1,
								17, true);
					}
				} else if (itemTable[v][0] == 6) {// 武器
					if (v == 35) {// 玄木神刀
						if (itemUser != 0) {
							showMessage("【玄木神刀】/[乔飞专用]",
									1, 17, true);
							return;
						}
					} else if (v == 44) {// 落叶剑
						if (itemUser != 1) {
							showMessage("【落叶剑】/[蓝婷专用]", 1,
									17, true);
							return;
						}
					} else if (v == 36) {// 追风刀
						if (itemUser != 2) {
							showMessage("【追风刀】/[大漠飞鹰专用]",
									1, 17, true);
							return;
						}
					}
					// Weapon categories write the new id into the hero's slot before handling the
					// old one, so a previous weapon is swapped rather than lost.
					int temp = heroWeapons[0][itemUser];
					heroWeapons[0][itemUser] = v;
					if (temp != -1) {// 有武器，换一下
						boolean find = false;
						for (int i = 0; i < bagItems[0].length; i++) {
							if (bagItems[0][i] == v) {
								find = true;
								break;
							}
						}
						// When find is set, one of this item is taken from its column and the
						// previous weapon is returned to the bag through addItem with type 0, so
						// no money changes hands.
						if (find) {
							bagItems[1][origPos]--;
							addItem(temp, 0);
						} else {
							// 装备和背包框转换位置
							bagItems[0][origPos] = (short) temp;
						}
						remove = false;
					}
				} else if (itemTable[v][0] == 7) {
					// Category 7 swaps heroArmor the same way as weapons, with -1 meaning the
					// slot is empty.
					int temp = heroArmor[itemUser];
					heroArmor[itemUser] = v;
					if (temp != -1) {// 有，换一下
						boolean find = false;
						for (int i = 0; i < bagItems[0].length; i++) {
							if (bagItems[0][i] == v) {
								find = true;
							}
						}
						if (find) {
							bagItems[1][origPos]--;
							addItem(temp, 0);
						} else {
							// 装备和背包框转换位置
							bagItems[0][origPos] = (short) temp;
						}
						remove = false;
						showMessage(GameTextTable.speakerNames[itemUser]
								+ "卸下【" + itemNameTexts[temp]
								+ "】/装备【" + itemNameTexts[v] + "】", 1, 17, true);
					} else {
						showMessage(GameTextTable.speakerNames[itemUser]
								+ "装备【" + itemNameTexts[v] + "】", 1, 17, true);
					}
				} else if (itemTable[v][0] == 8) {// 武器升级
					// An upgrade needs an equipped weapon and is refused when the weapon's level
					// already meets or exceeds the item's level in column 1.
					if (heroWeapons[0][itemUser] == -1) {
						showMessage(GameTextTable.speakerNames[itemUser]
								+ "未装备武器/无法升级！", 1, 17, true);
						return;
					}
					String gname = GameTextTable.itemNames[heroWeapons[0][itemUser]];
					if (heroWeapons[1][itemUser] >= itemTable[v][1]) {
						showMessage("【" + gname + "】已升至/【"
								+ gname + "·" + gradeNames[heroWeapons[2][itemUser]]
								+ "】/无需使用【" + itemNameTexts[v] + "】", 1, 17,
								true);
						return;
					}
					heroWeapons[1][itemUser] = itemTable[v][1];
					// The rarity index comes from the item id, so item 42 gives index 3.
					heroWeapons[2][itemUser] = v - 40 + 1;
					showMessage("【" + gname + "】/成功升级至/【" + gname
							+ "·" + gradeNames[heroWeapons[2][itemUser]] + "】",
							1, 17, true);
				}
			} else if (type == 1) {
				// Type 1 is a sale at half price using integer division, so a price of 25 returns
				// 12 gold.
				if (itemTable[v][0] == 0) {
					return;
				}
				showMessage("出售#【" + itemNameTexts[v] + "】#/获得#"
						+ itemTable[v][5] / 2 + "#钱", 1, 17, true);
				gold += itemTable[v][5] / 2;
			}
			// One pass decrements the used item and counts the columns still non-zero; a second
			// pass copies only those, dropping emptied columns.
			int n = 0;
			for (int i = 0; i < bagItems[0].length; i++) {
				if (bagItems[0][i] == v && remove) {
					bagItems[1][i]--;
				}
				if (bagItems[1][i] != 0) {
					n++;
				}
			}
			// An empty bag becomes null, which is the state addItem checks for to rebuild the
			// table.
			if (n == 0) {
				bagItems = null;
				return;
			}
			short[][] temp2 = new short[2][n];
			n = 0;
			for (int i = 0; i < bagItems[0].length; i++) {
				if (bagItems[1][i] != 0) {
					temp2[0][n] = bagItems[0][i];
					temp2[1][n] = bagItems[1][i];
					n++;
				}
			}
			bagItems = temp2;
		}
	}


	void applySkill(int n, FightCharacter f, int setState) {
		// Drops the back buffer, then loads the skill animation only when none is cached; once
		// effect is set, later calls reuse it whatever n is.
		backBuffer = null;
		if (effect == null) {
			Sprite eff = new Sprite(XConnection.loadImage("fight_skill/bin"
					+ n), XConnection.loadShortTable(
					"/fight_skill/" + n, 0)[0], XConnection
					.loadShortTable("/fight_skill/" + n, 1),
					XConnection.loadShortTable("/fight_skill/" + n,
							2));
			f.effectSprite = eff;
			effect = eff;
			magicSprite = eff;
		} else {
			f.effectSprite = effect;
		}
		// Restarts the shared animation and puts the fighter into setState; item effects pass 2.
		effect.setSequence(0);
		f.phase = setState;
		XConnection.loadByteTable("", -1);
	}


	protected void keyReleased(int arg0) {
		releaseInput();
	}


	void releaseInput() {
		stopFlag = false;
		// Clears held-key state per screen: state 2 resets volumeStep, state 7 stops the hero's
		// movement when paused or not in fastMode, and states 3, 4 and 8 reset scrollTextStep.
		if (gameState == stateOptions) {
			volumeStep = 0;
		} else if (gameState == stateWorld) {
			if (heroes != null && heroes[0] != null && (gamePaused || !fastMode)) {
				heroes[0].resetMove();
			}
			keyCode = 0;
		} else if (gameState == stateHelp || gameState == stateAbout || gameState == stateGameMenu) {
			scrollTextStep = 0;
		}
	}


	/**
	 * rotate takes the MIDP Sprite transform values 0 to 7, so it can be passed straight to
	 * drawRegion; (sx, sy, w, h) is the source region and (dx, dy) the destination corner.
	 */
	static final void drawRotatedImage(Graphics g, Image img, int dx, int dy,
			int sx, int sy, int w, int h, int rotate) {
		// Resets the clip to the full screen first, because the Nokia path narrows it with
		// clipRect.
		g.setClip(0, 0, XConnection.clipWidth, XConnection.clipHeight);
		// On Nokia, the whole image is drawn flipped or rotated and offset so the chosen region
		// lands inside the clip rectangle, which crops everything else.
		if (XConnection.isNokia) {
			Battle.directGraphics = DirectUtils
					.getDirectGraphics(g);
			if (rotate == 0) {
				g.clipRect(dx, dy, w, h);
				Battle.directGraphics.drawImage(img,
						dx - sx, dy - sy,
						0,
						0);
			} else if (rotate == 1) {
				g.clipRect(dx, dy - h, w, h);
				Battle.directGraphics.drawImage(img,
						dx - sx, dy + sy
								- img.getHeight(),
						0,
						DirectGraphics.FLIP_VERTICAL);
			} else if (rotate == 2) {
				g.clipRect(dx - w, dy, w, h);
				Battle.directGraphics.drawImage(img,
						dx + sx
								- img.getWidth(),
						dy - sy,
						0,
						DirectGraphics.FLIP_HORIZONTAL);
			} else if (rotate == 3) {
				g.clipRect(dx - w, dy - h, w, h);
				Battle.directGraphics.drawImage(img,
						dx + sx
								- img.getWidth(),
						dy + sy
								- img.getHeight(),
						0,
						DirectGraphics.ROTATE_180);
			} else if (rotate == 4) {
				// Transforms 4 to 7 turn the region a quarter turn, so the clip uses h as its
				// width and w as its height.
				g.clipRect(dx, dy, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx - sy,
								dy - sx,
								0,
								DirectGraphics.FLIP_VERTICAL
										| DirectGraphics.ROTATE_90);
			} else if (rotate == 5) {
				g.clipRect(dx - h, dy, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx + sy
										- img.getHeight(),
								dy - sx,
								0,
								DirectGraphics.ROTATE_270);
			} else if (rotate == 6) {
				g.clipRect(dx, dy - w, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx - sy,
								dy + sx
										- img.getWidth(),
								0,
								DirectGraphics.ROTATE_90);
			} else if (rotate == 7) {
				g.clipRect(dx - h, dy - w, h, w);
				Battle.directGraphics
						.drawImage(
								img,
								dx + sy
										- img.getHeight(),
								dy + sx
										- img.getWidth(),
								0,
								DirectGraphics.FLIP_VERTICAL
										| DirectGraphics.ROTATE_270);
			}
		} else {
			// On other devices, transform 0 uses the helper without drawRegion.
			if (rotate == 0) {
				XConnection.drawClippedImage(g, img, dx, dy,
						sx, sy, w, h);
				return;
			}
			// 变换后以对应的角为锚点
			int anchor = 0;
			if (rotate == 1) {
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			} else if (rotate == 2) {
				anchor = Graphics.TOP | Graphics.RIGHT;
			} else if (rotate == 3) {
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
			} else if (rotate == 4) {
				anchor = Graphics.TOP | Graphics.LEFT;
			} else if (rotate == 5) {
				anchor = Graphics.TOP | Graphics.RIGHT;
			} else if (rotate == 6) {
				anchor = Graphics.BOTTOM | Graphics.LEFT;
			} else if (rotate == 7) {
				anchor = Graphics.BOTTOM | Graphics.RIGHT;
			}
			// The anchor is chosen so the result extends from (dx, dy) the same way as the Nokia
			// clip; for example, transform 1 anchors bottom-left, so the region ends at dy, just
			// as clipRect(dx, dy - h, w, h) does.
			g.drawRegion(img, sx, sy, w, h, rotate, dx,
					dy, anchor);
		}
	}


	protected void hideNotify() {
		// Hiding the canvas pauses the game, sends synthetic key and pointer releases so no input
		// stays held, and stops the music.
		gamePaused = true;
		keyReleased(lastPressedKey);
		pointerReleased(0, 0);
		releaseResources();
	}


	void processEvent(int track) {
		try {
			// -1 means no music, so nothing is started.
			if (track == -1) {
				return;
			}
			// Any recorded track is stopped first, which nulls musicPlayer so a new one can be
			// created below.
			if (currentTrack != -1) {
				releaseResources();
			}
			if (musicPlayer == null) {
				// Plays the MIDI resource named after the track number and loops it forever.
				musicPlayer = Manager.createPlayer(
						getClass().getResourceAsStream(
								"/" + track + ".mid"),
						"audio/midi");
				musicPlayer.realize();
				musicPlayer.setLoopCount(-1);
				((VolumeControl) ((Controllable) musicPlayer)
						.getControl("VolumeControl")).setLevel(0);
				pendingTrack = track;
				musicPlayer.start();
			}
		} catch (Exception e) {
			System.out.println("playSoundErro:" + e.toString());
		}
	}


	private final void releaseResources() {
		try {
			if (musicPlayer != null) {
				// Setting skipMusicStart makes the next updateAnimations tick skip restarting, which
				// delays a new track by one call.
				skipMusicStart = true;
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
				currentTrack = -1;
			}
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}


	void updateAnimations() {
		try {
			// During a transition, music is stopped when hintFlag is set or when the target is
			// state 7 with targetLevel differing from currentLevel.
			if (busy) {
				if ((pendingState == stateWorld && targetLevel != -1 && currentLevel != targetLevel) || hintFlag) {
					releaseResources();
					return;
				}
			}
			// Music also stops when the game is not running, is paused, has volume 0, has
			// activeFlag set or is in state 6.
			if (!running || gamePaused || musicVolume == 0 || activeFlag
					|| gameState == stateLoading) {
				releaseResources();
				return;
			}
			// While busy, the track is left alone unless the current and pending states map to the
			// same music.
			if (busy) {
				if (getStageCode(gameState) != getStageCode(pendingState)) {
					return;
				}
			}

			int mu = getStageCode(gameState);
			// The track is unchanged when the code matches currentTrack or is -1 and a player
			// exists; -1 without a player reaches processEvent, which ignores it.
			if ((currentTrack == mu || mu == -1) && musicPlayer != null) {
				return;
			}
			if (!skipMusicStart) {
				processEvent(mu);
			}
			skipMusicStart = false;
			// Any failure here is swallowed, so the music state is simply retried on the next
			// call.
			if (musicPlayer != null) {
				((VolumeControl) ((Controllable) musicPlayer)
						.getControl("VolumeControl")).setLevel(musicVolume);
				currentTrack = pendingTrack;
			}
		} catch (Exception e) {
		}
	}


	// 根据状态选择背景音乐编号
	int getStageCode(int stage) {
		int defaultV = currentTrack;
		int returnData;
		// For example, state 10 without fixedMusic plays levelData[currentLevel][3]; with
		// fixedMusic it plays 1.
		switch (stage) {
		case stateMainMenu:
			returnData = 0;
			break;

		case stateWorld:
		case stateDialog:
		case stateEnding:
		case stateGameMenu:
			if (XConnection.fixedMusic) {
				returnData = 0;
			} else {
				returnData = stageTable[currentLevel][2];
			}
			break;

		case stateBattle:
		case stateFightItems:
			if (XConnection.fixedMusic) {
				returnData = 1;
			} else {
				returnData = stageTable[currentLevel][3];
			}
			break;

		case stateGameOver:
			returnData = 0;
			break;

		// State 11 uses its itemsReturnState's music and unlisted states use previousState's; an
		// unlisted state that was left for itself keeps the current track.
		case stateItems:
			returnData = getStageCode(itemsReturnState);
			break;

		default:
			returnData = stage == previousState ? defaultV : getStageCode(previousState);
			break;
		}
		return returnData;
	}


  /*
   * Runs the scripted map scenes and the turn-based battle on a tile map. checkSceneTriggers and
   * checkZoneTriggers compare the hero's tile position with rows of sceneTriggers and exitZones. A
   * matching sceneTriggers row goes to setGameAction, which marks the row used, picks the acting
   * actor and sets a camera goal; startAction then runs the start for the row's kind, and endAction
   * applies its follow-up effects, returns the camera to hero 0 and may chain another row. The
   * camera uses three offset pairs: cameraShiftX/Y as scratch, cameraEaseX/cameraEaseY as current,
   * cameraGoalX/cameraGoalY as goal. loadNextStage eases current toward goal, and runBattle picks
   * whose battle turn starts.
   */


   /**
    * Prepares sceneTriggers row action for startAction. The step counter is printed if anything
    * throws, so the log shows the last stage reached.
    */
   void setGameAction(int action) {
      int step = 0;

      try {
         // A negative action is only stored. endAction does nothing unless lastChoice is -1, so
         // storing -1 here lets endAction run again.
         if (action < 0) {
            this.lastChoice = action;
            return;
         }

         step = 1;
         // While blockingMode is set, the action is held in lastChoice instead of being prepared.
         // fastMode is still raised so both trigger checks stay idle.
         if (this.blockingMode != 0) {
            this.fastMode = true;
            this.lastChoice = action;
            // With camera mode 0 the goal and current offsets are snapped to the present shift, so
            // the view stays where it is.
            if (this.sceneTriggers[action][7] == 0) {
               this.cameraGoalX = this.cameraEaseX = this.cameraShiftX;
               this.cameraGoalY = this.cameraEaseY = this.cameraShiftY;
            }

            return;
         }

         step = 2;
         if (this.heroes[0].group == 1) {
            this.heroes[0].setFacing(this.heroes[0].facingDir);
         }

         step = 3;
         this.currentHero.resetMove();
         this.actionStarted = false;
         this.fastMode = true;
         this.currentRow = action;
         // Column 5 becomes 1, and checkSceneTriggers only fires rows whose column 5 is 0, so each
         // row fires at most once.
         this.sceneTriggers[this.currentRow][5] = 1;
         step = 4;
         if (action == 16) {
            this.companionId = 1;
            this.heroes[0].level = 1;
            this.heroes[0].loadFromMap();
            this.heroes[1].level = 1;
            this.heroes[1].loadFromMap();
            this.heroWeapons = new int[][]{{35, 44, 36}, {12, 13, 14}, {0, 0, 0}};
            this.heroArmor = new int[]{37, 38, 37};
            this.gold = 100;
            this.bagItems = new short[][]{{25, 28, 33}, {2, 2, 1}};
         } else if (action == 25) {
            this.companionId = 0;
         } else if (action == 42) {
            this.companionId = 2;
            // Hero 2 is set two levels below hero 0, with a floor of 1: level 5 gives 3, level 2
            // gives 1.
            this.heroes[2].level = this.heroes[0].level - 2 < 1 ? 1 : this.heroes[0].level - 2;
            this.heroes[2].loadFromMap();
         } else if (action == 29) {
            this.fillTiles((byte)0, 3, 6, 56, 62);
         } else if (action == 37) {
            this.fillTiles((byte)0, 12, 15, 11, 19);
         } else if (action == 43) {
            this.fillTiles((byte)0, 6, 9, 18, 27);
         }

         step = 5;
         // The current shift is saved before any centerCameraOn call overwrites cameraShiftX/Y.
         // The branches below restore it after taking the new shift as the goal, so loadNextStage
         // can ease from the old view to the new one.
         this.cameraEaseX = this.cameraShiftX;
         this.cameraEaseY = this.cameraShiftY;
         // Kind 5 takes the acting actor from column 10 and kind 1 from column 11. The first actor
         // whose objectId matches is used, and if none matches currentHero is left unchanged.
         if (this.sceneTriggers[action][6] == 5) {
            for(int index = 0; index < this.actors.length; ++index) {
               if (this.actors[index].objectId == this.sceneTriggers[action][10]) {
                  this.currentHero = this.actors[index];
                  break;
               }
            }
         } else if (this.sceneTriggers[action][6] == 1 && this.sceneTriggers[action][11] != -1) {
            for(int index = 0; index < this.actors.length; ++index) {
               if (this.actors[index].objectId == this.sceneTriggers[action][11]) {
                  this.currentHero = this.actors[index];
                  break;
               }
            }
         }

         // Camera mode (column 7) is tested before the kind (column 6), so modes 0 and 1 override
         // every kind-specific camera move below.
         if (this.sceneTriggers[action][7] == 0) {
            this.cameraGoalX = this.cameraShiftX = this.cameraEaseX;
            this.cameraGoalY = this.cameraShiftY = this.cameraEaseY;
         } else if (this.sceneTriggers[action][7] == 1) {
            // Centres on the middle of an 8-pixel tile: tile (10, 3) becomes pixel (84, 28).
            this.centerCameraOn(this.sceneTriggers[action][8] * 8 + 4, this.sceneTriggers[action][9] * 8 + 4);
            this.cameraGoalX = this.cameraShiftX;
            this.cameraGoalY = this.cameraShiftY;
            this.cameraShiftX = this.cameraEaseX;
            this.cameraShiftY = this.cameraEaseY;
         } else if (this.sceneTriggers[action][6] == 0) {
            if (this.sceneTriggers[action][11] != -1 || this.sceneTriggers[action][7] == 3) {
               for(int index = 0; index < this.actors.length; ++index) {
                  if (this.actors[index].objectId == this.sceneTriggers[action][11]) {
                     this.currentHero = this.actors[index];
                     break;
                  }
               }
            }

            this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
            this.cameraGoalX = this.cameraShiftX;
            this.cameraGoalY = this.cameraShiftY;
            this.cameraShiftX = this.cameraEaseX;
            this.cameraShiftY = this.cameraEaseY;
         } else if (this.sceneTriggers[action][6] == 1) {
            this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
            this.cameraGoalX = this.cameraShiftX;
            this.cameraGoalY = this.cameraShiftY;
            this.cameraShiftX = this.cameraEaseX;
            this.cameraShiftY = this.cameraEaseY;
         } else if (this.sceneTriggers[action][6] == 5) {
            this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
            this.cameraGoalX = this.cameraShiftX;
            this.cameraGoalY = this.cameraShiftY;
            this.cameraShiftX = this.cameraEaseX;
            this.cameraShiftY = this.cameraEaseY;
         } else if (this.sceneTriggers[action][6] == 10) {
            // Column 14 picks the focus: -1 keeps the camera, -2 follows currentHero, and any
            // other value follows the first actor with that objectId.
            if (this.sceneTriggers[action][14] != -1) {
               if (this.sceneTriggers[action][14] == -2) {
                  this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
                  this.cameraGoalX = this.cameraShiftX;
                  this.cameraGoalY = this.cameraShiftY;
                  this.cameraShiftX = this.cameraEaseX;
                  this.cameraShiftY = this.cameraEaseY;
               } else {
                  for(int index = 0; index < this.actors.length; ++index) {
                     if (this.actors[index].objectId == this.sceneTriggers[action][14]) {
                        this.centerCameraOn(this.actors[index].posX, this.actors[index].posY);
                        // Here current and goal are both set to the new shift, so the camera jumps
                        // at once instead of easing.
                        this.cameraEaseX = this.cameraGoalX = this.cameraShiftX;
                        this.cameraEaseY = this.cameraGoalY = this.cameraShiftY;
                        break;
                     }
                  }
               }
            }

            // Kind 10 restarts its step counter and takes its two parameters from columns 12 and
            // 13 for later use.
            this.actionStep = 0;
            this.actionParam1 = this.sceneTriggers[action][12];
            this.actionParam2 = this.sceneTriggers[action][13];
         }
      } catch (Exception ex) {
         System.out.println("setGameAction:" + action + "_erro:" + step + "_" + ex.toString());
      }
   }


   /**
    * Runs the start of the action stored in currentRow by setGameAction, chosen by its kind in
    * column 6.
    */
   void startAction() {
      int step = 0;

      try {
         this.actionStarted = true;
         // Kind 0 builds the enemy group listed in groupTriggers[column 10]. Each entry's first
         // value is an actor objectId.
         if (this.sceneTriggers[this.currentRow][6] == 0) {
            step = 1;
            int matched = 0;

            // The first pass counts actors that match any entry. The break counts each actor once,
            // and the second pass uses the same test, so slot never exceeds matched.
            for(int actorIndex = 0; actorIndex < this.actors.length; ++actorIndex) {
               for(int k = 0; k < this.groupTriggers[this.sceneTriggers[this.currentRow][10]].length; ++k) {
                  if (this.actors[actorIndex].objectId == this.groupTriggers[this.sceneTriggers[this.currentRow][10]][k][0]) {
                     ++matched;
                     break;
                  }
               }
            }

            step = 11;
            this.scriptPaths = new short[matched][];
            this.scriptPathPos = new int[matched];
            this.enemies = new Actor[matched];
            step = 12;
            int slot = 0;

            // The second pass fills the group in actors order. Each enemy is paired with the entry
            // it matched and starts with frozen flag 2.
            for(int actorIndex = 0; actorIndex < this.actors.length; ++actorIndex) {
               for(int k = 0; k < this.groupTriggers[this.sceneTriggers[this.currentRow][10]].length; ++k) {
                  if (this.actors[actorIndex].objectId == this.groupTriggers[this.sceneTriggers[this.currentRow][10]][k][0]) {
                     this.enemies[slot] = this.actors[actorIndex];
                     this.scriptPaths[slot] = this.groupTriggers[this.sceneTriggers[this.currentRow][10]][k];
                     this.scriptPathPos[slot] = 2;
                     ++slot;
                     break;
                  }
               }
            }

            step = 13;
         } else if (this.sceneTriggers[this.currentRow][6] == 1) {
            step = 2;
            this.dialogVariant = 0;
            // Clearing the route stops hero 0's scripted movement while the dialog is open.
            this.heroes[0].path = null;
            this.loadDialog(this.sceneTriggers[this.currentRow][10]);
            if (this.currentRow == 11 && this.pickedItemId == -1) {
               // remember the first dialog line that mentions a skill
               for(int lineIndex = 0; lineIndex < this.headSprites[0].lineCount; ++lineIndex) {
                  boolean found = false;
                  // Each line range gives start at [0] and length at [1]. Entry [3] of the first
                  // line containing the character is stored, and only while pickedItemId is still
                  // -1.
                  int[] range = (int[])this.headSprites[0].lineRanges.elementAt(lineIndex);
                  String line = this.headSprites[0].text.substring(range[0], range[0] + range[1]);

                  for(int charIndex = 0; charIndex < line.length(); ++charIndex) {
                     if (line.charAt(charIndex) == '技') {
                        this.pickedItemId = range[3];
                        found = true;
                        break;
                     }
                  }

                  if (found) {
                     break;
                  }
               }
            }

            step = 21;
         } else if (this.sceneTriggers[this.currentRow][6] == 2) {
            step = 3;
            this.changeState(stateWorld);
            step = 31;
         } else if (this.sceneTriggers[this.currentRow][6] == 5) {
            step = 6;

            // Kind 5 plays animation column 11 on every actor with objectId column 10, but only when
            // that index is within the actor's frame count.
            for(int index = 0; index < this.actors.length; ++index) {
               if (this.actors[index].objectId == this.sceneTriggers[this.currentRow][10] && this.sceneTriggers[this.currentRow][11] < this.actors[index].sprite.frames.length) {
                  this.actors[index].setFacing(this.sceneTriggers[this.currentRow][11]);
               }
            }

            // An index past currentHero's frames is not played; column 12 goes to sceneWaitTicks
            // instead.
            if (this.sceneTriggers[this.currentRow][11] < this.currentHero.sprite.frames.length) {
               this.sceneWaitTicks = 0;
               this.currentHero.setFacing(this.sceneTriggers[this.currentRow][11]);
            } else {
               this.sceneWaitTicks = this.sceneTriggers[this.currentRow][12];
            }

            step = 61;
         } else if (this.sceneTriggers[this.currentRow][6] == 10) {
            this.actionStep = 0;
            // Column 12 at -1 shows dialogTexts[column 10] at once as a message.
            if (this.sceneTriggers[this.currentRow][12] == -1) {
               this.showMessage(this.dialogTexts[this.sceneTriggers[this.currentRow][10]], 0, 0, false);
            }

            step = 61;
         }

         step = 7;
      } catch (Exception ex) {
         System.out.println("action_start_erro=" + step);
         System.out.println("erroInfo=" + ex.toString());
      }
   }


   /**
    * Finishes currentRow: applies its follow-up effects, puts the camera back on hero 0 and chains
    * to the next row. It does nothing while a held action is stored in lastChoice.
    */
   void endAction() {
      int step = 0;

      try {
         if (this.lastChoice != -1) {
            return;
         }

         this.actionStep = 0;
         this.cancelFlag = false;
         this.fastMode = false;
         // For kind 2 the destination is stored in the first slots of
         // heroStartCol/heroStartRow/heroStartDir. Only when column 11 is -1 is the hero moved
         // there at once.
         if (this.sceneTriggers[this.currentRow][6] == 2) {
            this.targetLevel = this.sceneTriggers[this.currentRow][11];
            this.heroStartCol[0] = this.sceneTriggers[this.currentRow][12];
            this.heroStartRow[0] = this.sceneTriggers[this.currentRow][13];
            this.heroStartDir[0] = this.sceneTriggers[this.currentRow][14];
            if (this.targetLevel == -1) {
               // Tile to pixel centre: column 12 at 7 gives posX 60.
               this.heroes[0].posX = this.heroStartCol[0] * 8 + 4;
               this.heroes[0].posY = this.heroStartRow[0] * 8 + 4;
               this.heroes[0].setFacing(this.heroStartDir[0]);
               this.centerCameraOn(this.heroes[0].posX, this.heroes[0].posY);
               // Both tile maps take the new shift before setupBattle, because its visibility test
               // reads camera.scrollX/Y.
               this.camera.scrollX = this.playerB.scrollX = this.cameraShiftX;
               this.camera.scrollY = this.playerB.scrollY = this.cameraShiftY;
               this.setupBattle();
            }
         } else if (this.sceneTriggers[this.currentRow][6] == 5) {
            this.currentHero.setFacing(this.sceneTriggers[this.currentRow][21]);
         }

         step = 1;
         // Columns 16 to 21 are optional follow-ups, with -1 meaning none for 18, 19 and 21. Each
         // one indexes itemLists for a list of triggers, all run with argument 2.
         this.selectItem(this.sceneTriggers[this.currentRow][16]);
         step = 2;
         this.onInteract(this.sceneTriggers[this.currentRow][17]);
         step = 3;
         if (this.sceneTriggers[this.currentRow][18] != -1) {
            for(int index = 0; index < this.itemLists[this.sceneTriggers[this.currentRow][18]].length; ++index) {
               this.addItem(this.itemLists[this.sceneTriggers[this.currentRow][18]][index], 2);
            }
         }

         step = 4;
         if (this.sceneTriggers[this.currentRow][19] != -1) {
            for(int index = 0; index < this.itemLists[this.sceneTriggers[this.currentRow][19]].length; ++index) {
               this.useItem(this.itemLists[this.sceneTriggers[this.currentRow][19]][index], 2);
            }
         }

         step = 411;
         if (this.sceneTriggers[this.currentRow][21] != -1) {
            this.currentHero.setFacing(this.sceneTriggers[this.currentRow][21]);
         }

         step = 5;
         this.toggleSwitchGroup(this.sceneTriggers[this.currentRow][20], true);
         if (this.currentRow == 47) {
            this.toggleSwitchGroup(11, true);
            this.toggleSwitchGroup(12, true);
            this.toggleSwitchGroup(13, true);
         }

         step = 6;
         // Control goes back to hero 0. The camera goal is set to hero 0 and the current offsets
         // are kept, so loadNextStage eases back.
         this.currentHero = this.heroes[0];
         step = 61;
         this.cameraEaseX = this.cameraShiftX;
         this.cameraEaseY = this.cameraShiftY;
         step = 62;
         this.centerCameraOn(this.currentHero.posX, this.currentHero.posY);
         step = 63;
         this.cameraGoalX = this.cameraShiftX;
         this.cameraGoalY = this.cameraShiftY;
         step = 64;
         this.cameraShiftX = this.cameraEaseX;
         this.cameraShiftY = this.cameraEaseY;
         step = 7;
         if (this.currentRow == 59) {
            this.changeState(stateEnding);
         }

         // Chaining is done last, so the next row's setGameAction setup replaces the reset done
         // here. That includes its new fastMode and currentRow.
         if (this.sceneTriggers[this.currentRow][15] != -1) {
            this.setGameAction(this.sceneTriggers[this.currentRow][15]);
         }

         step = 8;
      } catch (Exception ex) {
         System.out.println("action_end_err=" + step);
         System.out.println(ex.toString());
      }
   }


   /**
    * Offsets are zero or negative. With screenWidth 176, centerX 88 and camera.mapWidth 400: targetX
    * 50 gives 0, 200 gives -112, and 350 (at least 400-88=312) gives 176-400=-224. Y works the
    * same with screenHeight and camera.mapHeight. Without a camera the offsets stay unchanged.
    */
   void centerCameraOn(int targetX, int targetY) {
      if (this.camera == null) {
         return;
      }

      // keep the target centred, clamped to the map edges
      if (targetX <= this.centerX) {
         this.cameraShiftX = 0;
      } else if (targetX >= this.camera.mapWidth - (this.screenWidth - this.centerX)) {
         this.cameraShiftX = this.screenWidth - this.camera.mapWidth;
      } else {
         this.cameraShiftX = -(targetX - this.centerX);
      }

      if (targetY <= this.centerY) {
         this.cameraShiftY = 0;
      } else if (targetY >= this.camera.mapHeight - (this.screenHeight - this.centerY)) {
         this.cameraShiftY = this.screenHeight - this.camera.mapHeight;
      } else {
         this.cameraShiftY = -(targetY - this.centerY);
      }
   }


   /**
    * Eases the current offset (cameraEaseX, cameraEaseY) toward the goal (cameraGoalX,
    * cameraGoalY), halving the gap each call. From 0 toward -100: -50, -75, -87, -93, -96, -98,
    * -99, then -100 on the eighth call.
    */
   void loadNextStage() {
      // move halfway toward the target each call, snapping when close
      int dx = this.cameraGoalX - this.cameraEaseX;
      int dy = this.cameraGoalY - this.cameraEaseY;
      if (Math.abs(dx) < 2) {
         this.cameraEaseX = this.cameraGoalX;
      }

      if (Math.abs(dy) < 2) {
         this.cameraEaseY = this.cameraGoalY;
      }

      if (this.cameraEaseX < this.cameraGoalX) {
         // Subtraction binds tighter than >>, so this halves the gap itself.
         this.cameraEaseX += this.cameraGoalX - this.cameraEaseX >> 1;
      } else if (this.cameraEaseX > this.cameraGoalX) {
         this.cameraEaseX -= this.cameraEaseX - this.cameraGoalX >> 1;
      }

      if (this.cameraEaseY < this.cameraGoalY) {
         this.cameraEaseY += this.cameraGoalY - this.cameraEaseY >> 1;
      } else if (this.cameraEaseY > this.cameraGoalY) {
         this.cameraEaseY -= this.cameraEaseY - this.cameraGoalY >> 1;
      }

   }


   /**
    * Fills actorState with indexes of visible actors on screen and orders them; actorCount is
    * reset first, so stale entries past it are ignored.
    */
   void setupBattle() {
      // collect the visible on-screen actors, then order them for drawing
      this.actorCount = 0;

      for(int index = 0; index < this.actors.length; ++index) {
         // Screen position is map position plus scroll. marginX is used as the horizontal margin
         // and marginY as the bottom margin, and the top edge has none.
         if (this.actors[index].visible && this.actors[index].posY + this.camera.scrollY > 0 && this.actors[index].posY + this.camera.scrollY < this.screenHeight + this.actors[index].marginY && this.actors[index].posX + this.camera.scrollX > -this.actors[index].marginX && this.actors[index].posX + this.camera.scrollX < this.screenWidth + this.actors[index].marginX) {
            this.actorState[this.actorCount] = index;
            ++this.actorCount;
         }
      }

      int pending = 0;

      // The swap sort moves every noCollide actor to the front. The rest follow in ascending posY,
      // because a noCollide actor in the first slot only swaps with other noCollide ones.
      for(int first = 0; first < this.actorCount; ++first) {
         for(int second = first; second < this.actorCount; ++second) {
            if (this.actors[this.actorState[second]].noCollide || !this.actors[this.actorState[first]].noCollide && this.actors[this.actorState[second]].posY < this.actors[this.actorState[first]].posY) {
               int swap = this.actorState[first];
               this.actorState[first] = this.actorState[second];
               this.actorState[second] = swap;
            }
         }
      }

   }


   /**
    * Fires the first unused sceneTriggers row for the current level that the hero's tile lies on.
    * Nothing is checked while fastMode is set.
    */
   void checkSceneTriggers() {
      if (!this.fastMode) {
         for(int row = 0; row < this.sceneTriggers.length; ++row) {
            // Tiles are 8 pixels (>>3). Direction above 1 means a horizontal strip on row column
            // 2, from column 1 for column 3 tiles, end excluded. Otherwise a vertical strip on
            // column 1 from row column 2, end included. Example: 5,10,3 with direction 2 matches
            // tiles (5..7, 10).
            if (this.sceneTriggers[row][0] == this.currentLevel && this.sceneTriggers[row][5] == 0 && (this.sceneTriggers[row][4] > 1 && this.heroes[0].posY >> 3 == this.sceneTriggers[row][2] && this.heroes[0].posX >> 3 >= this.sceneTriggers[row][1] && this.heroes[0].posX >> 3 < this.sceneTriggers[row][1] + this.sceneTriggers[row][3] || this.sceneTriggers[row][4] < 2 && this.heroes[0].posX >> 3 == this.sceneTriggers[row][1] && this.heroes[0].posY >> 3 >= this.sceneTriggers[row][2] && this.heroes[0].posY >> 3 <= this.sceneTriggers[row][2] + this.sceneTriggers[row][3])) {
               if (this.sceneTriggers[row][22] == -1) {
                  this.setGameAction(row);
                  return;
               }

               // With no quest flags the whole scan stops here, so later rows are not tried in
               // this call either.
               if (this.questLog == null) {
                  return;
               }

               for(int flag = 0; flag < this.questLog[0].length; ++flag) {
                  if (this.questLog[0][flag] == this.sceneTriggers[row][22] && this.questLog[1][flag] == 1) {
                     this.setGameAction(row);
                     return;
                  }
               }
            }
         }

      }
   }


   void loadDialog(int dialog) {
      this.gridCursor = 0;
      // a new dialog offers its choice again; the shop's farewell sets exitFlag after this
      this.exitFlag = false;
      this.itemsReturnState = stateWorld;
      this.paused = false;
      this.counter = 0;
      this.dialogSlideX = -this.screenWidth - 1;
      this.headSlot = 0;
      this.dialogTopLine = 0;
      TextPanel[][] pages = XConnection.splitLines(this.dialogTexts[dialog], font, this.screenWidth - 10, 1);
      this.headSprites = pages[0];
      this.headTypes = new int[this.headSprites.length];

      for(int line = 0; line < this.headSprites.length; ++line) {
         // Each line's first character minus 65 gives its type: 'A' gives 0 and 'C' gives 2.
         this.headTypes[line] = this.headSprites[line].text.charAt(0) - 65;
      }

      this.textScrollY = 6;
      this.textScrollTargetY = 6;
      this.gameState = stateDialog;
   }


   /**
    * Sends the hero through a exitZones zone when facing its required direction and, if needed, its
    * quest flag is set. Otherwise a blocking message is shown once per visit.
    */
   void checkZoneTriggers() {
      if (!this.fastMode) {
         boolean inZone = false;

         for(int row = 0; row < this.exitZones.length; ++row) {
            if (this.heroes[0].facingDir == this.exitZones[row][4] && this.exitZones[row][0] == this.currentLevel) {
               int tileX = this.heroes[0].posX / 8;
               int tileY = this.heroes[0].posY / 8;
               // Zones are two tiles deep across the facing direction and column 3 tiles long
               // along it. Both ends are exclusive here.
               if (this.exitZones[row][4] > 1 && tileX >= this.exitZones[row][1] && tileX < this.exitZones[row][1] + 2 && tileY >= this.exitZones[row][2] && tileY < this.exitZones[row][2] + this.exitZones[row][3] || this.exitZones[row][4] < 2 && tileX >= this.exitZones[row][1] && tileX < this.exitZones[row][1] + this.exitZones[row][3] && tileY >= this.exitZones[row][2] && tileY < this.exitZones[row][2] + 2) {
                  inZone = true;
                  boolean allowed = false;
                  if (this.exitZones[row][9] == -1) {
                     allowed = true;
                  } else if (this.questLog != null) {
                     for(int flag = 0; flag < this.questLog[0].length; ++flag) {
                        if (this.questLog[0][flag] == this.exitZones[row][9] && this.questLog[1][flag] == 1) {
                           allowed = true;
                           break;
                        }
                     }
                  }

                  if (allowed) {
                     // The destination is stored in the same slots endAction uses for kind 2, then
                     // changeState(7) takes over.
                     this.heroStartDir[0] = this.exitZones[row][8];
                     this.heroStartCol[0] = this.exitZones[row][6];
                     this.heroStartRow[0] = this.exitZones[row][7];
                     this.targetLevel = this.exitZones[row][5];
                     this.changeState(stateWorld);
                     break;
                  }

                  // unlocked records that the refusal was already shown, so it appears once. It is
                  // cleared only after the hero has left every zone, and resetMove stops the step
                  // into the zone.
                  if (!this.unlocked) {
                     this.showMessage("办完正事再去吧!", 0, 0, true);
                     this.unlocked = true;
                     this.heroes[0].resetMove();
                  }
               }
            }
         }

         if (!inZone) {
            this.unlocked = false;
         }

      }
   }


   /**
    * The bounds are strict, so points on an edge count as outside: px equal to left fails.
    */
   boolean isPointInside(int px, int py, int left, int top, int right, int bottom) {
      return px > left && px < right && py > top && py < bottom;
   }


   /**
    * Advances battle animations each call, then starts at most one turn. The final sort is skipped
    * when the method returns early for a pending message.
    */
   void runBattle() {
      this.uiSprite.nextFrame();

      for(int index = 0; index < this.fighters.length; ++index) {
         this.fighters[index].update();
         if (this.fighters[index].sprite.finished) {
            // A finished action 4 always moves on to 5. For the first three fighters, finishing
            // action skillScripts[index].length+7 moves on to length+8.
            if (this.fighters[index].frame == 4) {
               this.fighters[index].setFrame(5);
            } else if (index < 3 && this.fighters[index].frame == this.skillScripts[index].length + 7) {
               this.fighters[index].setFrame(this.skillScripts[index].length + 8);
            }
         }
      }

      if (this.effect != null) {
         this.effect.nextFrame();
      }

      int step = 0;

      try {
         step = 1;
         if (this.pendingMessage != "") {
            return;
         }

         boolean allDown = true;

         // Only the first playerCount fighters are players; defeat is shown once, when all of them
         // are at 0 hp or less.
         for(int index = 0; index < this.playerCount; ++index) {
            if (this.fighters[index].hp > 0) {
               allDown = false;
               break;
            }
         }

         if (allDown && !this.defeatShown) {
            this.showMessage("【战斗失败】", 1, 17, true);
            this.defeatShown = true;
         }

         if (!this.coinFlag && !this.defeatShown) {
            step = 2;
            if (this.fightStarted) {
               step = 4;

               // During a turn, the first ready living fighter gets updateAttack with the chosen
               // move index and the target stored in attackTarget.
               for(int index = 0; index < this.fighters.length; ++index) {
                  if (this.fighters[index].progress == this.readyProgress && this.fighters[index].hp > 0) {
                     this.updateAttack(this.fighters[index], this.chosenMove, this.fighters[this.attackTarget]);
                     break;
                  }
               }
            } else {
               step = 9;

               for(int index = 0; index < this.fighters.length; ++index) {
                  if (this.fighters[index].progress == this.readyProgress && this.fighters[index].hp > 0) {
                     // A ready player takes control: activeFighter is set, the per-turn flags are
                     // cleared, and the status text is built from the character name.
                     if (index < this.playerCount) {
                        this.activeFighter = index;
                        this.fightStarted = true;
                        this.skillPhase = false;
                        this.skillSprite = this.fighters[index].sprite;
                        this.scriptOffset = 0;
                        this.hitPhase = false;
                        this.battleEnded = false;
                        this.pickingSkill = false;
                        this.pickingItemTarget = false;
                        this.commandRow = 0;
                        this.statusText = GameTextTable.speakerNames[this.fighters[this.activeFighter].charIndex] + "行动中";
                        break;
                     }

                     if (this.fighters[index].progress == this.readyProgress && this.fighters[index].hp > 0) {
                        int marker = 944;
                        step = 955;

                        // enemy turn: pick a living player as target
                        do {
                           // >>> 1 makes the random value non-negative before the modulo. The
                           // defeat check above leaves at least one living player, so the loop
                           // ends.
                           this.attackTarget = (this.random.nextInt() >>> 1) % this.playerCount;
                        } while(this.fighters[this.attackTarget].hp <= 0);

                        step = 966;
                        this.chosenMove = 0;
                        // Move choice: with more than two entries there is a 40% chance of a
                        // random middle entry, else a critical chance of radius percent for the
                        // last entry, else 0. With 5 entries the middle pick is 1 to 3 and the
                        // critical is 4.
                        if (this.skillScripts[this.fighters[index].charIndex].length > 2 && (this.random.nextInt() >>> 1) % 10 < 4) {
                           step = 96600;
                           this.chosenMove = (this.random.nextInt() >>> 1) % (this.skillScripts[this.fighters[index].charIndex].length - 2) + 1;
                        }

                        step = 96601;
                        if (this.chosenMove == 0) {
                           step = 9661;
                           if ((this.random.nextInt() >>> 1) % 100 < this.fighters[index].critChance) {
                              this.chosenMove = this.skillScripts[this.fighters[index].charIndex].length - 1;
                              this.critical = true;
                           } else {
                              this.critical = false;
                           }

                           step = 9662;
                        }

                        // Type 2 moves walk toward the target via setTarget. Other moves play
                        // action chosenMove+7 directly, and type 1 first places the fighter beside
                        // the target and tries a status effect on it.
                        if (this.skillScripts[this.fighters[index].charIndex][this.chosenMove][0] == 2) {
                           step = 977;
                           this.fighters[index].setTarget(
                              this.fighters[index].screenX,
                              this.fighters[index].screenY,
                              this.fighters[this.attackTarget].screenX + this.fighters[this.attackTarget].nameOffsetX + this.fighters[index].nameOffsetX,
                              this.fighters[this.attackTarget].screenY + 1
                           );
                           this.skillPhase = false;
                           this.skillSprite = this.fighters[index].sprite;
                           this.scriptOffset = 0;
                        } else {
                           step = 988;
                           if (this.skillScripts[this.fighters[index].charIndex][this.chosenMove][0] == 1) {
                              this.fighters[index].curX = this.fighters[this.attackTarget].screenX - this.fighters[this.attackTarget].nameOffsetX - this.fighters[index].nameOffsetX;
                              this.fighters[index].curY = this.fighters[this.attackTarget].screenY + 1;
                              this.rollDodge(this.fighters[this.attackTarget]);
                           }

                           this.fighters[index].setFrame(this.chosenMove + 7);
                           this.skillPhase = true;
                           this.skillSprite = this.fighters[index].sprite;
                           this.scriptOffset = 0;
                        }

                        step = 999;
                        this.fightStarted = true;
                        this.hitPhase = false;
                        break;
                     }
                  }
               }
            }
         }

         step = 10;
      } catch (Exception ex) {
         System.out.println("runGameFight=" + step);
         System.out.println(ex.toString());
         System.out.println("fightID=" + this.attackTarget);
         System.out.println("L=" + this.fighters.length);
      }

      this.sortDrawOrder();
   }


  /*
   * Runs the turn-based fight screen. enterFight loads the fight assets and builds the fighters
   * array from the party and the enemy group. The caller then invokes updateAttack once per frame to
   * move a single attack through its phases. applyDamage and checkVictory settle hits, rewards and
   * level-ups, and exitFight writes hit points back to the party and frees the fight assets. All
   * these methods share the phase flags, the fighters array and one Random, so enterFight must run
   * before any updateAttack call and exitFight only after the fight ends.
   */
  /**
   * Fight state lives in plain fields rather than per-fight objects, so every flag must be reset
   * explicitly when a new fight starts.
   */


    // Advances one attack of the attacker against the target through its phases.
    void updateAttack(FightCharacter attacker, int skill, FightCharacter target) {
        // Records how far the method got, so the catch block can report where an exception
        // happened.
        int step = 0;
        try {
            if (itemEffectPhase) {
                step = 10000000;
                if (itemEffectDone) {
                    boolean finished = true;
                    // Only the first two fighter slots are checked during the item flash.
                    for (int index = 0; index < 2; index++) {
                        // A fighter with a pending hp or mp change flashes for 16 calls. When the
                        // timer reaches 16 the change is cleared and the pose is reset. For
                        // example, with maxHp 90 and hp 30, 30 <= 30 gives pose 3; with hp 31 the
                        // pose is 0.
                        if ((fighters[index].damage != 0 || fighters[index].hitValue != 0)
                                && fighters[index].hitTimer < 16) {
                            finished = false;
                            fighters[index].hitTimer++;
                            if (fighters[index].hitTimer >= 16) {
                                fighters[index].damage = fighters[index].hitValue = fighters[index].hitTimer = 0;
                                if (fighters[index].hp <= fighters[index].maxHp / 3) {
                                    fighters[index].setFrame(3);
                                } else {
                                    fighters[index].setFrame(0);
                                }
                            }
                        }
                    }
                    // Nobody is still flashing, so the turn ends and the caller can pick the next
                    // actor.
                    if (finished) {
                        attacker.progress = 0;
                        fightStarted = false;
                        itemEffectPhase = false;
                    }
                } else if (itemEffectStarted && magicSprite.finished) {
                    for (int index = 0; index < fighters.length; index++) {
                        fighters[index].effectSprite = null;
                        fighters[index].phase = 0;
                    }
                    magicSprite = null;
                    System.gc();
                    itemEffectDone = true;
                }
            } else if (attacker.moving) {
                step = 1;
                // The attacker walks until its position matches the target position exactly, then
                // starts the skill animation 7+skill from the beginning of its script.
                if (attacker.curX == attacker.targetX && attacker.curY == attacker.targetY) {
                    attacker.moving = false;
                    attacker.setFrame(7 + skill);
                    skillPhase = true;
                    skillSprite = attacker.sprite;
                    scriptOffset = 0;
                    // Dodges are rolled here, before the hit phase, so that dodged is already
                    // decided when hitPhase picks between the dodge marker and the hit pose.
                    if (targetAll) {
                        for (int index = this.playerCount; index < fighters.length; index++) {
                            if (fighters[index].hp > 0) {
                                rollDodge(fighters[index]);
                            }
                        }
                    } else {
                        rollDodge(target);
                    }
                }
            } else {
                step = 10000001;
                // Resolves each fighter whose current animation has finished. A fighter in hit
                // pose 2 takes damage, and a fighter in dodge pose 6 returns to its idle or hurt
                // pose.
                if (damagePhase) {
                    step = 8;
                    for (int index = 0; index < fightEnemyCount + this.playerCount; index++) {
                        if (fighters[index].sprite.finished) {
                            if (fighters[index].frame == 2) {
                                int attack = attacker.attackPower;
                                int power;
                                // Character ids below 3 are party members, whose random spread
                                // grows with their skill level. nextInt() % n can be negative, so
                                // the spread runs from -(n-1) to n-1. For example, attack 20 with
                                // skill level 2 gives a power of 11 to 29.
                                if (attacker.charIndex < 3) {
                                    if (XConnection.paused) {
                                        power = attack + random.nextInt() % 5;
                                    } else {
                                        power = attack + random.nextInt() % (skillLevels[attacker.charIndex] * 5);
                                    }
                                } else {
                                    power = attack + random.nextInt() % 10;
                                }
                                // A skill replaces the random power with attack*rate/10, where
                                // rate is 10*skill plus 0 to 5. For example, skill 2 with attack
                                // 20 gives rate 20 to 25 and power 40 to 50. doubleDamage takes
                                // precedence and doubles the rolled power instead.
                                if (doubleDamage) {
                                    power *= 2;
                                } else if (skill > 0) {
                                    int rate = 10 + (skill - 1) * 10 + (random.nextInt() >>> 1) % 6;
                                    power = attacker.attackPower * rate / 10;
                                }
                                // Defense is subtracted and the result is held at a minimum of 1.
                                // For example, power 40 against defense 45 still deals 1.
                                int damage = power - fighters[index].defense;
                                if (damage <= 0) {
                                    damage = 1;
                                }
                                if (instantKill) {
                                    // applyDamage moves the fighter out of pose 2, so each target
                                    // is damaged only once per attack.
                                    applyDamage(fighters[index], 1000);
                                } else {
                                    applyDamage(fighters[index], damage);
                                }
                            } else if (fighters[index].frame == 6) {
                                if (targetAll) {
                                    for (int other = this.playerCount; other < fighters.length; other++) {
                                        if (fighters[other].hp > 0) {
                                            if (fighters[other].hp <= fighters[other].maxHp / 3) {
                                                fighters[other].setFrame(3);
                                            } else {
                                                fighters[other].setFrame(0);
                                            }
                                        }
                                    }
                                } else if (target.hp <= target.maxHp / 3) {
                                    target.setFrame(3);
                                } else {
                                    target.setFrame(0);
                                }
                            }
                        }
                    }
                    // The phase ends only when no fighter still has a change on display and none
                    // remains in the hit pose.
                    boolean finished = true;
                    for (int index = 0; index < fightEnemyCount + this.playerCount; index++) {
                        if (fighters[index].damage != 0) {
                            // A normal hit starts its flash at 0 (applyDamage) and shows for 16
                            // calls. A dodge marker starts at 8 and shows for 8 calls.
                            if (fighters[index].hitTimer < 16) {
                                fighters[index].hitTimer++;
                                if (fighters[index].hitTimer >= 16) {
                                    fighters[index].damage = 0;
                                }
                            }
                            finished = false;
                        }
                        if (fighters[index].frame == 2) {
                            finished = false;
                        }
                    }
                    // Per-attack modifiers are cleared here so they cannot carry over into the
                    // next attack.
                    if (finished) {
                        targetAll = false;
                        instantKill = false;
                        attacker.progress = 0;
                        fightStarted = false;
                        damagePhase = false;
                        dodged = false;
                    }
                } else if (hitPhase) {
                    // Runs for a single call: it sets damagePhase, and that branch is tested first
                    // from then on.
                    step = 2;
                    // Poses above 3 are attack poses. An attacker still in one is sent back to
                    // idle or hurt and snapped to its home position.
                    if (attacker.frame > 3) {
                        if (attacker.hp <= attacker.maxHp / 3) {
                            attacker.setFrame(3);
                        } else {
                            attacker.setFrame(0);
                        }
                        attacker.curX = attacker.screenX;
                        attacker.curY = attacker.screenY;
                    }
                    // When any dodge roll succeeded, every living target gets the 8-call dodge
                    // marker (damage 1) and none enters pose 2. In that case the damage phase
                    // deals no damage.
                    if (dodged) {
                        if (targetAll) {
                            for (int index = this.playerCount; index < fighters.length; index++) {
                                if (fighters[index].hp > 0) {
                                    fighters[index].damage = 1;
                                    fighters[index].hitTimer = 8;
                                }
                            }
                        } else {
                            target.damage = 1;
                            target.hitTimer = 8;
                        }
                    } else if (targetAll) {
                        for (int index = this.playerCount; index < fighters.length; index++) {
                            if (fighters[index].hp > 0) {
                                fighters[index].setFrame(2);
                            }
                        }
                    } else {
                        target.setFrame(2);
                    }
                    damagePhase = true;
                } else if (skillPhase) {
                    // Each script step is a triple. Slot 3k is the effect kind, 3k+1 is the skill
                    // sprite frame that advances the script (-1 means wait until the sprite
                    // finishes), and 3k+2 is the next effect id (-1 means go to the hit phase).
                    // The effect id at 3k+2 is played using the kind at 3k+3.
                    step = 3;
                    // && binds tighter than ||. The script therefore advances either when the
                    // frame slot is -1 and the sprite has finished, or when the sprite reaches the
                    // given frame.
                    if (skillScripts[attacker.charIndex][skill][scriptOffset + 1] == -1 && skillSprite.finished
                            || skillSprite.currentFrame == skillScripts[attacker.charIndex][skill][scriptOffset + 1]) {
                        // All effect overlays and the magic sprite are dropped before the next
                        // effect is created, so only one effect's assets are held at a time.
                        for (int index = 0; index < fighters.length; index++) {
                            fighters[index].effectSprite = null;
                            fighters[index].phase = 0;
                        }
                        target.effectSprite = null;
                        attacker.effectSprite = null;
                        magicSprite = null;
                        for (int index = 0; index < fighters.length; index++) {
                            fighters[index].phase = 0;
                            fighters[index].effectSprite = null;
                        }
                        System.gc();
                        if (skillScripts[attacker.charIndex][skill][scriptOffset + 2] == -1) {
                            damagePhase = false;
                            hitPhase = true;
                        } else {
                            short effectId = skillScripts[attacker.charIndex][skill][scriptOffset + 2];
                            scriptOffset += 3;
                            // Kinds 1 and 2 play the effect on the attacker. Kinds 3 and 4 play it
                            // on the target, or on every living enemy, and roll a fresh dodge for
                            // each one.
                            if (skillScripts[attacker.charIndex][skill][scriptOffset] == 1) {
                                applySkill(effectId, attacker, 1);
                            } else if (skillScripts[attacker.charIndex][skill][scriptOffset] == 2) {
                                applySkill(effectId, attacker, 2);
                            } else if (skillScripts[attacker.charIndex][skill][scriptOffset] == 3) {
                                if (targetAll) {
                                    for (int index = this.playerCount; index < fighters.length; index++) {
                                        if (fighters[index].hp > 0) {
                                            applySkill(effectId, fighters[index], 3);
                                            rollDodge(fighters[index]);
                                        }
                                    }
                                } else {
                                    applySkill(effectId, target, 3);
                                    rollDodge(target);
                                }
                            } else if (skillScripts[attacker.charIndex][skill][scriptOffset] == 4) {
                                if (targetAll) {
                                    for (int index = this.playerCount; index < fighters.length; index++) {
                                        if (fighters[index].hp > 0) {
                                            applySkill(effectId, fighters[index], 4);
                                            rollDodge(fighters[index]);
                                        }
                                    }
                                } else {
                                    applySkill(effectId, target, 4);
                                    rollDodge(target);
                                }
                            }
                        }
                    }
                    // The attacker returns home as soon as its own animation ends, even while the
                    // script is still playing effects.
                    if (attacker.sprite.finished && attacker.frame > 3) {
                        if (attacker.hp <= attacker.maxHp / 3) {
                            attacker.setFrame(3);
                        } else {
                            attacker.setFrame(0);
                        }
                        attacker.curX = attacker.screenX;
                        attacker.curY = attacker.screenY;
                    }
                }
            }
        } catch (Exception ex) {
            // The exception is swallowed and the flags are left as they were, so the next call
            // retries from the same phase.
            System.out.println("setFireErro=" + step);
            System.out.println(ex.toString());
        }
    }


    /**
     * hpChange keeps the negative amount for display, and resetting flashTimer to 0 starts a
     * 16-call flash in updateAttack. For example, with maxHp 90, hp 50 and damage 25, hp becomes
     * 25, and 25 <= 30 selects pose 3.
     */
    void applyDamage(FightCharacter fighter, int damage) {
        fighter.damage = -damage;
        fighter.hp += fighter.damage;
        fighter.hitTimer = 0;
        if (fighter.hp <= 0) {
            fighter.hp = 0;
            fighter.setFrame(4);
            // Ids above 2 are enemies, so the victory check runs only when an enemy dies.
            if (fighter.charIndex > 2) {
                checkVictory();
            }
        } else if (fighter.hp <= fighter.maxHp / 3) {
            fighter.setFrame(3);
        } else {
            fighter.setFrame(0);
        }
    }


    void rollDodge(FightCharacter fighter) {
        // The >>> 1 shift makes the value non-negative, so % 100 yields 0 to 99. With dodgeChance 15
        // the dodge succeeds for rolls 0 to 14, which is 15 percent.
        if ((random.nextInt() >>> 1) % 100 < fighter.dodgeChance) {
            fighter.setFrame(6);
            dodged = true;
        }
    }


    void checkVictory() {
        boolean allDefeated = true;
        int goldGained = 0;
        int expGained = 0;
        // Rewards are summed over every enemy, in integer arithmetic. For example, an enemy with
        // maxHp 50 adds 75 exp and 40 gold. They are paid only if all enemies are at 0 hp.
        for (int index = this.playerCount; index < fightEnemyCount + this.playerCount; index++) {
            expGained += fighters[index].maxHp * 15 / 10;
            goldGained += fighters[index].maxHp * 8 / 10;
            if (fighters[index].hp > 0) {
                allDefeated = false;
            }
        }
        if (allDefeated) {
            coinFlag = true;
            showMessage("\u3010\u6218\u6597\u80dc\u5229\u3011", 0, 17, false);
            for (int index = 0; index < this.playerCount; index++) {
                if (fighters[index].hp > 0) {
                    // Living party members switch to the pose just past their skill poses, which
                    // are 7 to 7+length-1.
                    fighters[index].setFrame(skillScripts[fighters[index].charIndex].length + 7);
                }
            }
            // A fixed reward grants every item in the chosen reward row. Otherwise there is a 40
            // percent chance of one random item from the scene's reward row.
            if (fixedEncounter) {
                if (encounterGroup[0] != -1) {
                    for (int index = 0; index < itemLists[encounterGroup[0]].length; index++) {
                        addItem(itemLists[encounterGroup[0]][index], 2);
                    }
                }
            } else if ((random.nextInt() >>> 1) % 100 < 40) {
                short[] rewards = itemLists[stageTable[currentLevel][4]];
                addItem(rewards[(random.nextInt() >>> 1) % rewards.length], 2);
            }
            int count = 0;
            for (int index = 0; index < this.playerCount; index++) {
                int id = fighters[index].charIndex;
                heroes[id].exp += expGained;
                // Exp is not reduced on level-up and only one level is gained per victory, even if
                // the exp total passes several thresholds.
                if (heroes[id].exp >= heroes[id].expNext) {
                    heroes[id].level++;
                    // A member already at maxLevel is held there, and its stats are recomputed
                    // without any message.
                    if (heroes[id].level > maxLevel) {
                        heroes[id].level = maxLevel;
                        heroes[id].loadFromMap();
                    } else {
                        showMessage("\u3010" + GameTextTable.speakerNames[id] + "\u3011\u5347\u81f3"
                                + heroes[id].level + "\u7ea7", 0, 17, true);
                        // Row level-1 of levelTable holds, in column 6+id, the skill level earned
                        // at that level. The skill level is only ever raised.
                        if (skillLevels[id] < levelTable[heroes[id].level - 1][6 + id]) {
                            skillLevels[id] = levelTable[heroes[id].level - 1][6 + id];
                            showMessage("\u9886\u609f#\u3010" + GameTextTable.skillNames[id][skillLevels[id] - 1]
                                    + "\u3011#", 0, 17, false);
                        }
                        heroes[id].loadFromMap();
                    }
                    // The fighter copies the new party totals so that the values written back in
                    // exitFight stay consistent.
                    fighters[index].hp = heroes[id].hp;
                    fighters[index].mp = heroes[id].mp;
                    fighters[index].maxHp = heroes[id].maxHp;
                    fighters[index].maxMp = heroes[id].maxMp;
                }
            }
            gold += goldGained;
            showMessage("\u83b7\u5f97" + goldGained + "\u94b1", 0, 17, false);
        }
    }


    void exitFight() {
        int step = 0;
        try {
            for (int index = 0; index < playerCount; index++) {
                // Fighters are written back by slot, and a fallen member returns to the map with 1
                // hp instead of 0.
                heroes[fighters[index].charIndex].hp = fighters[index].hp;
                if (heroes[fighters[index].charIndex].hp <= 0) {
                    heroes[fighters[index].charIndex].hp = 1;
                }
                heroes[fighters[index].charIndex].mp = fighters[index].mp;
            }
            step = 1;
            // Releasing first frees the fight images before the map assets are loaded.
            releaseFightResources();
            step = 2;
            loadMapLayers();
            step = 3;
            // releaseFightResources has set both maps to null, so this depends on loadMapLayers
            // having assigned them again. Otherwise the error is reported with step 3.
            camera.scrollX = playerB.scrollX = cameraShiftX;
            camera.scrollY = playerB.scrollY = cameraShiftY;
            XConnection.loadByteTable("", -1);
        } catch (Exception ex) {
            System.out.println("outFightErro=" + step);
            System.out.println(ex.toString());
        }
    }


    void releaseFightResources() {
        fightImages = null;
        playerB = null;
        camera = null;
        battleBackground = null;
        fighters = null;
        activeIndexes = null;
        uiSprite = null;
        magicSprite = null;
        skillSprite = null;
        // heroes[0]'s linked effect is flagged as released and unlinked so it is not kept across
        // the scene change.
        if (heroes[0].leader != null) {
            heroes[0].leader.dead = true;
            heroes[0].leader = null;
        }
        System.gc();
    }


    void enterFight() {
        int step = 0;
        try {
            clearScene();
            System.gc();
            // Every phase flag is reset because these fields outlive a single fight.
            turnCount = 0;
            hitPhase = false;
            itemEffectPhase = false;
            itemEffectDone = false;
            itemEffectStarted = false;
            instantKill = false;
            fightMenuOpen = false;
            fightStarted = false;
            skillPhase = false;
            fleeing = false;
            coinFlag = false;
            dodged = false;
            doubleDamage = false;
            damagePhase = false;
            targetAll = false;
            autoMode = false;
            menuVisible = false;
            playerB = null;
            camera = null;
            battleBackground = null;
            playerB = null;
            camera = null;
            fighters = null;
            uiSprite = null;
            dialogImage = null;
            selectedTarget = -1;
            System.gc();
            battleBackground = XConnection.loadImage("binmap_fight_" + stageTable[currentLevel][1] + "_" + screenWidth);
            // Scene 54 uses three party slots. Otherwise a companion id above 0 adds a second
            // slot.
            if (flashTimer == 54) {
                playerCount = 3;
            } else if (companionId > 0) {
                playerCount = 2;
            } else {
                playerCount = 1;
            }
            step = 2;
            uiSprite = new Sprite(XConnection.loadImage("binfight_Ui"), fightUiCells, fightUiModules, fightUiFrames);
            System.gc();
            fightEnemyCount = encounterGroup.length - 1;
            fightImages = new Image[20];
            fighters = new FightCharacter[fightEnemyCount + playerCount];
            step = 3;
            // Enemy ids start at element 1 of encounterGroup, so enemy index i goes into slot
            // playerCount+i-1 at the layout's matching position. Enemies are built with 1 as the
            // final argument, where party members pass a level.
            for (int index = 1; index < encounterGroup.length; index++) {
                step = 301;
                short enemyId = encounterGroup[index];
                step = 302;
                int x = fighterSpots[playerCount - 1][fightEnemyCount - 1][playerCount + index - 1][0];
                step = 3021;
                int y = fighterSpots[playerCount - 1][fightEnemyCount - 1][playerCount + index - 1][1];
                step = 3022;
                fighters[playerCount + index - 1] = new FightCharacter(this, enemyId,
                        XConnection.loadImage("fight_character/bin" + characterInfo[enemyId][0]),
                        XConnection.loadShortTable("/fight_character/" + characterInfo[enemyId][1], 0)[0],
                        XConnection.loadShortTable("/fight_character/" + characterInfo[enemyId][1], 2),
                        XConnection.loadShortTable("/fight_character/" + characterInfo[enemyId][1], 3), x, y, 1);
                step = 31;
            }
            step = 4;
            fighters[0] = new FightCharacter(this, 0,
                    XConnection.loadImage("fight_character/bin" + characterInfo[0][0]),
                    XConnection.loadShortTable("/fight_character/" + characterInfo[0][1], 0)[0],
                    XConnection.loadShortTable("/fight_character/" + characterInfo[0][1], 2),
                    XConnection.loadShortTable("/fight_character/" + characterInfo[0][1], 3),
                    fighterSpots[playerCount - 1][fightEnemyCount - 1][0][0],
                    fighterSpots[playerCount - 1][fightEnemyCount - 1][0][1], heroes[0].level);
            step = 6;
            // The companion always takes the last party slot: slot 1 with two members, or slot 2
            // with three.
            if (companionId > 0) {
                fighters[playerCount - 1] = new FightCharacter(this, companionId,
                        XConnection.loadImage("fight_character/bin" + characterInfo[companionId][0]),
                        XConnection.loadShortTable("/fight_character/" + characterInfo[companionId][1], 0)[0],
                        XConnection.loadShortTable("/fight_character/" + characterInfo[companionId][1], 2),
                        XConnection.loadShortTable("/fight_character/" + characterInfo[companionId][1], 3),
                        fighterSpots[playerCount - 1][fightEnemyCount - 1][playerCount - 1][0],
                        fighterSpots[playerCount - 1][fightEnemyCount - 1][playerCount - 1][1], heroes[companionId].level);
            }
            if (playerCount == 3) {
                // Character 1 is set two levels below the hero, with a minimum of 1. For example,
                // hero level 5 gives level 3, and hero level 2 gives level 1.
                heroes[1].level = heroes[0].level - 2 < 1 ? 1 : heroes[0].level - 2;
                heroes[1].loadFromMap();
                fighters[1] = new FightCharacter(this, 1,
                        XConnection.loadImage("fight_character/bin" + characterInfo[1][0]),
                        XConnection.loadShortTable("/fight_character/" + characterInfo[1][1], 0)[0],
                        XConnection.loadShortTable("/fight_character/" + characterInfo[1][1], 2),
                        XConnection.loadShortTable("/fight_character/" + characterInfo[1][1], 3),
                        fighterSpots[playerCount - 1][fightEnemyCount - 1][1][0],
                        fighterSpots[playerCount - 1][fightEnemyCount - 1][1][1], heroes[companionId].level);
            }
            step = 71;
            int slot = 0;
            for (int index = 0; index < playerCount; index++) {
                int id = fighters[index].charIndex;
                // Party members start from the map totals. Attack is then scaled in tenths (for
                // example, 30 with buff 12 becomes 36), and armor adds its column 1 to defense.
                fighters[index].hp = heroes[id].hp;
                fighters[index].maxHp = heroes[id].maxHp;
                fighters[index].mp = heroes[id].mp;
                fighters[index].maxMp = heroes[id].maxMp;
                fighters[index].attackPower = heroes[id].attack;
                step = 72;
                if (heroWeapons[0][id] != -1) {
                    fighters[index].attackPower = fighters[index].attackPower * heroWeapons[1][id] / 10;
                }
                fighters[index].defense = heroes[id].defense;
                if (heroArmor[id] != -1) {
                    fighters[index].defense += itemTable[heroArmor[id]][1];
                }
                // Evasion is halved into a dodge percentage, for example 30 becomes 15.
                // baseDodgeChance keeps this base value alongside the working value.
                fighters[index].dodgeChance = fighters[index].baseDodgeChance = evasionStats[id] / 2;
                step = 73;
            }
            step = 8;
            // Starts as the identity order and must be sorted after every fighter has its
            // position.
            activeIndexes = new int[fightEnemyCount + playerCount];
            for (int index = 0; index < fightEnemyCount + playerCount; index++) {
                activeIndexes[index] = index;
            }
            step = 9;
            sortDrawOrder();
            if (musicVolume != 0) {
                processEvent(getStageCode(stateBattle));
                skipMusicStart = true;
            }
            XConnection.loadByteTable("", -1);
            step = 10;
        } catch (Exception ex) {
            System.out.println("toFightErro=" + step + "|erroInfo:" + ex.toString());
        }
    }


    // Orders fighters by their vertical position so lower ones are drawn later.
    void sortDrawOrder() {
        int i = 0;
        // Exchange sort into ascending posY. Fighters with equal posY are never swapped with each
        // other.
        for (int first = 0; first < activeIndexes.length; first++) {
            for (int second = first + 1; second < activeIndexes.length; second++) {
                if (fighters[activeIndexes[second]].curY < fighters[activeIndexes[first]].curY) {
                    int swap = activeIndexes[first];
                    activeIndexes[first] = activeIndexes[second];
                    activeIndexes[second] = swap;
                }
            }
        }
    }


    void resetSelection() {
        // Menus 0, 1, 2 and 4 start at the top. Menu 3 restores savedSelection, menu 5 jumps to
        // the last entry (which is -1 when there are no entries), menu 8 restores menuTab,
        // and any other menu keeps the current shownPortraitId.
        if (menuType != 0 && menuType != 1 && menuType != 2 && menuType != 4) {
            if (menuType == 3) {
                shownPortraitId = savedSelection;
            } else if (menuType == 5) {
                shownPortraitId = gameMain.entryCount - 1;
            } else if (menuType == 8) {
                shownPortraitId = menuTab;
            }
        } else {
            shownPortraitId = 0;
        }
    }

  /*
   * Messages, quests, the item description box, the touch layer, the in-game menu and the fight's
   * command menu.
   */
  /**
   * Set by the hero's level row; nothing reads them back.
   */
  int heroFrameBase;
  int effectTimer;

  /**
   * Posts a message that updateDialog shows and onKeyAdvance pages: layout 0 slides in as a banner
   * at the top, 1 opens a box in the middle; align 0 starts the lines at the left, any other value
   * centres them. A message posted while one is pending follows it as its next panels.
   */
  void showMessage(String text, int layout, int align, boolean wait) {
    if (pendingMessage == "") {
      pendingMessage = text;
      layoutMode = layout;
      textAlign = align;
      return;
    }
    pendingMessage = pendingMessage + "$" + text;
    if (messagePages != null) {
      TextPanel[] next = XConnection.splitParts(text, font, layoutMode == 0 ? screenWidth - 16 : boxWidth - 10, 0);
      TextPanel[] all = new TextPanel[messagePages.length + next.length];
      System.arraycopy(messagePages, 0, all, 0, messagePages.length);
      System.arraycopy(next, 0, all, messagePages.length, next.length);
      messagePages = all;
    }
  }

  /**
   * The quest step a finished dialog leads to. eventId is a quest just completed: its flag in
   * questLog becomes 1 and the items it asked for leave the bag. offeredQuest is a quest just
   * offered: it joins questLog with flag 0 and becomes the current one shown by the banner.
   */
  void runEvent(int event) {
    if (event >= 0) {
      setQuestFlag(event, 1);
      if (questTable[5][event] != -1) {
        for (int i = 0; i < itemLists[questTable[5][event]].length; i++) {
          useItem(itemLists[questTable[5][event]][i], 2);
        }
      }
    }
    if (offeredQuest >= 0) {
      setQuestFlag(offeredQuest, 0);
      activeQuest = offeredQuest;
      banner = new TextPanel(dialogTexts[questTable[6][activeQuest]], font, 140, 0);
    }
    eventId = -1;
    offeredQuest = -1;
  }

  void setQuestFlag(int quest, int flag) {
    int n = questLog == null ? 0 : questLog[0].length;
    for (int i = 0; i < n; i++) {
      if (questLog[0][i] == quest) {
        questLog[1][i] = flag;
        return;
      }
    }
    int[][] grown = new int[2][n + 1];
    for (int i = 0; i < n; i++) {
      grown[0][i] = questLog[0][i];
      grown[1][i] = questLog[1][i];
    }
    grown[0][n] = quest;
    grown[1][n] = flag;
    questLog = grown;
  }

  /**
   * Rebuilds the description box for the item under the cursor: its name, its description and,
   * in the shop, what it costs or fetches; -1 leaves the box empty. The text scrolls from the
   * bottom of the box again.
   */
  void moveCursorTo(int id, int width) {
    String text = "";
    if (id >= 0 && id < itemNameTexts.length) {
      text = "#" + itemNameTexts[id] + "#/" + itemDescTexts[id];
      if (gameState == stateItems) {
        text = text + (tradeMode == 0 ? "/价格:" + itemTable[id][5] : "/售价:" + itemTable[id][5] / 2);
      }
    }
    descPanel = new TextPanel(text, font, width, 0);
    descTextY = screenHeight;
  }

  /**
   * Picks the touch layer of menuData for the screen on show: the picture tab of state 3, or the
   * current tab of the in-game menu.
   */
  void updateScrollLimit() {
    touchLayer = 0;
    if (gameState == stateAbout && infoTab != 0) {
      touchLayer = 1;
    } else if (gameState == stateGameMenu) {
      touchLayer = menuTab;
    }
  }

  /**
   * Leaves the map scene for the fight: the hero stops and any message is dropped.
   */
  void clearScene() {
    heroes[0].resetMove();
    pendingMessage = "";
    messagePages = null;
  }

  /**
   * Keys of the in-game menu (state 8). Left and right change the tab, up and down move its
   * cursor, fire acts on it: the bag uses or equips the item, first asking on whom when a
   * companion travels along, and the system tab saves, sets the volume, shows help or about, or
   * goes back to the title. -7 closes the popup, then the menu.
   */
  void onKeyGameMenu(int keyCode) {
    int step = 0;
    switch (keyCode) {
    case XConnection.keyUp:
    case KEY_NUM2:
      step = -1;
      break;
    case XConnection.keyDown:
    case KEY_NUM8:
      step = 1;
      break;
    case XConnection.keyLeft:
    case KEY_NUM4:
    case XConnection.keyRight:
    case KEY_NUM6:
      if (!pickingItemUser) {
        menuTab = (menuTab + (keyCode == XConnection.keyLeft || keyCode == KEY_NUM4 ? 5 : 1)) % 6;
        showTab();
      }
      return;
    case XConnection.keySoftRight:
      if (pickingItemUser) {
        pickingItemUser = false;
      } else {
        gameState = stateWorld;
      }
      return;
    case XConnection.keySoftLeft:
    case XConnection.keyFire:
    case KEY_NUM5:
      if (pickingItemUser) {
        pickingItemUser = false;
        useBagItem();
      } else if (menuTab == 3 && bagItems != null) {
        itemUser = 0;
        if (companionId > 0) {
          pickingItemUser = true;
        } else {
          useBagItem();
        }
      } else if (menuTab == 5) {
        backState = stateGameMenu;
        if (systemRow == 0) {
          selectedSlot = 0;
          changeState(stateSaveSlots);
        } else if (systemRow == 1) {
          lastKey = musicVolume;
          changeState(stateOptions);
        } else if (systemRow == 2 || systemRow == 3) {
          infoTab = 0;
          changeState(systemRow == 2 ? 4 : 3);
        } else if (systemRow == 4) {
          mainMenuIndex = 0;
          changeState(stateMainMenu);
        } else {
          gameState = stateWorld;
        }
      }
      return;
    default:
      return;
    }
    if (pickingItemUser) {
      itemUser = itemUser == 0 ? companionId : 0;
    } else if (menuTab == 0) {
      selectedPlayer = selectedPlayer == 0 ? companionId : 0;
    } else if (menuTab == 1) {
      equipSlot = 1 - equipSlot;
      showTab();
    } else if (menuTab == 2) {
      skillRow = Math.max(0, Math.min(cardCounts[selectedPlayer] - 1, skillRow + step));
      firstVisible = Math.max(skillRow - 3, Math.min(skillRow, firstVisible));
      showTab();
    } else if (menuTab == 3 && bagItems != null) {
      bagRow = Math.max(0, Math.min(bagItems[0].length - 1, bagRow + step));
      firstVisible = Math.max(bagRow - 7, Math.min(bagRow, firstVisible));
      showTab();
    } else if (menuTab == 5) {
      systemRow = (systemRow + step + 6) % 6;
    }
  }

  /**
   * Fills the description box of the current tab: the equipment in the chosen slot, the skill or
   * the bag item under the cursor; the system tab starts on its first row.
   */
  void showTab() {
    if (menuTab == 1) {
      moveCursorTo(equipSlot == 0 ? heroWeapons[0][selectedPlayer] : heroArmor[selectedPlayer], 150);
    } else if (menuTab == 2) {
      descPanel = new TextPanel(GameTextTable.skillNames[selectedPlayer][skillRow], font, 150, 0);
    } else if (menuTab == 3) {
      if (bagItems == null || bagRow >= bagItems[0].length) {
        bagRow = firstVisible = 0;
      }
      moveCursorTo(bagItems == null ? -1 : bagItems[0][bagRow], 150);
    } else if (menuTab == 5) {
      systemRow = 0;
    }
  }

  void useBagItem() {
    useItem(bagItems[0][bagRow], 0);
    showTab();
  }

  /**
   * Keys of the fight (state 10) while the hero whose turn bar is full waits for a command: the
   * command menu over commandNames, then the skill list, then the enemy or the ally to aim at.
   * -7 backs out one level.
   */
  void onKeyFight(int keyCode) {
    if (battleEnded || coinFlag || defeatShown || activeFighter >= playerCount
        || fighters[activeFighter].progress != readyProgress) {
      return;
    }
    FightCharacter hero = fighters[activeFighter];
    int step = 0;
    if (keyCode == XConnection.keyUp || keyCode == KEY_NUM2 || keyCode == XConnection.keyLeft || keyCode == KEY_NUM4) {
      step = -1;
    } else if (keyCode == XConnection.keyDown || keyCode == KEY_NUM8 || keyCode == XConnection.keyRight || keyCode == KEY_NUM6) {
      step = 1;
    }
    boolean fire = keyCode == XConnection.keyFire || keyCode == KEY_NUM5 || keyCode == XConnection.keySoftLeft;
    if (pickingItemTarget) {
      if (step != 0) {
        do {
          itemTarget = (itemTarget + step + playerCount) % playerCount;
        } while (fighters[itemTarget].hp <= 0 && itemTable[fightItemId][0] != 5);
      } else if (fire && !fightItemUsed) {
        fightItemUsed = true;
        useItem(fightItemId, 0);
        battleEnded = true;
        startItemEffect();
      } else if (keyCode == XConnection.keySoftRight) {
        pickingItemTarget = false;
        gameState = stateFightItems;
      }
    } else if (pickingEnemy) {
      if (step != 0) {
        attackTarget = nextEnemy(attackTarget, step);
      } else if (fire) {
        startMove(hero);
      } else if (keyCode == XConnection.keySoftRight) {
        pickingEnemy = false;
      }
    } else if (pickingSkill) {
      if (step != 0) {
        cursorRow = (cursorRow + step + cardCounts[hero.charIndex]) % cardCounts[hero.charIndex];
      } else if (fire) {
        if (cursorRow >= skillLevels[hero.charIndex]) {
          showMessage("尚未领悟此技能", 1, 17, true);
        } else if (hero.mp < 10 * (cursorRow + 1)) {
          showMessage("内力不足", 1, 17, true);
        } else {
          chosenMove = cursorRow + 1;
          pickingEnemy = true;
          attackTarget = nextEnemy(fighters.length - 1, 1);
        }
      } else if (keyCode == XConnection.keySoftRight) {
        pickingSkill = false;
      }
    } else if (step != 0) {
      commandRow = (commandRow + step + commandNames.length) % commandNames.length;
    } else if (fire) {
      if (commandRow == 0) {
        chosenMove = 0;
        pickingEnemy = true;
        attackTarget = nextEnemy(fighters.length - 1, 1);
      } else if (commandRow == 1) {
        pickingSkill = true;
        cursorRow = 0;
      } else if (commandRow == 2) {
        // the bag's fight items: kill cards and restoratives
        dataGrid = null;
        int n = 0;
        for (int i = 0; bagItems != null && i < bagItems[0].length; i++) {
          if (itemTable[bagItems[0][i]][0] >= 3 && itemTable[bagItems[0][i]][0] <= 5) {
            n++;
          }
        }
        if (n > 0) {
          dataGrid = new int[2][n];
          n = 0;
          for (int i = 0; i < bagItems[0].length; i++) {
            if (itemTable[bagItems[0][i]][0] >= 3 && itemTable[bagItems[0][i]][0] <= 5) {
              dataGrid[0][n] = bagItems[0][i];
              dataGrid[1][n++] = bagItems[1][i];
            }
          }
        }
        gridCursor = 0;
        moveCursorTo(dataGrid == null ? -1 : dataGrid[0][0], 150);
        gameState = stateFightItems;
      } else if (commandRow == 3) {
        // the fight's shop sells the first item list
        itemsReturnState = stateBattle;
        tradeMode = 0;
        openTargetList(0);
      } else {
        battleEnded = true;
        if ((random.nextInt() >>> 1) % 100 < 50) {
          coinFlag = true;
          showMessage("逃跑成功", 0, 17, false);
        } else {
          hero.progress = 0;
          fightStarted = false;
          showMessage("逃跑失败", 0, 17, false);
        }
      }
    }
  }

  /**
   * The next living enemy after index in the given direction, wrapping around the enemy slots.
   */
  int nextEnemy(int index, int step) {
    do {
      index += step;
      if (index >= fighters.length) {
        index = playerCount;
      } else if (index < playerCount) {
        index = fighters.length - 1;
      }
    } while (fighters[index].hp <= 0);
    return index;
  }

  /**
   * Starts the hero's move chosenMove on fighters[attackTarget] the way runBattle starts an
   * enemy's: a walking move goes to the target first, any other plays at once; a skill costs 10
   * mp per step of the list.
   */
  void startMove(FightCharacter hero) {
    FightCharacter target = fighters[attackTarget];
    hero.mp -= 10 * chosenMove;
    pickingEnemy = false;
    pickingSkill = false;
    battleEnded = true;
    hitPhase = false;
    skillSprite = hero.sprite;
    scriptOffset = 0;
    if (skillScripts[hero.charIndex][chosenMove][0] == 2) {
      hero.setTarget(hero.screenX, hero.screenY, target.screenX + target.nameOffsetX + hero.nameOffsetX, target.screenY + 1);
      skillPhase = false;
    } else {
      if (skillScripts[hero.charIndex][chosenMove][0] == 1) {
        hero.curX = target.screenX + target.nameOffsetX + hero.nameOffsetX;
        hero.curY = target.screenY + 1;
        rollDodge(target);
      }
      hero.setFrame(chosenMove + 7);
      skillPhase = true;
    }
  }

  /**
   * Starts the item step of the hero's turn: updateAttack waits for the item's effect to end,
   * then flashes the change.
   */
  void startItemEffect() {
    magicSprite = effect;
    itemEffectPhase = true;
    itemEffectStarted = true;
    itemEffectDone = false;
  }
}
