import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The full game's branch (getGameMode() == 1), set by this test alone: no purchase entries, no demo timer. */
public class PaidTest {

    @Test
    public void theFullGameHasNoPurchaseEntriesAndNoDemoLimit() throws Exception {
        final DChocMIDlet midlet = Midlet.start("DEMOTIME: 500\n");
        // the stand-in always answers "not bought"; only this test sets it to paid
        Midlet.set(midlet, "gameMode", new Integer(1));
        Midlet.leaveLibraryScreen();
        Midlet.waitForEntry(7);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(0);
        assertEquals(5, Midlet.texts().size());
        Midlet.choose(2);
        Midlet.waitForEntry(2);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(43);
        Midlet.frames(30);
        assertFalse(DChocMIDlet.isEnterlib);
        assertEquals(-1, DChocMIDlet.Begintime);
        assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameView);
        assertEquals(43, Midlet.entry());
    }
}
