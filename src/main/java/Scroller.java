/**
 * A timed tween in whole units. Every scroller reads one shared clock, which advance moves once a
 * frame, so a scroller needs no update call of its own: getPosition and isDone follow the clock.
 *
 * Callers set position right after start, as the value the tween is measured from. A forward
 * tween runs from position to position + distance; a backward one runs from position + distance
 * back to position (GameScreen's menu box slides in from a quarter screen down and out again).
 */
public final class Scroller {

    private static int clock;

    public int position;
    public int elapsed;
    public int duration;
    private int distance;
    private boolean forward;
    private int curve;
    private int startTime;

    /**
     * Moves the shared clock on by ms; DemoMenuScreen calls it once a frame.
     */
    public static void advance(int ms) {
        clock += ms;
    }

    /**
     * distance and the result are whole units; curve picks the easing: 0 linear, 1 ease in, 2
     * ease out, 3 an arc that goes out by distance and comes back, 4 ease in and out, 5 ease out
     * with a small overshoot.
     */
    public void start(int distance, int duration, boolean forward, int curve) {
        this.distance = distance;
        this.duration = duration;
        this.forward = forward;
        this.curve = curve;
        this.elapsed = 0;
        this.startTime = clock;
    }

    public boolean isDone() {
        return tick() >= duration;
    }

    public int getPosition() {
        tick();
        // progress in 16.16 fixed point
        int p = duration <= 0 ? 65536 : (int) (((long) elapsed << 16) / duration);
        int e = ease(p);
        if (!forward) {
            e = 65536 - e;
        }
        return position + (int) (((long) distance * e) >> 16);
    }

    private int tick() {
        elapsed = clock - startTime;
        if (elapsed > duration) {
            elapsed = duration;
        }
        return elapsed;
    }

    private int ease(int p) {
        switch (curve) {
            case 1:
                return (int) (((long) p * p) >> 16);
            case 2: {
                int q = 65536 - p;
                return 65536 - (int) (((long) q * q) >> 16);
            }
            case 3:
                // half a sine wave: 0 at both ends, the full distance halfway
                return SineTable.sin(p >> 1) << 1;
            case 4:
                // 0.5 - 0.5 * cos(pi * p), from the quarter-turn shifted sine
                return 32768 - SineTable.sin((p >> 1) + 16384);
            case 5: {
                // ease out, plus a bump of a tenth of the distance that is gone again at the end
                int q = 65536 - p;
                return 65536 - (int) (((long) q * q) >> 16) + SineTable.sin(p >> 1) / 5;
            }
            default:
                return p;
        }
    }
}
