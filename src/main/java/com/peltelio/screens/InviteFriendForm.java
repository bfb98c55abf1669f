/*
 * Collects a first name, an e-mail address and a short message, and on send posts them with the
 * stored chatter ID as an invitefriendemail request. The constructor appends the three fields and
 * pushes the form. onShow removes the progress screen and checks the reply's invited value: "1"
 * closes this form, and anything else shows the server's error text in a new ProgressScreen.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Form for inviting a new friend by e-mail, together with a personal
 * message.
 */
public class InviteFriendForm extends Form
    implements CommandListener, ScreenListener
{
    private FCMIDlet midlet;

    private Command cancelCommand = new Command("cancel", Command.BACK, 1);
    private Command sendCommand = new Command("send", Command.OK, 1);

    /**
     * The maximum sizes limit input to 32, 255 and 160 characters for name, e-mail and message.
     */
    private TextField firstNameField = new TextField(
        "first name: ", "", 32, TextField.ANY);
    private TextField emailField = new TextField(
        "email: ", "", 255, TextField.ANY);
    private TextField messageField = new TextField(
        "message: ", "", 160, TextField.ANY);

    private HttpLoader request = null;

    public InviteFriendForm(FCMIDlet midlet)
    {
        super("invite new friend");
        this.midlet = midlet;

        addCommand(cancelCommand);
        addCommand(sendCommand);
        setCommandListener(this);

        append(firstNameField);
        append(emailField);
        append(messageField);
        this.midlet.getScreenManager().pushScreen(this, true);
    }

    public void onHide()
    {
        midlet.getScreenManager().popScreen(false);
        midlet.showErrorCode(3);
    }

    /**
     * request is assigned only by the send command, so this relies on being called after a send
     * has started.
     */
    public void onShow()
    {
        midlet.getScreenManager().popScreen(false);

        // If the reply has no invited value, only the top screen is popped and this form stays
        // open.
        if (request.hasParam("invited"))
        {
            if (request.getParam("invited").equals("1"))
            {
                // done with this screen
                midlet.getScreenManager().popScreen(true);
            }
            else
            {
                new ProgressScreen(midlet,
                    "friend invitation failed.", request.getParam("error"));
            }
        }
    }

    public void commandAction(Command command, Displayable screen)
    {
        if (command == sendCommand)
        {
            QueryBuilder query = new QueryBuilder();
            query.addAliasedParam("action", "invitefriendemail", "ife");
            query.addParam("chatterID", (String) midlet.getSetting("chatter-id"));
            query.addParam("first_name", firstNameField.getString());
            query.addParam("friend_email", emailField.getString());
            // All three fields go as query parameters, and the loader is given a null body, unlike
            // ComposeForm, which sends its text as the body.
            query.addParam("message", messageField.getString());
            new ProgressScreen(midlet,
                "inviting friend...", "please wait...");
            request = new HttpLoader(
                (String) midlet.getSetting("url-base"), query, null, this, true);
        }
        else if (command == cancelCommand)
        {
            midlet.getScreenManager().popScreen(true);
        }
    }
}
