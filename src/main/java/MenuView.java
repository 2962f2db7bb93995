/*
 * Declares what a menu offers: adding entries and items, moving cursor and selection, sizing,
 * colouring and drawing items. DChocMIDlet.getNewMenuObject supplies DefaultMenu as this type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface MenuView {

	void setSelection(int wrap, int rows, int align);

	void moveCursor(int width, int height);

	void reset();

	void setOffset(int command, int side);

	void addEntry(String title, Image icon, int type);

	void addItem(int row, int type, String label, Image[] images, int action);

	void drawMenu(Graphics g, int x, int y);

	int[] getItemBounds(int delta);

	void setItemSize(int keyCode, int type);

	void setItemColors(int x, int y, int type);

}
