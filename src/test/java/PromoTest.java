import static org.junit.Assert.*;

import org.junit.Test;

/** J12: the promo screen of DCHOC-10..12: launches counted in "pc", its boxes, timer and link. */
public class PromoTest {

    @Test
    public void launchesAreCountedTheTimerEndsPlayAndTheLinkEndsTheApp() throws Exception {
        final DChocMIDlet midlet = Midlet.start("DCHOC-10: http://localhost/promo\nDCHOC-11: 1\nDCHOC-12: 2\n");
        Midlet.leaveLibraryScreen();
        Midlet.waitForEntry(7);
        Midlet.press(Midlet.FIRE);
        // first launch of two: the info box, and the count is stored
        Midlet.waitForEntry(33);
        assertEquals(1, GameView.loadSaveEntry("pc")[0]);
        Midlet.press(Midlet.SOFT_LEFT);
        Midlet.waitForEntry(0);
        assertEquals(Midlet.text(50), Midlet.texts().elementAt(0));
        // saving stays on beside the promo screen: a high score is stored
        final HighscoreMenu table = (HighscoreMenu) Midlet.get(Midlet.get(Midlet.flow(), "view"), "optionsPanel");
        Midlet.call(() -> new Integer(table.insertScore(0, new int[] {25}, null)));
        assertNotNull(GameView.loadSaveEntry("hs"));

        // the timer counts play time: after DCHOC-11 seconds the flow jumps by action 0
        Midlet.choose(2);
        Midlet.waitForEntry(2);
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(43);
        Midlet.waitForEntry(0);
        assertEquals(1, ((Integer) Midlet.get(GameView.getPromoScreen(), "state")).intValue());

        // past the count the screen opens on the promo box, whose right key ends the app
        Object[] promo = (Object[]) Midlet.call(() -> {
            GameView.saveData("pc", new byte[] {2}, 1);
            PromoScreen p = new PromoScreen();
            p.getItemHeight(0);
            return new Object[] {p, Midlet.get(GameView.class, "rightKeyCode")};
        });
        assertEquals(3, GameView.loadSaveEntry("pc")[0]);
        assertEquals(1, ((Integer) Midlet.get(promo[0], "state")).intValue());
        assertEquals(6, ((Integer) promo[1]).intValue());

        // the promo entry shows the game box; its link goes through platformRequest and ends the app
        Midlet.waitForEntry(0);
        Midlet.choose(0);
        Midlet.waitForEntry(35);
        final GameView view = Midlet.canvas();
        Midlet.call(() -> { view.keyPressed(Midlet.SOFT_LEFT); return null; });
        Midlet.waitFor("the exit", () -> Boolean.TRUE.equals(Midlet.get(midlet, "exitRequested")));
        assertTrue(((Boolean) Midlet.get(GameView.getPromoScreen(), "exhausted")).booleanValue());
    }
}
