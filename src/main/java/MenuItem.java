import javax.microedition.lcdui.Graphics;

/**
 * MenuItem – interface for items displayed in a menu list.
 */
public interface MenuItem {
    /**
     * Methods have no default bodies; every implementation must supply all nine.
     */
    boolean handleKey(int key);

    int getItemHeight(int highlightWidth);

    void paint(Graphics g);

    void setPosition(int x, int y);

    void setRange(int min, int max, int pageSize);

    void reset();

    void setSelected(int i);

    String getLabel();

    int getCount();
}
