import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Shared arithmetic, the random source, the gradient bar of the in-game boxes and the weather
 * bars that level types 6 and 7 lay over the scene (GameState.loadLevel sets them up).
 */
public final class MathUtil {

    private static final Random rnd = new Random();
    /**
     * Frame time summed by addTime; reset seeds the generator from it, so every game differs.
     */
    private static long time;

    /**
     * A value from 0 to n - 1; 0 when n is not positive.
     */
    public static int random(int n) {
        if (n <= 0) {
            return 0;
        }
        return rnd.nextInt(n);
    }

    /**
     * a * c / b with a 64-bit product, so fixed-point values do not overflow; 0 when b is 0.
     * For example scale(55, 100, h) is 55 % of h, and scale(sin, 32768, 63) maps a sine to -63..63.
     */
    public static int scale(int a, int b, int c) {
        if (b == 0) {
            return 0;
        }
        return (int) ((long) a * c / b);
    }

    /**
     * Euclidean distance, computed in 64 bits so fixed-point coordinates do not overflow.
     */
    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt((double) (dx * dx + dy * dy));
    }

    /**
     * True when the two rectangles (x, y, width, height) overlap.
     */
    public static boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    /**
     * Adds frame time to the seed that the next reset uses.
     */
    public static void addTime(int ms) {
        time += ms;
    }

    /**
     * Restarts the random sequence from the time played so far.
     */
    public static void reset() {
        rnd.setSeed(time);
    }

    /**
     * A box of height h shading from topColor down to bottomColor. frames, when given, are nine
     * pieces drawn on the box's corners, edge middles and centre, in reading order.
     */
    public static void fillGradientBar(Graphics g, Sprite[] frames, int x, int y, int w, int h, int topColor, int bottomColor) {
        for (int i = 0; i < h; i++) {
            g.setColor(blend(topColor, bottomColor, i, h));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
        if (frames != null) {
            for (int i = 0; i < frames.length && i < 9; i++) {
                if (frames[i] != null) {
                    frames[i].draw(g, x + (w * (i % 3) >> 1), y + (h * (i / 3) >> 1));
                }
            }
        }
    }

    private static int blend(int c1, int c2, int i, int n) {
        int r = ((c1 >> 16) & 0xFF) + scale(((c2 >> 16) & 0xFF) - ((c1 >> 16) & 0xFF), n, i);
        int gr = ((c1 >> 8) & 0xFF) + scale(((c2 >> 8) & 0xFF) - ((c1 >> 8) & 0xFF), n, i);
        int b = (c1 & 0xFF) + scale((c2 & 0xFF) - (c1 & 0xFF), n, i);
        return (r << 16) | (gr << 8) | b;
    }

    // ── Weather bars ─────────────────────────────────────────────────────

    /**
     * Set by GameState.loadLevel: true while a level type with a track is loaded.
     */
    public static boolean barsActive;
    /**
     * The light of the current track, chosen by setTrack: 0 and 2 day, 1 dusk, 3 night.
     * GameState picks the bar colours from it.
     */
    public static int colorMode;
    private static int track;
    private static int trackTime;
    /**
     * One row per bar: x, y, width, height, colour, line spacing.
     */
    private static int[][] bars;

    /**
     * Track 1 is rain: the bar lines fall. Track 2 is mist: they drift slowly upward.
     */
    public static void setTrack(int t) {
        track = t;
        trackTime = 0;
        colorMode = random(4);
        bars = new int[2][];
    }

    /**
     * Bar index takes the rectangle (x, y, w, h) in screen pixels, drawn as horizontal lines of
     * colour, one every spacing pixels.
     */
    public static void addBar(int index, int x, int y, int w, int h, int color, int spacing) {
        bars[index] = new int[]{x, y, w, h, color, spacing};
    }

    public static void update(int dt) {
        if (barsActive) {
            trackTime = (trackTime + dt) % 60000;
        }
    }

    public static void paintBars(Graphics g) {
        if (!barsActive || bars == null) {
            return;
        }
        for (int i = 0; i < bars.length; i++) {
            int[] bar = bars[i];
            if (bar == null) {
                continue;
            }
            // Rain rows come every spacing pixels and fall a pixel every 10 ms; mist lines come
            // every four spacings and rise a pixel every 100 ms.
            int step = track == 1 ? bar[5] : bar[5] << 2;
            int shift = track == 1 ? (trackTime / 10) % step : step - 1 - (trackTime / 100) % step;
            g.setColor(bar[4]);
            for (int ly = bar[1] + shift; ly < bar[1] + bar[3]; ly += step) {
                if (track == 1) {
                    // short slanted streaks, staggered from row to row
                    for (int lx = bar[0] + ((ly / step) & 7) * 5; lx < bar[0] + bar[2]; lx += 40) {
                        g.drawLine(lx, ly, lx - 2, ly + step - 2);
                    }
                } else {
                    g.drawLine(bar[0], ly, bar[0] + bar[2] - 1, ly);
                }
            }
        }
    }

    public static void release() {
        barsActive = false;
        bars = null;
    }
}
