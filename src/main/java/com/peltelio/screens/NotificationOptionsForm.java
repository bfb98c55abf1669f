/*
 * Loads one friend's SMS notification setting from the server, shows it as a yes/no choice, and
 * saves the choice when done is pressed. state tells onShow whether a reply belongs to the load or
 * to the save. Each request puts a ProgressScreen on the stack, and onShow pops it. The form is
 * pushed only after the load reply arrives. onHide pops the top screen and reports an error code
 * when a request fails.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class NotificationOptionsForm extends Form implements CommandListener, ScreenListener {
    private FCMIDlet midlet;

    private String displayName;
    private String userId;

    private Command cancelCommand = new Command("cancel", Command.BACK, 1);
    private Command doneCommand = new Command("done", Command.OK, 1);

    /**
     * Stays -1 until loadSettings sets STATE_LOADING.
     */
    private int state = -1;
    private final int STATE_LOADING = 0;
    private final int STATE_SAVING = 1;

    private ChoiceGroup smsChoice = null;

    private HttpLoader request = null;

    public NotificationOptionsForm(FCMIDlet midlet, String userId, String displayName) {
        super("notification options");

        this.midlet = midlet;
        this.userId = userId;
        this.displayName = displayName;

        // Entries are appended as "yes" at index 0 and "no" at index 1; onShow and commandAction
        // rely on this order.
        smsChoice = new ChoiceGroup("send me an SMS when " + this.displayName + " adds a new photo", ChoiceGroup.EXCLUSIVE);

        addCommand(cancelCommand);
        addCommand(doneCommand);

        setCommandListener(this);

        append(smsChoice);

        smsChoice.append("yes", null);
        smsChoice.append("no", null);

        // The form is not pushed here; onShow pushes it once the current value is known.
        loadSettings();
    }

    private void loadSettings() {
        QueryBuilder query = new QueryBuilder();
        query.addAliasedParam("action", "getfriendsettings", "gfs");
        query.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
        query.addParam("user", userId);

        // Set before the loader is created so the reply is handled as the load.
        state = STATE_LOADING;
        new ProgressScreen(midlet, "notification options...", "please wait...");
        // The progress screen is not kept; onShow removes it with popScreen(false).
        request = new HttpLoader((String)midlet.getSetting("url-base"), query, this, null, true);
    }

    public void onHide() {
        midlet.getScreenManager().popScreen(false);
        midlet.showErrorCode(3);
    }

    /**
     * Dispatches on state. A load reply without sendSMS leaves the screens as they are.
     */
    public void onShow() {
        if (state == STATE_LOADING) {
            if (request.hasParam("sendSMS")) {
                // A missing or non-numeric value parses as 0 and selects "no"; any other number,
                // such as 2, selects "yes".
                int sms = Utils.parseIntOr(request.getParam("sendSMS"), 0);
                if (sms == 0) {
                    smsChoice.setSelectedIndex(0, false);
                    smsChoice.setSelectedIndex(1, true);
                } else {
                    smsChoice.setSelectedIndex(1, false);
                    smsChoice.setSelectedIndex(0, true);
                }

                midlet.getScreenManager().popScreen(false); // remove the progress

                // Pushed only now, so the user first sees the form already showing the stored
                // value.
                midlet.getScreenManager().pushScreen(this, true);
            }
        } else if (state == STATE_SAVING) {
            // Only changed equal to "1" pops this form as well; any other value shows the server's
            // error text on a new progress screen.
            midlet.getScreenManager().popScreen(false); // remove the progress

            if (request.hasParam("changed")) {
                if (request.getParam("changed").equals("1")) {
                    midlet.getScreenManager().popScreen(true);
                } else {
                    new ProgressScreen(midlet, "notification options change failed.", request.getParam("error"));
                }
            }
        }
    }

    public void commandAction(Command com, Displayable dis) {
        if (com == doneCommand) {
            // Index 0 ("yes") is sent as "1", and anything else as "0".
            String sendSMS = smsChoice.getSelectedIndex() == 0 ? "1" : "0";

            QueryBuilder query = new QueryBuilder();
            query.addAliasedParam("action", "changefriendsettings", "cfs");
            query.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
            query.addParam("user", userId);
            query.addParam("sendSMS", sendSMS);

            // Set before the loader so onShow takes the save branch.
            state = STATE_SAVING;
            new ProgressScreen(midlet, "changing options...", "please wait...");
            request = new HttpLoader((String)midlet.getSetting("url-base"), query, null, this, true);
        } else if (com == cancelCommand) {
            midlet.getScreenManager().popScreen(true);
        }
    }
}
