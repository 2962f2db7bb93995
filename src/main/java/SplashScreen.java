/*
 * Runs a short timed splash sequence. initTitle prepares the title text and a blank scene sprite
 * in two load steps. restart binds key 14, starts music and enters the waiting state 4, and update
 * then advances the state by elapsed time until it reaches 5 and returns true. A skip from onKey
 * or requestSkip jumps to state 5 on the next update. paint draws the title over a filled band at
 * the top.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
    private static Sprite mainScene;
    private static Sprite optionsScene;
    private static String title;
    private static boolean skipRequested;

    private static int state;
    private static int stateTicks;

    public static void initTitle(int stateCount) {
        if (stateCount == 0) {
            title = GameView.getResourceText(102);
        } else if (stateCount == 1) {
            // The splash animation of states 0 to 3 has no art: a blank placeholder.
            mainScene = new Sprite(-1);
        }
    }

    public static void releaseScenes() {
        mainScene = null;
        optionsScene = null;
    }

    public static void onKey(int keyCode, int actionType) {
        int mappedKey = GameView.mapKey(keyCode);
        // Skips on action type 0 with mapped key 53, or on action type 3 with the raw key 14 that
        // restart binds.
        if (actionType == 0 && mappedKey == 53 || actionType == 3 && keyCode == 14) {
            skipRequested = true;
        }
    }

    public static void requestSkip(int index) {
        if (index == 0) {
            skipRequested = true;
        }
    }

    /**
     * States 0 to 3 step through the scene, each with its own time limit; state 4 waits 1000 units
     * and then blocks the calling thread for 2 seconds. A skip is applied before the switch, so
     * the same call already returns true: setState(5) resets stateTicks, deltaTime is added, and
     * case 5 returns.
     */
    public static boolean update(int deltaTime) {
        if (skipRequested) {
            setState(5);
        }
        stateTicks += deltaTime;
        switch(state) {
            case 0:
                mainScene.update(deltaTime);
                if (stateTicks > 1500) {
                    setState(1);
                }
                break;
            case 1:
                mainScene.update(deltaTime);
                if (stateTicks > 1000) {
                    mainScene.setAnimation(0, -1, true);
                    setState(2);
                }
                break;
            case 2:
                mainScene.update(deltaTime);
                if (stateTicks > 1000) {
                    setState(3);
                }
                break;
            case 3:
                mainScene.update(deltaTime);
                if (stateTicks > 1500) {
                    setState(5);
                }
                break;
            case 4:
                if (stateTicks > 1000) {
                    try {
                        Thread.sleep(2000L);
                    }
                    catch (InterruptedException e) {}
                    setState(5);
                }
                break;
            case 5:
                return true;
        }
        return false;
    }

    /**
     * Every state change restarts the elapsed-time count.
     */
    private static void setState(int stateCode) {
        stateTicks = 0;
        state = stateCode;
    }

    public static void paint(Graphics graphics) {
        int w = GameView.getScreenWidth();
        int y = GameView.getBarY();
        ShapeRenderer dialogScreen;
        (dialogScreen = GameView.getRenderer()).setFillColor(1709588);
        // Fills the band from the top down to the bar y and draws the title in white, a third of
        // the way across and at half the band's height.
        graphics.fillRect(0, 0, w, y);
        graphics.setColor(16777215);
        graphics.drawString(title, w / 3, y / 2, 20);
    }

    public static void restart() {
        GameView.clearKeyBindings();
        GameView.setKeyBinding(14, 0);
        GameView.playMusic(-1, 1);
        setState(4);
        skipRequested = false;
        stateTicks = 0;
    }
}
