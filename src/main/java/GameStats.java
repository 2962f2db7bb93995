/**
 * The hit statistics of a game: GameScreen counts the throws that hit one, two, three or more
 * monsters (singleHits, doubleHits, tripleHits, multiHits). They are cleared when the game is left.
 */
public final class GameStats {

    public static void flush() {
        GameScreen.singleHits = 0;
        GameScreen.doubleHits = 0;
        GameScreen.tripleHits = 0;
        GameScreen.multiHits = 0;
    }
}
