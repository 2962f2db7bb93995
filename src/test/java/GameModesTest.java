import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** J4 (the challenge and the endless mode) and J7's score entry at the end of an endless game. */
public class GameModesTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.startToMenu("");
        // The endless mode's stages repeat after its five stages, and its game over shows the best
        // score; the demo stops every game after two stages and hands a lost game to the purchase
        // screen (GameState states 9 and 11), so the stand-in is made to answer "bought".
        GameDriver.buyTheGame();
    }

    @Test
    public void theChallengePlaysWorld7WithoutStageBoxesAndSkipEndsIt() throws Exception {
        GameDriver.startGame(GameDriver.CHALLENGE);
        assertEquals("world 7, mode 2, one stage of 60 s", "7 0 2 1 60000", Midlet.call(() ->
                GameState.currentWorld + " " + GameState.currentLevel + " " + GameState.levelOutcome
                + " " + EnemyData.stages[7][0].length + " " + GameState.timeLeft));
        final boolean[] box = {false};
        GameDriver.await("play", 20000, () -> {
            box[0] |= GameScreen.menu != null;
            return GameState.previousState == 7;
        });
        assertFalse("no stage box, no get-ready box", box[0]);

        // the player throws here too
        Midlet.press(Midlet.FIRE);
        GameDriver.await("a throw", 5000, () -> GameDriver.shotInTheAir());

        // Skip (the left soft key) ends the challenge: back to the main menu
        Midlet.press(Midlet.SOFT_LEFT);
        Midlet.waitForEntry(0);
    }

    @Test
    public void theEndlessStagesRepeatAndItsGameOverShowsAndEntersTheBestScore() throws Exception {
        Midlet.call(() -> { GameScreen.score = 0; return null; });
        assertNull("no high score yet", Midlet.call(() -> GameView.loadSaveEntry("hs")));
        GameDriver.startGame(GameDriver.ENDLESS);
        assertEquals("world 6, mode 1", "6 0 1", Midlet.call(() ->
                GameState.currentWorld + " " + GameState.currentLevel + " " + GameState.levelOutcome));

        // five stages, each on its own building and announced by the floors reached
        final int stages = EnemyData.stages[6][0].length;
        for (int stage = 0; stage < stages; stage++) {
            GameDriver.skipStage(stage);
            assertEquals(floors(stage), GameDriver.boxTexts());
            final int building = stage;
            assertEquals(Boolean.TRUE, Midlet.call(() -> Boolean.valueOf(Level.playerY == Level.boxes[0][building][1])));
        }
        // then the last stage repeats with the cycle counted, on the next building in turn
        GameDriver.await("the first repeat", 30000, () -> Level.cycleIndex == 1 && GameState.previousState == 5);
        assertEquals(floors(stages), GameDriver.boxTexts());
        assertEquals("stage 4 again, its full time, building 0", "4 30000 true", Midlet.call(() ->
                GameState.stageIndex + " " + GameState.timeLeft + " " + (Level.playerY == Level.boxes[0][0][1])));

        // the last life goes when a monster reaches the top
        GameDriver.awaitPlay();
        Midlet.call(() -> { GameState.lives = 1; return null; });
        GameDriver.await("the game over box", 30000, () -> GameState.previousState == 11 && GameScreen.menu != null);
        assertEquals(Midlet.text(101), GameDriver.boxTexts().elementAt(0));

        // the result: floors reached and the best score (stage index + cycles)
        GameDriver.await("the endless result", 20000, () -> GameState.previousState == 10 && GameScreen.menu != null);
        assertEquals(8, GameDriver.boxType());
        assertEquals(5, GameDriver.intOf(() -> GameScreen.score));
        assertEquals(Midlet.text(97) + " 5", GameDriver.boxTexts().elementAt(1));
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(14);

        // J7: the score qualified and went into the high-score record at the game's end
        byte[] hs = (byte[]) Midlet.call(() -> GameView.loadSaveEntry("hs"));
        assertNotNull(hs);
        assertEquals(5, new DataInputStream(new ByteArrayInputStream(hs)).readInt());
        assertEquals("first place", 1, GameDriver.intOf(() -> ((int[]) Midlet.get(HighscoreMenu.class, "state"))[4]));

        Midlet.choose(4);
        Midlet.waitForEntry(0);
    }

    /** The endless stage box: "N floors". */
    private static java.util.Vector floors(final int n) throws Exception {
        java.util.Vector v = new java.util.Vector();
        v.addElement(Midlet.call(() -> GameView.formatMessage(GameView.getResourceText(106), new String[] {"" + n})));
        return v;
    }
}
