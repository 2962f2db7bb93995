/**
 * The hit statistics of a game: GameScreen counts the throws that hit one, two, three or more
 * monsters (level, lines, bonus, combo). They are cleared when the game is left.
 */
public final class GameStats {

    public static void flush() {
        GameScreen.level = 0;
        GameScreen.lines = 0;
        GameScreen.bonus = 0;
        GameScreen.combo = 0;
    }
}
