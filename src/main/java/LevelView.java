/*
 * Declares the calls that one screen implementation answers, each keyed by an int state or type: a
 * per-frame update and paint, pointer input, stepwise loading and release, and the filling, layout
 * and drawing of DefaultMenu objects. Graphics arrives only as a parameter, so each paint call
 * draws on whichever Graphics the caller passes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen side of the menu flow: LevelController drives it with the current entry (item,
 * group or pair) and hands it each menu to fill, lay out and paint.
 */
public interface LevelView {

    int update(int state, int msec);

    void paintScreen(int state, Graphics g);

    void paintMenu(int state, Graphics g, DefaultMenu menu);

    void onPointerPressed(int state, int keyCode, int action);

    void onPointerReleased(int command, int keyCode, int id, int action);

    void onPointerEvent(int state, int x, int y, int action);

    void refresh();

    void armSkipKey();

    /**
     * Loading is split into numbered steps per type, and getLoadStepCount gives how many steps a
     * type has.
     */
    void loadStep(int type, int step);

    int getLoadStepCount(int type);

    void releaseState(int type);

    void onStateExit(int state, int phase);

    int getStateFlags(int state);

    String getMenuText(int state, int textId, int entry);

    /**
     * A single-line entry draws its label from a Sprite or an Image array.
     */
    void drawMenuItem(int state, DefaultMenu menu, int entry, int type, String label, Sprite sprite, Image[] images, int action);

    /**
     * Unlike drawMenuItem, this takes a second set of label strings, sprite and images.
     */
    void drawTwoLineItem(int state, DefaultMenu menu, int entry, String label, Sprite sprite, Image[] images, String[] options, Sprite optionSprite, Image[] optionImages, int action);

    void onMenuInit(int state, DefaultMenu menu, int event);

    void layoutMenu(DefaultMenu menu);

    void setMenuItems(int state, DefaultMenu menu, int wrap, int rows, int align);

    void setMenuFocus(DefaultMenu menu, int style);

    void setTitle(DefaultMenu menu, String title, Sprite sprite, int align);

    void setTitleImage(DefaultMenu menu, String title, Image image, int align);

    void setMenuSpacing(DefaultMenu menu, int command, int side);

    boolean isOptionActive(int fromType, int toType);

    void onVisibilityChanged(boolean hidden);

    void onStateChange(int fromState, int toState, DefaultMenu menu);

    boolean isCommandEnabled(int pair);

    boolean isMenuEnabled(int item);

    boolean isNavigable(int state);

    void onMenuAction(int state, int action);

    void onRecordChanged(int state, int[][] touches, int[] gestures);

    void paintProgress(Graphics g, int percent);
}
