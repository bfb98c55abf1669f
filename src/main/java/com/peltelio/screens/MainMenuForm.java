/*
 * Builds the home menu as an implicit list and pushes itself onto the screen manager. Choosing an
 * entry creates that feature's screen. While the account is new, every entry but browse leads to
 * the activate-account message form instead. Exit asks the midlet to quit.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class MainMenuForm extends List implements CommandListener {
    private FCMIDlet midlet;
    private Command exitCommand = new Command("exit", Command.EXIT, 1);

    /**
     * Slots 1 and 2 are empty here and are filled in the constructor before anything is appended.
     * Each index constant below equals its slot position.
     */
    private final String[] menuItems = {
        "browse & explore", "", "", "my friends", "my chatter", "add photos", "my profile", "settings"
    };

    private final int browseIndex = 0;
    private final int inboxIndex = 1;
    private final int invitesIndex = 2;
    private final int friendsIndex = 3;
    private final int chatterIndex = 4;
    private final int photosIndex = 5;
    private final int profileIndex = 6;
    private final int settingsIndex = 7;

    public MainMenuForm(FCMIDlet midlet) {
        super("peltelio", List.IMPLICIT);

        this.midlet = midlet;

        addCommand(exitCommand);
        setCommandListener(this);

        String inboxName = "inbox";
        String inviteName = "invites";

        if (midlet.messageCount > 0) {
            inboxName = "inbox";
        }

        if (midlet.inviteCount > 0) {
            inviteName = "invites";
        }

        // Written into the array before the loop, so the list shows all eight entries in array
        // order.
        menuItems[inboxIndex] = inboxName;
        menuItems[invitesIndex] = inviteName;

        // Append order sets the list indexes that commandAction compares with the constants.
        for (int i = 0; i < menuItems.length; i++) {
            append(menuItems[i], null);
        }

        this.midlet.getScreenManager().pushScreen(this, true);
    }

    public void commandAction(Command com, Displayable dis) {
        if (com == exitCommand) {
            midlet.exitApp();
        } else if (com == List.SELECT_COMMAND) {
            int index = getSelectedIndex();

            // While midlet.status is 10, every entry except browse opens the "activate account"
            // message form instead of its own screen.
            if (midlet.status == FCMIDlet.STATUS_NEW_ACCOUNT && index != browseIndex) {
                new MessageForm(midlet, this, midlet.getChatterId(), MessageForm.MODE_INTRO, "activate account", "", null);
            } else {
                switch (index) {
                case browseIndex:
                    new MainMenu(midlet, "browse and explore");
                    break;

                case inboxIndex:
                    new InboxList(midlet);
                    break;

                case invitesIndex:
                    new InvitesMenu(midlet);
                    break;

                case friendsIndex:
                    // An empty username makes FriendListForm treat this as the user's own friends,
                    // with the notification and remove commands.
                    new FriendListForm(midlet, "friends", "f", "", "", FriendListForm.KIND_FRIENDS);
                    break;

                case chatterIndex:
                    new PhotoList(midlet, null, "chatter", "c", "", "", true, PhotoList.TYPE_CHATTER);
                    break;

                case photosIndex:
                    // Add photos opens MessageForm in help mode rather than a dedicated screen.
                    new MessageForm(midlet, this, midlet.getChatterId(), MessageForm.MODE_HELP, "add photos", "", null);
                    break;

                case profileIndex:
                    // Opens the user's own profile, the true argument, with no user key.
                    new ProfileCanvas(midlet, null, true, "", "", null, null, false);
                    break;

                case settingsIndex:
                    new SettingsForm(midlet);
                    break;
                }
            }
        }
    }
}
