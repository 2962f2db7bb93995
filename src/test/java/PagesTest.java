/*
 * Checks the high-score table, fed through HighscoreMenu.insertScore and stored in record "hs",
 * and the help and about pages reached from entry 8. Each test begins and ends at entry 0, which
 * the shared MIDlet started in start() needs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** J7's table and J8: the high-score table from record "hs", the help and about pages. */
public class PagesTest {

    @BeforeClass
    public static void start() throws Exception {
        Midlet.startToMenu("");
    }

    @Test
    public void theHighScoreTableShowsTheSavedScores() throws Exception {
        Midlet.waitForEntry(0);
        final DemoMenuScreen view = (DemoMenuScreen) Midlet.get(Midlet.flow(), "view");
        final HighscoreMenu table = (HighscoreMenu) Midlet.get(view, "optionsPanel");
        // In an empty table 25 takes rank 1, and 7, being lower, then takes rank 2.
        assertEquals(1, ((Integer) Midlet.call(() -> new Integer(table.insertScore(0, new int[] {25}, null)))).intValue());
        assertEquals(2, ((Integer) Midlet.call(() -> new Integer(table.insertScore(0, new int[] {7}, null)))).intValue());
        // five rows of four bytes each in the record
        assertEquals(20, GameView.loadSaveEntry("hs").length);
        Midlet.choose(3);
        Midlet.waitForEntry(36);
        Midlet.frames(3);
        DefaultMenu shown = (DefaultMenu) Midlet.get(table, "currentMenu");
        // Rows are joined by a literal backslash-n pair, and the three unfilled rows show 0.
        assertEquals("1. 25 \\n2. 7 \\n3. 0 \\n4. 0 \\n5. 0 ", shown.items[0][0]);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForEntry(0);
    }

    @Test
    public void helpShowsTheAnimationThenTheWrappedTextAndAboutTheVersion() throws Exception {
        Midlet.waitForEntry(0);
        Midlet.choose(8);
        Midlet.waitForEntry(5);
        Midlet.choose(0);
        // Entry 29 is the animation, and entry 30 the text page.
        Midlet.waitForEntry(29);
        // fire ends the animation early; the text page closes by itself
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(30);
        DemoMenuScreen view = (DemoMenuScreen) Midlet.get(Midlet.flow(), "view");
        String[] lines = (String[]) Midlet.get(view, "pageLines");
        assertTrue(lines.length > 3);
        BitmapFont font = (BitmapFont) Midlet.get(view, "mainFont");
        for (int i = 0; i < lines.length; i++) {
            // Each wrapped line fits the screen width less 14, for example 226 pixels on the
            // 240-wide device.
            assertTrue(lines[i], font.stringWidth(lines[i]) <= GameView.getScreenWidth() - 14);
        }
        // The text page returns to the help menu without a key press.
        Midlet.waitForEntry(5);
        Midlet.choose(2);
        Midlet.waitForEntry(10);
        String about = Midlet.menu().items[0][0];
        // The version number appears without a "v. " prefix.
        assertTrue(about, about.indexOf("1.0.36") >= 0);
        assertTrue(about, about.indexOf("v. 1.0.36") < 0);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForEntry(5);
        Midlet.press(Midlet.SOFT_RIGHT);
        Midlet.waitForEntry(0);
    }
}
