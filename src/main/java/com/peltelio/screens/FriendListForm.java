/*
 * Shows a list screen, built on ItemCanvas, of one of four kinds of people: friends, search
 * results, new people or pending invites. The constructor picks the title from the kind and from
 * whether the list belongs to the user, then calls setup, which chooses the commands. prepareItems
 * adds the request parameters for the kind. createItem and onEmpty add and withdraw commands as
 * rows arrive or fail to. commandAction and the fire key open the selected row on the screen its
 * kind calls for. listType and isMyFriends are fixed once the constructor runs, and every later
 * method reads them.
 */
package com.peltelio.screens;

import com.app.Utils;
import com.peltelio.ui.ItemCanvas;
import com.peltelio.ui.ListItem;
import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class FriendListForm extends ItemCanvas implements CommandListener {
    /**
     * setup replaces this command in each of its branches before adding it, so this first label is
     * never shown.
     */
    private Command viewCommand = new Command("view", Command.SCREEN, 1);
    private Command viewProfileCommand = new Command("view profile", Command.SCREEN, 1);
    private Command notificationCommand = new Command("notification options", Command.SCREEN, 1);
    private Command removeCommand = new Command("remove friend", Command.SCREEN, 1);

    private int pendingIndex = -1;
    /**
     * Holds one of the KIND_* constants; it picks the title, the commands, the request parameters
     * and the screen a row opens.
     */
    private int listType = 0;

    public static final int KIND_FRIENDS = 0;
    public static final int KIND_PEOPLE = 1;
    public static final int KIND_NEW_PEOPLE = 2;
    public static final int KIND_INVITES = 3;

    private String username = "";
    /**
     * True only for KIND_FRIENDS with an empty username. It gates the notification and remove
     * commands and makes rows open the friend's chatter.
     */
    private boolean isMyFriends = false;

    /**
     * An empty username means the user's own friends. Examples for KIND_FRIENDS: username "" gives
     * "my friends"; username "x" with displayName "" gives "friend's friends". The other kinds
     * ignore both names for the title, and a listType outside 0 to 3 leaves title untouched.
     */
    public FriendListForm(FCMIDlet midlet, String action, String aliasID, String username, String displayName, int listType) {
        super(midlet, action, aliasID);
        this.listType = listType;
        this.username = username;

        switch (listType) {
            case KIND_FRIENDS:
                if (this.username.length() == 0) {
                    title = "my friends";
                    isMyFriends = true;
                } else {
                    isMyFriends = false;
                    if (displayName.length() > 0) {
                        title = displayName + "'s friends";
                    } else {
                        title = "friend's friends";
                    }
                }
                break;

            case KIND_PEOPLE:
                title = "people";
                break;

            case KIND_NEW_PEOPLE:
                title = "new people";
                break;

            case KIND_INVITES:
                title = "pending invites";
                break;
        }

        // Runs last because setup reads listType and isMyFriends, which must already be set.
        setup();
    }

    /**
     * Swaps viewCommand for a command whose label suits the kind before adding it, so
     * commandAction and createItem refer to the same instance that was added.
     */
    protected void setup() {
        if (listType == KIND_FRIENDS && isMyFriends) {
            addCommand(notificationCommand);
            addCommand(removeCommand);
            viewCommand = new Command("view chatter", Command.SCREEN, 1);
        } else if (listType == KIND_INVITES) {
            viewCommand = new Command("view invite", Command.SCREEN, 1);
        } else {
            viewCommand = new Command("view profile", Command.SCREEN, 1);
        }

        addCommand(viewCommand);

        super.setup();
    }

    /**
     * Own friends and own invites send chatterID from the settings. Another user's list sends
     * user=username. KIND_PEOPLE sends the criteria that SearchForm.performSearch stored on the
     * midlet. KIND_NEW_PEOPLE adds nothing.
     */
    protected void prepareItems() {
        if (listType == KIND_FRIENDS || listType == KIND_INVITES) {
            if (username.length() != 0) {
                params.addParam("user", this.username);
            } else {
                params.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
            }
        } else {
            if (listType == KIND_PEOPLE) {
                params.addParam("username", midlet.searchUsername);
                params.addParam("sex", midlet.searchSex);
                params.addParam("agemin", midlet.searchAgeMin);
                params.addParam("agemax", midlet.searchAgeMax);
            }
        }
    }

    /**
     * Withdraws all four commands so an empty list offers nothing to act on; createItem adds them
     * back when a row arrives.
     */
    protected void onEmpty() {
        removeCommand(viewCommand);
        removeCommand(viewProfileCommand);
        removeCommand(notificationCommand);
        removeCommand(removeCommand);
    }

    protected ListItem createItem(int index, String label, String key, int width, int height, int fileLength, String altKey) {
        // A row to act on brings back the commands that setup added and an empty load withdrew.
        addCommand(viewCommand);
        if (listType == KIND_FRIENDS && isMyFriends) {
            addCommand(notificationCommand);
            addCommand(removeCommand);
        }
        return new ListItem(index, label, key, width, height, fileLength, altKey);
    }

    /**
     * The superclass handles the command first. The bounds check then covers an empty list or no
     * selection before elementAt is called.
     */
    public void commandAction(Command com, Displayable dis) {
        super.commandAction(com, dis);

        if (selectedIndex < 0 || selectedIndex >= items.size()) {
            return;
        }

        ListItem item = (ListItem)items.elementAt(selectedIndex);

        // Own friends open PhotoList for the chatter, invites open ProfileCanvas with the item's
        // alt key and the flag set, and all other kinds open a plain ProfileCanvas.
        if (com == viewCommand) {
            if (listType == KIND_FRIENDS && isMyFriends) {
                new PhotoList(midlet, null, "chatter", "c", item.getKey(), item.getLabel(), false, PhotoList.TYPE_CHATTER);
            } else if(listType == KIND_INVITES) {
                new ProfileCanvas(midlet, null, false, item.getKey(), "", null, item.getAltKey(), true);
            } else {
                new ProfileCanvas(midlet, null, false, item.getKey(), "", null, null, false);
            }
        } else if (com == viewProfileCommand) {
            new ProfileCanvas(midlet, null, false, item.getKey(), "", null, null, false);
        } else if (com == notificationCommand) {
            new NotificationOptionsForm(midlet, item.getKey(), item.getLabel());
        } else if (com == removeCommand) {
            new RemoveFriendForm(midlet, item.getKey(), item.getLabel(), item.getImage());
        }
    }

    protected void keyPressed(int keyCode) {
        super.keyPressed(keyCode);

        // When Utils.resolveKey returns KEY_FIRE, the selected item opens the same way as with
        // viewCommand. Keep this routing in step with commandAction.
        if (Utils.KEY_FIRE == Utils.resolveKey(keyCode, getKeyName(keyCode), getGameAction(keyCode))) {
            // Same guard as in commandAction: fire on an empty list does nothing.
            if (selectedIndex < 0 || selectedIndex >= items.size()) {
                return;
            }

            ListItem item = (ListItem)items.elementAt(selectedIndex);
            if (listType == KIND_FRIENDS && isMyFriends) {
                new PhotoList(midlet, null, "chatter", "c", item.getKey(), item.getLabel(), false, PhotoList.TYPE_CHATTER);
            } else if(listType == KIND_INVITES) {
                new ProfileCanvas(midlet, null, false, item.getKey(), "", null, item.getAltKey(), true);
            } else {
                new ProfileCanvas(midlet, null, false, item.getKey(), "", null, null, false);
            }
        }
    }

    /**
     * Both hooks do nothing on this screen.
     */
    public void onPageLoaded() {}
    public void onSelectItem(String text) {}


}
