import java.io.EOFException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image frame: the image of one resource id (a PNG entry of a bundle), or a window of it.
 * ShapeRenderer.drawFrame draws it; a window smaller than the image clips the draw to the window
 * and shifts the image so that the window's corner (getAnchorX, getAnchorY) lands on the draw
 * point. The image loads in init, so nothing can be drawn before.
 */
public final class Actor {

    /** The image's resource id */
    private final int id;
    private Image image;
    /** Window corner inside the image */
    private final int anchorX, anchorY;
    /** Window size; 0 takes the image's size when it loads */
    private int width, height;

    /** The whole image of resource id. */
    public Actor(int id) {
        this(id, 0, 0, 0, 0);
    }

    /** A window of width x height at (x, y) inside the image of resource id. */
    public Actor(int id, int x, int y, int width, int height) {
        this.id = id;
        this.anchorX = x;
        this.anchorY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Loads the image unless it is already loaded.
     *
     * @throws EOFException
     *            when the resource holds no data (id -1 or an empty entry)
     */
    public void init() throws EOFException {
        if (image == null) {
            byte[] data = GameView.loadResource(id);
            if (data == null || data.length == 0) {
                throw new EOFException("no image data: " + id);
            }
            image = Image.createImage(data, 0, data.length);
            if (width == 0) {
                width = image.getWidth();
                height = image.getHeight();
            }
        }
    }

    /** @return the image, null until init has loaded it */
    public Image getImage() {
        return image;
    }

    /**
     * @return the image's Graphics, to draw into the image; MIDP allows this only for mutable
     *         images, and images loaded from resources are immutable
     */
    public Graphics getGraphics() {
        return image.getGraphics();
    }

    /** @return <code>true</code> when the window is smaller than the image */
    public boolean hasClip() {
        return anchorX != 0 || anchorY != 0 || width < image.getWidth() || height < image.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getAnchorX() {
        return anchorX;
    }

    public int getAnchorY() {
        return anchorY;
    }
}
