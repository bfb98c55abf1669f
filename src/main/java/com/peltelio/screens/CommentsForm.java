/*
 * Shows one page of a photo's comments as name/text rows and lets the user page through them. The
 * constructor pushes the form and calls loadComments, which clears the rows and the paging
 * commands and starts an HttpLoader with this form as listener. When the loader calls onShow, the
 * form reads item_count, has_next_page and the numbered comment fields, rebuilds the rows and
 * paging commands, then pops one screen. pageNumber is the only state kept between loads: previous
 * and next change it and call loadComments again.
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
import javax.microedition.lcdui.StringItem;

public class CommentsForm extends Form implements CommandListener, ScreenListener {
	private FCMIDlet midlet;
	
	private String imageKey;
	private String imageTitle;
	private Image image;
	
	// commands
	private Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
	private Command backCommand = new Command("back", Command.BACK, 1);
	private Command addCommentCommand = new Command("add comment", Command.SCREEN, 1);
	private Command previousCommand = new Command("previous", Command.ITEM, 1);
	private Command nextCommand = new Command("next", Command.ITEM, 1);

	/**
	 * Zero-based page sent as pg. It cannot go below 0, because loadComments removes previous and
	 * onShow adds it back only when pageNumber > 0.
	 */
	private int pageNumber = 0;
	
	// request loader
	private HttpLoader request = null;
	
	/**
	 * Constructor
	 */
	public CommentsForm(FCMIDlet midlet, String imageKey, String imageTitle, Image image) {
		super("comments for: " + imageTitle);
		this.midlet = midlet;
		
		this.imageKey = imageKey;
		this.imageTitle = imageTitle;
		this.image = image;
		
		// commands
		this.addCommand(this.backCommand);
		this.addCommand(this.addCommentCommand);
		this.addCommand(this.mainMenuCommand);
		this.setCommandListener(this);
		
		// show 
		this.midlet.getScreenManager().pushScreen(this, false);
		
		// load comments
		this.loadComments();
	}
	
	/**
	 * Load the current page of comments
	 */
	public void loadComments() {
		// build the request
		QueryBuilder query = new QueryBuilder();
		query.addAliasedParam("action", "imagecomments", "ic");
		query.addParam("chatterID", (String)this.midlet.getSetting("chatter-id"));
		query.addParam("image", this.imageKey);
		query.addParam("image_type", (String)this.midlet.getSetting("image-type"));
		query.addParam("pg", Integer.toString(this.pageNumber));
		
		// clear the form
		this.clearItems();
		
		// remove next/previous if they exist
		this.removeCommand(this.previousCommand);
		// Removing both first means onShow re-adds exactly the paging commands the new reply
		// allows. In MIDP, removing a command the screen does not hold has no effect, so the first
		// load is fine.
		this.removeCommand(this.nextCommand);
		
		// load list
		ProgressScreen progress = new ProgressScreen(this.midlet, "photo comments", "please wait...");
		this.request = new HttpLoader((String)this.midlet.getSetting("url-base"), query, this, progress, true);
	}
	
	/**
	 * Called when the screen is hidden
	 */
	public void onHide() {
		this.midlet.getScreenManager().popUntil(this, false);
		this.midlet.showErrorCode(3);
	}
	
	/**
	 * Called when the screen is shown
	 */
	public void onShow() {
		// resolve loaded elements
		int count = 0;
		String key = "";
		String userNameKey = "";
		// Without item_count, no rows and no paging commands are added, leaving an empty form with
		// only back, add comment and main menu.
		if (this.request.hasParam("item_count")) {
			count = Utils.parseIntOr(this.request.getParam("item_count"), 0);
			
			// does the next page exist?
			if (this.request.hasParam("has_next_page")) {
				if (Utils.parseIntOr(this.request.getParam("has_next_page"), 0) != 0)
					this.addCommand(this.nextCommand);
			}
			
			// does the previous page exist?
			if (this.pageNumber > 0)
				this.addCommand(this.previousCommand);
			
			// add items to list
			for (int i = 0; i < count; i++) {
				// Rows are matched by index. With item_count 3 the form looks for comment0,
				// comment1 and comment2 and pairs each with user_name0 to user_name2. An index
				// with no comment field is skipped, so fewer rows than item_count can appear.
				key = "comment" + Integer.toString(i);
				if (this.request.hasParam(key)) {
					userNameKey = "user_name" + Integer.toString(i);
					this.append(new StringItem(this.request.getParam(userNameKey) + ":", this.request.getParam(key)));
				}
			}
		}
				
		// Runs whether or not the reply held any items.
		this.midlet.getScreenManager().popScreen(true);
	}
	
	/**
	 * Handle command actions
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.backCommand)
			this.midlet.getScreenManager().popScreen(true);
		else if (c == this.addCommentCommand) {
			// prompt to activate if status is 10
			if (this.midlet.status == FCMIDlet.STATUS_NEW_ACCOUNT)
				new MessageForm(this.midlet, this, this.midlet.getChatterId(), MessageForm.MODE_INTRO, "activate account", "", null); 
			else
				new ComposeForm(this.midlet, this, "add comments", this.imageKey, this.imageTitle, this.image, ComposeForm.MODE_COMMENT);
		} else if (c == this.previousCommand) {
			// The page number changes before loadComments builds the pg parameter from it.
			--this.pageNumber;
			this.loadComments();
		} else if (c == this.nextCommand) {
			++this.pageNumber;
			this.loadComments();
		} else if (c == this.mainMenuCommand)
			this.midlet.getScreenManager().resetToHome();
	}
	
	/**
	 * Removes all items from the form
	 */
	public void clearItems() {
		// Deletes index 0 until size is 0, since each delete shifts the later items down.
		while (this.size() > 0)
			this.delete(0);
	}
}
