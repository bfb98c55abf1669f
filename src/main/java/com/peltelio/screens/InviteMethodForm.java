/*
 * Offers three ways to send an invite in an implicit list and pushes itself onto the screen
 * manager when built. Picking an entry opens InviteFriendForm for email, or InviteForm in phone or
 * email mode. Back pops this screen, and main menu returns to the home screen.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class InviteMethodForm extends List implements CommandListener {
    private FCMIDlet midlet = null;

    private Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
    private Command backCommand = new Command("back", Command.BACK, 1);

    /**
     * Each constant equals the position at which its entry is appended in the constructor.
     */
    private final int emailIndex = 0;
    private final int phoneIndex = 1;
    private final int mobileEmailIndex = 2;

    public InviteMethodForm(FCMIDlet midlet) {
        super("send invite", List.IMPLICIT);

        this.midlet = midlet;

        addCommand(backCommand);
        addCommand(mainMenuCommand);
        setCommandListener(this);

        append("via email", null);
        append("via mobile phone", null);
        append("via mobile email", null);

        // Pushed last, once the entries and the listener are in place.
        this.midlet.getScreenManager().pushScreen(this, true);
    }

    /**
     * With List.IMPLICIT, choosing an entry arrives here as List.SELECT_COMMAND.
     */
    public void commandAction(Command cmd, Displayable d) {
        if (cmd == backCommand) {
            midlet.getScreenManager().popScreen(true);
        } else if (cmd == mainMenuCommand) {
            midlet.getScreenManager().resetToHome();
        } else if (cmd == List.SELECT_COMMAND) {
            // The index constants follow the append order above; reordering the entries means
            // changing both.
            switch (getSelectedIndex()) {
            case emailIndex:
                new InviteFriendForm(midlet);
                break;

            case phoneIndex:
                new InviteForm(midlet, InviteForm.phoneMode);
                break;

            case mobileEmailIndex:
                new InviteForm(midlet, InviteForm.emailMode);
                break;
            }
        }
    }
}
