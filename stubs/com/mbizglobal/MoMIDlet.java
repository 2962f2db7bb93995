/*
 * STAND-IN for the outside billing and unlock library (com.mbizglobal), which no registry serves.
 * It is not the real library: it only lets the game's code run. getGameMode() answers "not bought"
 * (anything but 1) always; nothing in the program changes that.
 */
package com.mbizglobal;

import javax.microedition.lcdui.Command;
import javax.microedition.midlet.MIDlet;

public abstract class MoMIDlet extends MIDlet {

    /** 1 would be the full game; the stand-in never sells it. */
    private int gameMode = 0;

    public int getGameMode() {
        return gameMode;
    }

    /** Called by the library when its screen is done. */
    public abstract void resumeToMIDlet();

    /** Commands of the library's screens come back through the MIDlet. */
    public abstract void commandAction(Command c);

    public abstract void eventAction(int eventType, String control);
}
