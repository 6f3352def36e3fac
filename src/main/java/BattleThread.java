/**
 * Rebuilds the level on its own thread while the loading screen runs on the canvas thread.
 */
class BattleThread extends Thread {
    private final Battle battle;

    BattleThread(Battle battle) {
        this.battle = battle;
    }

    @Override
    public void run() {
        battle.rebuildLevel();
    }
}
