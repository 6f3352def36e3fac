/*
 * Full-screen MIDP canvas that sets up the game's screen, menus and startup logo, and runs on a
 * thread of its own as a Runnable. The constructor fixes the logical screen size from the device
 * width, derives layout constants from it, and lets the first matching XConnection channel flag
 * choose the intro image and about text. loadLogoImage loads menu resources in two phases selected
 * by kind: 1 for the first, 2 for the second, 100 for both. Both phases read consecutive
 * "/data_menu" records through the shared dataCursor, so phase 1 must run before phase 2.
 * initResources starts a separate GameThread at top priority.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

class Battle
  extends Canvas
  implements Runnable
{
  final int tierCount = 3;
  boolean awaitFlag;
  /**
   * Nine entries that rise to a peak in the middle and fall back in the same steps, so the table
   * reads the same from either end.
   */
  int[] colors = { 3342336, 6684672, 10027008, 13369344, 16711680, 13369344, 10027008, 6684672, 3342336 };
  Sprite effectSprite;
  /**
   * One row per save slot, each holding a title line and a detail line. The rows start as the
   * empty-slot text and are filled in from the stored records in loadLogoImage.
   */
  String[][] saveSlotTexts;
  /**
   * Random index into GameTextTable.tipTexts, chosen once during phase 1 of loadLogoImage.
   */
  int nameIndex;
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
  TextPanel[] mainButtons;
  TextPanel[] heroSprites;
  int panelX;
  int panelY;
  int panelHeight;
  int panelWidth;
  int keyCache;
  int rowHeight;
  int[] enemyBuf;
  boolean paused;
  boolean gamePaused;
  /**
   * First value of each save record. Zero marks an empty slot.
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
  short[][] itemData;
  short[][] charData;
  /**
   * Short-pixel scratch buffers, allocated only when XConnection.shortPixelMode is set. Otherwise
   * the int buffers rowBuffer and rgbPixels are allocated in their place.
   */
  static short[] pixelBuffer;
  int[] rowBuffer;
  static short[] pixels;
  int[] rgbPixels;
  int[] rowColors = { 0, 855638016, 1711276032, -1728053248, -872415232, -16777216 };
  boolean bulletOn;
  int pickIndex;
  Image backgroundImage;
  int endTimer;
  int bossTimer;
  boolean finishing;
  boolean defendDone;
  int chainTimer;
  boolean canDefend;
  int bottomRow;
  int hitFrames = 15;
  int bossData;
  int bottomY;
  int[] damageValues = { 11, 12, 13, 14, 17, 18 };
  int[] comboDelays = { 8, 4, 6, -2, -2 };
  int chainCount;
  final int spriteSlots = 3;
  Image overlayImage;
  int selectedIndex = -1;
  int[] itemIds = { 37, 38, 39 };
  int[] heroFrames = { 40, 41 };
  int panelY2;
  final int panelCount = 4;
  int cardTop;
  int[] photoIds = { 0, 1, 2, 3 };
  int selectedIndex2 = -1;
  Image charImage;
  int photoIndex;
  int fighterCount;
  int attackerIndex;
  int defenderIndex;
  int activeFighter;
  int barRatio;
  Image loadSpImage;
  Image loadRectImage;
  int panelState;
  final int frameCount2 = 9;
  int barTarget;
  int coinsEarned;
  final int bottomBarY;
  int errorCode;
  final int scrollStep;
  boolean revealStatus;
  int dragOffset;
  int bossStage;
  boolean counterAttack;
  boolean defeatShown;
  boolean battleEnded;
  final int boxWidth;
  int bossHp;
  final int itemHeight;
  int attackPower;
  TextPanel[] items;
  int rowIndex;
  boolean autoPlay;
  int[] keyCodes = { 20, 21, 92 };
  boolean alarmOn;
  TextPanel selectedButton;
  int selectedPlayer;
  TextPanel card;
  TextPanel headPanel;
  Image uiBackground;
  final int slotCount = 6;
  int headSlot;
  int frameCount;
  int charsPerFrame;
  int enemyCount;
  int lastSelection;
  int actualLoopMs;
  final int columnCount = 4;
  final int rowCount = 8;
  Image frameImage;
  int hoverIndex;
  Image arrowImage;
  Image cursorImage;
  Image digitFont;
  final int headHeight;
  int mode;
  int eventId;
  String[] tradeLabels = { "购买", "卖出", "取消" };
  int charState;
  int pickedItemId;
  int fightStarted;
  TextPanel[] headSprites;
  int[] countArr;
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
  int[] enemyDir;
  int acceleration;
  int[] enemyCol;
  int actorCount;
  int actionStep;
  Image shopImage;
  Sprite bgSprite;
  FightCharacter[] fighters;
  int[][][][] hitAreas;
  boolean fadeFlag;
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
  Actor[] actors;
  short[][] actorData;
  int[] actorFlags;
  final int centerX;
  final int centerY;
  int scrollX;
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
  final int logicDelay;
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
   * Indexed by menu group, then by record within the group. The records are filled only on a
   * 240x320 screen; on any other size each group stays null.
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
   * Off-screen image the size of the logical screen, drawn through offscreenGraphics with the
   * shared small font already set.
   */
  Image backBuffer;
  Graphics offscreenGraphics;
  int logoFrame;
  int logoTimer;
  boolean logoDone;
  int arrowFrame;
  int arrowTimer;
  int arrowPeriod = 60;
  Image introImage1;
  Image gameOverImage;
  Image introImage3;
  boolean introStage1;
  boolean introStage2;
  boolean binFlag;
  boolean hintFlag;
  boolean inGame;
  boolean loadingDone;
  int idleLimit = 1200;
  /**
   * Becomes true only when phase 2 of loadLogoImage finishes without an exception.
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
  int pendingState = -1;
  int pendingArg = -1;
  static Font font;
  Thread gameThread;
  static DirectGraphics directGraphics;
  Random random;
  int frameTick;
  final int stateLogo = 0;
  final int stateMainMenu = 1;
  final int stateLoading = 2;
  final int stateOptions = 5;
  final int stateAbout = 4;
  final int stateHelp = 3;
  final int stateSaveSlots = 6;
  final int stateWorld = 7;
  final int stateBattle = 8;
  final int stateShop = 9;
  final int stateDialog = 10;
  final int stateItems = 11;
  final int stateScene = 12;
  final int stateGameOver = 13;
  final int stateEnding = 14;
  int menuState = 0;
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
  final int screenWidth;
  final int screenHeight;
  int loadProgress = 100;
  boolean loadFailed;
  String statusText = "";
  String[] statusLines;
  boolean statusVisible;
  int[] questFlags;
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
  private int autoStart;
  int soundIndex = -1;
  int soundVolume;
  
  public Battle(XConnection xc)
  {
    setFullScreenMode(true);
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
    this.scrollStep = 20;
    // Worked value: 2*20+8-6 = 42. It also sets the height of the pixel buffers allocated in
    // loadLogoImage.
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
    font = Font.getFont(0, 0, 8);
    // A resumed game skips the logo and channel screens. It loads both menu phases at once, and
    // because the state it sets is past the save-slot state (6) it then restores the game through
    // initResumedGame.
    if (XConnection.resumeGame)
    {
      this.menuState = 7;
      if (this.menuState == 0)
      {
        this.canEscape = true;
        XConnection.resumeGame = false;
      }
      this.firstRun = true;
      loadLogoImage(100);
      this.inGame = true;
      this.drawLogo = true;
      this.bootFlag = true;
      this.arrowFrame = 0;
      this.logoFrame = 0;
      if (this.menuState > 6) {
        initResumedGame();
      }
      if ((this.menuState == 12) || (this.menuState == 10))
      {
        this.panelState = 9;
        loadStateResources();
      }
    }
    else if (XConnection.mobileChannel)
    {
      this.introStage1 = true;
      this.drawLogo = true;
      this.introImage1 = XConnection.loadImage("logo_mobil_" + this.screenWidth + ".png");
      GameTextTable.aboutTexts[0] = "【游戏名称】/刺陵/【开发商】/示例工作室/【客服信箱】/service@studio.example";
      GameTextTable.aboutStyle = GameTextTable.mobileAboutStyle;
    }
    else if (XConnection.mmChannel)
    {
      GameTextTable.aboutTexts[0] = "本应用经过中国移动测试认证中心安全测试，感谢您的支持！/【开发公司】/示例工作室/【客服信箱】/service@studio.example/【MM版本】/V1.0";
      
      this.introStage2 = true;
      this.drawLogo = true;
      this.gameOverImage = XConnection.loadImage("logo_MM.png");
      // Setting versionChannel here makes the later loadLogoImage call take the menu-background
      // branch keyed by logical width.
      XConnection.versionChannel = true;
    }
    else if (XConnection.spChannel)
    {
      this.introStage2 = true;
      this.drawLogo = true;
      this.gameOverImage = XConnection.loadImage("logo_sp_" + this.screenWidth + ".png");
      GameTextTable.aboutTexts[0] = "发行公司:/示例发行公司/客服电话:/02-00000000 /服务时间:/上班日10:00~19:00/客服信箱:/java@publisher.example/http:／／www.publisher.example";
    }
    else if (XConnection.versionChannel)
    {
      // The about text must be in place before loadLogoImage, because phase 2 builds heroSprites
      // from aboutTexts[0].
      GameTextTable.aboutTexts[0] = "【版本号】/V1.0";
      
      loadLogoImage(100);
      this.hintFlag = true;
      this.drawLogo = true;
    }
    else if (XConnection.cpChannel)
    {
      this.binFlag = true;
      this.drawLogo = true;
      this.introImage3 = XConnection.loadBinImage("binlogo_cp");
      
      // Only phase 1 is loaded here, so phase 2 (kind 2) still has to be requested before the menu
      // buttons and GameMain exist.
      loadLogoImage(1);
      GameTextTable.aboutTexts[0] = "【开发商】/示例工作室/【客服信箱】/service@studio.example/【版本号】/V1.0";
    }
    else
    {
      this.introStage1 = true;
      this.drawLogo = true;
      this.introImage1 = XConnection.loadImage("logo_mobil_" + this.screenWidth + ".png");
    }
    this.logicDelay = 500;
    if (XConnection.shortPixelMode) {}
    // A Thread built on this object runs this object's run method. Priority 5 is
    // Thread.NORM_PRIORITY.
    Thread t = new Thread(this);
    t.setPriority(5);
    t.start();
  }
  
  void loadLogoImage(int kind)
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
          this.menuBackground = XConnection.loadBinImage("binmenuBack_" + this.screenWidth);
          this.gameNameImage = XConnection.loadBinImage("bingameName_" + this.screenWidth);
        }
        else
        {
          this.gameNameImage = XConnection.loadBinImage("bingameName_" + this.screenWidth);
          this.menuBackground = XConnection.loadBinImage("binmenuBack_" + XConnection.deviceWidth);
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
              this.menuData[i][i1] = XConnection.loadShorts("/data_menu", this.dataCursor++);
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
          this.loadSpImage = XConnection.loadImage("loadSp.png");
          this.loadRectImage = XConnection.loadImage("loadRect.png");
        }
        step = 2;
        
        // bottomY and bottomRow both become the screen height minus 19. For example, a 320-high
        // screen gives 301.
        this.bottomY = (this.bottomRow = this.screenHeight - 19);
        
        this.saveSlotTexts = new String[][] { { "回忆1", "没有记录" }, 
          { "回忆2", "没有记录" }, { "回忆3", "没有记录" } };
        step = 31;
        this.savedSlots = new int[3];
        // Reads the three slot records "ciLing_0" to "ciLing_2" as eight ints each. Element 1
        // indexes GameTextTable.chapterNames, and elements 2 to 7 are printed as tens digit then
        // ones digit, so a stored 7 appears as "07".
        for (int i = 0; i < 3; i++)
        {
          this.saveData = XConnection.toIntArray(XConnection.readRecord("ciLing_" + i), 8);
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
        this.nameIndex = ((this.random.nextInt() >>> 1) % GameTextTable.tipTexts.length);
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
        this.uiBackground = XConnection.loadBinImage("binuiBack_" + this.screenWidth);
        // The sprite combines one image with three records from "/walk_character/data". Only the
        // first row of record 30 is passed, followed by records 32 and 33 whole.
        this.effectSprite = new Sprite(XConnection.loadBinImage("walk_character/bin6"), 
          XConnection.loadShorts("/walk_character/data", 30)[0], 
          XConnection.loadShorts("/walk_character/data", 32), 
          XConnection.loadShorts("/walk_character/data", 33));
        
        this.digitFont = XConnection.loadBinImage("binnum_2");
        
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
        this.mainButtons = new TextPanel[3];
        for (int i = 0; i < this.mainButtons.length; i++) {
          this.mainButtons[i] = new TextPanel(GameTextTable.menuTexts[i], 
            font, hh - 38, 0);
        }
        this.heroSprites = new TextPanel[1];
        for (int i = 0; i < this.heroSprites.length; i++) {
          this.heroSprites[i] = new TextPanel(GameTextTable.aboutTexts[i], 
            font, hh - 38, 0);
        }
        step = 9;
        // Java evaluates arguments left to right, so the three cursor increments read three
        // consecutive records in the order frame, modules and sequences.
        this.menuDataIndex = this.dataCursor;
        this.iconSprites = new Sprite(XConnection.loadBinImage("binUI"), 
          XConnection.loadShorts("/data_menu", this.dataCursor++)[0], 
          XConnection.loadShorts("/data_menu", this.dataCursor++), 
          XConnection.loadShorts("/data_menu", this.dataCursor++));
        this.iconSprites.setSequence(0);
        
        step = 10;
        this.gameMain = new GameMain(this);
        
        XConnection.playMusic("", -1);
        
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
   * Runs a GameThread alongside the canvas thread. Priority 10 is Thread.MAX_PRIORITY.
   */
  void initResources()
  {
    this.gameThread = new GameThread(this);
    this.gameThread.setPriority(10);
    this.gameThread.start();
  }
}
