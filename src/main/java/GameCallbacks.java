/**
 * What the menu screen asks of the game MIDlet.
 */
public interface GameCallbacks {

    /** Switches every text to the given language and reloads the soft-key labels. */
    void setLanguage(int languageIndex);
}
