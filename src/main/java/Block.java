/**
 * One frame of a sprite set: its drawing, anchors and collision boxes, in one or more variants
 * (Sprite.setVariant picks one; a variant the block does not have draws variant 0).
 * <p>
 * Record layout in the set's stream (big-endian; "c" is a coordinate in pixels relative to the
 * sprite's draw point: a signed byte with the set's byteCoords flag, else a signed short):
 * <pre>
 * u16 length of the rest of the record
 * u8  variant count, then per variant:
 *     u8 shape count, then per shape a type byte and its fields:
 *        0 filled rectangle   u24 rgb, c x, c y, c w, c h
 *        1 rectangle outline  u24 rgb, c x, c y, c w, c h
 *        2 filled polygon     u24 rgb, u8 n, n times (c x, c y)
 *        3 filled curve       u24 rgb, u8 n, n times (c x, c y, c in-x, c in-y, c out-x, c out-y)
 *        4 image frame        s32 image id, c x, c y, c w, c h, c window x, c window y
 *                             (w 0: the whole image)
 *     u8 anchor count, then per anchor: u8 id, c x, c y
 *     u8 box count, then per collision box: u8 id, c x, c y, c w, c h (x, y: top-left corner)
 * </pre>
 * The record is read whole when the set loads; it is decoded at once, or later by the
 * ResourceLoader queue when the set is loaded with preserve. Anything that needs the block
 * decodes it first, so a block still in the queue is never seen half loaded.
 */
public final class Block {

    private static final int FILL_RECT = 0;
    private static final int DRAW_RECT = 1;
    private static final int POLYGON = 2;
    private static final int CURVE = 3;
    private static final int IMAGE = 4;

    /** The block of the empty sets, shared by all of them and never released */
    private final boolean shared;
    /** The set that loaded this block */
    final SpriteSet owner;
    /** The undecoded record, null once decoded */
    private byte[] raw;
    private boolean byteCoords;
    /**
     * Per variant, per shape: {type, rgb, fields...}. Polygons hold {type, rgb, n, x0, y0, ...};
     * curves {type, rgb, n, then six values per point}, which is the layout drawCurve reads from
     * index 3.
     */
    private int[][][] shapes;
    /** Per variant, per shape: the actor of an image shape, else null */
    private Actor[][] actors;
    /** Per variant: anchors indexed by id */
    private AnchorOffset[][] anchors;
    /** Per variant: collision boxes indexed by id */
    private AnchorOffset[][] boxes;

    public Block(boolean shared, SpriteSet owner) {
        this.shared = shared;
        this.owner = owner;
    }

    /**
     * Reads the record. With preserve the record is kept and queued for ResourceLoader.loadNext;
     * without, it is decoded now.
     */
    public void load(Metered dis, boolean byteCoords, boolean preserve) {
        this.byteCoords = byteCoords;
        int length = dis.getOffset() & 0xFFFF;
        raw = new byte[length];
        for (int i = 0; i < length; i++) {
            raw[i] = dis.getFlags();
        }
        if (preserve) {
            ResourceLoader.queue(this);
        } else {
            decode();
        }
    }

    /** Decodes the kept record; does nothing when there is none. */
    void decode() {
        if (raw == null) {
            return;
        }
        DataReader dis = DataReader.wrap(raw, 0, raw.length);
        raw = null;
        int variantCount = dis.getWidth();
        int[][][] shapeData = new int[variantCount][][];
        Actor[][] shapeActors = new Actor[variantCount][];
        AnchorOffset[][] anchorData = new AnchorOffset[variantCount][];
        AnchorOffset[][] boxData = new AnchorOffset[variantCount][];
        for (int v = 0; v < variantCount; v++) {
            int count = dis.getWidth();
            shapeData[v] = new int[count][];
            shapeActors[v] = new Actor[count];
            for (int s = 0; s < count; s++) {
                int type = dis.getWidth();
                int[] shape;
                if (type == IMAGE) {
                    int id = dis.getCount();
                    shape = new int[] { type, 0, coord(dis), coord(dis) };
                    int w = coord(dis);
                    int h = coord(dis);
                    Actor actor = new Actor(id, coord(dis), coord(dis), w, h);
                    try {
                        actor.init();
                        shapeActors[v][s] = actor;
                    } catch (java.io.EOFException e) {
                        // The shape stays without an actor and draws nothing.
                    }
                } else {
                    int rgb = (dis.getWidth() << 16) | (dis.getWidth() << 8) | dis.getWidth();
                    int values;
                    if (type == FILL_RECT || type == DRAW_RECT) {
                        values = 4;
                        shape = new int[2 + values];
                    } else {
                        int n = dis.getWidth();
                        values = type == POLYGON ? n * 2 : n * 6;
                        shape = new int[3 + values];
                        shape[2] = n;
                    }
                    shape[1] = rgb;
                    for (int i = shape.length - values; i < shape.length; i++) {
                        shape[i] = coord(dis);
                    }
                }
                shape[0] = type;
                shapeData[v][s] = shape;
            }
            anchorData[v] = readOffsets(dis, false);
            boxData[v] = readOffsets(dis, true);
        }
        shapes = shapeData;
        actors = shapeActors;
        anchors = anchorData;
        boxes = boxData;
    }

    /** Reads a list of (id, x, y) points or (id, x, y, w, h) boxes into an array indexed by id. */
    private AnchorOffset[] readOffsets(DataReader dis, boolean sized) {
        int count = dis.getWidth();
        int[] ids = new int[count];
        AnchorOffset[] read = new AnchorOffset[count];
        int size = 0;
        for (int i = 0; i < count; i++) {
            ids[i] = dis.getWidth();
            int x = coord(dis);
            int y = coord(dis);
            int w = sized ? coord(dis) : 0;
            int h = sized ? coord(dis) : 0;
            read[i] = new AnchorOffset(x, y, w, h);
            size = Math.max(size, ids[i] + 1);
        }
        AnchorOffset[] byId = new AnchorOffset[size];
        for (int i = 0; i < count; i++) {
            byId[ids[i]] = read[i];
        }
        return byId;
    }

    private int coord(DataReader dis) {
        return byteCoords ? dis.getFlags() : dis.getOffset();
    }

    /**
     * Draws the block through GameView.getRenderer(), whose Graphics and offset (the draw
     * point) the caller has set.
     *
     * @param variant
     *           The variant to draw
     * @param color
     *           A tint (0xAARRGGBB): with a non-zero alpha every colour is mixed half and half
     *           with it; 0 draws the block's own colours
     * @param frame
     *           The time within the block; the shapes are still, so it does not change them
     */
    public void render(int variant, int color, int frame) {
        decode();
        if (shapes == null || shapes.length == 0) {
            return;
        }
        int v = variant > 0 && variant < shapes.length ? variant : 0;
        int[][] list = shapes[v];
        ShapeRenderer r = GameView.getRenderer();
        for (int s = 0; s < list.length; s++) {
            int[] shape = list[s];
            int rgb = shape[1];
            if ((color >>> 24) != 0) {
                // E.g. white 0xFFFFFF tinted with 0xFF0000 gives 0xFF7F7F.
                rgb = ((rgb & 0xFEFEFE) >> 1) + ((color & 0xFEFEFE) >> 1);
            }
            switch (shape[0]) {
                case FILL_RECT:
                    r.setFillColor(rgb);
                    r.fillRect(shape[2], shape[3], shape[4], shape[5]);
                    break;
                case DRAW_RECT:
                    r.setStrokeColor(rgb);
                    r.drawRect(shape[2], shape[3], shape[4], shape[5]);
                    break;
                case POLYGON:
                    r.setFillColor(rgb);
                    r.fillPolygon(shape, 3, shape[2]);
                    break;
                case CURVE:
                    r.setFillColor(rgb);
                    r.drawCurve(shape, 3, shape[2]);
                    break;
                case IMAGE:
                    Actor actor = actors[v][s];
                    if (actor != null) {
                        r.drawFrame(actor, shape[2], shape[3], actor.getWidth(), actor.getHeight());
                    }
                    break;
            }
        }
    }

    /** @return anchor id of the variant (variant 0 when the block lacks it), or null */
    AnchorOffset getAnchor(int variant, int id) {
        decode();
        return pick(anchors, variant, id);
    }

    /** @return collision box id of the variant (variant 0 when the block lacks it), or null */
    AnchorOffset getCollisionBox(int variant, int id) {
        decode();
        return pick(boxes, variant, id);
    }

    private static AnchorOffset pick(AnchorOffset[][] table, int variant, int id) {
        if (table == null || table.length == 0 || id < 0) {
            return null;
        }
        AnchorOffset[] list = table[variant > 0 && variant < table.length ? variant : 0];
        return id < list.length ? list[id] : null;
    }

    /** Drops the block's data; the shared block of the empty sets stays. */
    public void release() {
        if (shared) {
            return;
        }
        raw = null;
        shapes = null;
        actors = null;
        anchors = null;
        boxes = null;
    }
}
