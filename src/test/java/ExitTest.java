import static org.junit.Assert.*;

import org.junit.Test;

/** J14: exit from the menu ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        Midlet.startToMenu("");
        Midlet.choose(10);
        Midlet.waitForEntry(3);
        // "No" returns to the main menu
        Midlet.choose(1);
        Midlet.waitForEntry(0);
        Midlet.choose(10);
        Midlet.waitForEntry(3);
        Midlet.menu().setSelection(2);
        final GameView view = Midlet.canvas();
        // the key is not released: the MIDlet is gone by then
        Midlet.call(() -> { view.keyPressed(Midlet.FIRE); return null; });
        Midlet.waitFor("the exit", () -> Boolean.TRUE.equals(Midlet.get(DChocMIDlet.getInstance(), "exitRequested")));
        Midlet.frames(4);
        // run() stopped rescheduling and notified the platform: the MIDlet has no display left
        assertEquals(40, Midlet.entry());
        assertNull(org.microemu.MIDletBridge.getMIDletContext(DChocMIDlet.getInstance()));
    }
}
