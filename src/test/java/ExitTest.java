import static org.junit.Assert.*;

import org.junit.Test;

/** J14: exit from the menu ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        Midlet.startToMenu("");
        Midlet.menu().setSelection(10);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(3);
        // "No" returns to the main menu
        Midlet.menu().setSelection(1);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(0);
        Midlet.menu().setSelection(10);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(3);
        Midlet.menu().setSelection(2);
        Midlet.press(Midlet.FIRE);
        Midlet.waitFor("the exit", new Midlet.Condition() {
            public boolean holds() {
                return Boolean.TRUE.equals(Midlet.get(DChocMIDlet.getInstance(), "exitRequested"));
            }
        });
        Midlet.frames(4);
        // run() stopped rescheduling and notified the platform
        assertEquals(40, Midlet.entry());
    }
}
