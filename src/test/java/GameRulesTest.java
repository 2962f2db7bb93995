import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules play rests on: spawning by the stage's weights, hits and scoring, lives in the demo. */
public class GameRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.startToMenu("");
    }

    @Test
    public void monstersSpawnByTheStageWeightsAndTypesOfWeight0Never() throws Exception {
        GameDriver.startGame(GameDriver.ENDLESS);
        GameDriver.awaitPlay();
        // the endless mode's first stage: types 0, 1 and 4 in 9 : 4 : 4
        final int[] weights = EnemyData.weights[6][0][0];
        // the spawn clock is run down before each frame, so that every frame spawns
        final int spawns = 34;
        for (int i = 0; i < spawns; i++) {
            final int[] total = new int[1];
            Midlet.call(() -> {
                total[0] = ((Integer) Midlet.get(GameState.class, "spawnedTotal")).intValue();
                GameState.spawnBudget = 0;
                return null;
            });
            GameDriver.await("a spawn", 5000, () -> ((Integer) Midlet.get(GameState.class, "spawnedTotal")).intValue() > total[0]);
        }
        int[] counts = (int[]) Midlet.call(() -> ((int[]) Midlet.get(GameState.class, "spawnCounts")).clone());
        int n = GameDriver.intOf(() -> (Integer) Midlet.get(GameState.class, "spawnedTotal"));
        int sum = 0;
        for (int t = 0; t < 10; t++) {
            sum += weights[t];
        }
        for (int t = 0; t < 10; t++) {
            if (weights[t] == 0) {
                assertEquals("type " + t + " has weight 0", 0, counts[t]);
            } else {
                assertTrue("type " + t + " spawned", counts[t] > 0);
                // a type is drawn only while its share is within its weight
                assertTrue("type " + t + ": " + counts[t] + " of " + n, counts[t] * sum <= (weights[t] + 1) * n + sum);
            }
        }
        assertTrue(n >= spawns);
        GameDriver.leaveToMenu();
    }

    @Test
    public void aShotOnAMonsterScoresItsValueAndAnExtraHitOnlyKnocksBack() throws Exception {
        GameDriver.startGame(GameDriver.STORY);
        GameDriver.awaitPlay();
        // a throw landing on a climbing monster (type 0 here) knocks it off and scores its value;
        // throws hit on the screen only, above the building's foot
        final int[] target = new int[2];
        GameDriver.await("a monster in sight", 20000, () -> {
            for (int i = 0; i < SpriteManager.count; i++) {
                int k = GameDriver.monster(i);
                int y = SpriteManager.ys[k];
                if (GameDriver.monsterState(k) == 0 && y > Level.playerY + (80 << 10) && y < Level.cameraY + Level.screenHeightFixed - (60 << 10)
                        && !GameDriver.shotInTheAir()) {
                    target[0] = k;
                    target[1] = GameScreen.levelScore;
                    ObjectPool.add(-1, SpriteManager.xs[k] + 8192, SpriteManager.ys[k], 0);
                    return true;
                }
            }
            return false;
        });
        final String[] hit = new String[1];
        GameDriver.await("the hit", 5000, () -> {
            hit[0] = (GameScreen.levelScore - target[1]) + " " + GameDriver.monsterState(target[0]) + " " + GameState.lives;
            if (GameScreen.levelScore == target[1]) {
                return false;
            }
            // no more spawns: a new monster would take the freed slot in the frame it is freed
            GameState.spawnBudget = 1 << 20;
            return true;
        });
        assertEquals("+10, falling off, no life lost", EnemyData.stats[0][0] + " 3 3", hit[0]);
        GameDriver.await("the monster gone", 10000, () -> {
            for (int i = 0; i < SpriteManager.count; i++) {
                if (GameDriver.monster(i) == target[0]) {
                    return false;
                }
            }
            return true;
        });

        // type 2 takes an extra hit: the first one knocks it back and scores nothing
        GameDriver.await("no shot flying", 10000, () -> !GameDriver.shotInTheAir());
        final int[] big = (int[]) Midlet.call(() -> {
            int k = SpriteManager.spawn(-1, Level.playerX + (Level.playerDepth >> 1), Level.playerY + Level.playerHeight - (100 << 10), 2);
            return new int[] {k, GameScreen.levelScore};
        });
        assertEquals("counted as type 0 from then on", 0, GameDriver.intOf(() -> SpriteManager.types[big[0]]));
        Midlet.call(() -> ObjectPool.add(-1, SpriteManager.xs[big[0]] + 8192, SpriteManager.ys[big[0]], 0));
        final int[] jumps = (int[]) Midlet.get(SpriteManager.class, "extraHits");
        GameDriver.await("the knock-back", 5000, () -> jumps[big[0]] == 0);
        assertEquals("knocked back (state 1), no score", "1 " + big[1], Midlet.call(() ->
                GameDriver.monsterState(big[0]) + " " + GameScreen.levelScore));
        GameDriver.leaveToMenu();
    }

    @Test
    public void killingTheLastMonsterClearsTheShotsAtThePlayerAndArtlessObjectsDrawNothing() throws Exception {
        GameDriver.startGame(GameDriver.STORY);
        GameDriver.awaitPlay();
        // no more spawns, so the time left is covered; the monsters up already jump off
        Midlet.call(() -> { GameState.spawnBudget = 1 << 20; SpriteManager.startDying(); return null; });
        GameDriver.await("no monster", 10000, () -> SpriteManager.count == 0);
        // one climbing monster, a throw on it, and a shot at the player
        final int[] before = (int[]) Midlet.call(() -> {
            int k = SpriteManager.spawn(-1, Level.playerX + (Level.playerDepth >> 1), Level.playerY + Level.playerHeight - (100 << 10), 0);
            ObjectPool.add(-1, SpriteManager.xs[k] + 8192, SpriteManager.ys[k], 0);
            ObjectPool.spawn(-1, SpriteManager.xs[k], SpriteManager.ys[k], 6, 0);
            return new int[] {GameScreen.levelScore};
        });
        final boolean[] shotLeft = new boolean[1];
        GameDriver.await("the kill", 5000, () -> {
            shotLeft[0] = GameDriver.live(6);
            return GameScreen.levelScore != before[0];
        });
        assertFalse("the shot at the player goes with the last monster", shotLeft[0]);
        // two shots side by side at the end of the list both go
        assertEquals(Boolean.FALSE, Midlet.call(() -> {
            ObjectPool.spawn(-1, Level.playerX, Level.playerY + Level.playerHeight, 6, 0);
            ObjectPool.spawn(-1, Level.playerX, Level.playerY + Level.playerHeight, 7, 0);
            ObjectPool.clearTargets();
            return Boolean.valueOf(GameDriver.live(6) || GameDriver.live(7));
        }));

        // a throw meeting a kind-9 shot leaves an effect without art, and an eleventh bounce a
        // label past "x10": neither draws anything
        Midlet.call(() -> {
            int x = Level.playerX + (Level.playerDepth >> 1);
            int y = Level.playerY + Level.playerHeight - (100 << 10);
            ObjectPool.spawn(-1, x, y, 9, 0);
            ObjectPool.add(-1, x, y, 0);
            ObjectPool.spawn(-1, x, y, 12, 11);
            return null;
        });
        GameDriver.await("the effect", 5000, () -> GameDriver.live(21));
        Midlet.call(() -> { ObjectPool.paint(Image.createImage(240, 400).getGraphics()); return null; });
        GameDriver.leaveToMenu();
    }

    @Test
    public void inTheDemoLosingTheLastLifeEndsTheGameAtThePurchaseScreen() throws Exception {
        GameDriver.startGame(GameDriver.STORY);
        GameDriver.awaitPlay();
        Midlet.call(() -> { GameState.lives = 1; return null; });
        // the first monster to reach the top takes the last life: the game is over
        GameDriver.await("the last life lost", 30000, () -> GameState.lives == 0);
        GameDriver.await("game over", 5000, () -> GameState.previousState == 11);
        GameDriver.leavePurchaseScreen();
    }
}
