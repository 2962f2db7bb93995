/*
 * Runs one level session as a numbered state machine over static fields shared with the level,
 * sprite, HUD and controller classes. initLevel resets every subsystem, allocates the spawn arrays
 * and queues state 0. updateState is called once per frame. A queued state gets its entry action
 * on a frame of its own. Otherwise all subsystems advance by dt and the current state picks the
 * next one, and a true result tells the caller the screen is done. paint draws the subsystems in a
 * fixed back-to-front order, while the unlock and current world and level fields are changed by
 * state 10, onResume and resetProgress.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState {
    /**
     * The unlock frontier: state 10 moves it forward and onResume rebuilds it from saved ratings.
     */
    public static int unlockedWorld;
    public static int unlockedLevel;
    /**
     * True when the current level lies strictly before the frontier, that is a replay; set only by
     * updateFrontier, and when true state 10 does not move currentWorld on.
     */
    private static boolean beyondFrontier;

    public static int getWorldCount() {
        return 7;
    }

    public static int currentWorld;
    public static int currentLevel;

    /**
     * Checked all through updateState: 0 ends in a rating and can unlock, 1 repeats the last stage
     * with cycleIndex raised and records stageIndex + cycleIndex as a score, 2 skips the menus of
     * states 5 and 6.
     */
    public static int levelOutcome = 0;

    /**
     * The state whose per-frame logic runs; -1 until the first queued state is entered.
     */
    public static int previousState;
    /**
     * A queued state whose entry action runs on the next updateState call; -1 means none is
     * pending.
     */
    private static int nextState;

    /**
     * Index into the stage rows of EnemyData.stages[currentWorld][currentLevel]; a row holds the
     * time limit at [0], the spawn interval at [1] and its variance at [2].
     */
    public static int stageIndex;

    public static int lives;

    /**
     * Counts down by dt in state 7 and is clamped at zero; timeLimit keeps the starting value so
     * paint can place the target from their ratio.
     */
    public static int timeLeft;
    private static int timeLimit;

    /**
     * Set by state 10 when the next level continues in this screen, so the following state 0 entry
     * reloads with a full reset of score and lives; loadLevel clears it again.
     */
    public static boolean advancing;
    private static int flagIndex;
    private static int cooldown;
    /**
     * Shared by the scrolls of states 4 and 5.
     */
    private static Scroller scroller = new Scroller();
    public static boolean dirty;
    private static int levelType;
    public static boolean finished;
    /**
     * With outcome 0 this makes state 0 jump to state 6 with the camera on the ground instead of
     * playing the intro scroll.
     */
    public static boolean bonusAvailable;

    /**
     * Time until the next spawn in state 7; it drops by dt and is topped up from the stage
     * interval each time it falls below zero.
     */
    public static int spawnBudget;
    /**
     * Spawns per enemy type and their total since the stage loaded; together they steer the type
     * choice toward the stage weights.
     */
    private static int[] spawnCounts;
    private static int spawnedTotal;
    private static int[] visitCounts;

    /**
     * Runs every load step of one subsystem in turn: 0 level, 1 object pool, 2 sprites, 3
     * controller, 4 HUD; any other id does nothing. The HUD loop repeats initBuffers, which takes
     * no step index.
     */
    public static void loadResources(int id) {
        if (id == 0) {
            for (int i = 0; i < Level.getLoadStepCount(); i++) {
                Level.loadStep(i);
            }
        } else if (id == 1) {
            for (int i = 0; i < ObjectPool.getLoadStepCount(); i++) {
                ObjectPool.loadImages(i);
            }
        } else if (id == 2) {
            for (int i = 0; i < SpriteManager.getLoadStepCount(); i++) {
                SpriteManager.loadStage(i);
            }
        } else if (id == 3) {
            for (int i = 0; i < GameController.getLoadStepCount(); i++) {
                GameController.loadResources(i);
            }
        } else if (id == 4) {
            for (int i = 0; i < HudPanel.getLoadStepCount(); i++) {
                HudPanel.initBuffers();
            }
        }
    }

    public static void unloadResources() {
        Level.releaseResources();
        ObjectPool.releaseAll();
        SpriteManager.clearAll();
        GameController.release();
        HudPanel.releaseImages();
        MathUtil.release();
    }

    /**
     * The arrays are allocated on first use and reused later, since loadLevel zeroes them.
     * previousState -1 with nextState 0 makes the first updateState call run state 0's entry,
     * which loads again with advancing, false by then.
     */
    public static void initLevel() {
        stageIndex = 0;
        Level.restartLevel();
        ObjectPool.allocate();
        SpriteManager.reset();
        GameController.resetFlags();
        HudPanel.resetState();
        Shaker.reset();
        if (spawnCounts == null) {
            spawnCounts = new int[10];
        }
        if (visitCounts == null) {
            visitCounts = new int[EnemyData.stages[0][0][0].length];
        }
        loadLevel(true);
        previousState = -1;
        GameView.clearKeyBindings();
        nextState = 0;
    }

    /**
     * freshGame resets score, kills, rating and three lives and sets up the bars for level types 6
     * and 7; without it only the stage timer and spawn bookkeeping restart, so moving to a later
     * stage keeps score and lives.
     */
    private static void loadLevel(boolean freshGame) {
        if (freshGame) {
            GameScreen.exitRequested = false;
            advancing = false;
            GameScreen.levelScore = 0;
            GameScreen.killCount = 0;
            GameScreen.rating = 0;
            lives = 3;
            stageIndex = 0;
            SpriteManager.resetCounters();
            levelType = EnemyData.levelInfo[currentWorld][currentLevel][3];
            // Level type 6 selects track 1 and type 7 track 2; any other type leaves barsActive
            // false and no bars are drawn.
            int track = 0;
            if (levelType == 6) {
                track = 1;
            }
            if (levelType == 7) {
                track = 2;
            }
            // The assignment inside the condition stores whether bars are active for paintBars.
            if (MathUtil.barsActive = track != 0) {
                MathUtil.setTrack(track);
                int h = GameScreen.screenWidth >> 1;
                int h2 = 10066329;
                if (MathUtil.colorMode == 1) {
                    h2 = 6710886;
                } else if (MathUtil.colorMode == 3) {
                    h2 = 0;
                }
                // Bar 0 covers the right half of the screen from y -300 and bar 1 the whole
                // screen; both colours depend on colorMode.
                MathUtil.addBar(0, h, -300, GameScreen.screenWidth - h, GameScreen.screenHeight, h2, 8);
                int h3;
                if (MathUtil.colorMode == 1) {
                    h3 = 9869007;
                } else if (MathUtil.colorMode == 3) {
                    h3 = 3355443;
                } else {
                    h3 = 14540253;
                }
                MathUtil.addBar(1, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, h3, 4);
            }
            dirty = false;
        }
        GameController.reset();
        // Both timers start from the current stage's time limit.
        timeLimit = timeLeft = EnemyData.stages[currentWorld][currentLevel][stageIndex][0];
        spawnBudget = 0;
        int i = 0;
        for (int n = spawnCounts.length; i < n; i++) {
            spawnCounts[i] = 0;
        }
        spawnedTotal = 0;
        i = 0;
        for (int n = visitCounts.length; i < n; i++) {
            visitCounts[i] = 0;
        }
        Level.loadLevel(freshGame);
        ObjectPool.resetCount();
        HudPanel.refreshText();
    }

    public static void updateFrontier() {
        // Example: frontier at world 1 level 2; world 1 level 0 sets it, world 1 level 2 or any of
        // world 2 leaves it false. updateState never recomputes it.
        beyondFrontier = currentWorld < unlockedWorld || (currentWorld == unlockedWorld && currentLevel < unlockedLevel);
    }

    /**
     * Returns true when the screen should close. A queued state only gets its entry action,
     * becomes current and returns false, so subsystems skip that frame's update; otherwise every
     * subsystem advances by dt and the current state decides what to queue.
     */
    public static boolean updateState(int dt) {
        if (nextState != -1) {
            switch (nextState) {
                case 0:
                    GameView.clearKeyBindings();
                    loadLevel(advancing);
                    SpriteManager.resetCounters();
                    break;
                case 2:
                    GameScreen.setMenu(9);
                    break;
                case 4:
                    // Example: groundY - cameraY = 204800 and playerHeight 10240 give (204800 -
                    // 20480) >> 10 = 180 units, stopping two player heights short of the ground.
                    int distance = ((Level.groundY - Level.cameraY) - (GameController.playerHeight << 1)) >> 10;
                    scroller.start(distance, 1000, true, 0);
                    // Set after start so the scroller starts from the current camera, converted
                    // to whole units.
                    scroller.position = Level.cameraY >> 10;
                    // Only the first stage puts the controller in state 8 for the intro.
                    if (stageIndex == 0) {
                        GameController.setState(8);
                    }
                    break;
                case 5:
                    // Later stages scroll from the camera down to the ground over 1500 instead of
                    // 1000.
                    if (stageIndex > 0) {
                        scroller.start((Level.groundY - Level.cameraY) >> 10, 1500, true, 4);
                        scroller.position = Level.cameraY >> 10;
                        GameController.setState(9);
                    }
                    // Outcome 2 skips this menu and the one in state 6.
                    if (levelOutcome != 2) {
                        GameScreen.setMenu(0);
                    }
                    break;
                case 6:
                    if (levelOutcome != 2) {
                        GameScreen.setMenu(2);
                    }
                    break;
                case 7:
                    if (levelOutcome == 0 && currentLevel == (EnemyData.stages[currentWorld].length - 1)) {
                    }
                    GameView.clearKeyBindings();
                    GameView.setKeyBinding(9, 0);
                    if (levelOutcome == 2) {
                        GameView.setKeyBinding(14, 0);
                    }
                    GameController.setState(1);
                    break;
                case 8:
                    GameView.clearKeyBindings();
                    if (levelOutcome == 2) {
                        GameView.setKeyBinding(14, 0);
                    }
                    GameController.setState(10);
                    break;
                case 9:
                    Level.advanceBuilding();
                    break;
                case 10:
                    if (levelOutcome == 0) {
                        // Only a win adds to the total and can unlock.
                        GameScreen.totalScore = GameScreen.totalScore + GameScreen.levelScore;
                        GameScreen.levelScores[currentWorld][currentLevel] = Math.max(GameScreen.levelScores[currentWorld][currentLevel], GameScreen.levelScore);
                        GameScreen.rating = 1;
                        // Rating is 1 by default, 2 at threshold levelInfo[..][1], 3 at threshold
                        // [2]. levelScores and levelStars keep the best result ever reached, never a
                        // lower one.
                        if (GameScreen.levelScore >= EnemyData.levelInfo[currentWorld][currentLevel][2]) {
                            GameScreen.rating = 3;
                        } else if (GameScreen.levelScore >= EnemyData.levelInfo[currentWorld][currentLevel][1]) {
                            GameScreen.rating = 2;
                        }
                        GameScreen.levelStars[currentWorld][currentLevel] = Math.max(GameScreen.levelStars[currentWorld][currentLevel], GameScreen.rating);
                        GameScreen.setMenu(3);
                        // Example: in a world of 5 levels, winning level 2 at the frontier moves
                        // unlockedLevel to 3, gives it 0 stars and sets exitRequested, so state
                        // 10's update plays level 3 straight on. A replay changes nothing here.
                        if (currentLevel + 1 < EnemyData.stages[currentWorld].length) {
                            if (currentWorld == unlockedWorld && currentLevel == unlockedLevel) {
                                unlockedLevel = Math.max(unlockedLevel, currentLevel + 1);
                                GameScreen.levelStars[unlockedWorld][unlockedLevel] = 0;
                                GameScreen.exitRequested = true;
                            }
                        } else if (currentWorld == unlockedWorld) {
                            boolean storyWorld = false;
                            if (currentWorld < EnemyData.stages.length - 2) {
                                storyWorld = true;
                            }
                            if (storyWorld) {
                                flagIndex = (currentWorld << 1) + 1;
                            }
                            unlockedLevel = 0;
                            int i = currentWorld + 1;
                            unlockedWorld = i;
                            GameScreen.levelStars[i][unlockedLevel] = 0;
                        }
                    } else if (levelOutcome == 1) {
                        // Outcome 1 keeps the best stageIndex + cycleIndex as GameScreen.score.
                        if (stageIndex + Level.cycleIndex > GameScreen.score) {
                            GameScreen.score = stageIndex + Level.cycleIndex;
                        }
                        GameScreen.setMenu(8);
                    } else if (levelOutcome == 2) {
                        GameScreen.setMenu(7);
                    }
                    break;
                case 11:
                    GameController.setState(7);
                    GameScreen.setMenu(5);
                    break;
                case 12:
                    GameScreen.setMenu(7);
                    break;
                case 14:
                    GameScreen.setMenu(10);
                    break;
            }
            // Making the entry state current also empties the queue, so the next call runs its
            // per-frame logic.
            previousState = nextState;
            nextState = -1;
            return false;
        } else if ((cooldown = cooldown - dt) < 0) {
            cooldown = 0;
        }
        GameController.update(dt);
        Level.updateScroll(dt);
        ObjectPool.update(dt);
        SpriteManager.update(dt);
        HudPanel.refreshStatus(dt);
        MathUtil.update(dt);
        switch (previousState) {
            case 0:
                // Later stages skip the intro and go to the state 5 scroll.
                if (stageIndex != 0) {
                    nextState = 5;
                    break;
                } else if (levelOutcome == 1) {
                    Level.cameraY = Level.groundY;
                    nextState = 5;
                    GameController.setState(8);
                } else if (levelOutcome != 0 || !bonusAvailable) {
                    boolean storyWorld = currentWorld < EnemyData.stages.length - 2;
                    flagIndex = currentWorld << 1;
                    if (storyWorld) {
                        DemoMenuScreen.visitedFlags[flagIndex] = true;
                    }
                    nextState = 1;
                    break;
                } else {
                    // A win with bonus lands on the ground and opens state 6's menu directly.
                    Level.cameraY = Level.groundY;
                    nextState = 6;
                    GameController.setState(8);
                }
                break;
            case 1:
                // The intro scroll down to the building follows.
                nextState = 4;
                break;
            case 2:
                DemoMenuScreen.visitedFlags[flagIndex] = true;
                nextState = 1;
                break;
            case 4:
                // The scroller works in whole units, so its position is shifted back by 10 bits
                // into camera units; when done the camera snaps to the ground exactly.
                if (!scroller.isDone()) {
                    Level.cameraY = scroller.getPosition() << 10;
                    break;
                } else {
                    Level.cameraY = Level.groundY;
                    nextState = 5;
                    break;
                }
            case 5:
                if (!scroller.isDone()) {
                    Level.cameraY = scroller.getPosition() << 10;
                }
                // Shake and play start once the controller reports it is scrolling.
                if (GameController.scrolling) {
                    Level.initShake();
                    nextState = 6;
                    break;
                }
                break;
            case 6:
                // Play begins only after the menu opened at state 6 entry is closed.
                if (GameScreen.menu == null) {
                    nextState = 7;
                    break;
                }
                break;
            case 7:
                // For outcome 2 this state neither spawns, counts time nor checks lives.
                if (levelOutcome == 0 || levelOutcome == 1) {
                    // Spawning pauses while Shaker runs; the clock below keeps ticking.
                    if (!Shaker.running) {
                        // By short-circuit the budget is only spent while time remains. Once it is
                        // at least the time left (example: timeLeft 500, spawnBudget 600) no spawn
                        // can come before time runs out, so with no sprite alive the targets are
                        // cleared.
                        if (timeLeft <= 0 || (spawnBudget = spawnBudget - dt) >= 0) {
                            if (timeLeft - spawnBudget <= 0 && SpriteManager.count == 0) {
                                ObjectPool.clearTargets();
                            }
                        } else {
                            int interval = EnemyData.stages[currentWorld][currentLevel][stageIndex][1];
                            int variance = EnemyData.stages[currentWorld][currentLevel][stageIndex][2];
                            // Outcome 1 rescales interval and variance by t3 out of 100, with t3
                            // taken from cycleIndex capped at 60, so cycles past 60 no longer
                            // change the timing.
                            if (levelOutcome == 1) {
                                int v = Level.cycleIndex;
                                if (v > 60) {
                                    v = 60;
                                }
                                int t3 = MathUtil.scale(60 - v, 60, 70) + 30;
                                interval = MathUtil.scale(t3, 100, interval);
                                variance = MathUtil.scale(t3, 100, variance);
                            }
                            // The delay is the interval plus a random part from variance less half
                            // the variance, added to the negative remainder so any overshoot
                            // carries over.
                            spawnBudget += interval + MathUtil.random(variance) - (variance >> 1);
                            int totalWeight = 0;
                            int i = 0;
                            while (i < EnemyData.weights[currentWorld][currentLevel][stageIndex].length) {
                                totalWeight += EnemyData.weights[currentWorld][currentLevel][stageIndex][i];
                                i++;
                            }
                            int[] quota = new int[10];
                            // With nothing spawned yet every quota stays 0, so any type with a
                            // positive weight can be picked first.
                            if (spawnedTotal > 0) {
                                for (int j = 0; j < quota.length; j++) {
                                    quota[j] = MathUtil.scale(spawnCounts[j], spawnedTotal, totalWeight);
                                }
                            }
                            // pick a type whose share of spawns so far does not exceed its weight
                            int type = 0;
                            // Needs at least one type with a positive weight whose quota does not
                            // exceed that weight, or this never ends. Each weights row must hold
                            // at least 10 entries because type ranges over random(10).
                            do {
                                type = MathUtil.random(10);
                            } while (EnemyData.weights[currentWorld][currentLevel][stageIndex][type] <= 0 || quota[type] > EnemyData.weights[currentWorld][currentLevel][stageIndex][type]);
                            // x lands 16384 inside each end of the player's depth span. A negative
                            // index means no spawn and is not counted, so quotas track only real
                            // spawns.
                            int idx = SpriteManager.spawn(-1, Level.playerX + MathUtil.random(Level.playerDepth - 32768) + 16384, Level.playerY + Level.playerHeight, type);
                            if (idx >= 0) {
                                spawnedTotal++;
                                spawnCounts[type] = spawnCounts[type] + 1;
                            }
                        }
                    }
                    if ((timeLeft = timeLeft - dt) < 0) {
                        timeLeft = 0;
                    }
                    // The stage ends once time is out, no sprite remains and the shake is
                    // complete.
                    if (timeLeft == 0 && SpriteManager.count == 0 && Shaker.isComplete()) {
                        nextState = 8;
                    }
                    // Running out of lives overrides a stage end queued in the same frame.
                    if (lives == 0) {
                        nextState = 11;
                        break;
                    }
                } else {
                    break;
                }
                break;
            case 8:
                if (GameController.scrolling) {
                    nextState = 9;
                    break;
                }
                break;
            case 9:
                // Outside game mode 1, reaching Maxlevel stages hands over to the MIDlet's mscreen
                // and closes this screen at once.
                if (DChocMIDlet.getInstance().getGameMode() != 1) {
                    if (stageIndex + 1 >= DChocMIDlet.getInstance().Maxlevel) {
                        DChocMIDlet.getInstance().isEnterlib = true;
                        DChocMIDlet.getInstance().isEndDemo = true;
                        DChocMIDlet.getInstance().skipFrame = 4;
                        DChocMIDlet.getInstance().mscreen.start();
                        return true;
                    }
                }
                // After the last stage, outcomes 0 and 2 reach the results through state 13;
                // outcome 1 stays on the last stage, raises cycleIndex and loads it again.
                if (stageIndex + 1 >= EnemyData.stages[currentWorld][currentLevel].length) {
                    switch (levelOutcome) {
                        case 0:
                        case 2:
                            nextState = 13;
                            break;
                        case 1:
                            Level.cycleIndex++;
                            nextState = 0;
                            break;
                    }
                    return false;
                }
                // Otherwise the next stage loads, and state 0 then skips the intro because
                // stageIndex is above zero.
                stageIndex++;
                nextState = 0;
                return false;
            case 10:
                if (GameScreen.menu == null) {
                    if (levelOutcome == 0) {
                        if (GameScreen.exitRequested) {
                            currentLevel++;
                            // The next level plays on in this screen, on the tile map already
                            // loaded: only its boxes are built (steps 1 and 2 use currentLevel).
                            Level.loadStep(1);
                            Level.loadStep(2);
                            advancing = true;
                            nextState = 0;
                        } else if (unlockedLevel == 0 && unlockedWorld > 0 && !beyondFrontier) {
                            currentWorld++;
                        }
                        return true;
                    } else if (levelOutcome == 1) {
                        return true;
                    } else {
                        return true;
                    }
                }
                break;
            case 11:
                // Outside game mode 1 losing all lives hands over to mscreen like state 9.
                // Otherwise, once the menu is gone, outcome 1 goes to state 10 so its score is
                // recorded and other outcomes close the screen.
                if (DChocMIDlet.getInstance().getGameMode() != 1) {
                    DChocMIDlet.getInstance().isEnterlib = true;
                    DChocMIDlet.getInstance().isEndDemo = true;
                    DChocMIDlet.getInstance().skipFrame = 4;
                    DChocMIDlet.getInstance().mscreen.start();
                    return true;
                }
                if (GameScreen.menu == null) {
                    if (levelOutcome != 1) {
                        return true;
                    }
                    nextState = 10;
                    break;
                }
                break;
            case 12:
                return true;
            case 13:
                // The level is over: its result follows.
                nextState = 10;
                break;
            case 14:
                // Locks input, marks the visited flag last chosen by state 0 or state 10 entry,
                // and closes the screen.
                GameScreen.inputLocked = true;
                DemoMenuScreen.visitedFlags[flagIndex] = true;
                return true;
        }
        return false;
    }

    public static void paint(Graphics g) {
        // Outside the state 5 scroll of later stages the target sits at playerX plus a share of
        // the player's depth scaled by timeLeft against timeLimit, taken in whole units and
        // shifted back; during that scroll it follows the controller camera.
        if (previousState != 5 || stageIndex == 0) {
            GameController.targetX = Level.playerX + (MathUtil.scale(timeLeft, timeLimit, Level.playerDepth >> 10) << 10);
            GameController.targetY = Level.playerY;
        } else {
            GameController.targetX = GameController.cameraX + 16384;
            GameController.targetY = GameController.cameraY + 16384 + 4;
        }
        // The call order is the layering, back to front; level type 7 draws no tile layer.
        Level.paintLevel(g);
        GameController.paint(g);
        SpriteManager.drawLinks(g);
        SpriteManager.drawLabels(g, 0);
        SpriteManager.drawLabels(g, 1);
        SpriteManager.drawLabels(g, 2);
        SpriteManager.drawLabels(g, 3);
        GameController.paintTarget(g);
        ObjectPool.paint(g);
        GameController.paintOverlay(g);
        MathUtil.paintBars(g);
        if (levelType != 7) {
            Level.paintTiles(g);
        }
        HudPanel.paintHud(g);
    }

    public static void handleFire() {
        GameController.tryThrow();
    }

    /**
     * Moves the frontier and current level back to world 0 level 0; ratings in GameScreen are left
     * as they are.
     */
    public static void resetProgress() {
        unlockedWorld = 0;
        unlockedLevel = 0;
        currentWorld = 0;
        currentLevel = 0;
    }

    public static void onIdle() {
    }

    /**
     * Runs right after GameScreen.readScore. The unlock frontier is the first story level with
     * no rating yet, since levels are rated in order; with every story level rated it is the
     * first level of the world after the story worlds, as state 10 leaves it.
     */
    public static void onResume() {
        // The last two worlds are not story worlds, the same bound states 0 and 10 use.
        for (int w = 0; w < EnemyData.stages.length - 2; w++) {
            for (int l = 0; l < EnemyData.stages[w].length; l++) {
                if (GameScreen.levelStars[w][l] == 0) {
                    unlockedWorld = w;
                    unlockedLevel = l;
                    return;
                }
            }
        }
        unlockedWorld = EnemyData.stages.length - 2;
        unlockedLevel = 0;
    }
}
