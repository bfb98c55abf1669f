/*
 * Lets the user pick a notification level from five exclusive choices, fetching the current level
 * from the server on open and sending the new one when done is chosen. Both round trips use an
 * HttpLoader kept in request while a ProgressScreen is shown, and state records which trip is in
 * flight so onShow knows whether to read a fetched level or a save result. The form is pushed onto
 * the screen manager from onShow after a fetch that returns a notification value, not by the
 * constructor.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class SettingsForm extends Form implements CommandListener,ScreenListener{

    private FCMIDlet midlet = null;
    private Command cancelCommand = new Command("cancel",Command.BACK,1);
    private Command doneCommand   = new Command("done",Command.OK,1);
    /**
     * Starts at -1 so onShow does nothing until loadSettings or the done command sets a real
     * state.
     */
    private int state = -1;
    private final int STATE_FETCH = 0;
    private final int STATE_SAVE  = 1;
    private ChoiceGroup notificationChoice = null;
    private final int LEVEL_ALL   = 0;
    private final int LEVEL_MOST  = 1;
    private final int LEVEL_SOME  = 2;
    private final int LEVEL_FEW   = 3;
    private final int LEVEL_NONE  = 4;

    private HttpLoader request = null;

    public SettingsForm(FCMIDlet midlet){
        super("settings");
        this.midlet = midlet;

        notificationChoice = new ChoiceGroup("notification settings: ",Choice.EXCLUSIVE);
        this.addCommand(cancelCommand);
        this.addCommand(doneCommand);
        this.setCommandListener(this);

        this.append(notificationChoice);

        notificationChoice.append("all - new messages, comments, new photos, invites. ",null);
        notificationChoice.append("most - new messages, comments, invites",null);
        notificationChoice.append("some - new messages, comments",null);
        notificationChoice.append("few - new messages",null);
        notificationChoice.append("none - no text notifications",null);

        // The options are appended before loading because the fetched level selects one of them by
        // index.
        loadSettings();
    }

    private void loadSettings(){
        QueryBuilder query = new QueryBuilder();
        query.addAliasedParam("action","getsettings","gs");
        query.addParam("chatterID",(String)midlet.getSetting("chatter-id"));
        // Set before the request is built so that onShow reads the reply as a fetch result.
        state = STATE_FETCH;
        new ProgressScreen(midlet,"change settings...","please wait...");
        request = new HttpLoader((String)midlet.getSetting("url-base"),query,this,null,true);
    }

    public void onHide(){
        this.midlet.getScreenManager().popScreen(false);
        this.midlet.showErrorCode(3);
    }

    public void onShow(){
        if (state == STATE_FETCH){
            if (request.hasParam("notification")){
                // The server value is divided by 10 to get a choice index, so 20 selects index 2,
                // the some option, while a value of 50 or more gives an index past the last
                // choice, which setSelectedIndex rejects with an exception.
                int n = Utils.parseIntOr(request.getParam("notification"),0)/10;
                for (int i = 0;i < 4;i++) notificationChoice.setSelectedIndex(i,false);
                notificationChoice.setSelectedIndex(n,true);
                // Pops the top screen and then pushes this form, so the form appears only after
                // the fetched level has been applied.
                midlet.getScreenManager().popScreen(false);
                midlet.getScreenManager().pushScreen(this,true);
            }
        } else if (state == STATE_SAVE) {
            // The top screen is popped before the reply is checked, whether or not it contains
            // changed.
            midlet.getScreenManager().popScreen(false);
            if (request.hasParam("changed")){
                if (request.getParam("changed").equals("1")){
                    //succes
                    midlet.getScreenManager().popScreen(true);
                } else {
                    //failure
                    new ProgressScreen(midlet,"settings change failed.", request.getParam("error"));
                }
            }
        }
    }

    public void commandAction(Command c, Displayable d){
        if (c == doneCommand) {
            //send the changeddt settings to the server
            QueryBuilder query = new QueryBuilder();
            query.addAliasedParam("action","changesettings","cs");
            query.addParam("chatterID",(String) midlet.getSetting("chatter-id"));
            // Sends the raw selected index, 0 to 4, without the multiplication by 10 seen in the
            // fetched value.
            query.addParam("notification",Integer.toString(notificationChoice.getSelectedIndex()));

            state = STATE_SAVE;

            new ProgressScreen(midlet,"changing settings...","please wait...");
            request = new HttpLoader((String)midlet.getSetting("url-base"),query,null,this,true);
        } else if (c == cancelCommand){
            midlet.getScreenManager().popScreen(true);
        }
    }

}
