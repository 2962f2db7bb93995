/**
 * A point or a box of one sprite frame, in pixels relative to the sprite's draw point. Anchors
 * are points (width and height 0); collision boxes have their top-left corner at (x, y).
 */
public final class AnchorOffset {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public AnchorOffset(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
