/*
 * Plays fights and the shop end to end through the Game driver, in a fresh emulator per test. Each
 * test reaches a fight either through meetTheWolf or by walking to a scripted spot, then presses
 * keys and checks canvas fields read by path. The states seen are 7 on the map, 10 in a fight, 11
 * in the shop, 12 in the item list, 13 on defeat and 14 at the ending. Many checks wait on
 * fighters.0.progress reaching 500, which is when the hero's command is awaited.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The jobs in fights and trade: the encounter, turns, the commands, victory, defeat, the shop, the
 * kill card and the ending.
 */
public class FightJobsTest {
    Game g;

    /**
     * Runs after every test, so each emulator start is stopped even when an assertion fails.
     */
    @After
    public void stop() throws Exception {
        g.stop();
    }

    /** A new game, then down from the start into the unseen wolf. */
    void meetTheWolf() throws Exception {
        g.newGame();
        // delayTicks turning positive means the encounter has begun, so the key is released before
        // the hero walks further.
        g.hold(Game.DOWN, () -> g.i("delayTicks") > 0);
        g.waitFor(() -> g.i("gameState") == 10, 5000);
        // the wolf dodges 5 moves in 100; these tests wait on single moves landing, not on the dodge
        Game.find(g.get("fighters.1").getClass(), "dodgeChance").setInt(g.get("fighters.1"), 0);
    }

    void heroTurn() throws Exception {
        // The hero's bar is full at 500; fightStarted and battleEnded keep this from matching
        // before the fight opens or after it ends.
        g.waitFor(() -> g.i("fighters.0.progress") == 500 && !g.b("battleEnded") && g.b("fightStarted"), 20000);
    }

    void command(int row) throws Exception {
        heroTurn();
        // Counts down from the first row, so this relies on the cursor being on row 0 when the
        // turn opens.
        for (int i = 0; i < row; i++) {
            g.press(Game.DOWN);
        }
        g.press(Game.FIRE);
    }

    @Test
    public void meetingAnEnemyFlashesAndOpensTheFight() throws Exception {
        g = Game.start();
        g.newGame();
        g.hold(Game.DOWN, () -> g.i("delayTicks") > 0);
        // The map state holds while the encounter flashes, and fixedEncounter is false because
        // this wolf was not placed by a scene.
        assertEquals(7, g.i("gameState"));
        assertFalse(g.b("fixedEncounter"));
        g.waitFor(() -> g.i("gameState") == 10, 5000);
        assertEquals(1, g.i("playerCount"));
        assertEquals(1, g.i("fightEnemyCount"));
        assertEquals(3, g.i("fighters.1.charIndex"));
        assertEquals(30, g.i("fighters.1.hp"));
        // Five command rows: attack, skill, item, shop and flee, in the order that command(row)
        // and the other tests use.
        assertEquals(5, g.i("commandNames.length"));
    }

    @Test
    public void turnBarsFillBySpeedAndEnemiesActByThemselves() throws Exception {
        g = Game.start();
        meetTheWolf();
        heroTurn();
        int enemy = g.i("fighters.1.progress");
        assertTrue(enemy < 500);
        assertEquals("阿木行动中", g.s("statusText"));
        Thread.sleep(800);
        // Unchanged after 800 ms: the enemy's bar does not fill while the hero's command is
        // awaited.
        assertEquals(enemy, g.i("fighters.1.progress"));
        // The first press chooses attack and the second confirms the target, which lets the bars
        // run again.
        g.press(Game.FIRE);
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("fighters.1.progress") == 500, 10000);
        // The enemy's bar goes back below 500 once it has acted on its own.
        g.waitFor(() -> g.i("fighters.1.progress") < 500, 10000);
        assertTrue(g.i("fighters.0.progress") < 500);
    }

    @Test
    public void commandsOpenTheShopUseItemsAttackAndSpendMpOnSkills() throws Exception {
        g = Game.start();
        meetTheWolf();
        // Row 3 opens the shop, whose stock is listed by item id: 26, 27 and 29, the first of
        // which is 金创药.
        command(3);
        assertEquals(11, g.i("gameState"));
        assertEquals("[[26, 27, 29], null]", java.util.Arrays.deepToString((short[][]) g.get("filteredList")));
        g.press(Game.RSK);
        assertEquals(10, g.i("gameState"));
        // Up from the shop row reaches row 2, the items.
        g.press(Game.UP);
        g.press(Game.FIRE);
        assertEquals(12, g.i("gameState"));
        // Ids on the first row, counts on the second; 17 is 烈火卡 with one copy.
        assertEquals("[[26, 27, 29, 30, 31, 32, 33, 17], [4, 2, 4, 2, 2, 2, 1, 1]]", java.util.Arrays.deepToString((int[][]) g.get("dataGrid")));
        g.press(Game.FIRE);
        assertEquals(10, g.i("gameState"));
        // Confirming uses the first item, 金创药, so its count drops from 4 to 3.
        assertEquals(3, ((short[][]) g.get("bagItems"))[1][1]);
        assertTrue(g.b("itemEffectPhase"));
        command(0);
        assertTrue(g.b("pickingEnemy"));
        // The right soft key backs out of choosing a target without spending the turn.
        g.press(Game.RSK);
        assertFalse(g.b("pickingEnemy"));
        g.press(Game.FIRE);
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("fighters.1.hp") < 30, 10000);
        int hp = g.i("fighters.1.hp");
        command(1);
        assertTrue(g.b("pickingSkill"));
        g.press(Game.FIRE);
        // Confirming in the skill list sets chosenMove to 1, and the next press picks the target.
        assertEquals(1, g.i("chosenMove"));
        g.press(Game.FIRE);
        assertEquals(20, g.i("fighters.0.mp"));
        g.waitFor(() -> g.i("fighters.1.hp") < hp, 10000);
    }

    @Test
    public void fleeingEndsTheFightByChance() throws Exception {
        g = Game.start();
        meetTheWolf();
        // Fleeing can fail, so the hero tries again on each turn until coinFlag marks the fight
        // over.
        while (!g.b("coinFlag")) {
            heroTurn();
            g.press(Game.UP);
            // Up from the first row wraps to the flee row, 4.
            assertEquals(4, g.i("commandRow"));
            g.press(Game.FIRE);
            assertTrue(g.s("pendingMessage").startsWith("逃跑"));
            g.pressUntil(Game.FIRE, () -> g.s("pendingMessage").isEmpty());
        }
        g.waitFor(() -> g.i("gameState") == 7 && !g.b("busy"), 5000);
        // After a flight the hero has no leader.
        assertNull(g.get("heroes.0.leader"));
    }

    @Test
    public void victoryPaysExpAndGoldAndRaisesTheLevel() throws Exception {
        g = Game.start();
        meetTheWolf();
        g.winFight();
        assertTrue(g.s("pendingMessage").startsWith("【战斗胜利】"));
        // The message chains the level-up, the new skill 破山拳 and 24 coins with '$', so it shows in
        // turns.
        assertTrue(g.s("pendingMessage").contains("【阿木】升至2级$领悟#【破山拳】#$获得24钱"));
        g.pressUntil(Game.FIRE, () -> g.i("gameState") == 7 && !g.b("busy"));
        assertEquals(2, g.i("heroes.0.level"));
        assertEquals(2, ((int[]) g.get("skillLevels"))[0]);
        assertEquals(24, g.i("gold"));
        // maxHp 40 at level 2; hp is filled up to it.
        assertEquals(40, g.i("heroes.0.maxHp"));
        assertEquals(40, g.i("heroes.0.hp"));
        // The wolf's map actor, index 6, is marked dead so it is not met again.
        assertTrue(g.b("actors.6.dead"));
    }

    @Test
    public void defeatEndsTheGameAndTheTitleOffersContinue() throws Exception {
        g = Game.start();
        g.newGame();
        // Walking right to 284 and then up meets a foe strong enough to win this fight.
        g.hold(Game.RIGHT, () -> g.i("heroes.0.posX") >= 284);
        g.hold(Game.UP, () -> g.i("delayTicks") > 0);
        g.waitFor(() -> g.i("gameState") == 10, 5000);
        // the hero dodges 5 blows in 100, and one dodge leaves the fight waiting on his command
        Game.find(g.get("fighters.0").getClass(), "dodgeChance").setInt(g.get("fighters.0"), 0);
        g.waitFor(() -> g.b("defeatShown"), 30000);
        assertEquals("【战斗失败】", g.s("pendingMessage"));
        g.pressUntil(Game.FIRE, () -> g.i("gameState") == 13);
        g.waitFor(() -> !g.b("busy"), 5000);
        assertNotNull(g.get("failImage"));
        g.press(Game.LSK);
        g.waitFor(() -> g.i("gameState") == 0 && !g.b("busy"), 5000);
        // The title reopens with its cursor on its second entry, the continue that the test name
        // names.
        assertEquals(1, g.i("mainMenuIndex"));
    }

    @Test
    public void shopBuysAtThePriceAndSellsAtHalf() throws Exception {
        g = Game.start();
        g.newGame();
        g.openingScene();
        // The chest leaves the gold at 50, which the sums below start from.
        g.openGoldChest();
        g.hold(Game.UP, () -> g.i("heroes.0.posY") <= 108);
        g.hold(Game.LEFT, () -> g.i("heroes.0.posX") <= 180);
        g.press(Game.UP);
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("dialogSlideX") == 0, 3000);
        g.press(Game.FIRE);
        assertEquals(11, g.i("gameState"));
        // The description lists the price: 20 for 金创药.
        assertEquals("#金创药#/恢复三成生命。/价格:20", g.s("descPanel.text"));
        g.press(Game.FIRE);
        // Buying takes the price: 50 minus 20 leaves 30, and 金创药 goes from 4 to 5.
        assertEquals(30, g.i("gold"));
        assertEquals(5, ((short[][]) g.get("bagItems"))[1][1]);
        g.pressUntil(Game.FIRE, () -> g.s("pendingMessage").isEmpty());
        g.press(Game.RSK);
        // Leaving the shop brings up the pedlar's farewell as the dialog text.
        assertEquals("E多谢惠顾，慢走！", g.s("headSprites.0.text"));
        g.waitFor(() -> g.i("dialogSlideX") == 0, 3000);
        g.press(Game.FIRE);
        assertEquals(7, g.i("gameState"));
        g.press(Game.FIRE);
        g.waitFor(() -> g.i("dialogSlideX") == 0, 3000);
        assertFalse(g.b("exitFlag"));
        g.press(Game.RIGHT);
        g.press(Game.FIRE);
        // The sell list shows only what the bag holds that can be sold, with counts below.
        assertEquals("[[26, 27, 29, 30, 33], [5, 2, 4, 2, 1]]", java.util.Arrays.deepToString((short[][]) g.get("filteredList")));
        g.press(Game.FIRE);
        // Selling pays half the price: 30 plus 10 is 40, and the count goes back to 4.
        assertEquals(40, g.i("gold"));
        assertEquals(4, ((short[][]) g.get("bagItems"))[1][1]);
    }

    @Test
    public void killCardPlaysItsEffectAndHitsTheEnemies() throws Exception {
        g = Game.start();
        meetTheWolf();
        command(2);
        // Seven steps right from the first item reach the eighth entry, id 17, 烈火卡.
        for (int i = 0; i < 7; i++) {
            g.press(Game.RIGHT);
        }
        assertEquals("#烈火卡#/战斗中使用，烈火攻击全部敌人。", g.s("descPanel.text"));
        g.press(Game.FIRE);
        assertTrue(g.b("transitionActive"));
        // The card had one copy, so its column leaves the bag: 10 ids become 9.
        assertEquals(9, ((short[][]) g.get("bagItems"))[0].length);
        g.waitFor(() -> !g.b("transitionActive"), 15000);
        // Either the wolf is hurt or the fight has already ended from the hit.
        g.waitFor(() -> g.i("fighters.1.hp") < 30 || g.b("coinFlag"), 5000);
    }

    @Test
    public void theLastSceneLeadsToTheEnding() throws Exception {
        g = Game.start();
        g.newGame();
        g.openingScene();
        g.fetchHerb();
        // Standing at 164 and going down leads through the exit to level 1, which the quest has
        // opened.
        g.hold(Game.RIGHT, () -> g.i("heroes.0.posX") >= 164);
        g.hold(Game.DOWN, () -> g.i("currentLevel") == 1);
        g.waitFor(() -> !g.b("busy"), 5000);
        g.hold(Game.DOWN, () -> g.b("fastMode"));
        g.pressUntil(Game.FIRE, () -> g.i("gameState") == 7);
        g.waitFor(() -> g.i("gameState") == 10, 5000);
        // This encounter is set by the scene, with enemy charIndex 4.
        assertTrue(g.b("fixedEncounter"));
        assertEquals(4, g.i("fighters.1.charIndex"));
        g.winFight();
        // The loot of this fight is 寒冰卡 and 金创药.
        assertTrue(g.s("pendingMessage").contains("得到 #寒冰卡#"));
        assertTrue(g.s("pendingMessage").contains("得到 #金创药#"));
        g.pressUntil(Game.FIRE, () -> !g.b("fastMode"));
        // The map actor at index 0 is marked dead once the scene ends.
        assertTrue(g.b("actors.0.dead"));
        g.hold(Game.RIGHT, () -> g.i("heroes.0.posX") >= 244);
        g.hold(Game.DOWN, () -> g.b("fastMode"));
        g.pressUntil(Game.FIRE, () -> g.i("gameState") == 14);
        g.waitFor(() -> !g.b("busy"), 5000);
        // State 14 shows the last story text as the ending.
        assertEquals(((String[]) g.statics("GameTextTable", "storyTexts"))[26], g.s("bottomButton.text"));
        g.press(Game.LSK);
        g.waitFor(() -> g.i("gameState") == 0 && !g.b("busy"), 5000);
        // After the ending the title cursor is back on its first entry.
        assertEquals(0, g.i("mainMenuIndex"));
    }
}
