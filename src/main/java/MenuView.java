import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu interface. getNewMenuObject returns a DefaultMenu for it unless overridden.
 */
public interface MenuView {

	void setSelection(int idcol1, int idcol2, int status);

	void moveCursor(int cursorMoveHorizontally, int cursorMoveVertically);

	void reset();

	void setOffset(int x2, int y2);

	void addEntry(String title, Image icon, int type);

	void addItem(int groupId, int itemId, String title, Image[] icons, int type);

	void drawMenu(Graphics g, int x, int y);

	int[] getItemBounds(int index);

	void setItemSize(int width, int height);

	void setItemColors(int index, int color1, int color2);

}
