package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.Utils;
import com.peltelio.ui.ItemCanvas;
import com.peltelio.ui.ListItem;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Canvas list of photos or inbox messages. Its title, view command label, query params and select
 * action all depend on photoListType.
 */
public class PhotoList extends ItemCanvas implements CommandListener {
	private String userName;
	private Command viewCommand = new Command("view", Command.SCREEN, 1);
	
	// include the chatter id in requests
	private boolean includeChatterId = false;
	
	// for adding selected photo to a form
	private Displayable parentScreen = null;
	
	// list types
	public static final int TYPE_CHATTER = 0;
	public static final int TYPE_RECENT = 1;
	public static final int TYPE_GALLERY = 2;
	public static final int TYPE_PROFILE_PHOTO = 3;
	public static final int TYPE_GALLERY_ADD = 4;
	public static final int TYPE_PICK_PHOTO = 5;
	public static final int TYPE_INBOX = 6;
	public static final int TYPE_GALLERY_REMOVE = 7;
	private int photoListType = TYPE_CHATTER;
	
	// request states
	protected final int STATE_PROFILE_PHOTO = 2;
	/**
	 * Request states set by setProfilePhoto (STATE_PROFILE_PHOTO) and by the gallery add and remove
	 * methods (STATE_GALLERY_UPDATE), so onShow can show matching feedback.
	 */
	protected final int STATE_GALLERY_UPDATE = 3;
	
	/**
	 * Constructor
	 * @param midlet FCMIDlet that instantiated the instance
	 */
	public PhotoList(FCMIDlet midlet, Displayable parent, String action, String alias, String name, String title, boolean incChatterId, int type) {
		super(midlet, action, alias);	
		this.userName = name;
		this.includeChatterId = incChatterId;
		this.photoListType = type;
		this.parentScreen = parent;
		
		// resolve title
		if (this.photoListType == TYPE_CHATTER) {
			// An empty userName means the user's own chatter. Otherwise the title argument, if
			// given, names the owner.
			if (this.userName.length() == 0)
				this.title = "my chatter";
			else if (title.length() > 0) 
				this.title = title + "'s chatter";
			else
				this.title = "friend's chatter";
			this.viewCommand = new Command("view photo", Command.SCREEN, 1);
		} else if (this.photoListType == TYPE_RECENT) {
			this.title = "recent photos";
			this.viewCommand = new Command("view photo", Command.SCREEN, 1);
		} else if (this.photoListType == TYPE_GALLERY) {
			if (title.length() > 0)
				this.title = title + "'s gallery";
			else
				this.title = "user's gallery";
			this.viewCommand = new Command("view photo", Command.SCREEN, 1);
		} else if (this.photoListType == TYPE_INBOX) {
			this.title = "inbox";
			this.viewCommand = new Command("view message", Command.SCREEN, 1);
		} else {
			this.title = "select photo";
			this.viewCommand = new Command("add photo", Command.SCREEN, 1);
		}
		
		// allow a gallery photo to be removed
		if (this.photoListType == TYPE_GALLERY_REMOVE) {
			this.title = "select photo";
			this.viewCommand = new Command("remove photo", Command.SCREEN, 1);
		}
		
		// initialize the canvas
		this.setup();
	}
	
	/**
	 * Setup commands
	 */
	protected void setup() {
		// commands
		this.addCommand(this.viewCommand);
		
		// show and populate the list
		super.setup();
	}
	
	/** 
	 * Prepare query parameters
	 */
	protected void prepareItems() {
		// profile photos, and galleries
		if (photoListType == TYPE_CHATTER || photoListType == TYPE_PROFILE_PHOTO ||
				photoListType == TYPE_GALLERY_ADD || photoListType == TYPE_PICK_PHOTO ||
				photoListType == TYPE_GALLERY_REMOVE) {
			// These types send the user only when a name is given, and the chatter id only when
			// includeChatterId is set.
			if (this.userName.length() != 0)
				this.params.addParam("user", this.userName);
			// optional chatterID for viewing other galleries retains "remove" 
			// if the user is logged in
			if (this.includeChatterId)
				this.params.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
		// recent photos
		} else if (photoListType == TYPE_RECENT || photoListType == TYPE_INBOX) {
			// Recent photos and inbox always send the chatter id.
			this.params.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
		// other galleries
		} else if (photoListType == TYPE_GALLERY) {
			// Other galleries send only the user. For this type includeChatterId affects only the
			// photo view screen.
			if (this.userName.length() != 0)
				this.params.addParam("user", this.userName);
		}
	}
	
	/**
	 * Abstract method for creating correct implementations of ListItem for the given item type.
	 * @param index      Index
	 * @param label      Label
	 * @param key        Key
	 * @param width      Width
	 * @param height     Height
	 * @param fileLength Size of the row's image
	 * @param altKey     Alternate key
	 * @return           an implementation of ListItem
	 */
	protected ListItem createItem(int index, String label, String key, int width, int height, int fileLength, String altKey) {
		// A row to open brings back the view command that an empty load withdrew.
		this.addCommand(this.viewCommand);
		return new ListItem(index, label, key, width, height, fileLength, altKey);
	}
	
	/**
	 * Hide attachment view button
	 */
	protected void onEmpty() {
		// An empty list has nothing to view, so the command is removed.
		this.removeCommand(this.viewCommand);
	}
	
	/**
	 * Handle command actions
	 */
	public void commandAction(Command c, Displayable d) {
		// handle command by comment key
		super.commandAction(c, d);
			
		// if a photo is selected and the command is view, view it
		if (this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
			// Runs after super.commandAction and only with a selected index inside items. This
			// dispatch must stay in step with the one in keyPressed.
			if (c == this.viewCommand) {
				// Recent photos come from many users, so the item's alt key is passed where other
				// types pass userName.
				ListItem item = (ListItem)this.items.elementAt(this.selectedIndex);
				// recent photos (plus chatter id if logged in user)
				if (this.photoListType == TYPE_RECENT)
					new PhotoViewCanvas(this.midlet, this, this.includeChatterId, item.getAltKey(), item.getKey(), null);
				// set profile image
				else if (this.photoListType == TYPE_PROFILE_PHOTO) {
					this.setProfilePhoto(item.getKey());
				// add gallery photo
				} else if (this.photoListType == TYPE_GALLERY_ADD) {
					this.addGalleryPhoto(item.getKey());
				} else if (this.photoListType == TYPE_GALLERY_REMOVE) {
					this.removeGalleryPhoto(item.getKey());
				// return selected image to parent screen
				} else if (this.photoListType == TYPE_PICK_PHOTO) {
					// Pick mode expects parentScreen to be the ComposeForm that opened this list;
					// the key and image are handed back to it.
					this.returnSelectedImage(item.getKey(), item.getImage());
				// inbox
				} else if (this.photoListType == TYPE_INBOX) {
					new MessageForm(this.midlet, this, this.midlet.getChatterId(), MessageForm.MODE_MESSAGE, item.getLabel(), item.getKey(), null);
				// gallery and chatter (plus chatter id if logged in user)
				} else
					new PhotoViewCanvas(this.midlet, this, this.includeChatterId, this.userName, item.getKey(), null);
					
					
			}
		}
	}
	
	/**
	 * Handle user input
	 * @param keyCode Key pressed
	 */
	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		// if the select key is pressed, open the selected item
		int key = Utils.resolveKey(keyCode, this.getKeyName(keyCode), this.getGameAction(keyCode));
		// Mirrors commandAction, so the select key acts like the view command for every list type.
		if (Utils.KEY_FIRE == key && this.selectedIndex >= 0 && this.selectedIndex < this.items.size()) {
			ListItem item = (ListItem)this.items.elementAt(this.selectedIndex);
			// recent photos (plus chatter id)
			if (this.photoListType == TYPE_RECENT)
				new PhotoViewCanvas(this.midlet, this, this.includeChatterId, item.getAltKey(), item.getKey(), null);
			// set profile image
			else if (this.photoListType == TYPE_PROFILE_PHOTO) {
				this.setProfilePhoto(item.getKey());
			// add gallery photo
			} else if (this.photoListType == TYPE_GALLERY_ADD) {
				this.addGalleryPhoto(item.getKey());
			} else if (this.photoListType == TYPE_GALLERY_REMOVE) {
				this.removeGalleryPhoto(item.getKey());
			// return selected image to parent screen
			} else if (this.photoListType == TYPE_PICK_PHOTO) {
				this.returnSelectedImage(item.getKey(), item.getImage());
			// inbox
			} else if (this.photoListType == TYPE_INBOX) {
				new MessageForm(this.midlet, this, this.midlet.getChatterId(), MessageForm.MODE_MESSAGE, item.getLabel(), item.getKey(), null);
			// gallery and chatter
			} else 
				new PhotoViewCanvas(this.midlet, this, this.includeChatterId, this.userName, item.getKey(), null);
		}
	}
	
	/**
	 * Called when the screen is shown
	 */
	public void onShow() {
		// prepare message to display
		String message = "";
		// Only states set by the three update requests produce feedback. A plain list load skips
		// the block below.
		if (this.state == this.STATE_PROFILE_PHOTO)
			message = "profile photo set";
		else if (this.state == this.STATE_GALLERY_UPDATE) {
			if (this.photoListType == TYPE_GALLERY_ADD)
				message = "gallery photo added";
			else if (this.photoListType == TYPE_GALLERY_REMOVE)
				message = "gallery photo removed";
		}
		
		// set profile image and reload form
		if (this.state == this.STATE_PROFILE_PHOTO || this.state == this.STATE_GALLERY_UPDATE) {
			// Both pops leave the display as it is: the feedback's own pop shows the parent, whose
			// showNotify reloads it because dirty is set.
			this.midlet.getScreenManager().popScreen(false);
			this.midlet.dirty = true;
			this.midlet.getScreenManager().popScreen(false);
			// show feedback
			new ProgressScreen(this.midlet, message, "", 2000);
		}
		// Last, because a list load ends by showing the list, and a photo picked from it at once
		// sets a new state that the checks above must not see.
		super.onShow();
	}
	
	/**
	 * Change the selected item's label
	 * @param newLabel the new label
	 */
	public void onSelectItem(String newLabel) {
		((ListItem)this.items.elementAt(this.selectedIndex)).setLabel(newLabel);
	}
	
	/**
	 * Page loaded, reload current view
	 */
	public void onPageLoaded() {
		this.reload();
	}
	
	/**
	 * Sets the selected photo to profile image
	 * @param imageKey the unique key of the selected next profile photo
	 */
	private void setProfilePhoto(String imageKey) {
		QueryBuilder query = new QueryBuilder();
		query.addAliasedParam("action", "profilephoto", "pp");
		query.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
		query.addParam("image_key", imageKey);
		
		// load form
		this.state = this.STATE_PROFILE_PHOTO;
		this.progressScreen = new ProgressScreen(this.midlet, "setting photo...", "please wait...");
		// The state is set before the loader starts, so onShow knows which update finished.
		this.loader = new HttpLoader((String)this.midlet.getSetting("url-base"), query, this, this.progressScreen, 1, 2, true);
					
	}
	
	/**
	 * Adds the selected photo to the user's gallery
	 * @param imageKey the unique key of the selected photo to add to gallery
	 */
	private void addGalleryPhoto(String imageKey) {
		QueryBuilder query = new QueryBuilder();
		query.addAliasedParam("action", "galleryphoto", "gp");
		query.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
		query.addParam("image_key", imageKey);
		
		// load form
		this.state = this.STATE_GALLERY_UPDATE;
		this.progressScreen = new ProgressScreen(this.midlet, "setting photo...", "please wait...");
		this.loader = new HttpLoader((String)this.midlet.getSetting("url-base"), query, this, this.progressScreen, 1, 2, true);
					
	}
	
	/**
	 * Removes the selected photo from the user's gallery
	 * @param imageKey the unique key of the selected photo to remove from gallery
	 */
	private void removeGalleryPhoto(String imageKey) {
		QueryBuilder query = new QueryBuilder();
		query.addAliasedParam("action", "galleryphotoremove", "gpr");
		query.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
		query.addParam("image_key", imageKey);
		
		// load form
		this.state = this.STATE_GALLERY_UPDATE;
		this.progressScreen = new ProgressScreen(this.midlet, "removing photo...", "please wait...");
		this.loader = new HttpLoader((String)this.midlet.getSetting("url-base"), query, this, this.progressScreen, 1, 2, true);
					
	}
	
	/**
	 * Return the selected image to the next screen
	 * @param imageKey selected image key
	 */
	private void returnSelectedImage(String imageKey, Image image) {
		// pass the image and image key to the requesting form
		((ComposeForm)this.parentScreen).setImage(imageKey, image);
		
		// navigate back to the previous screen
		this.midlet.getScreenManager().popScreen(true);
	}
}
