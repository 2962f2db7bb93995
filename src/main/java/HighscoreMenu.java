/*
 * Shows and keeps top-five score tables. The constructor sizes scores from the number of table
 * names DChocMIDlet returns and loads the saved values. update builds two MenuView screens on
 * demand, a table list (only when there is more than one table) and a single-table view filled
 * with five formatted lines, and switches between them through state[3]. insertScore places a new
 * score into the first table and saves every table under the key "hs". The scores and state arrays
 * are static, so each new instance resets what all instances share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class HighscoreMenu {

    public HighscoreMenu() {
        // Slots: 0 number of tables, 1 values per entry, 2 selected table, 3 current screen (0
        // list, 1 table, -7 leave), 4 result of the last insertScore.
        state = new int[5];
        String[][] tables = DChocMIDlet.getInstance().getHighscoreTables();
        state[0] = tables.length;
        state[1] = 1;

        // Six rows per table: rows 0 to 4 are saved and shown, and row 5 receives the entry pushed
        // out by an insertion.
        scores = new int[state[0]][6][state[1]];

        loadScores();
    }

    public boolean updateMode(int lastInput) {
        // Input 1 means back. With a single table, or after back, the table view is shown
        // directly; inputs 1 and 2 make the method return false.
        backPending = lastInput == 1;
        if (state[0] == 1 || backPending) {
            state[3] = 1;
        } else {
            state[3] = 0;
        }
        if (lastInput == 2 || lastInput == 1) {
            return false;
        }
        return true;
    }


    public int update(int deltatime) {
        DChocMIDlet.skipTimer();
        int menuAction;

        menuAction = 0;


        if (menus == null) {
            createMenus();
        }

        // When state[3] points at another screen, the switch happens first and events are handled
        // only on the next call.
        if (currentMenu != menus[state[3]]) {

            currentMenu = menus[state[3]];
            if (state[3] == 1) {
                // -7 marks leaving the highscore screen
                if (backPending || state[0] <= 1) {
                    // With only one table there is no list to return to, so back leaves the
                    // screen.
                    menuTargets[1] = -7;
                } else {
                    menuTargets[1] = 0;
                }

                currentMenu.addEntry(highscoreTables[state[2]][0], null, 1);
                String scoreLines = "";

                for (int i = 1; i <= 5; i++) {
                    scoreLines += formatScoreLine(state[2], i);
                    if (i < 5) {
                        scoreLines += "\\n";
                    }
                }
                currentMenu.addItem(0, 1, scoreLines, null, -1);
                currentMenu.moveCursor(GameView.getScreenWidth(), GameView.getBarY());
            }
            currentMenu.reset();
        } else {
            int[] menuEvent;
            menuEvent = currentMenu.getItemBounds(deltatime);
            if (menuEvent != null) {
                // Event kind 0 with code 5 follows menuTargets and may leave with result 1; kind 1
                // in the list picks the table to show.
                if (menuEvent[0] == 0) {
                    if (menuEvent[1] == 5) {
                        state[3] = menuTargets[state[3]];
                        if (state[3] == -7) {
                            menuAction = 1;
                            currentMenu = null;
                            menus = null;
                        }
                    }
                } else if (menuEvent[0] == 1) {
                    if (state[3] == 0) {
                        state[2] = menuEvent[1];
                        state[3] = 1;
                    }
                }
            }
        }
        return menuAction;
    }

    public void paint(Graphics g) {

        if (currentMenu != null) {

            currentMenu.drawMenu(g, 0, 0);
        }
    }

    public void pointerPressed(int x, int y) {
        if (currentMenu != null) {
            currentMenu.setItemSize(x, y);
        }

    }

    public void pointerDragged(int x, int y, int borderSize) {
        if (currentMenu != null) {
            currentMenu.setItemColors(x, y, borderSize);
        }
    }

    public void createMenus() {
        highscoreTables = DChocMIDlet.getInstance().getHighscoreTables();
        menus = new MenuView[2];
        menuTargets = new int[2];

        if (state[0] != 1) {
            menus[0] = DChocMIDlet.getInstance().getNewMenuObject();
            // menus[0] and its target exist only when there is more than one table.
            menuTargets[0] = -7;
            menus[0].setSelection(0, state[0], 0);

            menus[0].addEntry(GameView.getResourceText(46), null, 1);
            for (int i = 0; i < state[0]; i++) {
                menus[0].addItem(i, 0, highscoreTables[i][0], null, i);
            }

            menus[0].setOffset(0, 0);
            menus[0].setOffset(5, 1);
            menus[0].moveCursor(GameView.getScreenWidth(), GameView.getBarY());
        }

        menus[1] = DChocMIDlet.getInstance().getNewMenuObject();
        menus[1].setSelection(1, 1, 0);
        menus[1].setOffset(5, 1);

    }

    public int insertScore(int tableIndex, int[] score, String name) {
        int result;
        result = -1;
        state[2] = 0;
        int rank = 6;
        int[] tempScore = new int[1];
        System.arraycopy(score, 0, tempScore, 0, score.length);

        // entries always go into the first table
        if (tempScore[0] > scores[0][4][0]) {


            // Walks up from the last place, moving each lower score down one row. For example, 50
            // into 100, 80, 60, 40, 20 moves 20 and 40 down, stops below 60, and returns rank 4. A
            // score equal to the fifth is refused; a tie with a higher entry lands just below it.
            for (int i = 4; i >= 0; i--) {
                if (tempScore[0] > scores[0][i][0]) {
                    scores[0][i + 1] = scores[0][i];

                    rank--;

                    if (i == 0) {
                        scores[0][i] = tempScore;
                        break;
                    }

                }
                if (tempScore[0] <= scores[0][i][0]) {
                    scores[0][i + 1] = tempScore;

                    break;
                }
            }


            saveScores();
            result = rank;
        }
        state[4] = result;
        return state[4];
    }

    public String getTitle() {
        return GameView.getResourceText(46);
    }

    private static String formatScoreLine(int table, int position) {
        String outputString = position + ". ";

        // Runs once, because state[1] is 1.
        for (int i = 0; i <= 0; i++) {
            StringBuffer sb = new StringBuffer(outputString);

            // Format each score
            String formattedScore = DChocMIDlet.getInstance().getFormattedScore(table, i, scores[state[2]][position - 1][i]);
            sb.append(formattedScore);

            boolean isSeparatorNeeded = position != 0;

            outputString = sb.append(isSeparatorNeeded ? " " : "").toString();
        }

        return outputString;
    }

    private static void saveScores() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            // Writes state[0] × 5 × state[1] ints in the order that loadScores reads them back;
            // changing either loop changes the saved format.
            for (int i = 0; i < state[0]; i++) {
                for (int j = 0; j < 5; j++) {
                    for (int k = 0; k < state[1]; k++) {
                        output.writeInt(scores[i][j][k]);
                    }
                }
            }

            GameView.storeData(highScorekey, buffer.toByteArray());
            output.close();
            buffer.close();
        } catch (Exception e) {
        }
    }

    private static void loadScores() {
        try {
            byte[] data;
            data = GameView.loadSaveEntry(highScorekey);
            // With no saved record, the scores stay 0. A short record ends in a caught exception,
            // which leaves the values already read in place.
            if (data != null) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(data);
                DataInputStream input = new DataInputStream(buffer);
                for (int i = 0; i < state[0]; i++) {
                    for (int j = 0; j < 5; j++) {
                        for (int k = 0; k < state[1]; k++) {
                            scores[i][j][k] = input.readInt();
                        }
                    }

                }
                input.close();
                buffer.close();
            }

        } catch (Exception e) {
        }
    }

    private static final String highScorekey = "hs";
    private boolean backPending;

    private MenuView currentMenu;
    private MenuView[] menus;
    private int[] menuTargets;
    private static String[][] highscoreTables;
    private static int[][][] scores;
    private static int[] state;
}
