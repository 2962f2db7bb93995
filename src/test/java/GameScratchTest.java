import org.junit.Test;

public class GameScratchTest {
    static String info() throws Exception {
        return (String) Midlet.call(() -> "flow=" + Midlet.entry() + " lc2=" + LevelController2.previousState + " gc=" + GameController.state
            + " stage=" + LevelController2.stageIndex + " t=" + LevelController2.timeLeft + " lives=" + LevelController2.lives
            + " mon=" + SpriteManager.count + " score=" + GameScreen.cursorRow + " w/l=" + LevelController2.currentWorld + "/" + LevelController2.currentLevel
            + " unl=" + LevelController2.unlockedWorld + "/" + LevelController2.unlockedLevel + " menu=" + menuText()
            + " lib=" + DChocMIDlet.isEnterlib + " camX=" + (GameController.cameraX >> 10) + " px=" + (Level.playerX>>10) + "+" + (Level.playerDepth>>10) + " objs=" + Midlet.get(ObjectPool.class, "count"));
    }

    static String menuText() { if (GameScreen.menu == null) return "-"; String r = ""; for (int i = 0; i < GameScreen.menu.items.length; i++) if (GameScreen.menu.items[i] != null) r += GameScreen.menu.items[i][0] + "|"; return r; }
    @Test
    public void explore() throws Exception {
        Midlet.startToMenu("");
        Midlet.call(() -> { Midlet.menu().setSelection(2); return null; });
        Midlet.press(Midlet.FIRE);
        Midlet.waitForEntry(2);
        Midlet.call(() -> { Midlet.menu().setSelection(1); return null; });
        Midlet.press(Midlet.FIRE);
        String last = "";
        long t0 = System.currentTimeMillis();
        boolean shortened = false;
        for (int i = 0; i < 600; i++) {
            String s = info();
            String k = s.replaceAll(" t=\\d+", "").replaceAll(" camX=-?\\d+", "");
            if (!k.equals(last)) { System.out.println((System.currentTimeMillis() - t0) + " " + s); last = k; }
            if (i % 10 == 0) System.out.println("   " + s);
            Thread.sleep(100);
        }
    }
}
