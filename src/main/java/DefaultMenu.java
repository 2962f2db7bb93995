import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menu of every screen: an optional title (text, sprite or image) over a column of rows,
 * each row holding at most one entry. Rows left empty (hidden entries) are skipped.
 * <p>
 * Entry types: 0 an entry that can be selected and chosen, 1 a text that cannot be selected,
 * OPTION an entry showing one of its option texts on a second line (fire, left and right step
 * through them), COLUMNS a table row of cells. Up and down move the selection, fire or a tap
 * chooses; update reports {1, action} for a chosen entry and {0, command} for a soft-key command.
 * <p>
 * Styles: 4 and 5 are boxes drawn at their preferred size, 8 is a box whose entries the caller
 * draws itself (getTop tells where), 2 draws only the texts, any other style fills the screen
 * above a background the screen paints.
 */
public class DefaultMenu implements MenuView {

    private static final int TEXT = 1;
    private static final int OPTION = 2;
    private static final int COLUMNS = 3;

    /** Margin in pixels around the title, the entries and inside each row. */
    private static final int PAD = 4;
    private static final int DARK = 0x231200;
    private static final int LIGHT = 0xD2AD10;
    private static final int SHADE = 0x8C6A0A;

    /** Default fonts of new menus: title, entries, and the texts that cannot be selected. */
    public static BitmapFont titleStyle;
    public static BitmapFont itemStyle;
    public static BitmapFont bodyStyle;

    /** Markers shown where rows are out of view above and below; triangles when null. */
    private static Sprite upMarker;
    private static Sprite downMarker;

    /**
     * Texts of each row: the label, then the option texts of an option entry, or the cells of a
     * table row; null where there is no entry.
     */
    public String[][] items;
    private int[] types;
    private int[] actions;
    /** The option shown by each option entry, set by setToggle and stepped by the user. */
    private int[] states;
    /** Label images of each row; image 1, when there is one, is shown while selected. */
    private Image[][] images;
    private Image[][] optionImages;
    /** Label sprite and option sprite of each row, or the sprites of its cells. */
    private Sprite[][] sprites;
    private int[][] cellWidths;
    private int[][] cellAnchors;
    /** Where each row was last painted, -1 when it was not shown, for the pointer. */
    private int[] rowY;
    private int[] rowHeights;

    private String title;
    private Sprite titleSprite;
    private Image titleImage;
    private int titleAlign;

    private BitmapFont titleFont = titleStyle;
    private BitmapFont itemFont = itemStyle;
    private BitmapFont bodyFont = bodyStyle;

    private int style;
    private boolean wrap;
    private int align;
    private int x;
    private int y;
    private int width;
    private int height;
    private int paintedX;
    private int selection;
    /** First row shown. */
    private int top;
    /** Soft-key command of the left (0) and right (1) side, -1 for none. */
    private int[] commands = { -1, -1 };
    /** What the next update reports. */
    private int[] result;
    private int pressedRow = -1;

    /**
     * Gives the menu rows empty rows. wrap other than 0 lets up and down go round from
     * the last entry to the first and back. align bit 1 centres the texts across the menu, bit 2
     * centres the rows in the height of the menu.
     */
    public void setup(int wrap, int rows, int align) {
        this.wrap = wrap != 0;
        this.align = align;
        clearItems(rows);
    }

    /** Drops every entry, leaving rows empty rows; title, fonts, style and commands stay. */
    public void clearItems(int rows) {
        items = new String[rows][];
        types = new int[rows];
        actions = new int[rows];
        states = new int[rows];
        images = new Image[rows][];
        optionImages = new Image[rows][];
        sprites = new Sprite[rows][];
        cellWidths = new int[rows][];
        cellAnchors = new int[rows][];
        rowY = new int[rows];
        rowHeights = new int[rows];
        selection = 0;
        top = 0;
    }

    public void setTitle(String text, Sprite sprite, int align) {
        title = text;
        titleSprite = sprite;
        titleImage = null;
        // bit 1 centres the title, otherwise it starts at the left
        titleAlign = align;
    }

    public void setTitle(String text, Image image, int align) {
        setTitle(text, (Sprite) null, align);
        titleImage = image;
    }

    /** action -1 means choosing the entry reports nothing. */
    public void addTextItem(int row, int type, String label, Image[] images, int action) {
        put(row, type, new String[] { label }, action);
        this.images[row] = images;
    }

    public void addSpriteItem(int row, int type, String label, Sprite sprite, int action) {
        put(row, type, new String[] { label }, action);
        sprites[row] = new Sprite[] { sprite };
    }

    public void addTwoLineItem(int row, String label, Sprite sprite, String[] options, Sprite optionSprite, int action) {
        put(row, OPTION, withOptions(label, options), action);
        sprites[row] = new Sprite[] { sprite, optionSprite };
    }

    public void addTwoLineTextItem(int row, String label, Image[] images, String[] options, Image[] optionImages, int action) {
        put(row, OPTION, withOptions(label, options), action);
        this.images[row] = images;
        this.optionImages[row] = optionImages;
    }

    /**
     * A table row. widths are the cell widths in pixels, -1 for the rest of the row; anchors
     * place each text in its cell (Graphics.LEFT, HCENTER or RIGHT bits).
     */
    public void addItem(int row, int[] widths, int[] anchors, String[] texts, Sprite[] sprites) {
        put(row, COLUMNS, texts, -1);
        this.sprites[row] = sprites;
        cellWidths[row] = widths;
        cellAnchors[row] = anchors;
    }

    private void put(int row, int type, String[] texts, int action) {
        items[row] = texts;
        types[row] = type;
        actions[row] = action;
        states[row] = 0;
        images[row] = null;
        optionImages[row] = null;
        sprites[row] = null;
        cellWidths[row] = null;
        cellAnchors[row] = null;
    }

    private static String[] withOptions(String label, String[] options) {
        int count = options == null ? 0 : options.length;
        String[] texts = new String[count + 1];
        texts[0] = label;
        for (int i = 0; i < count; i++) {
            texts[i + 1] = options[i];
        }
        return texts;
    }

    /** A null font keeps the one in use. */
    public void setFonts(BitmapFont title, BitmapFont item, BitmapFont body) {
        if (title != null) {
            titleFont = title;
        }
        if (item != null) {
            itemFont = item;
        }
        if (body != null) {
            bodyFont = body;
        }
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Binds soft-key command to side (0 left, 1 right) when the menu is activated; -1 leaves the
     * side free. Command 0 chooses the selected entry.
     */
    public void setOffset(int command, int side) {
        commands[side] = command;
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        setSize(width, height);
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Distance from the top of the menu to its first entry, below the title. */
    public int getTop() {
        int h = titleHeight();
        return h > 0 ? h + 3 * PAD : PAD;
    }

    public int getPreferredWidth(int max) {
        int w = Math.max(widest(title, titleFont), pictureWidth(titleSprite, titleImage));
        for (int row = 0; row < items.length; row++) {
            String[] texts = items[row];
            if (texts == null) {
                continue;
            }
            int rowWidth = 0;
            if (types[row] == COLUMNS) {
                for (int i = 0; i < texts.length; i++) {
                    int cell = cellWidth(row, i);
                    rowWidth += cell >= 0 ? cell : widest(texts[i], itemFont) + PAD;
                }
            } else {
                rowWidth = widest(texts[0], fontOf(row));
                for (int i = 1; i < texts.length; i++) {
                    rowWidth = Math.max(rowWidth, widest("< " + texts[i] + " >", itemFont));
                }
                int picture = pictureWidth(spriteAt(sprites[row], 0), imageAt(images[row], 0));
                if (picture > 0) {
                    rowWidth += picture + PAD;
                }
            }
            w = Math.max(w, rowWidth);
        }
        return Math.min(w + 4 * PAD, max);
    }

    public int getPreferredHeight(int width, int max) {
        return Math.min(getTop() + heightOf(0, items.length - 1, width - 4 * PAD) + PAD, max);
    }

    /** Selects row, or the next entry that can be selected when row cannot. */
    public void setSelection(int row) {
        selection = row;
        int next = next(row, 1, true);
        if (next != -1) {
            selection = next;
        }
    }

    public int getSelection() {
        return selection;
    }

    /** Shows the rows from row on, as far as the selection stays in view. */
    public void setCursor(int row) {
        top = row;
    }

    /** Sets the option shown by an option entry, 0 for its first option. */
    public void setToggle(int row, int state) {
        states[row] = state;
    }

    /** The option shown by row, 0 where there is no entry. */
    public int getItemState(int row) {
        return row >= 0 && row < states.length ? states[row] : 0;
    }

    /** Makes the menu the current one: binds its soft-key commands and clears pending input. */
    public void activate() {
        result = null;
        pressedRow = -1;
        setSelection(selection);
        GameView.clearKeyBindings();
        for (int side = 0; side < 2; side++) {
            if (commands[side] >= 0) {
                // type 1 binds the left soft key, 2 the right one
                GameView.setKeyBinding(commands[side], side + 1);
            }
        }
    }

    /** Forgets input cut short by a pause: a pointer press and a choice not yet reported. */
    public void refresh() {
        pressedRow = -1;
        result = null;
    }

    /** Drops the entries, title and pictures; the menu is not used afterwards. */
    public void dispose() {
        clearItems(0);
        setTitle(null, (Sprite) null, 0);
        commands[0] = -1;
        commands[1] = -1;
    }

    /**
     * Animates the sprites and answers what happened since the last call: {1, action} for a
     * chosen entry, {0, command} for a soft-key command, null for nothing.
     */
    public int[] update(int delta) {
        if (titleSprite != null) {
            titleSprite.update(delta);
        }
        for (int row = 0; row < sprites.length; row++) {
            for (int i = 0; sprites[row] != null && i < sprites[row].length; i++) {
                if (sprites[row][i] != null) {
                    sprites[row][i].update(delta);
                }
            }
        }
        if (upMarker != null) {
            upMarker.update(delta);
        }
        if (downMarker != null) {
            downMarker.update(delta);
        }
        int[] answer = result;
        result = null;
        return answer;
    }

    /** type 0 press, 1 release, 2 repeat, 3 soft-key command (keyCode is then the command). */
    public void onKey(int keyCode, int type) {
        if (type == 3) {
            if (keyCode == 0) {
                choose(1);
            } else {
                result = new int[] { 0, keyCode };
            }
            return;
        }
        int key = GameView.mapKey(keyCode);
        if (type == 1) {
            return;
        }
        if (key == 50 || key == 56) {
            move(key == 50 ? -1 : 1);
        } else if (type == 0 && key == 53) {
            choose(1);
        } else if (type == 0 && (key == 52 || key == 54) && isSelectable(selection) && types[selection] == OPTION) {
            choose(key == 52 ? -1 : 1);
        }
    }

    /** type 0 pressed, 1 released, 2 dragged: a press selects, a release on the pressed entry chooses it. */
    public void onPointer(int px, int py, int type) {
        int row = -1;
        for (int i = 0; i < rowY.length; i++) {
            if (rowY[i] >= 0 && py >= rowY[i] && py < rowY[i] + rowHeights[i] && px >= paintedX && px < paintedX + width) {
                row = i;
            }
        }
        if (type == 1) {
            if (row != -1 && row == pressedRow && isSelectable(row)) {
                choose(1);
            }
            pressedRow = -1;
            return;
        }
        if (isSelectable(row)) {
            selection = row;
        }
        if (type == 0) {
            pressedRow = row;
        }
    }

    private boolean isSelectable(int row) {
        return row >= 0 && row < items.length && items[row] != null && types[row] != TEXT;
    }

    /** The first row from from on, stepping by dir, that can be selected; -1 if none. */
    private int next(int from, int dir, boolean around) {
        int n = items.length;
        for (int i = 0; i < n; i++) {
            int row = from + dir * i;
            if (around) {
                row = (row % n + n) % n;
            } else if (row < 0 || row >= n) {
                return -1;
            }
            if (isSelectable(row)) {
                return row;
            }
        }
        return -1;
    }

    private void move(int dir) {
        if (next(0, 1, false) == -1) {
            // nothing to select: the rows scroll instead
            top = Math.max(0, Math.min(items.length - 1, top + dir));
            return;
        }
        int row = next(selection + dir, dir, wrap);
        if (row != -1) {
            selection = row;
        }
    }

    /** An option entry first steps to its next (dir 1) or previous (dir -1) option. */
    private void choose(int dir) {
        if (!isSelectable(selection)) {
            return;
        }
        int count = items[selection].length - 1;
        if (types[selection] == OPTION && count > 0) {
            states[selection] = ((states[selection] + dir) % count + count) % count;
        }
        if (actions[selection] != -1) {
            result = new int[] { 1, actions[selection] };
        }
    }

    public void paint(Graphics g) {
        paintAt(g, x, y);
    }

    public void paintAt(Graphics g, int px, int py) {
        int n = items.length;
        boolean boxed = style == 4 || style == 5 || style == 8;
        if (boxed) {
            fillGradient(g, px, py, width, height, LIGHT, SHADE, 4);
            g.setColor(DARK);
            g.drawRect(px, py, width - 1, height - 1);
        }
        int titleH = titleHeight();
        if (titleH > 0) {
            if (!boxed && style != 2) {
                g.setColor(DARK);
                g.fillRect(px, py, width, titleH + 2 * PAD);
            }
            paintPicture(g, titleSprite, titleImage, px + (width >> 1), py + PAD + (titleH >> 1));
            String[] lines = wrapText(title, titleFont, Integer.MAX_VALUE);
            boolean centred = (titleAlign & 1) != 0;
            for (int i = 0; i < lines.length; i++) {
                titleFont.drawString(g, lines[i], centred ? px + (width >> 1) : px + 2 * PAD, py + PAD + i * titleFont.getLineHeight(), (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
        }
        paintedX = px;
        for (int row = 0; row < n; row++) {
            rowY[row] = -1;
        }
        // the caller draws the entries of style 8 itself
        if (style == 8) {
            return;
        }
        int left = px + 2 * PAD;
        int w = width - 4 * PAD;
        int areaY = py + getTop();
        int areaH = height - getTop() - PAD;
        // keep the selection and the rows next to it in view, then fill the area from the top
        if (isSelectable(selection)) {
            int first = Math.max(0, selection - 1);
            if (top > first) {
                top = first;
            }
            int last = Math.min(n - 1, selection + 1);
            while (top < first && heightOf(top, last, w) > areaH) {
                top++;
            }
            while (top < selection && heightOf(top, selection, w) > areaH) {
                top++;
            }
        }
        while (top > 0 && heightOf(top - 1, n - 1, w) <= areaH) {
            top--;
        }
        int rowTop = areaY;
        int used = heightOf(top, n - 1, w);
        if ((align & 2) != 0 && used < areaH) {
            rowTop += (areaH - used) >> 1;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(px, areaY, width, Math.max(0, areaH));
        int row = top;
        for (; row < n; row++) {
            if (items[row] == null) {
                continue;
            }
            int h = rowHeight(row, w);
            if (rowTop + h > areaY + areaH && row > top) {
                break;
            }
            rowY[row] = rowTop;
            rowHeights[row] = h;
            paintRow(g, row, left, rowTop, w, h, boxed);
            rowTop += h;
        }
        g.setClip(clipX, clipY, clipW, clipH);
        if (top > 0) {
            paintMarker(g, upMarker, px + width - PAD, areaY + PAD, -1);
        }
        if (row < n && heightOf(row, n - 1, w) > 0) {
            paintMarker(g, downMarker, px + width - PAD, areaY + areaH - PAD, 1);
        }
    }

    private void paintRow(Graphics g, int row, int left, int rowTop, int w, int h, boolean boxed) {
        boolean selected = row == selection && types[row] != TEXT;
        if (selected) {
            if (boxed) {
                g.setColor(DARK);
                g.fillRect(left - PAD, rowTop, w + 2 * PAD, h);
            } else {
                fillGradient(g, left - PAD, rowTop, w + 2 * PAD, h, LIGHT, SHADE, 2);
            }
        }
        String[] texts = items[row];
        int textY = rowTop + (PAD >> 1);
        if (types[row] == COLUMNS) {
            int cellX = left;
            for (int i = 0; i < texts.length; i++) {
                int cell = cellWidth(row, i);
                if (cell < 0) {
                    cell = left + w - cellX;
                }
                int anchor = cellAnchors[row] != null && i < cellAnchors[row].length ? cellAnchors[row][i] : Graphics.LEFT;
                paintPicture(g, spriteAt(sprites[row], i), null, cellX + (cell >> 1), rowTop + (h >> 1));
                if (texts[i] != null) {
                    if ((anchor & Graphics.RIGHT) != 0) {
                        itemFont.drawString(g, texts[i], cellX + cell, textY, Graphics.RIGHT | Graphics.TOP);
                    } else if ((anchor & Graphics.HCENTER) != 0) {
                        itemFont.drawString(g, texts[i], cellX + (cell >> 1), textY, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        itemFont.drawString(g, texts[i], cellX, textY, Graphics.LEFT | Graphics.TOP);
                    }
                }
                cellX += cell;
            }
            return;
        }
        Sprite sprite = spriteAt(sprites[row], 0);
        Image image = imageAt(images[row], selected ? 1 : 0);
        if (image == null) {
            image = imageAt(images[row], 0);
        }
        int picture = pictureWidth(sprite, image);
        paintPicture(g, sprite, image, left + (picture >> 1), rowTop + (h >> 1));
        String[] lines = lines(row, w);
        if (picture > 0) {
            left += picture + PAD;
            w -= picture + PAD;
        }
        BitmapFont font = fontOf(row);
        boolean centred = (align & 1) != 0;
        int textX = centred ? left + (w >> 1) : left;
        int anchor = (centred ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP;
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], textX, textY, anchor);
            textY += font.getLineHeight();
        }
        if (types[row] == OPTION) {
            Sprite optionSprite = spriteAt(sprites[row], 1);
            Image optionImage = imageAt(optionImages[row], states[row]);
            paintPicture(g, optionSprite, optionImage, left + w - (pictureWidth(optionSprite, optionImage) >> 1), textY + (itemFont.getLineHeight() >> 1));
            int state = states[row];
            if (state >= 0 && state + 1 < texts.length) {
                itemFont.drawString(g, "< " + texts[state + 1] + " >", textX, textY, anchor);
            }
        }
    }

    private static void paintMarker(Graphics g, Sprite marker, int cx, int cy, int dir) {
        if (marker != null) {
            marker.draw(g, cx, cy);
            return;
        }
        g.setColor(DARK);
        g.fillTriangle(cx - PAD, cy - dir * 3, cx + PAD, cy - dir * 3, cx, cy + dir * 3);
    }

    /** Draws a sprite or an image centred on cx, cy. */
    private static void paintPicture(Graphics g, Sprite sprite, Image image, int cx, int cy) {
        if (sprite != null) {
            sprite.draw(g, cx, cy);
        } else if (image != null) {
            g.drawImage(image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private int titleHeight() {
        int h = pictureHeight(titleSprite, titleImage);
        if (title != null) {
            h = Math.max(h, wrapText(title, titleFont, Integer.MAX_VALUE).length * titleFont.getLineHeight());
        }
        return h;
    }

    private BitmapFont fontOf(int row) {
        return types[row] == TEXT ? bodyFont : itemFont;
    }

    /** The label of row wrapped to w pixels less its picture. */
    private String[] lines(int row, int w) {
        int picture = pictureWidth(spriteAt(sprites[row], 0), imageAt(images[row], 0));
        return wrapText(items[row][0], fontOf(row), picture > 0 ? w - picture - PAD : w);
    }

    private int rowHeight(int row, int w) {
        int h;
        if (types[row] == COLUMNS) {
            h = itemFont.getLineHeight();
            for (int i = 0; i < items[row].length; i++) {
                h = Math.max(h, pictureHeight(spriteAt(sprites[row], i), null));
            }
        } else {
            h = Math.max(lines(row, w).length * fontOf(row).getLineHeight(), pictureHeight(spriteAt(sprites[row], 0), imageAt(images[row], 0)));
            if (types[row] == OPTION) {
                h += Math.max(itemFont.getLineHeight(), pictureHeight(spriteAt(sprites[row], 1), imageAt(optionImages[row], states[row])));
            }
        }
        return h + PAD;
    }

    private int heightOf(int from, int to, int w) {
        int h = 0;
        for (int row = from; row <= to; row++) {
            if (items[row] != null) {
                h += rowHeight(row, w);
            }
        }
        return h;
    }

    private int cellWidth(int row, int i) {
        return cellWidths[row] != null && i < cellWidths[row].length ? cellWidths[row][i] : -1;
    }

    private static Sprite spriteAt(Sprite[] list, int i) {
        return list != null && i >= 0 && i < list.length ? list[i] : null;
    }

    private static Image imageAt(Image[] list, int i) {
        return list != null && i >= 0 && i < list.length ? list[i] : null;
    }

    private static int pictureWidth(Sprite sprite, Image image) {
        return sprite != null ? sprite.getWidth() : image != null ? image.getWidth() : 0;
    }

    private static int pictureHeight(Sprite sprite, Image image) {
        return sprite != null ? sprite.getHeight() : image != null ? image.getHeight() : 0;
    }

    /** The widest line of text, broken only where it holds the two characters backslash and n. */
    private static int widest(String text, BitmapFont font) {
        String[] lines = wrapText(text, font, Integer.MAX_VALUE);
        int w = 0;
        for (int i = 0; i < lines.length; i++) {
            w = Math.max(w, font.stringWidth(lines[i]));
        }
        return w;
    }

    /** Sets the markers shown where rows are out of view above (up) and below (down). */
    public static void addSprites(Sprite up, Sprite down) {
        upMarker = up;
        downMarker = down;
    }

    /**
     * Breaks text into lines no wider than width: at the two characters backslash and n, and
     * between words; a word wider than a line is cut. null gives no lines.
     */
    public static String[] wrapText(String text, BitmapFont font, int width) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf("\\n", start);
                if (end < 0) {
                    end = text.length();
                }
                String part = text.substring(start, end);
                String line = "";
                int i = 0;
                while (i < part.length()) {
                    int space = part.indexOf(' ', i);
                    if (space < 0) {
                        space = part.length();
                    }
                    String word = part.substring(i, space);
                    String joined = line.length() == 0 ? word : line + " " + word;
                    if (font.stringWidth(joined) <= width) {
                        line = joined;
                        i = space + 1;
                    } else if (line.length() > 0) {
                        lines.addElement(line);
                        line = "";
                    } else {
                        int cut = word.length();
                        while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                            cut--;
                        }
                        lines.addElement(word.substring(0, cut));
                        i += Math.max(cut, 1);
                    }
                }
                lines.addElement(line);
                start = end + 2;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Fills a rectangle going from color1 at the top to color2 at the bottom in bands step pixels high. */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int color1, int color2, int step) {
        step = Math.max(1, step);
        for (int i = 0; i < h; i += step) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int from = (color1 >> shift) & 0xFF;
                int to = (color2 >> shift) & 0xFF;
                color |= (from + (to - from) * i / h) << shift;
            }
            g.setColor(color);
            g.fillRect(x, y + i, w, Math.min(step, h - i));
        }
    }

    // MenuView, under the names above

    public void setSelection(int wrap, int rows, int align) {
        setup(wrap, rows, align);
    }

    public void moveCursor(int width, int height) {
        setSize(width, height);
    }

    public void reset() {
        activate();
    }

    public void addEntry(String title, Image icon, int align) {
        setTitle(title, icon, align);
    }

    public void addItem(int row, int type, String label, Image[] images, int action) {
        addTextItem(row, type, label, images, action);
    }

    public void drawMenu(Graphics g, int x, int y) {
        paintAt(g, x, y);
    }

    public int[] getItemBounds(int delta) {
        return update(delta);
    }

    public void setItemSize(int keyCode, int type) {
        onKey(keyCode, type);
    }

    public void setItemColors(int x, int y, int type) {
        onPointer(x, y, type);
    }
}
