import java.util.Hashtable;
import java.util.Vector;

/**
 * The loading queue of sprite data, and the actors (image frames) held for the whole program.
 * <p>
 * Sprite sets loaded with preserve (loadFrames) read their blocks' records at once but leave the
 * decoding to the queue: every such block is one loading step. A batch is the steps queued since
 * the last batch ended; getCount gives its size, which stays the same while loadNext works
 * through it, and the batch ends (getCount drops to 0) when its last step is done. So
 * <code>for (i = 0; i &lt; getCount(); i++) loadNext();</code> runs a whole batch, and a
 * progress bar can divide the steps done by getCount. A block that is needed before its step
 * (drawn, or asked for an anchor) decodes itself, and its step then has nothing left to do.
 */
public final class ResourceLoader {

    /** The current batch of blocks to decode; entries of released sets are set to null */
    private static Vector pending;
    /** Index in pending of the next step */
    private static int next;
    /** Actors held by the loader, by image id */
    private static Hashtable actors;

    /** Starts with an empty queue and no held actors. */
    public static void init() {
        pending = new Vector();
        next = 0;
        actors = new Hashtable();
    }

    /** @return the number of steps of the current batch, 0 when nothing is queued */
    public static int getCount() {
        return pending == null ? 0 : pending.size();
    }

    /** Does the next step of the batch; nothing when the queue is empty. */
    public static void loadNext() {
        if (next < getCount()) {
            Block block = (Block) pending.elementAt(next++);
            if (block != null) {
                block.decode();
            }
            if (next == pending.size()) {
                pending.removeAllElements();
                next = 0;
            }
        }
    }

    /** Does every step left in the queue now. */
    public static void ensureLoaded() {
        while (getCount() > 0) {
            loadNext();
        }
    }

    /** Adds a block's decoding to the batch (Block.load with preserve). */
    static void queue(Block block) {
        if (pending == null) {
            pending = new Vector();
        }
        pending.addElement(block);
    }

    /**
     * Drops the queued steps of a set that is released before they ran; the batch keeps its size
     * and the dropped steps do nothing.
     *
     * @param block
     *           The index of the set's block whose step is dropped, -1 for all its blocks
     */
    public static void unregister(SpriteSet set, int block) {
        Block target = block == -1 ? null : set.getBlock(block);
        for (int i = next; i < getCount(); i++) {
            Block queued = (Block) pending.elementAt(i);
            if (queued != null && queued.owner == set && (target == null || queued == target)) {
                pending.setElementAt(null, i);
            }
        }
    }

    /**
     * Loads sprite sets at once: the queue is finished first (SpriteSet calls ensureLoaded), then
     * every block is decoded while it is read. Id -1 gives the empty set.
     */
    public static SpriteSet[] load(int[] ids) {
        return load(ids, false);
    }

    /**
     * Loads sprite sets whose blocks are decoded by the queue (one loadNext step per block). Id -1
     * gives the empty set.
     */
    public static SpriteSet[] loadFrames(int[] ids) {
        return load(ids, true);
    }

    private static SpriteSet[] load(int[] ids, boolean preserve) {
        SpriteSet[] sets = new SpriteSet[ids.length];
        for (int i = 0; i < ids.length; i++) {
            sets[i] = new SpriteSet(ids[i], preserve);
        }
        return sets;
    }

    /**
     * @return the actor of image id held by the loader, made on the first request; its image
     *         loads with init
     */
    public static Actor getActor(int id) {
        if (actors == null) {
            actors = new Hashtable();
        }
        Integer key = new Integer(id);
        Actor actor = (Actor) actors.get(key);
        if (actor == null) {
            actor = new Actor(id);
            actors.put(key, actor);
        }
        return actor;
    }
}
