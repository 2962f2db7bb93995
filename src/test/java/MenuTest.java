import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J2, J15: the main menu, its navigation, back and touch. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.startToMenu("");
    }

    @Test
    public void upAndDownMoveOverTheVisibleEntriesAndBackRestoresTheSelection() throws Exception {
        Midlet.waitForEntry(0);
        DefaultMenu menu = Midlet.menu();
        menu.setSelection(2);
        // the hidden entries 4, 6 and 7 are skipped
        Midlet.press(Midlet.DOWN);
        assertEquals(3, menu.getSelection());
        Midlet.press(Midlet.DOWN);
        assertEquals(5, menu.getSelection());
        Midlet.press(Midlet.DOWN);
        assertEquals(8, menu.getSelection());
        Midlet.press(Midlet.UP);
        assertEquals(5, menu.getSelection());
        // fire opens the options menu, the right soft key (back) returns to the same entry
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(4);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForEntry(0);
        assertEquals(5, Midlet.menu().getSelection());

        // releasing a key held twice frees both copies and keeps the other held keys
        final GameView view = Midlet.canvas();
        Midlet.call(() -> {
            view.keyPressed('1');
            view.keyPressed('3');
            view.keyPressed('1');
            view.keyPressed('9');
            view.keyReleased('1');
            return null;
        });
        int[] held = (int[]) Midlet.get(GameView.class, "pressedKeys");
        assertEquals("two keys still held", 1, ((Integer) Midlet.get(GameView.class, "pressedCount")).intValue());
        assertEquals('3', held[0]);
        assertEquals('9', held[1]);
        Midlet.call(() -> { view.keyReleased('3'); view.keyReleased('9'); return null; });
    }

    @Test
    public void theSoftKeyZoneAndATapOnAnEntryActLikeTheKeys() throws Exception {
        Midlet.waitForEntry(0);
        DefaultMenu menu = Midlet.menu();
        Midlet.frames(4);
        int[] rowY = (int[]) Midlet.get(menu, "rowY");
        int[] rowHeights = (int[]) Midlet.get(menu, "rowHeights");
        int x = ((Integer) Midlet.get(menu, "paintedX")).intValue() + menu.getWidth() / 2;
        // a tap on "Help" (entry 8) opens the help menu
        Midlet.tap(x, rowY[8] + rowHeights[8] / 2);
        Midlet.waitForEntry(5);
        // a tap in the right soft-key zone goes back
        Midlet.tap(GameView.getScreenWidth() - 5, GameView.getBarY() + 5);
        Midlet.waitForEntry(0);
    }
}
