/*
 * Asks the user to confirm removing a friend, then sends the removal. When the caller passes a
 * name, the confirmation shows at once. Otherwise a lookup request fetches the name and a
 * thumbnail URL, a second request may fetch the image, and then the confirmation shows. onShow
 * dispatches on state, and the lookup and fetch steps share one progress screen. A confirmed
 * removal sets midlet.dirty and pops back.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class RemoveFriendForm extends Form implements CommandListener, ScreenListener {
    private FCMIDlet midlet;
    private FriendListForm listScreen;
    private Command cancelCommand = new Command("cancel", Command.BACK, 1);
    private Command yesCommand = new Command("yes", Command.OK, 1);

    /**
     * Stays -1 when the confirmation shows without a lookup, until yes sets STATE_REMOVING.
     */
    private int state = -1;
    private final int STATE_LOOKUP = 0;
    private final int STATE_FETCHING = 1;
    private final int STATE_REMOVING = 2;

    private ImageItem imageItem = null;
    private String username;
    private String friendName;
    /**
     * May be null from the caller; showConfirmation then shows the name as text.
     */
    private Image friendImage;
    private HttpLoader request = null;
    private ProgressScreen progress = null;

    /**
     * username is the key the server uses for the friend; FriendListForm passes the row's key.
     */
    public RemoveFriendForm(FCMIDlet midlet, String username, String friendName, Image friendImage) {
        super("remove friend");

        this.midlet = midlet;
        this.username = username;
        this.friendName = friendName;
        this.friendImage = friendImage;

        addCommand(cancelCommand);
        addCommand(yesCommand);

        setCommandListener(this);

        requestThumbnail();
    }

    /**
     * A non-empty name skips the network and uses the image from the caller. The thumbnail size
     * follows the canvas: for a 240x320 canvas it asks for 230 by 150.
     */
    private void requestThumbnail() {
        if (friendName.length() > 0) {
            showConfirmation();
        } else {
            QueryBuilder query = new QueryBuilder();
            query.addAliasedParam("action", "thumbfriend", "tf");
            query.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
            query.addParam("user", username);
            query.addParam("image_type", (String)midlet.getSetting("image-type"));
            query.addParam("image_width", String.valueOf(midlet.getCanvasWidth() - 10));
            query.addParam("image_height", String.valueOf((midlet.getCanvasHeight() / 2) - 10));

            // Set before the loader is created so the reply is handled by the STATE_LOOKUP branch of
            // onShow.
            state = STATE_LOOKUP;
            progress = new ProgressScreen(midlet, "remove friend...", "please wait...");
            // progress is kept in a field so the image fetch in onShow can reuse the same screen.
            request = new HttpLoader((String)midlet.getSetting("url-base"), query, this, progress, 1, 2, true);
        }
    }

    /**
     * Pops the top screen and reports a fixed error code when a request fails.
     */
    public void onHide() {
        midlet.getScreenManager().popScreen(false);
        midlet.showErrorCode(3);
    }

    public void onShow() {
        if (state == STATE_LOOKUP) {
            // Only a reply carrying image_url moves the flow on; otherwise the progress goes and
            // the screen before it shows again.
            if (request.hasParam("image_url")) {
                // The name from the reply replaces the empty name passed in.
                friendName = request.getParam("user_name");
                if (request.getParam("image_url").length() > 0) {
                    // fetch the friends thumbnail
                    state = STATE_FETCHING;
                    // Fetches the image URL itself with no query, reusing the progress screen.
                    request = new HttpLoader(request.getParam("image_url"), null, this, progress, 2, 2, false);
                } else {
                    // no thumbnail found; show the confirmation screen
                    state = STATE_FETCHING;
                    // Enters the fetching branch directly, so the progress is popped and the
                    // confirmation shown without a new request.
                    onShow();
                }
            } else {
                midlet.getScreenManager().popScreen(true);
                midlet.showErrorCode(3);
            }
        } else if (state == STATE_FETCHING) {
            // The progress screen must go before showConfirmation pushes this form.
            midlet.getScreenManager().popScreen(false); // remove progress

            // With no data, friendImage keeps its earlier value and the name is shown as text.
            if (request.getData() != null) {
                friendImage = Utils.loadImage(request.getData(), 0, request.getData().length);
            }

            showConfirmation();
        } else if (state == STATE_REMOVING) {
            // Only removed equal to "1" sets the dirty flag and returns to the screen before; any
            // other value shows the server's error text on a new progress screen.
            midlet.getScreenManager().popScreen(false);

            if (request.hasParam("removed")) {
                if (request.getParam("removed").equals("1")) {
                    // signal the list to refresh
                    midlet.dirty = true;
                    midlet.getScreenManager().popScreen(true);
                } else {
                    new ProgressScreen(midlet, "friend removing failed.", request.getParam("error"));
                }
            }
        }
    }

    /**
     * Shows the image captioned with the name, or the name as plain text lines, then the question,
     * then pushes this form.
     */
    private void showConfirmation() {
        if (friendImage != null) {
            imageItem = new ImageItem(friendName, friendImage, ImageItem.LAYOUT_CENTER, friendName);
            append(imageItem);
        } else {
            append("friend name:");
            append(" ");
            append(friendName);
        }

        append(" ");
        append("are you sure you want to remove this friend?");

        midlet.getScreenManager().pushScreen(this, true);
    }

    public void commandAction(Command com, Displayable dis) {
        if (com == yesCommand) {
            QueryBuilder query = new QueryBuilder();
            query.addAliasedParam("action", "removefriend", "rf");
            query.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
            query.addParam("user", username);

            // Set before the loader so the reply takes the removal branch of onShow.
            state = STATE_REMOVING;
            new ProgressScreen(midlet, "removing friend...", "please wait...");
            request = new HttpLoader((String)midlet.getSetting("url-base"), query, this, true);
        } else if (com == cancelCommand) {
            midlet.getScreenManager().popScreen(true);
        }
    }
}
