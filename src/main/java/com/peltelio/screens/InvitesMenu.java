/*
 * Presents a two-entry invites menu. Selecting an entry opens either the received invites list or
 * the screen for choosing how to send an invite; back pops the menu and main menu returns home.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class InvitesMenu extends List implements CommandListener {
	private FCMIDlet midlet = null;
	
	// commands
	private Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
	private Command backCommand = new Command("back", Command.BACK, 1);
	
	// menu items
	private final int invitesIndex = 0;
	private final int sendIndex = 1; 
	
	/**
	 * Constructor
	 * @param midlet Midlet that instantiated the menu
	 */
	public InvitesMenu(FCMIDlet midlet) {
		super("invites", List.IMPLICIT);
		this.midlet = midlet;
		
		// commands
		this.addCommand(this.backCommand);
		this.addCommand(this.mainMenuCommand);
		this.setCommandListener(this);
		
		// items
		Image icon = null;
		if (midlet.inviteCount > 0)
			this.append("invites", icon);
		else
			this.append("invites", icon);
		this.append("send invite", icon);	
		
		this.midlet.getScreenManager().pushScreen(this, true);
	}
	
	/**
	 * Handle command actions
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.backCommand)
			this.midlet.getScreenManager().popScreen(true);
		else if (c == this.mainMenuCommand)
			this.midlet.getScreenManager().resetToHome();
		else if (c == List.SELECT_COMMAND) {
			// Any other index falls through with no action.
			switch (this.getSelectedIndex()) {
				case invitesIndex:
					new FriendListForm(this.midlet, "invites", "in", "", "", FriendListForm.KIND_INVITES);
					break;
				case sendIndex: 
					new InviteMethodForm(this.midlet);
					break;
			}	
		}
	}
}
