import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: a list of animations, one SpriteSet each, of which one plays at a time.
 * An animation's frames are its set's blocks and their lengths are milliseconds.
 * <p>
 * setAnimation(animation, loops, restart) picks the animation and its loop mode, kept in
 * {@link #loopMode}: -1 repeats forever, 0 holds the current frame (update does not move it; the
 * frame is chosen with setSequence), n plays n times and then holds the last frame, and from then
 * on isFinished is true. An animation that ends in a block without end (the empty set of id -1
 * is one) holds that block, and with n plays it is finished when it gets there. The variant
 * (setVariant) picks one of the drawings a block may have, e.g. the facing of a monster.
 * <p>
 * Sprites made by copy share their sets with the original. dispose drops a sprite's hold on its
 * sets and leaves them to the other holders; release releases the sets themselves. free hands a
 * copy back so a later copy reuses the object.
 */
public final class Sprite {

    /** Tint of every sprite drawn (0xAARRGGBB), 0 for none */
    private static int tint;

    /** The animations; null once disposed */
    private SpriteSet[] sets;
    private int animation;
    /** Time position in the current animation, in ms */
    private int time;
    /** Plays completed since the animation started */
    private int played;
    private boolean finished;
    private int variant;
    /** Set while the sprite waits in the ResourceCache */
    private boolean freed;

    /**
     * The loop mode of the current animation: -1 forever, 0 held, n plays n times.
     */
    public int loopMode;

    /** One animation from resource id; see Sprite(SpriteSet[]). */
    public Sprite(int id) {
        this(new int[] { id });
    }

    /**
     * One animation per resource id (-1 gives an empty one). The blocks are decoded by the
     * ResourceLoader queue; see Sprite(SpriteSet[]).
     */
    public Sprite(int[] ids) {
        this(ResourceLoader.loadFrames(ids));
    }

    /**
     * Starts animation 0: forever when its set wraps (the set's header flag), else once.
     */
    public Sprite(SpriteSet[] sets) {
        this(sets, sets[0].isWrapping());
    }

    /**
     * Starts animation 0: forever with loop, else once.
     *
     * @param sets
     *           The animations, as ResourceLoader.load or loadFrames give them
     */
    public Sprite(SpriteSet[] sets, boolean loop) {
        this.sets = sets;
        setAnimation(0, loop ? -1 : 1, true);
    }

    private Sprite() {
    }

    /**
     * Plays an animation.
     *
     * @param animation
     *           The animation's index
     * @param loops
     *           -1 forever, 0 held on its frame, n times
     * @param restart
     *           <code>true</code> starts the animation from its beginning even when it is the one
     *           playing; with <code>false</code> the animation playing goes on from where it is
     *           (another animation, or a finished one, starts from the beginning)
     */
    public void setAnimation(int animation, int loops, boolean restart) {
        if (restart || animation != this.animation || finished) {
            if (animation != this.animation) {
                variant = 0;
            }
            time = 0;
            played = 0;
            finished = false;
        }
        this.animation = animation;
        loopMode = loops;
        advance(0);
    }

    /**
     * Moves the current animation to the start of frame (block) n, clamped to its frames; the
     * plays are counted again from there. Held (loop mode 0) the sprite shows that frame.
     */
    public void setSequence(int n) {
        if (sets == null) {
            return;
        }
        SpriteSet set = sets[animation];
        time = set.getBlockOffset(Math.max(0, Math.min(n, set.getBlockCount() - 1)));
        played = 0;
        finished = false;
        advance(0);
    }

    /** Picks the drawing variant of the blocks; a block without it draws variant 0. */
    public void setVariant(int variant) {
        this.variant = variant;
    }

    /** Moves the animation on by ms milliseconds, unless it is held or finished. */
    public void update(int ms) {
        if (sets == null || loopMode == 0 || finished) {
            return;
        }
        advance(ms);
    }

    private void advance(int ms) {
        if (sets == null) {
            return;
        }
        SpriteSet set = sets[animation];
        time += ms;
        int total = set.getTotalLength();
        if (total == Integer.MAX_VALUE) {
            // The time stops at the start of the first block without end.
            int end = 0;
            for (int i = 0; i < set.getBlockCount(); i++) {
                if (set.getBlockLength(i) == Integer.MAX_VALUE) {
                    end = set.getBlockOffset(i);
                    break;
                }
            }
            if (time >= end) {
                time = end;
                finished = loopMode > 0;
            }
        } else if (time >= total) {
            // E.g. total 300, time 700: two plays done, 100 into the third.
            if (loopMode > 0) {
                played += time / total;
            }
            time %= total;
            if (loopMode > 0 && played >= loopMode) {
                finished = true;
                time = total - 1;
            }
        }
    }

    /** @return <code>true</code> once an animation of n plays has played them all */
    public boolean isFinished() {
        return finished;
    }

    /** @return the index of the current animation */
    public int getAnimation() {
        return animation;
    }

    /** @return the current frame (block index) of the current animation */
    public int getFrame() {
        if (sets == null) {
            return 0;
        }
        SpriteSet set = sets[animation];
        int block = set.getBlockCount();
        while (--block > 0 && time < set.getBlockOffset(block)) {
        }
        return block;
    }

    /** @return the number of frames (blocks) of the current animation */
    public int getFrameCount() {
        return sets == null ? 0 : sets[animation].getBlockCount();
    }

    /** @return anchor n of the current frame and variant, in pixels from the draw point, or null */
    public AnchorOffset getAnchor(int n) {
        return sets == null ? null : sets[animation].getBlock(getFrame()).getAnchor(variant, n);
    }

    /**
     * @return collision box n of the current frame and variant, its corner in pixels from the
     *         draw point, or null
     */
    public AnchorOffset getCollisionBox(int n) {
        return sets == null ? null : sets[animation].getBlock(getFrame()).getCollisionBox(variant, n);
    }

    /**
     * Draws the current frame with its draw point at (x, y), moved by the value tracks 0 (x) and
     * 1 (y) of the animation when it has them, and tinted by setColor. The renderer of
     * GameView.getRenderer() is left drawing on g.
     */
    public void draw(Graphics g, int x, int y) {
        if (sets == null) {
            return;
        }
        SpriteSet set = sets[animation];
        if (set.hasTracks()) {
            x += set.getTrackValue(0, time, false);
            y += set.getTrackValue(1, time, false);
        }
        ShapeRenderer r = GameView.getRenderer();
        int offsetX = r.getOffsetX();
        int offsetY = r.getOffsetY();
        int color = g.getColor();
        r.setGraphics(g);
        r.setOffset(offsetX + x, offsetY + y);
        set.renderAt(variant, tint, time);
        r.setOffset(offsetX, offsetY);
        // The caller's colour is kept.
        g.setColor(color);
    }

    /** @return the width of the current animation's bounds */
    public int getWidth() {
        return sets == null ? 0 : sets[animation].getMaxX() - sets[animation].getMinX();
    }

    /** @return the height of the current animation's bounds */
    public int getHeight() {
        return sets == null ? 0 : sets[animation].getMaxY() - sets[animation].getMinY();
    }

    /**
     * @return how far right of the bounds' left edge the draw point lies, so drawing at x +
     *         getOffsetX() puts the left edge at x
     */
    public int getOffsetX() {
        return sets == null ? 0 : -sets[animation].getMinX();
    }

    /** @return how far below the bounds' top edge the draw point lies */
    public int getOffsetY() {
        return sets == null ? 0 : -sets[animation].getMinY();
    }

    /**
     * @return a sprite sharing this one's animations, in the same state; it may reuse a sprite
     *         handed back with free
     */
    public Sprite copy() {
        Sprite c = ResourceCache.take();
        if (c != null) {
            c.freed = false;
        } else {
            c = new Sprite();
        }
        c.sets = sets;
        c.animation = animation;
        c.time = time;
        c.played = played;
        c.finished = finished;
        c.variant = variant;
        c.loopMode = loopMode;
        return c;
    }

    /**
     * Drops this sprite's hold on its animations, which stay loaded for the sprites sharing them.
     * A disposed sprite draws nothing and no longer moves.
     */
    public void dispose() {
        sets = null;
    }

    /** Releases the animations (their blocks and queued steps), then disposes the sprite. */
    public void release() {
        if (sets != null) {
            for (int i = 0; i < sets.length; i++) {
                sets[i].release();
            }
        }
        dispose();
    }

    /**
     * Hands back a copy that is no longer used: it is disposed and kept for copy to reuse. Null is
     * ignored, and a sprite already handed back is not kept twice.
     */
    public static void free(Sprite sprite) {
        if (sprite == null || sprite.freed) {
            return;
        }
        sprite.dispose();
        sprite.freed = true;
        ResourceCache.put(sprite);
    }

    /**
     * Tints every sprite drawn until resetColor: each colour is mixed half and half with the
     * colour's RGB. The alpha byte must be non-zero.
     */
    public static void setColor(int argb) {
        tint = argb;
    }

    /** Draws sprites in their own colours again. */
    public static void resetColor() {
        tint = 0;
    }
}
