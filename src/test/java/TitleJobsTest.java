/*
 * Starts a fresh game for each test and drives the title screens by key presses: launch and logos,
 * the sound prompt, title menu wrapping, help, about, volume, the list screen, continue with no
 * save, and exit. Most tests reach the title first, use open to step through the menu and enter a
 * screen, and finish by checking that the right soft key returns to state 0. The @After method
 * stops each game, so no state carries over.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs reached from the title: launch and logo chain, sound prompt, title menu, help, about,
 * sound volume, continue with no save, exit.
 */
public class TitleJobsTest {
    Game g;

    @After
    public void stop() throws Exception {
        g.stop();
    }

    @Test
    public void launchPlaysTheLogoChainAndLoadsTheMenu() throws Exception {
        g = Game.start();
        // introStage1 is already set when start returns; hintFlag may take up to 20 s while the
        // logos play.
        assertTrue(g.b("introStage1"));
        g.waitFor(() -> g.b("hintFlag"), 20000);
        assertTrue(g.b("logoReady"));
        assertNotNull(g.get("gameMain"));
        assertNotNull(g.get("iconSprites"));
    }

    @Test
    public void soundPromptLeftSoftKeyTurnsMusicOnAndOpensTheMenu() throws Exception {
        g = Game.start();
        g.toTitle();
        assertEquals(50, g.i("musicVolume"));
        assertTrue(g.b("bootFlag"));
        assertEquals(0, g.i("gameState"));
    }

    @Test
    public void titleMenuWrapsAndEasesBackIntoPlace() throws Exception {
        g = Game.start();
        g.toTitle();
        // UP from entry 0 wraps to 5, and right after the press the slide offset is away from its
        // rest position, which shows the ease back.
        g.press(Game.UP);
        assertEquals(5, g.i("mainMenuIndex"));
        assertNotEquals(g.i("menuRestY"), g.i("menuSlideY"));
        g.waitFor(() -> g.i("menuSlideY") == g.i("menuRestY"), 3000);
        g.press(Game.DOWN);
        assertEquals(0, g.i("mainMenuIndex"));
    }

    /**
     * Presses DOWN entry times, waiting after each press for the menu slide to come to rest, then
     * presses FIRE and returns once gameState equals state and busy is clear; open(3, 4), for
     * example, goes to entry 3 and waits for state 4.
     */
    void open(int entry, int state) throws Exception {
        for (int i = 0; i < entry; i++) {
            g.press(Game.DOWN);
            g.waitFor(() -> g.i("menuSlideY") == g.i("menuRestY"), 3000);
        }
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("gameState") == state && !g.b("busy"), 3000);
    }

    @Test
    public void helpSwitchesTabsAndScrollsItsText() throws Exception {
        g = Game.start();
        g.toTitle();
        open(3, 4);
        // The help tabs wrap both ways: LEFT from 0 gives 2, and RIGHT from 2 gives 0.
        g.press(Game.LEFT);
        assertEquals(2, g.i("infoTab"));
        g.press(Game.RIGHT);
        assertEquals(0, g.i("infoTab"));
        int top = g.i("scrollTextTop");
        // Holding DOWN must move the text up by more than 20 pixels.
        g.hold(Game.DOWN, () -> g.i("scrollTextTop") < top - 20);
        g.press(Game.RSK);
        assertEquals(0, g.i("gameState"));
    }

    @Test
    public void aboutPagesItsPicturesUpAndDown() throws Exception {
        g = Game.start();
        g.toTitle();
        open(4, 3);
        assertEquals(0, g.i("infoTab"));
        g.press(Game.RIGHT);
        assertEquals(1, g.i("infoTab"));
        // Five DOWN presses leave photoIndex at 3, so it stops at 3 instead of going past it.
        for (int i = 0; i < 5; i++) {
            g.press(Game.DOWN);
        }
        assertEquals(3, g.i("photoIndex"));
        g.press(Game.UP);
        assertEquals(2, g.i("photoIndex"));
        g.press(Game.RSK);
        assertEquals(0, g.i("gameState"));
    }

    @Test
    public void volumeStepsWithinItsRange() throws Exception {
        g = Game.start();
        g.toTitle();
        open(2, 2);
        g.hold(Game.RIGHT, () -> g.i("musicVolume") == 100);
        // The pause after the hold checks that the volume stays at the bound instead of
        // overshooting it.
        Thread.sleep(300);
        assertEquals(100, g.i("musicVolume"));
        g.hold(Game.LEFT, () -> g.i("musicVolume") == 0);
        Thread.sleep(300);
        assertEquals(0, g.i("musicVolume"));
        g.press(Game.RSK);
        assertEquals(0, g.i("gameState"));
    }

    @Test
    public void listScreenMovesItsCursorAndGoesBack() throws Exception {
        g = Game.start();
        g.toTitle();
        // menu entry 15 opens it, as onKeyBoot does; the default menu leaves that entry out
        g.call("changeState", 5);
        assertEquals(5, g.i("gameState"));
        g.press(Game.UP);
        // UP from 0 wraps to entry 7, and two DOWN presses then pass through 0 to 1.
        assertEquals(7, g.i("gameMain.selectedIndex"));
        g.press(Game.DOWN);
        g.press(Game.DOWN);
        assertEquals(1, g.i("gameMain.selectedIndex"));
        g.press(Game.RSK);
        assertEquals(0, g.i("gameState"));
    }

    @Test
    public void continueWithNoSaveShowsEmptySlotsAndLoadsNothing() throws Exception {
        g = Game.start();
        g.toTitle();
        open(1, 1);
        for (int i = 0; i < 3; i++) {
            assertEquals("没有记录", g.s("saveSlotTexts." + i + ".1"));
        }
        // FIRE on an empty slot leaves the screen in state 1 with busy clear, so nothing loads.
        g.press(Game.FIRE);
        Thread.sleep(500);
        assertEquals(1, g.i("gameState"));
        assertFalse(g.b("busy"));
        g.press(Game.UP);
        // UP from slot 0 wraps to slot 2.
        assertEquals(2, g.i("selectedSlot"));
        g.press(Game.RSK);
        assertEquals(0, g.i("gameState"));
    }

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        g = Game.start();
        g.toTitle();
        // Exit stays in state 0 and sets clearScreen; UP clears it, and then FIRE and the left
        // soft key end the MIDlet, which shows as the bridge's current MIDlet changing and running
        // turning false.
        open(5, 0);
        assertTrue(g.b("clearScreen"));
        g.press(Game.UP);
        assertFalse(g.b("clearScreen"));
        g.press(Game.FIRE);
        g.press(Game.LSK);
        g.waitFor(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != g.midlet, 5000);
        assertFalse(g.b("running"));
    }
}
