/*
 * Plays the map side of the game through the Game driver: loading, the story card, walking, chests
 * and switches, dialogs, the opening scene, exits, the menu and saving. Each test starts its own
 * emulator and reaches its starting point through the driver's helpers, which chain key presses
 * with waits on canvas fields read by path. State 6 is loading, 7 the map, 8 the in-game menu, 9 a
 * dialog and 1 the save slots. The save test restarts the emulator over the record store written
 * in the same run, so saving and loading are checked across two starts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs on the map: new game and loading, story intro, walking, talking and investigating,
 * dialogs, the scripted scene, level exits, messages and the quest hint, the in-game menu, save
 * and continue.
 */
public class MapJobsTest {
    Game g;

    /**
     * Runs after every test so the game loop ends even after a failure.
     */
    @After
    public void stop() throws Exception {
        g.stop();
    }

    @Test
    public void newGameLoadsTheLevelBehindATipThenTellsTheStory() throws Exception {
        g = Game.start();
        g.toTitle();
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("gameState") == 6, 5000);
        String[] tips = (String[]) g.statics("GameTextTable", "tipTexts");
        // The loading screen shows one of the tips from the table.
        assertTrue(java.util.Arrays.asList(tips).contains(g.s("tipPanel.text")));
        g.waitFor(() -> g.i("loadTicks") > 0, 5000);
        g.waitFor(() -> g.i("gameState") == 7, 20000);
        assertTrue(g.b("firstRun"));
        assertEquals(((String[]) g.statics("GameTextTable", "storyTexts"))[0], g.s("card.text"));
        assertNotNull(g.get("heroes.0"));
        // The hero stands at x 84 on the first map when the new game opens.
        assertEquals(84, g.i("heroes.0.posX"));
    }

    @Test
    public void storyIntroScrollsInAndRightSoftKeySkipsIt() throws Exception {
        g = Game.start();
        g.toTitle();
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("gameState") == 7 && g.i("cellSize") > 0, 20000);
        int shown = g.i("cellSize");
        // cellSize grows while the story card scrolls in.
        g.waitFor(() -> g.i("cellSize") > shown, 3000);
        g.press(Game.DOWN);
        // Down speeds up the scroll, shown as a boost of -4.
        assertEquals(-4, g.i("cardScrollBoost"));
        g.press(Game.RSK);
        g.waitFor(() -> !g.b("firstRun") && !g.b("busy"), 5000);
        assertEquals(7, g.i("gameState"));
    }

    @Test
    public void arrowsWalkTheHeroUntilAWallAndTheCameraFollows() throws Exception {
        g = Game.start();
        g.newGame();
        g.press(Game.RIGHT);
        // A single tap turns the hero to face right, 3, without needing a step.
        assertEquals(3, g.i("heroes.0.facingDir"));
        g.display.keyPressed(Game.LEFT);
        Thread.sleep(300);
        // While left is held the walking sequence 6 plays.
        assertEquals(6, g.i("heroes.0.sprite.currentSeq"));
        g.waitFor(() -> g.i("heroes.0.posX") == 12, 5000);
        Thread.sleep(300);
        g.display.keyReleased(Game.LEFT);
        // Still 12 after another 300 ms held: the wall stops him, and he keeps facing left, 2.
        assertEquals(12, g.i("heroes.0.posX"));
        assertEquals(2, g.i("heroes.0.facingDir"));
        assertEquals(0, g.i("cameraShiftY"));
        g.hold(Game.DOWN, () -> g.i("heroes.0.posY") >= 240);
        // The camera keeps the hero at the middle of the 320-pixel screen: at posY 240 the shift
        // is 160 - 240 = -80.
        g.waitFor(() -> g.i("cameraShiftY") == 160 - g.i("heroes.0.posY"), 3000);
        int[] order = (int[]) g.get("actorState");
        for (int k = 1; k < g.i("actorCount"); k++) {
            // actorState holds the draw order, sorted by posY, except behind actors marked
            // noCollide.
            assertTrue(g.b("actors." + order[k - 1] + ".noCollide") || g.i("actors." + order[k] + ".posY") >= g.i("actors." + order[k - 1] + ".posY"));
        }
        // Walking up into a wall with the tile up and to the left free slides round its corner.
        Game.find(g.get("heroes.0").getClass(), "posX").setInt(g.get("heroes.0"), 36);
        Game.find(g.get("heroes.0").getClass(), "posY").setInt(g.get("heroes.0"), 92);
        g.hold(Game.UP, () -> g.i("heroes.0.posY") <= 60);
        // From (36, 92) the hero moves 8 pixels left round the corner, ending at x 28.
        assertEquals(28, g.i("heroes.0.posX"));
    }

    @Test
    public void fireOpensChestsOnceTriggersSwitchesAndTalksToVillagers() throws Exception {
        g = Game.start();
        g.newGame();
        g.openingScene();
        g.openGoldChest();
        assertEquals(50, g.i("gold"));
        g.press(Game.FIRE);
        // A second press at the same chest adds nothing: it opens only once.
        assertEquals(50, g.i("gold"));
        g.hold(Game.LEFT, () -> g.i("heroes.0.posX") <= 52);
        g.hold(Game.DOWN, () -> g.i("heroes.0.posY") >= 260);
        g.press(Game.FIRE);
        assertEquals("机关转动，石门打开了。", g.s("pendingMessage"));
        g.pressUntil(Game.FIRE, () -> !g.b("fastMode"));
        // The switch sets a flag in the group table and marks the map actor at index 5 dead.
        assertEquals(1, g.i("groupTable.0.1"));
        assertTrue(g.b("actors.5.dead"));
        g.hold(Game.UP, () -> g.i("heroes.0.posY") <= 108);
        g.hold(Game.RIGHT, () -> g.i("heroes.0.posX") >= 180);
        g.press(Game.UP);
        g.press(Game.FIRE);
        assertEquals(9, g.i("gameState"));
        assertEquals(4, g.i("dialogVariant"));
        // Fire on the pedlar opens a dialog of variant 4 with his greeting.
        assertEquals("E客官，要买点什么？", g.s("headSprites.0.text"));
    }

    @Test
    public void dialogsPageAndLeadOnToTheirNextStep() throws Exception {
        g = Game.start();
        g.newGame();
        g.hold(Game.UP, () -> g.b("fastMode"));
        g.waitFor(() -> g.i("gameState") == 9, 10000);
        // The dialog for the village head has five turns split by '$', one head sprite each.
        assertEquals(5, g.i("headSprites.length"));
        assertEquals(3, g.i("headTypes.0"));
        g.waitFor(() -> g.i("dialogSlideX") == 0, 3000);
        g.press(Game.FIRE);
        // Fire moves to the next turn once the panel has finished sliding in, at dialogSlideX 0.
        assertEquals(1, g.i("headSlot"));
        g.waitFor(() -> g.i("dialogSlideX") == 0, 3000);
        g.press(Game.DOWN);
        // Down also steps to the next turn.
        assertEquals(2, g.i("headSlot"));
        g.pressUntil(Game.FIRE, () -> g.i("gameState") == 7);
        g.waitFor(() -> !g.s("pendingMessage").isEmpty(), 3000);
        // The end of the dialog leads on to the quest message.
        assertEquals("#任务#：找到药草交给村长", g.s("pendingMessage"));
        assertEquals(4, g.i("currentRow"));
    }

    @Test
    public void sceneRunsItsRowOnceAndMovesTheCamera() throws Exception {
        g = Game.start();
        g.newGame();
        g.hold(Game.UP, () -> g.b("fastMode"));
        g.waitFor(() -> g.i("gameState") == 9, 10000);
        assertEquals(100, g.i("actors.0.posX"));
        assertEquals(100, g.i("actors.0.posY"));
        // While the scene runs, currentRow is 3 and the scripted actor stands at (100, 100).
        assertEquals(3, g.i("currentRow"));
        g.pressUntil(Game.FIRE, () -> !g.b("fastMode") && g.i("gameState") == 7);
        // Finishing sets the trigger flag for the scene, so stepping back onto its spot, below,
        // starts nothing.
        assertEquals(1, g.i("sceneTriggers.0.5"));
        g.hold(Game.DOWN, () -> g.i("heroes.0.posY") >= 124);
        g.hold(Game.UP, () -> g.i("heroes.0.posY") <= 108);
        Thread.sleep(300);
        assertFalse(g.b("fastMode"));
    }

    @Test
    public void lockedExitRefusesUntilTheQuestIsDone() throws Exception {
        g = Game.start();
        g.newGame();
        g.openingScene();
        g.hold(Game.RIGHT, () -> g.i("heroes.0.posX") >= 164);
        g.hold(Game.DOWN, () -> !g.s("pendingMessage").isEmpty());
        // The exit refuses and the level stays 0 until the quest is done.
        assertEquals("办完正事再去吧!", g.s("pendingMessage"));
        assertEquals(0, g.i("currentLevel"));
        g.pressUntil(Game.FIRE, () -> g.s("pendingMessage").isEmpty());
        g.press(Game.RSK);
        // The right soft key on the map shows the current quest hint.
        assertEquals("找到药草，交给村长。", g.s("pendingMessage"));
        g.pressUntil(Game.FIRE, () -> g.s("pendingMessage").isEmpty());
        g.hold(Game.UP, () -> g.i("heroes.0.posY") <= 108);
        g.hold(Game.LEFT, () -> g.i("heroes.0.posX") <= 84);
        g.fetchHerb();
        // The quest log now holds quest 0 with state 1.
        assertEquals("[[0], [1]]", java.util.Arrays.deepToString((int[][]) g.get("questLog")));
        g.hold(Game.RIGHT, () -> g.i("heroes.0.posX") >= 164);
        g.hold(Game.DOWN, () -> g.i("currentLevel") == 1);
        g.waitFor(() -> !g.b("busy"), 5000);
        assertEquals(164, g.i("heroes.0.posX"));
        assertEquals(20, g.i("heroes.0.posY"));
        // Level 1 opens with the hero at (164, 20), facing 1.
        assertEquals(1, g.i("heroes.0.facingDir"));
    }

    @Test
    public void inGameMenuShowsItsTabsAndUsesBagItems() throws Exception {
        g = Game.start();
        g.newGame();
        g.press(Game.LSK);
        assertEquals(8, g.i("gameState"));
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        // Two tabs right is the skill tab, whose first entry is 旋风腿.
        assertEquals("旋风腿", g.s("descPanel.text"));
        g.press(Game.RIGHT);
        assertEquals(3, g.i("menuTab"));
        g.press(Game.DOWN);
        assertEquals("#金创药#/恢复三成生命。", g.s("descPanel.text"));
        g.press(Game.FIRE);
        // Using 金创药 from the menu drops its count from 4 to 3 and reports the raised hp.
        assertEquals(3, ((short[][]) g.get("bagItems"))[1][1]);
        assertTrue(g.s("pendingMessage").contains("生命值增至30"));
        g.pressUntil(Game.FIRE, () -> g.s("pendingMessage").isEmpty());
        g.press(Game.RIGHT);
        g.press(Game.RIGHT);
        g.press(Game.DOWN);
        g.press(Game.FIRE);
        // This row leads to state 2; two presses of the right soft key step back to the menu and
        // then the map.
        assertEquals(2, g.i("gameState"));
        g.press(Game.RSK);
        assertEquals(8, g.i("gameState"));
        g.press(Game.RSK);
        assertEquals(7, g.i("gameState"));
    }

    @Test
    public void aSlotSavedInOneStartIsContinuedInTheNext() throws Exception {
        g = Game.start();
        g.newGame();
        g.openingScene();
        g.hold(Game.DOWN, () -> g.i("heroes.0.posY") >= 140);
        g.press(Game.LSK);
        g.press(Game.LEFT);
        // Left from the menu's first row lands on the system row 0.
        assertEquals(0, g.i("systemRow"));
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("gameState") == 1, 3000);
        g.press(Game.FIRE);
        // Slot 0 is labelled with the chapter name of level 0, 山村.
        assertEquals("回忆1:山村", g.s("saveSlotTexts.0.0"));
        g.waitFor(() -> !g.b("animating"), 3000);
        // The second start reads the record store that the first one wrote.
        g = g.restart();
        g.toTitle();
        // Down on the title selects continue, which opens the slot list.
        g.press(Game.DOWN);
        g.waitFor(() -> g.i("menuSlideY") == g.i("menuRestY"), 3000);
        g.press(Game.FIRE);
        assertEquals(1, g.i("gameState"));
        // The saved date reads as six two-digit groups joined by dashes.
        assertTrue(g.s("saveSlotTexts.0.1").matches("\\d\\d(-\\d\\d){5}"));
        // the slot screen, with the saved date drawn in digits, painted as the host paints it
        g.call("paint", Image.createImage(240, 320).getGraphics());
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("gameState") == 7 && !g.b("busy") && !g.b("activeFlag"), 20000);
        assertEquals(140, g.i("heroes.0.posY"));
        assertEquals(1, g.i("sceneTriggers.0.5"));
        // The load restores the position, the scene's trigger flag, all 10 bag columns and the
        // quest hint.
        assertEquals(10, ((short[][]) g.get("bagItems"))[0].length);
        assertEquals("找到药草，交给村长。", g.s("pendingMessage"));
    }
}
