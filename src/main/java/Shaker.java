/**
 * Holds static motion state seeded from Level's player box, so Level.loadLevel must have run
 * first. reset copies the player position and size into base and range values, clears the timers
 * and marks it idle and not running. isComplete reports done unless running in a state other than
 * pending.
 */
public final class Shaker {

    private static int  pathIdx;
    private static int  offsetX;
    private static int  offsetY;
    private static int  scaleFactor;
    private static int  shakeTimer;
    private static int  phaseTimer;
    private static int  animFrame;
    private static int  startX;
    private static int  startY;
    private static int  endX;
    private static int  endY;
    private static int  baseX;
    private static int  baseY;
    private static int  rangeX;
    private static int  rangeY;
    public  static boolean running;
    private static int  state;

    private static final int STATE_IDLE        = -1;
    private static final int STATE_PENDING     = 5;

    public static void reset() {
        running    = false;
        scaleFactor = 65536;
        pathIdx    = 0;
        baseX      = Level.playerX;
        baseY      = Level.playerY;
        // Both values are fixed point: a depth of 200 pixels, 204800, gives 139264, which is 136
        // pixels.
        rangeX     = Level.playerDepth - scaleFactor;
        rangeY     = Level.playerHeight;
        shakeTimer = 0;
        phaseTimer = 0;
        animFrame  = 0;
        paused     = false;
        state      = STATE_IDLE;
    }
    private static boolean paused;

    public static boolean isComplete() {
        if (!running) return true;
        if (state == STATE_PENDING) return true;
        return false;
    }
}
