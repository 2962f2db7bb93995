/*
 * Drives a promotional menu with three states: an info screen, a promo screen and a screen shown
 * while a game is active. The constructor reads the link, timer and play limit from GameView
 * strings and counts plays in the saved "pc" record. reset builds one menu per state, and
 * getItemHeight switches to the current state's menu and acts on the chosen item. update moves to
 * the promo state once the play timer passes its threshold, while handleKey moves between states
 * from outside.
 */
import javax.microedition.lcdui.Graphics;

public final class PromoScreen implements Runnable, MenuItem {

    // State constants
    private static final int STATE_INFO      = 0;
    private static final int STATE_PROMO     = 1;
    private static final int STATE_GAME_ACTIVE = 2;

    private int      state;
    private int      timerMs;
    private int      timerThreshold;
    private boolean  timerRunning;
    private int      playCount;
    private int      playCountMax;
    private MenuView[] menus;
    private MenuView  currentMenu;
    private String   linkUrl;
    private boolean  hasLink;
    private boolean  enabled;
    private boolean  exhausted;

    public PromoScreen() {
        state = STATE_INFO;
        linkUrl = GameView.getString(10);
        // A missing link string disables the whole screen; the value "nolink" keeps it enabled but
        // hides the link entry.
        enabled = linkUrl != null;
        hasLink = !"nolink".equals(linkUrl);

        String timerStr = GameView.getString(11);
        // Given in seconds; if it is zero or absent, update never runs the timer.
        if (timerStr != null)
            timerThreshold = Integer.parseInt(timerStr) * 1000;

        String countStr = GameView.getString(12);
        if (countStr != null) {
            playCountMax = Integer.parseInt(countStr);
            if (playCountMax != 0) {
                // Each construction counts one more play in the saved record, stored in one byte,
                // so a count above 127 reads back negative.
                byte[] record = GameView.loadSaveEntry("pc");
                if (record != null)
                    playCount = record[0];
                else
                    record = new byte[1];

                playCount++;
                record[0] = (byte) playCount;
                GameView.saveData("pc", record, 1);

                // Once plays exceed the limit, the promo state is shown first: with limit 3, the
                // fourth play gives state 1.
                if (playCount > playCountMax)
                    state = STATE_PROMO;
            }
        }
    }

    public final boolean handleKey(int key) {
        if (!enabled) return false;

        // Key 2 re-enables saving and returns to promo or info by play count; key 4 stops the
        // timer and enters the in-game state.
        if (key == 2) {
            GameView.disableSaves(false);
            state = (playCount > playCountMax) ? STATE_PROMO : STATE_INFO;
            return true;
        }
        if (key == 4) {
            timerRunning = false;
            state = STATE_GAME_ACTIVE;
            return true;
        }
        return false;
    }

    /**
     * Runs the menu: returns 2 when disabled, 0 after exhaustion, 4 when the player chose to play,
     * and otherwise 0.
     */
    public final int getItemHeight(int slot) {
        if (!enabled)   return 2;
        if (exhausted)  return 0;

        int result = 0;

        if (menus == null)
            reset();

        // On a state change the new menu is reset, and no item is handled on this call.
        if (currentMenu == null || currentMenu != menus[state]) {
            currentMenu = menus[state];
            currentMenu.reset();
        } else {
            int[] menuAction = currentMenu.getItemBounds(slot);
            if (menuAction != null) {
                // Actions 1 and 5 start the play timer; 24 opens the link and 6 ends, and both of
                // those mark the screen exhausted.
                if (menuAction[1] == 1) {
                    timerRunning = true;
                    result = 4;
                } else if (menuAction[1] == 24) {
                    // Open link
                    DChocMIDlet.openBrowser(linkUrl);
                    exhausted = true;
                } else if (menuAction[1] == 5) {
                    timerRunning = true;
                    result = 4;
                } else if (menuAction[1] == 6) {
                    exhausted = true;
                }
            }
        }

        // After a play choice the menus are dropped, so the next call rebuilds them with the
        // updated counts.
        if (result != 0) {
            state = STATE_INFO;
            GameView.clearKeyBindings();
            currentMenu = null;
            menus = null;
        }

        // Exhaustion closes the application; any exception from the shutdown is ignored.
        if (exhausted) {
            try {
                DChocMIDlet.getInstance().destroyApp(false);
            } catch (Exception ignored) {}
        }

        return result;
    }

    public final void paint(Graphics g) {
        if (!enabled || currentMenu == null) return;
        currentMenu.drawMenu(g, 0, 0);
    }

    public final void setPosition(int slot, int enabled) {
        if (!this.enabled || exhausted) return;
        if (currentMenu != null)
            currentMenu.setItemSize(slot, enabled);
    }

    public final void setRange(int offset, int total, int index) {
        if (!enabled || exhausted) return;
        if (currentMenu != null)
            currentMenu.setItemColors(offset, total, index);
    }

    public final void run() {}

    public final void reset() {
        String infoText = GameView.getResourceText(131);

        String bodyText;
        String gameName;

        if (playCountMax > 0) {
            // Remaining plays are shown as limit minus count plus one: limit 5 and count 3 shows
            // 3.
            infoText += "\\n" + GameView.formatMessage(
                GameView.getResourceText(132),
                new String[]{"" + (playCountMax - playCount + 1)});

            if (playCount > playCountMax)
                bodyText = GameView.getResourceText(133);
            else
                bodyText = GameView.getResourceText(134);
        } else {
            bodyText = GameView.getResourceText(134);
        }

        // With a link, action 24 is added to menus 1 and 2.
        if (hasLink) {
            GameView.putLanguageEntry(24, 135, 0);
            bodyText += "\\n" + GameView.getResourceText(47);
            gameName = GameView.getResourceText(51);
        } else {
            gameName = GameView.getResourceText(136);
            bodyText += "\\n" + gameName;
        }

        menus = new MenuView[3];
        String title = GameView.getResourceText(137);

        // Menu for state 0
        menus[0] = DChocMIDlet.getInstance().getNewMenuObject();
        menus[0].setSelection(1, 2, 0);
        menus[0].addEntry(title, null, 1);
        menus[0].addItem(1, 1, infoText, null, 0);
        menus[0].setOffset(1, 0);
        menus[0].moveCursor(GameView.getScreenWidth(), GameView.getBarY());

        // Menu for state 1
        menus[1] = DChocMIDlet.getInstance().getNewMenuObject();
        menus[1].setSelection(1, 2, 0);
        menus[1].addEntry(title, null, 1);
        menus[1].addItem(1, 1, bodyText, null, 0);
        if (hasLink)
            menus[1].setOffset(24, 0);
        menus[1].setOffset(6, 1);
        menus[1].moveCursor(GameView.getScreenWidth(), GameView.getBarY());

        // Menu for state 2
        menus[2] = DChocMIDlet.getInstance().getNewMenuObject();
        menus[2].setSelection(1, 2, 0);
        menus[2].addEntry(title, null, 1);
        menus[2].addItem(1, 1, gameName, null, 0);
        if (hasLink)
            menus[2].setOffset(24, 0);

        // The in-game menu offers action 6 once the limit is exceeded, otherwise action 5.
        if (playCount > playCountMax)
            menus[2].setOffset(6, 1);
        else
            menus[2].setOffset(5, 1);

        menus[2].moveCursor(GameView.getScreenWidth(), GameView.getBarY());
    }

    public final void update(int deltaTime) {
        // Counts only while the play timer runs and a threshold is set; crossing it switches to
        // promo and sends event 5 to the application.
        if (!timerRunning || timerThreshold == 0) return;
        timerMs += deltaTime;
        if (timerMs > timerThreshold) {
            state = STATE_PROMO;
            timerRunning = false;
            DChocMIDlet.getInstance().appEventOccurred(5);
        }
    }

    public final String getLabel() {
        if (!enabled) return null;
        return GameView.getResourceText(50);
    }

    public final int getCount() {
        return enabled ? 4 : 2;
    }
}
