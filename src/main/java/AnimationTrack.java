/**
 * One value track of a sprite set: keys of (time, value) along the set's timeline. Sprite reads
 * track 0 as an x and track 1 as a y offset (pixels) added to the draw point; tracks 2 to 5 are
 * read the same way and left for later use.
 * <p>
 * Stream layout, after the set's tracks flag: one unsigned byte key count, then per key an
 * unsigned short time in ms and the value (a signed byte with the byteCoords flag, else a short).
 * Keys are stored in rising time order.
 */
public final class AnimationTrack {

    /** Key times in ms, rising */
    private int[] times;
    /** Key values */
    private int[] values;
    /** The set's total length, Integer.MAX_VALUE when it has an infinite block */
    private final int totalLength;

    /**
     * @param id
     *           The track's number in its set (0 x, 1 y)
     * @param totalLength
     *           The total length of the set, so frames past the end wrap as the set does
     */
    public AnimationTrack(int id, int totalLength) {
        this.totalLength = totalLength;
    }

    public void load(Metered dis, boolean byteCoords) {
        int count = dis.getWidth();
        times = new int[count];
        values = new int[count];
        for (int i = 0; i < count; i++) {
            times[i] = dis.getOffset() & 0xFFFF;
            values[i] = byteCoords ? dis.getFlags() : dis.getOffset();
        }
    }

    /** @return the number of keys */
    public int getCount() {
        return times.length;
    }

    /**
     * @param frame
     *           The time position in the set, in ms
     * @param forced
     *           <code>true</code> jumps from key to key; <code>false</code> moves linearly
     *           between two keys
     * @return the value at the time, 0 for a track without keys. Before the first key the value
     *         is the first key's, after the last key the last key's.
     */
    public int getValue(int frame, boolean forced) {
        int count = times.length;
        if (count == 0) {
            return 0;
        }
        if (frame >= totalLength) {
            frame %= totalLength;
        }
        int k = count - 1;
        while (k > 0 && times[k] > frame) {
            k--;
        }
        if (forced || frame <= times[k] || k == count - 1) {
            return values[k];
        }
        // E.g. keys (0, 0) and (100, 20) give 5 at frame 25.
        return values[k] + (values[k + 1] - values[k]) * (frame - times[k]) / (times[k + 1] - times[k]);
    }
}
