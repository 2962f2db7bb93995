import javax.microedition.lcdui.Graphics;

/**
 * MenuItem – interface for items displayed in a menu list.
 */
public interface MenuItem {
    /**
     * Methods have no default bodies; every implementation must supply all nine.
     */
    boolean handleKey(int key);

    int getItemHeight(int msec);

    void paint(Graphics g);

    void setPosition(int keyCode, int action);

    void setRange(int x, int y, int action);

    void reset();

    void update(int i);

    String getLabel();

    int getCount();
}
