/**
 * Monster shots (ObjectPool kinds 6 to 9).
 */
public final class ProjectileData {

    /**
     * speeds[row][0]: the time in ms a shot takes to cross one building height (Level's
     * playerHeight). Row 0 is kind 6, row 1 kind 7, row 2 kind 9 and row 3 kind 8.
     */
    public static final int[][] speeds = {
        {2500},
        {2200},
        {1800},
        {3000}
    };
}
