/*
 * Builds the home menu of people and photo actions and opens the matching screen for each
 * selection. What it offers depends on the midlet's status when the menu is created. A new account
 * gets an extra add photos entry and an exit command; any other status gets main menu and back.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class MainMenu extends List implements CommandListener {
	private FCMIDlet midlet = null;
	
	// commands
	private Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
	private Command backCommand = new Command("back", Command.BACK, 1);
	private Command exitCommand = new Command("exit", Command.EXIT, 1);
	
	// menu items
	private final int findPeopleIndex = 2;
	private final int newPeopleIndex = 0;
	private final int recentPhotosIndex = 1;
	private final int randomChatterIndex = 3;
	private final int addPhotosIndex = 4;
	
	/**
	 * Constructor
	 * @param midlet Midlet that instantiated the menu
	 */
	public MainMenu(FCMIDlet midlet, String title) {
		super(title, List.IMPLICIT);
		this.midlet = midlet;
				
		// commands
		this.setCommandListener(this);
		
		// items
		Image icon = null;
		this.append("new people", icon);
		this.append("recent photos", icon);
		this.append("find people", icon);
		this.append("random chatter", icon);
		
		// if status is 10, add "add photos" and an exit command instead of Main Menu/Back
		if (this.midlet.status == FCMIDlet.STATUS_NEW_ACCOUNT) {
			// Appended last, so it takes index 4. For other statuses the list has four entries and
			// index 4 can never be selected.
			this.append("add photos", icon);
			this.addCommand(this.exitCommand);
		// else, allow access to Main Menu/Back
		} else {
			this.addCommand(this.mainMenuCommand);
			this.addCommand(this.backCommand);
		}
			
		// show menu
		this.midlet.getScreenManager().pushScreen(this, true);
	}
	
	/**
	 * Handle command actions
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.backCommand)
			this.midlet.getScreenManager().popScreen(true);
		else if (c == this.exitCommand)
			this.midlet.exitApp();
		else if (c == this.mainMenuCommand)
			this.midlet.getScreenManager().resetToHome();
		else if (c == List.SELECT_COMMAND) {
			// Status is read only in the constructor, so a change after the menu is built does not
			// alter which entries it shows.
			switch (this.getSelectedIndex()) {
				case newPeopleIndex:
					new FriendListForm(this.midlet, "newpeople", "np", "", "", FriendListForm.KIND_NEW_PEOPLE);
					break;
				case recentPhotosIndex:
					new PhotoList(this.midlet, null, "recent", "rp", "", "", false, PhotoList.TYPE_RECENT);
					break;
				case findPeopleIndex: 
					new SearchForm(this.midlet);
					break;
				case randomChatterIndex:
					new ProfileCanvas(this.midlet, null, false, "r4nd0mus3r", "", null, null, false);
					break;
				case addPhotosIndex:
					new MessageForm(this.midlet, this, this.midlet.getChatterId(), MessageForm.MODE_HELP, "add photos", "", null); 
					break;
			}	
		}
	}
	
}
