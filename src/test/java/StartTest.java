import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

/** J1: the MIDlet starts behind the library's first screen and reaches the main menu. */
public class StartTest {

    @Test
    public void firstScreenHandsBackAndTheFlowReachesTheMainMenu() throws Exception {
        DChocMIDlet midlet = Midlet.start("");
        // startApp does nothing while the library's first screen shows
        Midlet.frames(5);
        assertFalse(DChocMIDlet.isStart);
        assertNull(Midlet.get(midlet, "currentFlow"));
        Midlet.leaveLibraryScreen();
        Midlet.waitForEntry(7);
        assertTrue(DChocMIDlet.isStart);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(0);

        Vector texts = Midlet.texts();
        Vector bundle = new Vector();
        for (int id = 0; id < 200; id++) {
            bundle.addElement(Midlet.text(id));
        }
        // five visible entries of the flow, all from the language bundle, then the three
        // purchase entries that the demo appends
        assertEquals(8, texts.size());
        for (int i = 0; i < 5; i++) {
            assertTrue(texts.elementAt(i) + " is a bundle text", bundle.contains(texts.elementAt(i)));
        }
        assertEquals("Enter Unlocking Code", texts.elementAt(5));
        assertEquals("Purchase This Game", texts.elementAt(6));
        assertEquals("Purchase Help", texts.elementAt(7));
        // the soft keys carry labels from the command table
        assertNotNull(Midlet.get(GameView.class, "leftLabel"));

        // a device without a locale property still gets its languages set up, in the default one
        String play = Midlet.text(50);
        System.clearProperty("microedition.locale");
        final java.lang.reflect.Method readLanguages = GameView.class.getDeclaredMethod("readLanguages");
        readLanguages.setAccessible(true);
        Midlet.call(() -> readLanguages.invoke(null));
        assertEquals(play, Midlet.text(50));
    }
}
