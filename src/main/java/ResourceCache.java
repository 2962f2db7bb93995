import java.util.Vector;

/**
 * Sprite copies handed back with Sprite.free, kept for Sprite.copy to reuse. Leaving the game
 * frees every entry (DemoMenuScreen.onStateExit).
 */
public final class ResourceCache {

    private static Vector sprites = new Vector();

    static void put(Sprite sprite) {
        sprites.addElement(sprite);
    }

    /** @return a cached sprite to reuse, or null when none is left */
    static Sprite take() {
        while (!sprites.isEmpty()) {
            Sprite sprite = (Sprite) sprites.lastElement();
            sprites.removeElementAt(sprites.size() - 1);
            if (sprite != null) {
                return sprite;
            }
        }
        return null;
    }

    public static int size() {
        return sprites.size();
    }

    /** Drops entry i; the emptied slots are cleared by take. */
    public static void free(int i) {
        sprites.setElementAt(null, i);
    }
}
