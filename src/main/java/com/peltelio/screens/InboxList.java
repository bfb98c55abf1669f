/*
 * Shows a two-entry implicit list, inbox and what's new, that pushes itself onto the MIDlet's
 * screen manager as soon as it is constructed and then handles its own commands: back pops it,
 * main menu resets the manager to home, and selecting an entry constructs the matching screen with
 * the same MIDlet.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class InboxList extends List implements CommandListener{

    private FCMIDlet midlet = null;
    private Command mainMenuCommand = new Command("main menu",Command.SCREEN,1);
    private Command backCommand = new Command("back",Command.BACK,1);
    /**
     * These indices match the append order in the constructor, so reordering the appends means
     * renumbering them.
     */
    private final int ITEM_INBOX = 0;
    private final int ITEM_WHATS_NEW = 1;

    public InboxList(FCMIDlet midlet){
        super("inbox",Choice.IMPLICIT);
        this.midlet = midlet;

        this.addCommand(backCommand);
        this.addCommand(mainMenuCommand);
        this.setCommandListener(this);

        String s = null;
        
        if (midlet.messageCount > 0){
            s = "inbox";
        } else {
            s = "inbox";
        }
        
        this.append(s,null);

        this.append("what's new",null);

        // The push comes last, once commands and both entries are in place, so callers only need
        // to construct the list.
        this.midlet.getScreenManager().pushScreen(this,true);
    }

    public void commandAction(Command c,Displayable d){
        if (c == backCommand){
            midlet.getScreenManager().popScreen(true);
        } else if (c == mainMenuCommand){
            midlet.getScreenManager().resetToHome();
        } else if (c == List.SELECT_COMMAND){
            switch (this.getSelectedIndex()){
                case ITEM_INBOX:
                    new PhotoList(midlet,null,"inbox","ib","","",false,PhotoList.TYPE_INBOX);
                    break;
                case ITEM_WHATS_NEW:
                    new WhatsNewScreen(midlet);
                    break;
            }
        }
    }

}
