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
import javax.microedition.lcdui.TextField;

/**
 * Edits the title of a photo
 */
public class TitleEditForm extends Form implements CommandListener, ScreenListener {
	private FCMIDlet midlet;
	private PhotoViewCanvas photoViewer;
	private Command cancelCommand = new Command("cancel", Command.BACK, 1);
	private Command doneCommand = new Command("done", Command.OK, 1);
	
	// request and state
	private int state = -1;
	/**
	 * Flow: STATE_FETCH_URL gets the thumbnail URL and title, STATE_DOWNLOAD_IMAGE fetches the
	 * image bytes, and STATE_SUBMIT_TITLE posts the new title.
	 */
	private final int STATE_FETCH_URL = 0;
	private final int STATE_DOWNLOAD_IMAGE = 1;
	private final int STATE_SUBMIT_TITLE = 2;
	
	// image form fields
	private TextField titleField = new TextField("enter title: ", "", 255, TextField.ANY);
	private ImageItem imageItem = null;
	
	private String imageKey;
	private String title;
	private Image image;
	
	private HttpLoader request = null;
	
	private ProgressScreen progressDialog = null;
	
	/**
	 * Constructor
	 * @param midlet The midlet that instantiated the form
	 * @param imageKey The unique key of this photo
	 */
	public TitleEditForm(FCMIDlet midlet, PhotoViewCanvas vc, String imageKey, String title, Image image) {
		// The constructor does not show the form. buildForm shows it once an image is available,
		// either passed in or downloaded.
		super("edit title");
		
		// initialize state
		this.midlet = midlet;
		this.photoViewer = vc;
		this.imageKey = imageKey;
		this.image = image;
		this.title = title;
		
		// commands
		this.addCommand(this.cancelCommand);
		this.addCommand(this.doneCommand);
		
		// listeners
		this.setCommandListener(this);
		
		// download thumbnail
		this.requestThumbnail();
	}
	
	/**
	 * Fetches the thumbnail version of the image
	 */
	private void requestThumbnail() {
		// image form can be built from existing image data
		if (this.image == null) {
			// attempt to load page
			QueryBuilder query = new QueryBuilder();
			query.addAliasedParam("action", "thumbphoto", "t");
			query.addParam("chatterID", (String)this.midlet.getSetting("chatter-id"));
			query.addParam("image", this.imageKey);
			query.addParam("image_type", (String)this.midlet.getSetting("image-type"));
			// Thumbnail is sized to the canvas minus margins. For example, a 176x208 canvas asks
			// for 166 wide and 94 high.
			query.addParam("image_width", String.valueOf(this.midlet.getCanvasWidth()-10));
			query.addParam("image_height", String.valueOf(this.midlet.getCanvasHeight()/2-10));
			
			// The same progress dialog is passed on to the download request that follows.
			this.state = this.STATE_FETCH_URL;
			this.progressDialog = new ProgressScreen(this.midlet, "edit photo title...", "Please wait...");
			this.request = new HttpLoader((String)this.midlet.getSetting("url-base"), query, this, this.progressDialog, 1, 2, true);
		} else
			this.buildForm();
	}
	
	/**
	 * Called when the screen is hidden
	 */
	public void onHide() {
		this.midlet.getScreenManager().popScreen(false);
		this.midlet.showErrorCode(3);
	}
	
	/**
	 * Called when a new screen is shown, and on return to a screen
	 */
	public void onShow() {
		// photo info -- fetch image
		if (this.state == this.STATE_FETCH_URL) {
			// Without image_url the progress goes, showing the photo again, and no form is built.
			if (this.request.hasParam("image_url")) {
				// record details
				this.title = this.request.getParam("image_title");
				
				// download the image
				this.state = this.STATE_DOWNLOAD_IMAGE;
				// The title must be read before this line, because it replaces this.request. The
				// URL argument is still read from the old request before the assignment.
				this.request = new HttpLoader(this.request.getParam("image_url"), null, this, this.progressDialog, 2, 2, false);
			} else {
				this.midlet.getScreenManager().popScreen(true);
				this.midlet.showErrorCode(3);
			}
		// image loaded -- initialize image form
		} else if (this.state == this.STATE_DOWNLOAD_IMAGE) {
			this.midlet.getScreenManager().popScreen(false);
			// Missing data or an image that fails to load leaves image null, so error code 2 is
			// reported instead of building the form.
			if (this.request.getData() != null)
				this.image = Utils.loadImage(this.request.getData(), 0, this.request.getData().length);
			// if image load was successful, display form
			if (this.image != null)
				this.buildForm();
			else
				this.midlet.showErrorCode(2);
		// change title
		} else if (this.state == this.STATE_SUBMIT_TITLE) {
			this.midlet.getScreenManager().popScreen(false);
			if (this.request.hasParam("changed")) {
				if (this.request.getParam("changed").equals("1")) {
					// The viewer takes the field text only after the server confirms with
					// changed=1.
					this.photoViewer.setPhotoTitle(this.titleField.getString());
					this.midlet.getScreenManager().popScreen(true);
				} else
					new ProgressScreen(this.midlet, "title change failed.", this.request.getParam(("error")));
			}
		}
	}
	
	/**
	 * Build the image form
	 */
	private void buildForm() {
		// build the image
		this.append(this.titleField);
		this.append(" ");
		// The title serves as both the label and the alternate text of the image item.
		this.imageItem = new ImageItem(this.title, image, ImageItem.LAYOUT_CENTER, this.title);
		this.append(this.imageItem);
		
		// show form
		this.midlet.getScreenManager().pushScreen(this, true);
	}
	
	/**
	 * Handle command actions
	 */
	public void commandAction(Command c, Displayable d) {
		// Done is ignored while the title field is empty.
		if (c == this.doneCommand && this.titleField.getString().length() != 0) {
			// set form state
			QueryBuilder query = new QueryBuilder();
			query.addAliasedParam("action", "changetitle", "ct");
			query.addParam("chatterID", (String)this.midlet.getSetting("chatter-id"));
			query.addParam("image", this.imageKey);
			this.state = this.STATE_SUBMIT_TITLE;
			new ProgressScreen(this.midlet, "changing title...", "please wait...");
			// The new title is sent as the request body bytes, not as a query param.
			this.request = new HttpLoader((String)this.midlet.getSetting("url-base"), query, this.titleField.getString().getBytes(), this, true);
			
		} else if (c == this.cancelCommand)
			this.midlet.getScreenManager().popScreen(true);
	}	
}
