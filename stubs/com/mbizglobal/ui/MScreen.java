/*
 * STAND-IN for the outside library's screens (com.mbizglobal.ui.MScreen). Plain MIDP screens with
 * one way back: the first screen, the unlock code (always refused), the purchase (never made) and
 * the purchase help. Each hands control back with resumeToMIDlet().
 */
package com.mbizglobal.ui;

import com.mbizglobal.MoMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class MScreen implements CommandListener {

    private final MoMIDlet midlet;
    private final Command back = new Command("Back", Command.BACK, 1);
    private final Command ok = new Command("OK", Command.OK, 1);

    public MScreen(MoMIDlet midlet) {
        this.midlet = midlet;
    }

    /** The library's welcome screen, shown once before the game starts. */
    public void showFirstScreen() {
        showForm("Welcome", "Demo version. Buy the full game from the menu.", new Command("Continue", Command.OK, 1));
    }

    /** Buying the game: the stand-in can not sell it. */
    public void start() {
        showForm("Purchase", "The purchase service is not available. The game was not bought.", back);
    }

    /** 7: enter an unlock code; 2: purchase help. */
    public void show(int screen) {
        if (screen == 7) {
            TextBox box = new TextBox("Enter Unlocking Code", "", 16, TextField.ANY);
            box.addCommand(ok);
            box.addCommand(back);
            box.setCommandListener(this);
            Display.getDisplay(midlet).setCurrent(box);
        } else {
            showForm("Purchase Help", "Choose Purchase This Game in the main menu to buy the full game.", back);
        }
    }

    public void commandAction(Command c) {
        if (c == ok && Display.getDisplay(midlet).getCurrent() instanceof TextBox) {
            showForm("Enter Unlocking Code", "The code is not valid.", back);
            return;
        }
        midlet.resumeToMIDlet();
    }

    public void eventAction(int eventType, String control) {
        midlet.resumeToMIDlet();
    }

    public void commandAction(Command c, Displayable d) {
        midlet.commandAction(c);
    }

    private void showForm(String title, String text, Command command) {
        Form form = new Form(title);
        form.append(text);
        form.addCommand(command);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }
}
