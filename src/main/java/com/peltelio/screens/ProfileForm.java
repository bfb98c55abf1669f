/*
 * Serves both registration (editMode false) and editing the user's profile (editMode true).
 * Registration shows a username field and pushes the form at once. Edit mode shows the username as
 * a label, fills the fields from values kept on the midlet, then pushes. Submit validates the
 * fields and sends a profile_edit request, and onShow reads its "registered" reply. After an edit
 * it copies the values back to the midlet; after a registration it marks the account active and
 * installs a new main menu as home. onHide reports a failed request.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ProfileForm extends Form implements CommandListener, ScreenListener {
    private FCMIDlet midlet;
    private boolean editMode = false;

    private Command submitCommand = new Command("submit profile", Command.OK, 1);
    private Command backCommand = new Command("back", Command.BACK, 1);

    /**
     * Parallel arrays: the choice shows sexNames[i], and submitProfile sends sexValues[i].
     */
    private final String[] sexNames = { "female", "male" };
    private final String[] sexValues = { "F", "M" };

    private final String[] privacyNames = { "everyone", "friends only" };
    /**
     * "everyone" is sent as "20" and "friends only" as "10"; loadProfile maps 20 back to index 0
     * and any other value to index 1.
     */
    private final String[] privacyValues = { "20", "10" };

    /**
     * Caps the length of the about-me text field.
     */
    private final int maxAboutLength = 100;

    private StringItem usernameLabel = new StringItem("username: ", "");
    private TextField usernameField = new TextField("select a username", "", 32, TextField.ANY);
    private TextField passwordField = new TextField("select a password", "", 32, TextField.ANY);
    private ChoiceGroup sexChoice = new ChoiceGroup("sex", ChoiceGroup.EXCLUSIVE, sexNames, null);
    private DateField birthDateField = new DateField("birthdate", DateField.DATE);
    private ChoiceGroup privacyChoice = new ChoiceGroup("chatter can be viewed by", ChoiceGroup.EXCLUSIVE, privacyNames, null);
    private ChoiceGroup messagesChoice = new ChoiceGroup("receive messages from", ChoiceGroup.EXCLUSIVE, privacyNames, null);
    private TextField aboutField = new TextField("about me", null, maxAboutLength, TextField.ANY);

    private HttpLoader request = null;

    /**
     * Minimum length checked by isValidUsername; the alert text in showInvalidField states the
     * same 4.
     */
    private static final int DEFAULT_LIMIT = 4;

    /**
     * Used for the default date and by loadProfile; submitProfile and onShow use local calendars
     * instead.
     */
    private Calendar calendar = Calendar.getInstance();

    private ProgressScreen progress;

    public ProfileForm(FCMIDlet midlet, boolean editMode) {
        super("my profile");

        this.editMode = editMode;
        this.midlet = midlet;

        // New registrations start at 1 January 1980; edit mode overwrites the date in loadProfile.
        calendar.set(Calendar.YEAR, 1980);
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        Date date = calendar.getTime();
        birthDateField.setDate(date);

        addCommand(submitCommand);
        addCommand(backCommand);
        setCommandListener(this);

        if (!editMode) {
            append(usernameField);
        } else {
            usernameLabel.setText(this.midlet.username);
            append(usernameLabel);
        }

        append(passwordField);
        append(sexChoice);
        append(birthDateField);
        append(privacyChoice);
        append(messagesChoice);
        append(aboutField);

        // Edit mode pushes inside loadProfile, after the fields are filled.
        if (this.editMode) {
            loadProfile();
        } else {
            this.midlet.getScreenManager().pushScreen(this, true);
        }
    }

    /**
     * Registration checks the username, then the password, and edit mode checks only the password.
     * Both use isValidUsername, and the first field that fails gets the alert.
     */
    public void commandAction(Command com, Displayable dis) {
        if (com == backCommand) {
            midlet.getScreenManager().popScreen(true);
        } else if (com == submitCommand) {
            if (!editMode) {
                if (isValidUsername(usernameField.getString())) {
                    if (isValidUsername(passwordField.getString())) {
                        submitProfile();
                    } else {
                        showInvalidField("password");
                    }
                } else {
                    showInvalidField("username");
                }
            } else {
                if (isValidUsername(passwordField.getString())) {
                    submitProfile();
                } else {
                    showInvalidField("password");
                }
            }
        }
    }

    /**
     * Splits the chosen date into the parameters bm, bd and by. Example: 5 March 1990 has MONTH 2,
     * so bm "3", bd "5", by "1990". screenName is sent only on registration.
     */
    private void submitProfile() {
        Date date = birthDateField.getDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int month = calendar.get(Calendar.MONTH) + 1; // 0-based
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);

        QueryBuilder query = new QueryBuilder();
        query.addParam("action", "profile_edit");
        if (!editMode) {
            query.addParam("screenName", usernameField.getString());
        }
        query.addParam("chatterID", midlet.getChatterId());
        query.addParam("password", passwordField.getString());
        query.addParam("sex", sexValues[sexChoice.getSelectedIndex()]);
        query.addParam("bm", Integer.toString(month));
        query.addParam("bd", Integer.toString(day));
        query.addParam("by", Integer.toString(year));
        query.addParam("privacy", privacyValues[privacyChoice.getSelectedIndex()]);
        query.addParam("messages", privacyValues[messagesChoice.getSelectedIndex()]);
        query.addParam("about", aboutField.getString());

        progress = new ProgressScreen(midlet, "submitting", "please wait...");
        // Replies go to onShow, and failures to onHide.
        request = new HttpLoader((String)midlet.getSetting("url-base"), query, this, progress, 1, 2, true);
    }

    /**
     * Any sex value other than "M" selects female. Privacy values of exactly 20 select "everyone",
     * and any other value selects "friends only".
     */
    private void loadProfile() {
        // Saved values come from the midlet fields written in ProfileCanvas.onShow, or in onShow
        // here after a save.
        passwordField.setString(midlet.password);
        aboutField.setString(midlet.about);

        if (midlet.sex.equals("M")) {
            sexChoice.setSelectedIndex(1, true);
        } else {
            sexChoice.setSelectedIndex(0, true);
        }

        if (midlet.privacy == 20) {
            privacyChoice.setSelectedIndex(0, true);
        } else {
            privacyChoice.setSelectedIndex(1, true);
        }

        if (midlet.messagePrivacy == 20) {
            messagesChoice.setSelectedIndex(0, true);
        } else {
            messagesChoice.setSelectedIndex(1, true);
        }

        // birthMonth already holds the 0-based month stored in onShow, so it is set without
        // adjustment.
        calendar.set(Calendar.YEAR, midlet.birthYear);
        calendar.set(Calendar.MONTH, midlet.birthMonth);
        calendar.set(Calendar.DAY_OF_MONTH, midlet.birthDay);

        Date date = calendar.getTime();

        birthDateField.setDate(date);

        // Pushed only after every field holds the saved value.
        midlet.getScreenManager().pushScreen(this, true);
    }

    /**
     * Pops the progress screen first. A "registered" value that is missing or non-numeric parses
     * as 0, and any value other than 1 shows the username-taken alert, in edit mode as well.
     */
    public void onShow() {
        midlet.getScreenManager().popScreen(false);

        if (request.hasParam("registered")) {
            int registered = Utils.parseIntOr(request.getParam("registered"), 0);
            if (registered == 1) {
                if (editMode) {
                    // keep the saved values
                    Date date = birthDateField.getDate();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);

                    // These writes let the next loadProfile show what was just saved. birthMonth
                    // stays 0-based to match how loadProfile sets it.
                    midlet.password = passwordField.getString();
                    midlet.about = aboutField.getString();
                    midlet.sex = sexValues[sexChoice.getSelectedIndex()];
                    // Turns the sent string back into a number: "20" becomes 20, so loadProfile
                    // selects "everyone" again.
                    midlet.privacy = Utils.parseIntOr(privacyValues[privacyChoice.getSelectedIndex()], 0);
                    midlet.messagePrivacy = Utils.parseIntOr(privacyValues[messagesChoice.getSelectedIndex()], 0);

                    midlet.birthYear = calendar.get(Calendar.YEAR);
                    midlet.birthMonth = calendar.get(Calendar.MONTH);
                    midlet.birthDay = calendar.get(Calendar.DAY_OF_MONTH);

                    // Returns to the screen that opened the editor.
                    midlet.getScreenManager().popScreen(true);
                } else {
                    // go to the main menu
                    midlet.status = FCMIDlet.STATUS_ACTIVE;

                    // status is no longer 10, so the new main menu opens every entry normally.
                    midlet.getScreenManager().popScreen(false);
                    // The MainMenuForm constructor pushes itself onto the screen manager before
                    // setHomeScreen receives it.
                    midlet.getScreenManager().setHomeScreen(new MainMenuForm(midlet));
                }
            } else {
                showUsernameTakenAlert();
            }
        }
    }

    /**
     * Drops every screen above this form, including the progress screen, then shows the loader's
     * error text.
     */
    public void onHide() {
        midlet.getScreenManager().popUntil(this, false);
        midlet.showMessage("HTTP request failed", request.getError(), false);
    }

    /**
     * Requires at least DEFAULT_LIMIT characters, each a digit, an underscore or an ASCII letter.
     * Examples: "ab_1" passes, "abc" fails on length, "ab-cd" fails on '-'.
     */
    private boolean isValidUsername(String value) {
        String charset = "0123456789_";
        String alphas = "abcdefghijklmnopqrstuvwxyz";

        int length = value.length();
        if (length < DEFAULT_LIMIT) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            // indexOf gives -1 when a character is absent, so a character fails only if none of
            // the three sets contains it.
            if ((charset.indexOf(value.charAt(i)) <= -1) &&
                (alphas.indexOf(value.charAt(i)) <= -1) &&
                (alphas.toUpperCase().indexOf(value.charAt(i)) <= -1)) {
                return false;
            }
        }

        return true;
    }

    /**
     * The alert shows over this form and closes after 4000 ms.
     */
    private void showInvalidField(String fieldName) {
        Alert alert = new Alert("invalid " + fieldName);
        alert.setString("the " + fieldName + " must contain a minimum of 4 letters, numbers, or the underscore character.");
        alert.setTimeout(4000);
        midlet.getScreenManager().showAlert(alert, this);
    }

    /**
     * Shown when a reply carries a "registered" value other than 1.
     */
    private void showUsernameTakenAlert() {
        Alert alert = new Alert("username taken");
        alert.setString("the username you have chosen is already taken.");
        alert.setTimeout(4000);
        midlet.getScreenManager().showAlert(alert, this);
    }
}
