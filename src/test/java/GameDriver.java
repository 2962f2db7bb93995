import static org.junit.Assert.*;

/**
 * Helper of the game-play tests (not a test): starts games from the main menu, waits for the
 * game's states and leaves again. Every read or write of game state runs on the event thread
 * through Midlet.call, because the game is single-threaded.
 */
final class GameDriver {

    /** Rows of the mode menu (entry 2) and of the in-game menu (entry 25). */
    static final int STORY = 1, CHALLENGE = 3, ENDLESS = 5;
    static final int RESUME = 0, MAIN_MENU = 6;

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Waits until the check holds. The check runs on the event thread once between every two
     * frames (it queues itself behind the game's next frame), so that no state of the game that
     * lasts a frame can be missed, however slowly the test thread is scheduled.
     */
    static void await(String what, long timeoutMs, final Check check) throws Exception {
        final Object[] outcome = new Object[1];
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(DChocMIDlet.getInstance());
        display.callSerially(new Runnable() {
            public void run() {
                synchronized (outcome) {
                    if (outcome[0] != null) {
                        return; // timed out
                    }
                    try {
                        if (check.holds()) {
                            outcome[0] = Boolean.TRUE;
                            outcome.notifyAll();
                            return;
                        }
                    } catch (Throwable t) {
                        outcome[0] = t;
                        outcome.notifyAll();
                        return;
                    }
                }
                try {
                    Thread.sleep(2); // no busy loop while the game's frames are paused
                } catch (InterruptedException e) {
                }
                display.callSerially(this);
            }
        });
        synchronized (outcome) {
            long end = System.currentTimeMillis() + timeoutMs;
            while (outcome[0] == null && System.currentTimeMillis() < end) {
                outcome.wait(50);
            }
            if (outcome[0] == null) {
                outcome[0] = Boolean.FALSE;
            }
        }
        if (outcome[0] == Boolean.FALSE) {
            fail("timed out waiting for " + what + " (" + describe() + ")");
        }
        if (outcome[0] instanceof Exception) {
            throw (Exception) outcome[0];
        }
        if (outcome[0] instanceof Error) {
            throw (Error) outcome[0];
        }
    }

    static int gameState() throws Exception {
        return ((Integer) Midlet.call(() -> Integer.valueOf(GameState.previousState))).intValue();
    }

    static int intOf(final Midlet.Action a) throws Exception {
        return ((Integer) Midlet.call(a)).intValue();
    }

    /** From the main menu: Play, then the mode's row; waits for the splash and then the game. */
    static void startGame(int modeRow) throws Exception {
        Midlet.waitForEntry(0);
        Midlet.choose(2);
        Midlet.waitForEntry(2);
        Midlet.choose(modeRow);
        Midlet.waitForEntry(47);
        waitForGame();
    }

    static void waitForGame() throws Exception {
        await("the game (entry 43)", 20000, () -> Midlet.entry() == 43 && GameState.previousState >= 0);
    }

    /** Waits for play (state 7) with the stage's boxes closed. */
    static void awaitPlay() throws Exception {
        await("play", 20000, () -> Midlet.entry() == 43 && GameState.previousState == 7 && GameScreen.menu == null);
    }

    /**
     * Waits until the given stage is announced (state 5, its box up, before any monster) and runs
     * its time out at once, so that the stage ends as soon as play starts.
     */
    static void skipStage(final int stage) throws Exception {
        await("stage " + stage + " announced", 30000, () -> {
            if (Midlet.entry() == 43 && GameState.stageIndex == stage && GameState.previousState == 5) {
                GameState.timeLeft = 0;
                return true;
            }
            return false;
        });
    }

    /** In game: the right soft key (Pause), then Main menu of the in-game menu. */
    static void leaveToMenu() throws Exception {
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForEntry(25);
        Midlet.choose(MAIN_MENU);
        Midlet.waitForEntry(0);
    }

    /**
     * Waits for the stand-in's purchase screen (the game's canvas hidden, the MIDlet paused), leaves
     * it and waits for the main menu.
     */
    static void leavePurchaseScreen() throws Exception {
        final javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(DChocMIDlet.getInstance());
        await("the purchase screen", 30000, () -> DChocMIDlet.isEnterlib && !(display.getCurrent() instanceof GameView)
                && Boolean.TRUE.equals(Midlet.get(DChocMIDlet.getInstance(), "paused")));
        Midlet.leaveLibraryScreen();
        Midlet.waitFor("the game's canvas", () -> display.getCurrent() instanceof GameView);
        Midlet.waitForEntry(0);
    }

    /**
     * The library stand-in always answers "not bought"; this makes it answer "bought" (game mode
     * 1), for the jobs that need more than the demo's two stages.
     */
    static void buyTheGame() {
        Midlet.set(DChocMIDlet.getInstance(), "gameMode", new Integer(1));
    }

    /** The texts of the game's own box (stage box, result, game over), empty rows left out. */
    static java.util.Vector boxTexts() throws Exception {
        return (java.util.Vector) Midlet.call(() -> {
            java.util.Vector texts = new java.util.Vector();
            if (GameScreen.menu != null) {
                for (int i = 0; i < GameScreen.menu.items.length; i++) {
                    if (GameScreen.menu.items[i] != null) {
                        texts.addElement(GameScreen.menu.items[i][0]);
                    }
                }
            }
            return texts;
        });
    }

    static int boxType() {
        return ((Integer) Midlet.get(GameScreen.class, "menuType")).intValue();
    }

    /** Slot of the i-th live monster (event thread only). */
    static int monster(int i) {
        return ((int[]) Midlet.get(SpriteManager.class, "slots"))[i];
    }

    static int monsterState(int slot) {
        return ((int[]) Midlet.get(SpriteManager.class, "states"))[slot];
    }

    /** Whether a throw (object kind 0 or 3, the kinds that hit) is still flying (event thread only). */
    static boolean shotInTheAir() {
        return live(0) || live(3);
    }

    /** Whether an object of the kind is live (event thread only). */
    static boolean live(int kind) {
        int[] order = (int[]) Midlet.get(ObjectPool.class, "listOrder");
        for (int i = ((Integer) Midlet.get(ObjectPool.class, "count")).intValue(); --i >= 0; ) {
            if (ObjectPool.kind[order[i]] == kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presses fire when a climbing monster is under the player's hand (anchor 0 of the player's
     * frame, where the shot starts), a little ahead in the walking direction; answers whether it
     * did. The key is released by {@link #releaseFire()}.
     */
    static boolean fireWhenAbove() throws Exception {
        return ((Boolean) Midlet.call(() -> {
            if (GameState.previousState != 7 || GameController.state != 1) {
                return Boolean.FALSE;
            }
            AnchorOffset hand = ((Sprite) Midlet.get(GameController.class, "playerSprite")).getAnchor(0);
            int direction = ((Integer) Midlet.get(GameController.class, "direction")).intValue();
            int shotX = GameController.cameraX + (GameController.playerWidth >> 1) + (hand.getX() << 10) + direction * 3072;
            for (int i = 0; i < SpriteManager.count; i++) {
                int k = monster(i);
                if (monsterState(k) == 0 && SpriteManager.ys[k] > Level.playerY + (40 << 10)
                        && Math.abs(SpriteManager.xs[k] + 8192 - shotX) < (5 << 10)) {
                    Midlet.canvas().keyPressed(Midlet.FIRE);
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        })).booleanValue();
    }

    static void releaseFire() throws Exception {
        Midlet.frames(1);
        Midlet.call(() -> { Midlet.canvas().keyReleased(Midlet.FIRE); return null; });
    }

    static String describe() {
        try {
            return (String) Midlet.call(() -> "entry " + Midlet.entry() + ", state " + GameState.previousState
                    + ", stage " + GameState.stageIndex + ", time " + GameState.timeLeft + ", lives "
                    + GameState.lives + ", monsters " + SpriteManager.count + ", score " + GameScreen.levelScore
                    + ", world/level " + GameState.currentWorld + "/" + GameState.currentLevel
                    + ", library " + DChocMIDlet.isEnterlib);
        } catch (Exception e) {
            return e.toString();
        }
    }
}
