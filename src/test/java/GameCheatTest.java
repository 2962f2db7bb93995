/*
 * Checks the cheat code through the test helpers: the digits typed on the main menu with
 * "DCHOC-16" set raise a popup and set the view's cheat flag. After that, saveGame, reached by
 * reflection, leaves the "gamedata" record as it was. In play, the digits change the walking speed
 * and the time left.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** J13: the cheat code (DCHOC-16 set), its popup, no saving afterwards, digits in the game. */
public class GameCheatTest {

    @Test
    public void theCheatCodeShowsItsPopupStopsSavingAndGivesTheDigitsTheirCommands() throws Exception {
        Midlet.startToMenu("DCHOC-16: 1\n");
        final LevelView view = (LevelView) Midlet.call(() -> Midlet.get(Midlet.flow(), "view"));
        for (char key : "244670".toCharArray()) {
            Midlet.press(key);
        }
        Midlet.waitForEntry(0);
        assertEquals("the popup", Midlet.text(24), Midlet.call(() -> ((DefaultMenu) Midlet.get(view, "popup")).items[0][0]));
        assertEquals(Boolean.TRUE, Midlet.call(() -> Midlet.get(view, "cheatActivated")));
        GameDriver.await("the popup closing", 10000, () -> Midlet.get(view, "popup") == null);

        // the game's save stores nothing any more
        final Method save = DemoMenuScreen.class.getDeclaredMethod("saveGame");
        save.setAccessible(true);
        byte[] saved = (byte[]) Midlet.call(() -> GameView.loadSaveEntry("gamedata"));
        // Score and stars are set to values a working save would store, so any write would change
        // the record; both go back to zero afterwards.
        byte[] after = (byte[]) Midlet.call(() -> {
            GameScreen.score = 77;
            GameScreen.levelStars[0][0] = 3;
            save.invoke(view);
            GameScreen.score = 0;
            GameScreen.levelStars[0][0] = 0;
            return GameView.loadSaveEntry("gamedata");
        });
        assertTrue("the record is unchanged", Arrays.equals(saved, after));

        // in the game, digits run GameController's commands
        GameDriver.startGame(GameDriver.STORY);
        GameDriver.awaitPlay();
        Midlet.press('8');
        assertEquals("command 8: the fast walk", new Integer(160), Midlet.call(() -> Midlet.get(GameController.class, "speed")));
        // Speed falls back to 100 when the fast walk ends; the 8 s limit is twice its 4 s.
        GameDriver.await("the fast walk's 4 s running out", 8000, () -> new Integer(100).equals(Midlet.get(GameController.class, "speed")));
        Midlet.press('0');
        assertEquals("the time is up", 0, GameDriver.intOf(() -> GameState.timeLeft));
        GameDriver.leaveToMenu();
    }
}
