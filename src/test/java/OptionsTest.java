import static org.junit.Assert.*;

import org.junit.Test;

/** J6: sound, vibration and language, saved in record "settings" and read back at the start. */
public class OptionsTest {

    @Test
    public void soundVibrationAndLanguageChangeAndAreRestored() throws Exception {
        DCMonsters midlet = (DCMonsters) Midlet.startToMenu("");
        // "Enable sound?" was answered yes
        assertEquals(3, GameView.getMusicMode());
        Midlet.choose(5);
        Midlet.waitForEntry(4);
        DefaultMenu options = Midlet.menu();
        assertEquals(1, options.getItemState(0));
        // the vibration entry shows because the descriptor sets MVIBRATE
        assertNotNull(options.items[2]);
        assertTrue(GameView.isVibrationOn());

        Midlet.choose(0);
        assertEquals(0, options.getItemState(0));
        assertEquals(0, GameView.getMusicMode());
        Midlet.press(Midlet.FIRE);
        assertEquals(3, GameView.getMusicMode());

        Midlet.choose(2);
        assertFalse(GameView.isVibrationOn());

        // the language menu lists both shipped languages; French switches every text
        String english = Midlet.text(57);
        Midlet.choose(4);
        Midlet.waitForEntry(9);
        assertEquals(2, Midlet.texts().size());
        Midlet.choose(1);
        Midlet.waitForEntry(4);
        assertEquals(1, GameView.getLanguage());
        assertFalse(english.equals(Midlet.text(57)));

        // the record holds the language, then the vibration flag
        DataReader record = GameView.loadFrameByName("settings");
        assertEquals(1, record.readInt());
        assertFalse(record.readBoolean());

        // the next start reads them back
        Midlet.call(() -> {
            GameView.setLanguage(0);
            GameView.setVibration(true);
            return new DemoMenuScreen(midlet, DefaultMenu.titleStyle, DefaultMenu.bodyStyle, DefaultMenu.itemStyle);
        });
        assertEquals(1, GameView.getLanguage());
        assertFalse(GameView.isVibrationOn());
    }
}
