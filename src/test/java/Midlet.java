import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Test helper: runs the MIDlet headless in MicroEmulator inside the test JVM (one JVM per test
 * class, see the pom), hands back from the library stand-in's first screen and drives the game
 * through GameView's key and pointer methods.
 */
public final class Midlet {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts the MIDlet with the shipped descriptor plus the given "key: value" lines. */
    static DChocMIDlet start(String extraProperties) throws Exception {
        File jad = File.createTempFile("dcmonsters", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(java.nio.file.Files.readAllBytes(new File("DCMonsters.jad").toPath()), "UTF-8"));
        out.write(extraProperties);
        out.close();
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.locale", "en");
        final String[] args = {"--resizableDevice", "240", "400", "--rms", "memory", "--propertiesjad", jad.getPath(), "--appclassloader", "system", "DCMonsters"};
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return DChocMIDlet.getInstance() != null && DChocMIDlet.isEnterlib;
            }
        });
        return DChocMIDlet.getInstance();
    }

    /** Leaves the stand-in's current screen the way its one command does, on the event thread. */
    static void leaveLibraryScreen() throws Exception {
        command(new Command("Continue", Command.OK, 1));
    }

    /** A command of the stand-in's screens, delivered on the event thread like the emulator's. */
    static void command(final Command c) throws Exception {
        call(() -> { DChocMIDlet.mscreen.commandAction(c); return null; });
    }

    /**
     * Starts the MIDlet, leaves the first screen, answers the sound question (entry 7) with its
     * first answer and waits for the main menu (entry 0).
     */
    static DChocMIDlet startToMenu(String extraProperties) throws Exception {
        DChocMIDlet midlet = start(extraProperties);
        leaveLibraryScreen();
        waitForEntry(7);
        press(FIRE);
        waitForEntry(0);
        return midlet;
    }

    /** The texts of the current menu's entries, hidden ones left out. */
    static java.util.Vector texts() {
        java.util.Vector texts = new java.util.Vector();
        DefaultMenu menu = menu();
        for (int row = 0; row < menu.items.length; row++) {
            if (menu.items[row] != null) {
                texts.addElement(menu.items[row][0]);
            }
        }
        return texts;
    }

    static GameView canvas() {
        return (GameView) Display.getDisplay(DChocMIDlet.getInstance()).getCurrent();
    }

    /** Presses and releases a key on the event thread, as the emulator delivers it. */
    static void press(final int keyCode) throws Exception {
        final GameView view = canvas();
        call(() -> { view.keyPressed(keyCode); return null; });
        frames(3);
        call(() -> { view.keyReleased(keyCode); return null; });
        frames(3);
    }

    /** Chooses a row of the current menu with fire. */
    static void choose(final int row) throws Exception {
        call(() -> { menu().setSelection(row); return null; });
        press(FIRE);
    }

    static void tap(final int x, final int y) throws Exception {
        final GameView view = canvas();
        call(() -> { view.pointerPressed(x, y); return null; });
        frames(2);
        call(() -> { view.pointerReleased(x, y); return null; });
        frames(3);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(50L * n);
    }

    /** The flow's current entry (item, group or pair index of resource 65536). */
    static int entry() {
        return ((Integer) get(flow(), "currentIndex")).intValue();
    }

    static LevelController flow() {
        return (LevelController) get(DChocMIDlet.getInstance(), "currentFlow");
    }

    static DefaultMenu menu() {
        return (DefaultMenu) get(flow(), "currentMenu");
    }

    static void waitForEntry(final int entry) throws InterruptedException {
        waitFor("entry " + entry, new Condition() {
            public boolean holds() {
                return flow() != null && entry() == entry && ((Integer) get(flow(), "mode")).intValue() == 0
                        && ((Integer) get(flow(), "targetIndex")).intValue() == -1;
            }
        });
    }

    interface Action {
        Object run() throws Exception;
    }

    /**
     * Runs game code on the event thread between two frames, as the game's own calls run: GameView
     * keeps one bundle loaded at a time, so texts must not be read beside a running frame.
     */
    static Object call(final Action action) throws Exception {
        final Object[] result = new Object[2];
        Display.getDisplay(DChocMIDlet.getInstance()).callSerially(new Runnable() {
            public void run() {
                synchronized (result) {
                    try {
                        result[0] = action.run();
                    } catch (Throwable t) {
                        result[1] = t;
                    }
                    result[1] = result[1] == null ? Boolean.TRUE : result[1];
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            long end = System.currentTimeMillis() + 20000;
            while (result[1] == null && System.currentTimeMillis() < end) {
                result.wait(100);
            }
        }
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        if (result[1] instanceof Error) {
            throw (Error) result[1];
        }
        return result[0];
    }

    static String text(final int id) throws Exception {
        return (String) call(() -> GameView.getResourceText(id));
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field, private or not, of an object or (with a Class) a static one. */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object owner, String name) throws NoSuchFieldException {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }
}
