import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** J11: with DEMOTIME set, play stops at the limit, the purchase shows, then the main menu. */
public class DemoTest {

    @Test
    public void theDemoTimeEndsTheGameWithThePurchaseScreenThenTheMenu() throws Exception {
        final DChocMIDlet midlet = Midlet.startToMenu("DEMOTIME: 2000\n");
        Midlet.choose(2);
        Midlet.waitForEntry(2);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(43);
        assertTrue(DChocMIDlet.Begintime != -1);
        Midlet.waitFor("the purchase screen", () -> Display.getDisplay(midlet).getCurrent() instanceof Form);
        assertEquals("Purchase", Display.getDisplay(midlet).getCurrent().getTitle());
        assertEquals(-1, DChocMIDlet.Begintime);
        // the game pauses behind the library's screen
        Midlet.waitFor("the pause", () -> Boolean.TRUE.equals(Midlet.get(midlet, "paused")));
        Midlet.leaveLibraryScreen();
        Midlet.waitForEntry(0);
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameView);
    }
}
