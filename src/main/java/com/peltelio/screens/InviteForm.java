/*
 * Collects a friend's details and sends an invitation, either by phone number plus carrier or by
 * mobile email, as chosen by the mode passed in. One request field and one listener serve two
 * server calls, and the state field tells onShow which reply it is handling. In phone mode the
 * constructor first fetches the carrier list (STATE_CARRIERS), and the send command later submits
 * the invitation (STATE_SUBMIT). Carrier names go into the choice group and their keys into
 * carrierKeys at the same position, so the selected index maps straight to the key that is sent.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class InviteForm extends Form implements CommandListener, ScreenListener {
	private FCMIDlet midlet;
	private Command cancelCommand = new Command("cancel", Command.BACK, 1);
	private Command sendCommand = new Command("send", Command.OK, 1);
	
	// form fields
	private TextField firstNameField = new TextField("first name: ", "", 32, TextField.ANY);
	private TextField phoneField = new TextField("mobile number: ", "", 32, TextField.PHONENUMBER);
	private TextField messageField = new TextField("message: ", "", 255, TextField.ANY);
	private TextField emailField = new TextField("mobile email: ", "", 128, TextField.EMAILADDR);
	/**
	 * Starts empty; carriers are appended once the getcarriers reply arrives.
	 */
	private String carrierNames[] = new String[0];
	/**
	 * Holds carrier keys in the same order as carrierChoice's entries. Entries are only ever
	 * appended to both together, so index i in each refers to the same carrier.
	 */
	private Vector carrierKeys= new Vector();
	private ChoiceGroup carrierChoice = new ChoiceGroup("carrier: ", Choice.EXCLUSIVE, carrierNames, null);
				
	// request and state
	private HttpLoader request = null;
	/**
	 * Stays -1 until a request starts; with that value onShow only pops a screen.
	 */
	private int state = -1;
	private final int STATE_SUBMIT = 0;
	private final int STATE_CARRIERS = 1;
	
	public static final int phoneMode = 0;
	public static final int emailMode = 1;
	private int inviteMode = -1;
	
	private ProgressScreen progressDialog;
	
	/**
	 * Constructor
	 * @param midlet The midlet that instantiated the form
	 */
	public InviteForm(FCMIDlet midlet, int mode) {
		super("invite new friend");
		this.midlet = midlet;
		this.inviteMode = mode;
		
		// commands
		this.addCommand(this.cancelCommand);
		this.addCommand(this.sendCommand);
		this.setCommandListener(this);
		
		// fields
		this.append(this.firstNameField);
		// Phone mode shows first name, phone, message and carrier; email mode shows first name,
		// message and email. In email mode the carrier list is neither shown nor fetched.
		if (this.inviteMode == this.phoneMode)
			this.append(this.phoneField);
		this.append(this.messageField);
		if (this.inviteMode == this.phoneMode)
			this.append(this.carrierChoice);
		else
			this.append(this.emailField);
		
		// show the form
		this.midlet.getScreenManager().pushScreen(this, true);
		
		// in phone mode, request the carrier list
		if (this.inviteMode == this.phoneMode)
			this.requestCarriers();
	}
	
	/**
	 * Called when the screen is hidden
	 */
	public void onHide() {
		this.midlet.getScreenManager().popScreen(false);
		this.midlet.showErrorCode(3);
	}
	
	/**
	 * Called when the screen is shown
	 */
	public void onShow() {
		// form submitted?
		if (this.state == this.STATE_SUBMIT) {
			// invite was sent
			if (this.request.hasParam("invited")) {
				// On "1" this pop runs and then the closing pop below runs as well, so two screens
				// are popped. A reply without invited falls through to the closing pop alone.
				if (this.request.getParam("invited").equals("1")) {
					this.midlet.getScreenManager().popScreen(true);
				} else {
					// The progress screen goes and the failure stays on top of the form, so the
					// final pop below must not run.
					this.midlet.getScreenManager().popScreen(false);
					new ProgressScreen(this.midlet, "friend invitation failed.", this.request.getParam(("error")));
					return;
				}
			}
		// carrier list?	
		} else if (this.state == this.STATE_CARRIERS) {
			// resolve loaded elements
			int count = 0;
			String key, name;
			key = name = "";
			if (this.request.hasParam("item_count")) {
				count = Utils.parseIntOr(this.request.getParam("item_count"), 0);
				for (int i = 0; i < count; i++) {
					String postfix = Integer.toString(i);
					key = "carrier_key" + postfix;
					name = "carrier_name" + postfix;
					// A carrier lacking either its key or its name is skipped in both lists, which
					// keeps them aligned.
					if (this.request.hasParam(key) && this.request.hasParam(name)) {
						this.carrierChoice.append(this.request.getParam(name), null);
						this.carrierKeys.addElement(this.request.getParam(key));
					}
				}
			}
		}
				
		// return to the previous screen
		this.midlet.getScreenManager().popScreen(true);
	}
	
	/**
	 * Handle command actions
	 */
	public void commandAction(Command c, Displayable d) {
		if (c == this.sendCommand) {
			// Set before the request starts, so onShow treats the reply as the invitation result.
			this.state = this.STATE_SUBMIT;
			// build query
			QueryBuilder query = new QueryBuilder();
			query.addAliasedParam("action", "invitefriendmobile", "ifm");
			query.addParam("chatterID", (String)this.midlet.getSetting("chatter-id"));
			query.addParam("first_name", this.firstNameField.getString());
			if (this.inviteMode == this.phoneMode) {
				query.addParam("phone_number", this.phoneField.getString());
				// With no carrier listed the key goes empty, and the server refuses it.
				int carrier = this.carrierChoice.getSelectedIndex();
				// With carriers A and B loaded and B chosen, the index is 1 and element 1 of
				// carrierKeys is sent.
				query.addParam("carrier_key", carrier < 0 ? "" : this.carrierKeys.elementAt(carrier).toString());
			} else
				query.addParam("mobile_email", this.emailField.getString());
			query.addParam("message", this.messageField.getString());
			
			// send the invitation
			this.progressDialog = new ProgressScreen(this.midlet, "inviting friend...", "please wait...");
			this.request = new HttpLoader((String)this.midlet.getSetting("url-base"), query, null, this, true);
		} else if (c == this.cancelCommand)
			this.midlet.getScreenManager().popScreen(true);
	}
	
	private void requestCarriers() {
		// State is set before the loader is created, so the reply is read as a carrier list.
		this.state = this.STATE_CARRIERS;
		QueryBuilder query = new QueryBuilder();
		query.addAliasedParam("action", "getcarriers", "gc");
		this.progressDialog = new ProgressScreen(this.midlet, "retrieving carriers...", "please wait...");
		this.request = new HttpLoader((String)this.midlet.getSetting("url-base"), query, null, this, true);
	}
}
