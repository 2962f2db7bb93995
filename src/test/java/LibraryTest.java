/*
 * Checks that purchase entries 12, 13 and 14 of the demo's main menu each leave the game canvas
 * for a library screen and return to it. The helpers are always used as a pair: choose opens the
 * screen, back closes it, and each test starts from entry 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** J10: the purchase entries open the stand-in's screens, which refuse and hand back. */
public class LibraryTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.startToMenu("");
    }

    private static Displayable current() {
        return Display.getDisplay(DChocMIDlet.getInstance()).getCurrent();
    }

    /**
     * Waits for entry 0 before choosing. It passes only once a displayable other than GameView is
     * current, isEnterlib is set and the MIDlet's paused field is true.
     */
    private static void choose(int row) throws Exception {
        Midlet.waitForEntry(0);
        Midlet.choose(row);
        Midlet.waitFor("the library's screen", () -> !(current() instanceof GameView));
        assertTrue(DChocMIDlet.isEnterlib);
        Midlet.waitFor("the pause", () -> Boolean.TRUE.equals(Midlet.get(DChocMIDlet.getInstance(), "paused")));
    }

    /**
     * Sends the screen's "back" command and waits for the canvas and entry 0. It also checks that
     * the game is still not in mode 1 and that row 13 still reads "Purchase This Game".
     */
    private static void back() throws Exception {
        Midlet.command((Command) Midlet.get(DChocMIDlet.mscreen, "back"));
        Midlet.waitFor("the game's canvas", () -> current() instanceof GameView);
        Midlet.waitForEntry(0);
        assertFalse(DChocMIDlet.isEnterlib);
        // still the demo: the purchase entries are there
        assertTrue(DChocMIDlet.getInstance().getGameMode() != 1);
        assertEquals("Purchase This Game", Midlet.menu().items[13][0]);
    }

    @Test
    public void theUnlockCodeIsRefused() throws Exception {
        choose(12);
        TextBox box = (TextBox) current();
        box.setString("1234-5678");
        Midlet.command((Command) Midlet.get(DChocMIDlet.mscreen, "ok"));
        // The typed code is refused with a Form whose first item carries the message.
        Midlet.waitFor("the refusal", () -> current() instanceof Form);
        assertEquals("The code is not valid.", ((javax.microedition.lcdui.StringItem) ((Form) current()).get(0)).getText());
        back();
    }

    @Test
    public void thePurchaseIsNotMadeAndItsHelpShows() throws Exception {
        choose(13);
        assertEquals("Purchase", ((Form) current()).getTitle());
        back();
        choose(14);
        assertEquals("Purchase Help", ((Form) current()).getTitle());
        back();
    }
}
