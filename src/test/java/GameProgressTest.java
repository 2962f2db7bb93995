import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3's end (the level result, its rating and the unlock), the rules behind them, and J9 (saved
 * progress). A level has more stages than the demo's two, so this class plays the full game.
 */
public class GameProgressTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.startToMenu("");
        // The level result and the unlock come after a level's last stage; the demo stops after
        // two stages, which is all of level 0, so the stand-in is made to answer "bought".
        GameDriver.buyTheGame();
    }

    /** No progress: world 0, level 0 is the frontier. */
    private static void freshProgress() throws Exception {
        Midlet.call(() -> { freshProgressNow(); return null; });
    }

    @Test
    public void finishingTheFrontierLevelRatesItUnlocksTheNextAndPlaysOn() throws Exception {
        freshProgress();
        GameDriver.startGame(GameDriver.STORY);
        GameDriver.skipStage(0);
        GameDriver.skipStage(1);

        // the level result (box type 3) with the rating of the level's score
        GameDriver.await("the level result", 30000, () -> GameState.previousState == 10 && GameScreen.menu != null);
        assertEquals(3, GameDriver.boxType());
        assertEquals("score 0 reaches rating 1 only", "1 1 0", Midlet.call(() ->
                GameScreen.rating + " " + GameScreen.levelStars[0][0] + " " + GameScreen.levelScores[0][0]));
        assertEquals("level 1 unlocked", "0/1", Midlet.call(() -> GameState.unlockedWorld + "/" + GameState.unlockedLevel));

        // OK: the unlocked level follows in the same game, from its first stage
        Midlet.press(Midlet.FIRE);
        GameDriver.await("level 1", 20000, () -> GameState.currentLevel == 1 && GameState.previousState == 5
                && GameScreen.menu != null);
        assertEquals(43, Midlet.entry());
        assertEquals("0 3 25500", Midlet.call(() -> GameState.stageIndex + " " + GameState.lives + " " + GameState.timeLeft));
        GameDriver.awaitPlay();
        GameDriver.leaveToMenu();
    }

    @Test
    public void aReplayedLevelIsRatedByItsThresholdsKeepsTheBestAndUnlocksNothing() throws Exception {
        freshProgress();
        // an earlier, better result of level 0
        Midlet.call(() -> { GameScreen.levelScores[0][0] = 200; GameScreen.levelStars[0][0] = 3; return null; });
        GameDriver.startGame(GameDriver.STORY);
        // The menus only start the frontier level (level select is hidden), so the frontier is
        // moved on once level 0 is running: level 0 is now a replay.
        Midlet.call(() -> { GameState.unlockedLevel = 1; return null; });
        GameDriver.skipStage(0);
        GameDriver.skipStage(1);
        // just under the score of rating 3 (EnemyData.levelInfo[0][0] = {0, 90, 160, ..})
        final int score = EnemyData.levelInfo[0][0][2] - 1;
        Midlet.call(() -> { GameScreen.levelScore = score; return null; });

        GameDriver.await("the level result", 30000, () -> GameState.previousState == 10 && GameScreen.menu != null);
        assertEquals("rating 2 from 90, 3 from 160", 2, GameDriver.intOf(() -> GameScreen.rating));
        assertEquals("the best rating and score are kept", "3 200", Midlet.call(() -> GameScreen.levelStars[0][0] + " " + GameScreen.levelScores[0][0]));
        assertEquals("only the frontier level unlocks", "0/1 false", Midlet.call(() ->
                GameState.unlockedWorld + "/" + GameState.unlockedLevel + " " + GameScreen.exitRequested));

        // no next level in the game: the level-complete menu, whose Continue goes to the frontier
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(19);
        assertEquals(0, GameDriver.intOf(() -> GameState.currentLevel));
        Midlet.choose(0);
        Midlet.waitForEntry(47);
        GameDriver.waitForGame();
        assertEquals(1, GameDriver.intOf(() -> GameState.currentLevel));
        GameDriver.awaitPlay();
        GameDriver.leaveToMenu();
    }

    @Test
    public void progressIsSavedOnTheWayOutReadAtTheStartContinuedAndReset() throws Exception {
        freshProgress();
        // level 0 finished with rating 2, as a played level leaves it: level 1 is the frontier
        Midlet.call(() -> {
            GameScreen.levelScores[0][0] = 120;
            GameScreen.levelStars[0][0] = 2;
            GameState.unlockedLevel = 1;
            return null;
        });
        // Story continues at the unlocked level
        GameDriver.startGame(GameDriver.STORY);
        assertEquals(1, GameDriver.intOf(() -> GameState.currentLevel));
        GameDriver.awaitPlay();

        // the last life is lost: "Game over", then the game-over menu, which saves on its way in
        Midlet.call(() -> { GameState.lives = 0; return null; });
        GameDriver.await("the game over box", 10000, () -> GameState.previousState == 11 && GameScreen.menu != null);
        assertEquals(Midlet.text(101), GameDriver.boxTexts().elementAt(0));
        Midlet.waitForEntry(14);

        // game-over menu: Main menu
        Midlet.choose(4);
        Midlet.waitForEntry(0);

        // the next start (a new DemoMenuScreen) reads the record back
        assertEquals("world 0 level 1, rating and score of level 0", "0/1 2 120", restart());

        // options: Reset progress, Yes
        Midlet.choose(5);
        Midlet.waitForEntry(4);
        Midlet.choose(5);
        Midlet.waitForEntry(23);
        Midlet.choose(2);
        Midlet.waitForEntry(4);
        assertNull("the record is gone", Midlet.call(() -> GameView.loadFrameByName("gamedata")));
        assertEquals("0/0 0 0", Midlet.call(() -> GameState.unlockedWorld + "/" + GameState.unlockedLevel
                + " " + GameScreen.levelStars[0][0] + " " + GameScreen.levelScores[0][0]));
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForEntry(0);
        assertEquals("nothing to read at the next start", "0/0 0 0", restart());
    }

    /**
     * Forgets the progress and builds the start screen again, which reads the record "gamedata";
     * answers the progress read. The new screen applies the saved language, which reloads the
     * current menu.
     */
    private static String restart() throws Exception {
        final DChocMIDlet midlet = DChocMIDlet.getInstance();
        Midlet.call(() -> {
            freshProgressNow();
            return new DemoMenuScreen((GameCallbacks) midlet, DefaultMenu.titleStyle, DefaultMenu.bodyStyle, DefaultMenu.itemStyle);
        });
        Midlet.waitForEntry(0);
        return (String) Midlet.call(() -> GameState.unlockedWorld + "/" + GameState.unlockedLevel + " "
                + GameScreen.levelStars[0][0] + " " + GameScreen.levelScores[0][0]);
    }

    private static void freshProgressNow() {
        GameState.resetProgress();
        GameScreen.clearScores();
    }
}
