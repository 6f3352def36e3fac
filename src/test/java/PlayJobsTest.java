/*
 * Drives a running game through the Game helper to check the jobs around play: pausing and
 * resuming, the music track each state plays, and touch taps on the 240x320 screen that stand in
 * for keys. Each test starts its own game and the @After method stops it, so no state passes
 * between tests. Waits poll game fields with time limits instead of fixed delays wherever the
 * game's timing varies.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs around play: pause and resume, the music of each state, touch input at 240x320.
 */
public class PlayJobsTest {
    Game g;

    @After
    public void stop() throws Exception {
        g.stop();
    }

    @Test
    public void pauseFreezesTheGameStopsTheMusicAndRightSoftKeyResumes() throws Exception {
        g = Game.start();
        g.newGame();
        g.waitFor(() -> g.get("musicPlayer") != null, 5000);
        // Pauses through the MicroEmulator bridge and not through a key, then allows 300 ms before
        // the checks.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        Thread.sleep(300);
        assertTrue(g.b("gamePaused"));
        assertNull(g.get("musicPlayer"));
        // While the game is paused, a DOWN press must leave the hero at y 124; the hold below
        // shows the same key moving him once the right soft key has resumed play.
        g.press(Game.DOWN);
        assertEquals(124, g.i("heroes.0.posY"));
        g.press(Game.RSK);
        assertFalse(g.b("gamePaused"));
        g.hold(Game.DOWN, () -> g.i("heroes.0.posY") > 124);
        g.waitFor(() -> g.get("musicPlayer") != null, 5000);
    }

    @Test
    public void eachStatePlaysItsTrack() throws Exception {
        g = Game.start();
        g.toTitle();
        // the track counts as playing once its volume has been raised from 0 to the chosen one
        g.waitFor(() -> g.get("musicPlayer") != null && g.i("currentTrack") == 0, 5000);
        assertEquals(Player.STARTED, ((Player) g.get("musicPlayer")).getState());
        g.press(Game.FIRE);
        // The 20 s limit covers loading into state 7, and waiting for firstRun with busy clear
        // means the right soft key reaches a game that has finished loading.
        g.waitFor(() -> g.i("gameState") == 7 && g.b("firstRun") && !g.b("busy"), 20000);
        g.press(Game.RSK);
        g.waitFor(() -> !g.b("firstRun") && !g.b("busy"), 5000);
        g.waitFor(() -> g.get("musicPlayer") != null && g.i("currentTrack") == 2, 5000);
        // Walking down until state 10 must replace track 2 with track 1.
        g.hold(Game.DOWN, () -> g.i("gameState") == 10);
        g.waitFor(() -> g.i("currentTrack") == 1, 5000);
        // The test stops the game itself so it can check that stopping releases the player.
        g.stop();
        assertNull(g.get("musicPlayer"));
    }

    @Test
    public void musicTurnedOffAtThePromptPlaysNothing() throws Exception {
        g = Game.start();
        g.waitFor(() -> g.b("hintFlag") && !g.b("busy"), 20000);
        g.press(Game.RSK);
        g.waitFor(() -> g.b("bootFlag") && !g.b("busy"), 5000);
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("gameState") == 7, 20000);
        Thread.sleep(500);
        assertEquals(0, g.i("musicVolume"));
        assertNull(g.get("musicPlayer"));
    }

    @Test
    public void tapsActAsTheKeysTheyStandFor() throws Exception {
        g = Game.start();
        g.waitFor(() -> g.b("hintFlag") && !g.b("busy"), 20000);
        // A tap at the lower left acts as the left soft key at the sound prompt, so the volume
        // becomes 50, as in the key-driven title test.
        g.tap(10, 305);
        g.waitFor(() -> g.b("bootFlag") && !g.b("busy") && g.i("menuSlideY") == g.i("menuRestY"), 5000);
        assertEquals(50, g.i("musicVolume"));
        g.tap(120, 285);
        assertEquals(5, g.i("mainMenuIndex"));
        g.waitFor(() -> g.i("menuSlideY") == g.i("menuRestY"), 3000);
        g.tap(120, 312);
        g.waitFor(() -> g.i("menuSlideY") == g.i("menuRestY"), 3000);
        assertEquals(0, g.i("mainMenuIndex"));
        g.tap(120, 297);
        g.waitFor(() -> g.i("gameState") == 7 && g.b("firstRun"), 20000);
        g.press(Game.RSK);
        g.waitFor(() -> !g.b("firstRun") && !g.b("busy"), 5000);
        g.tap(10, 305);
        assertEquals(8, g.i("gameState"));
        // Taps are mapped by screen area: 36 + 5 * 28 + 2 = 178 falls in the sixth 28-pixel tab
        // counted from x 36, which gives menuTab 5.
        g.tap(36 + 5 * 28 + 2, 60);
        assertEquals(5, g.i("menuTab"));
        g.tap(120, 89 + 24 + 5);
        assertEquals(1, g.i("systemRow"));
        g.tap(225, 305);
        assertEquals(7, g.i("gameState"));
        g.tap(84, 200);
        g.waitFor(() -> g.i("heroes.0.posY") > 124, 3000);
        g.hold(Game.UP, () -> g.i("gameState") == 9);
        g.waitFor(() -> g.i("dialogSlideX") == 0, 3000);
        g.tap(120, 200);
        assertEquals(1, g.i("headSlot"));
    }
}
