/**
 * Runs the game loop on its own thread, separate from the UI thread.
 */
class BattleThread extends Thread {
    private final Battle battle;

    BattleThread(Battle battle) {
        this.battle = battle;
    }

    @Override
    public void run() {
        battle.gameLoop();
    }
}
