import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J3 (a story game in the demo: its two stages, then the demo's stage limit) and J5 (pause by
 * the soft key and by the phone). The library stand-in answers "not bought" here.
 */
public class GamePlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.startToMenu("");
    }

    @Test
    public void aStoryGamePlaysItsStagesUntilTheDemoLimit() throws Exception {
        Midlet.call(() -> { GameState.resetProgress(); return null; });
        GameDriver.startGame(GameDriver.STORY);
        assertEquals("world 0, level 0, story, 3 lives, the stage's time", "0 0 0 3 25000", Midlet.call(() ->
                GameState.currentWorld + " " + GameState.currentLevel + " " + GameState.levelOutcome
                + " " + GameState.lives + " " + GameState.timeLeft));

        // the stage box: "Stage 1/2"
        final String stageOne = (String) Midlet.call(() -> GameView.formatMessage(GameView.getResourceText(99), new String[] {"1", "2"}));
        GameDriver.await("the stage box", 20000, () -> GameScreen.menu != null && GameDriver.boxType() == 0);
        assertTrue(GameDriver.boxTexts().contains(stageOne));
        GameDriver.awaitPlay();
        assertTrue("world 0 marked entered", DemoMenuScreen.visitedFlags[0]);

        // the player walks the building top on its own and turns at the edges
        final int[] walk = {Integer.MAX_VALUE, Integer.MIN_VALUE, 0};
        // the player's x may go a quarter of its width past either end of the building top
        final int lowest = GameDriver.intOf(() -> Level.playerX - (GameController.playerWidth >> 2));
        final int highest = GameDriver.intOf(() -> Level.playerX + Level.playerDepth + (GameController.playerWidth >> 2) - GameController.playerWidth);
        final int[] lastDirection = {GameDriver.intOf(() -> Midlet.get(GameController.class, "direction"))};
        GameDriver.await("a turn at an edge", 10000, () -> {
            int x = GameController.cameraX;
            walk[0] = Math.min(walk[0], x);
            walk[1] = Math.max(walk[1], x);
            int direction = ((Integer) Midlet.get(GameController.class, "direction")).intValue();
            if (direction != lastDirection[0]) {
                lastDirection[0] = direction;
                walk[2] = Math.min(x - lowest, highest - x);
                return true;
            }
            return false;
        });
        assertTrue("stays on the building top", walk[0] > lowest && walk[1] < highest);
        assertTrue("walked", walk[1] - walk[0] > (20 << 10));
        assertTrue("turned at an edge, " + (walk[2] >> 10) + " px from it", walk[2] >= 0 && walk[2] < (12 << 10));

        // monsters spawn at the foot of the building and climb
        GameDriver.await("a monster", 10000, () -> SpriteManager.count > 0);
        final int[] climber = (int[]) Midlet.call(() -> new int[] {GameDriver.monster(0), SpriteManager.ys[GameDriver.monster(0)], Level.playerY});
        assertTrue("below the top", climber[1] > climber[2]);
        GameDriver.await("the monster climbing", 5000, () -> SpriteManager.ys[climber[0]] < climber[1] - (5 << 10));

        // without the cheat, digits do nothing to the game
        Midlet.press('0');
        assertTrue(GameDriver.intOf(() -> GameState.timeLeft) > 0);

        // fire throws: a shot starts at the player's hand (anchor 0) while the player stands
        Midlet.call(() -> { Midlet.canvas().keyPressed(Midlet.FIRE); return null; });
        GameDriver.releaseFire();
        final Object[] shot = new Object[1];
        GameDriver.await("a shot", 5000, () -> {
            if (((Integer) Midlet.get(ObjectPool.class, "count")).intValue() == 0) {
                return false;
            }
            int slot = ((int[]) Midlet.get(ObjectPool.class, "listOrder"))[0];
            AnchorOffset hand = ((Sprite) Midlet.get(GameController.class, "playerSprite")).getAnchor(0);
            shot[0] = new int[] {ObjectPool.kind[slot], GameController.state,
                    ObjectPool.posX[slot] + (ObjectPool.scaleX[slot] >> 1),
                    GameController.cameraX + (GameController.playerWidth >> 1) + (hand.getX() << 10)};
            return true;
        });
        int[] s = (int[]) shot[0];
        assertEquals("a throw", 0, s[0]);
        assertEquals("the player stands after the throw", 0, s[1]);
        assertEquals("the shot leaves the hand", s[3], s[2]);

        // a hit scores the monster's value (type 0 only in this stage); then the time is run out
        // while one or two monsters still climb, so that they reach the top
        final int[] before = new int[1];
        long end = System.currentTimeMillis() + 40000;
        while (true) {
            boolean done = ((Boolean) Midlet.call(() -> {
                int climbing = 0;
                for (int i = 0; i < SpriteManager.count; i++) {
                    climbing += GameDriver.monsterState(GameDriver.monster(i)) == 0 ? 1 : 0;
                }
                if (GameScreen.levelScore > 0 && climbing == SpriteManager.count && climbing >= 1 && climbing <= 2
                        && GameController.state == 1 && !GameDriver.shotInTheAir()) {
                    GameState.timeLeft = 0;
                    before[0] = GameState.lives;
                    return Boolean.TRUE;
                }
                return Boolean.FALSE;
            })).booleanValue();
            if (done) {
                break;
            }
            assertTrue("no hit in time: " + GameDriver.describe(), System.currentTimeMillis() < end);
            if (GameDriver.fireWhenAbove()) {
                GameDriver.releaseFire();
            }
            Thread.sleep(20);
        }
        int score = GameDriver.intOf(() -> GameScreen.levelScore);
        assertEquals("10 a hit, more for a bounce", 0, score % EnemyData.stats[0][0]);

        // a monster reaching the top costs a life; the stage waits for the last one
        GameDriver.await("a life lost", 20000, () -> GameState.lives < before[0]);
        assertEquals("still the first stage", 0, GameDriver.intOf(() -> GameState.stageIndex));
        assertTrue(GameDriver.intOf(() -> GameState.lives) > 0);

        // time out: the next stage is announced, the score goes on
        GameDriver.await("stage 2", 30000, () -> GameState.stageIndex == 1 && GameScreen.menu != null
                && GameState.previousState == 5);
        assertTrue(GameDriver.boxTexts().contains(Midlet.call(() -> GameView.formatMessage(GameView.getResourceText(99), new String[] {"2", "2"}))));
        assertEquals(score, GameDriver.intOf(() -> GameScreen.levelScore));
        assertEquals("the new stage's own time", EnemyData.stages[0][0][1][0], GameDriver.intOf(() -> GameState.timeLeft));

        // the demo ends after its two stages: the purchase screen, then back to the main menu
        GameDriver.skipStage(1);
        GameDriver.leavePurchaseScreen();
    }

    @Test
    public void theSoftKeyPausesAndResumeGoesOnWhereThePlayWas() throws Exception {
        GameDriver.startGame(GameDriver.STORY);
        GameDriver.awaitPlay();
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForEntry(25);
        Vector expected = new Vector();
        for (int id : new int[] {30, 31, 16, 17, 29}) {
            expected.addElement(Midlet.text(id));
        }
        assertEquals(expected, Midlet.texts());

        // the game stands still behind the in-game menu
        int stage = GameDriver.intOf(() -> GameState.stageIndex);
        int time = GameDriver.intOf(() -> GameState.timeLeft);
        Midlet.frames(10);
        assertEquals(time, GameDriver.intOf(() -> GameState.timeLeft));

        Midlet.choose(GameDriver.RESUME);
        Midlet.waitForEntry(43);
        assertEquals("no new stage", 7, GameDriver.gameState());
        assertEquals(stage, GameDriver.intOf(() -> GameState.stageIndex));
        int resumed = GameDriver.intOf(() -> GameState.timeLeft);
        assertTrue("time not reset: " + resumed + " after " + time, resumed <= time && resumed > time - 1000);
        GameDriver.await("the clock running again", 5000, () -> GameState.timeLeft < resumed);
        GameDriver.leaveToMenu();
    }

    @Test
    public void aPhonePauseHoldsTheGameAndItsResumeShowsTheInGameMenu() throws Exception {
        GameDriver.startGame(GameDriver.STORY);
        GameDriver.awaitPlay();
        DChocMIDlet midlet = DChocMIDlet.getInstance();

        Midlet.call(() -> { Midlet.canvas().hideNotify(); return null; });
        assertEquals(Boolean.TRUE, Midlet.get(midlet, "paused"));
        int time = GameDriver.intOf(() -> GameState.timeLeft);
        Midlet.frames(10);
        assertEquals("no frames while paused", time, GameDriver.intOf(() -> GameState.timeLeft));

        Midlet.call(() -> { Midlet.canvas().showNotify(); return null; });
        Midlet.waitForEntry(25);
        assertEquals(Boolean.FALSE, Midlet.get(midlet, "paused"));
        Midlet.choose(GameDriver.RESUME);
        Midlet.waitForEntry(43);
        assertEquals(7, GameDriver.gameState());
        int resumed = GameDriver.intOf(() -> GameState.timeLeft);
        assertTrue(resumed <= time && resumed > time - 1000);
        GameDriver.leaveToMenu();
    }
}
