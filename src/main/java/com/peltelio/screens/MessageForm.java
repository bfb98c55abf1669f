/*
 * Shows one message or one of several fixed information screens, chosen by the mode passed to the
 * constructor. Every mode except MODE_MESSAGE builds its text and pushes the form at once;
 * MODE_MESSAGE instead fetches the message from the server and pushes the form when the reply, and
 * any attached image, has arrived. Follow-up actions (saving the image to the phone, deleting the
 * message, the upgrade request) each set state and start an HttpLoader with this form as listener,
 * and onShow branches on state to finish the step. The mode also decides what back, OK and view
 * profile do, and two modes cast the parent to a specific screen type.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;
import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ProgressScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/*******************************
 * MessageForm.java
 * Form for a single message view and informational screens.
 */
public class MessageForm extends Form
  implements CommandListener, ScreenListener
  {
  // MODE constants
  public static final int MODE_INTRO = 0;
  public static final int MODE_ACTIVATED = 1;
  public static final int MODE_PHOTO = 2;   
  public static final int MODE_PROFILE = 3;
  public static final int MODE_MESSAGE = 4;
  public static final int MODE_HELP = 5;
  public static final int MODE_UPGRADE = 6;
  /**
   * This form's mode, which decides its back, OK and view-profile handling.
   */
  public int currentMode = MODE_INTRO;

  // application refs
  private FCMIDlet app; 

  // command refs
  private Command backCommand = new Command("back", Command.BACK, 1);
  private Command okCommand = new Command("OK", Command.OK, 1);
  private Command exitCommand = new Command("exit", Command.EXIT, 1);  

  private Command acceptCommand = null; // accept invite
  private Command declineCommand = null; // decline invite
  private Command viewProfileCommand = null; // open the profile screen
  private Command replyCommand = null; // reply to message
  private Command deleteCommand = null; // delete message
  private Command saveCommand = null; // save to phone
  /**
   * Passed to the parent's respondInvite by the decline and accept commands.
   */
  private String declineValue = "0"; // invite response value
  private String acceptValue = "1"; // invite response value

  private StringItem textItem = null;

  private Image image = null; 
  private String messageText = null; // body of request
  private String imageUrl = ""; // URL of image, if applicable
  
  /**
   * state stays -1 until a request starts, so onShow does nothing before then; STATE_SMS is set by
   * saveToPhone.
   */
  private int state = -1;
  private final int STATE_FETCH = 0; // fetch message from feed
  private final int STATE_IMAGE = 1; // fetch image from feed
  private final int STATE_SMS = 2; // sending SMS
  private final int STATE_DELETE = 3; // delete this message
  private final int STATE_UPGRADE = 4; // upgrade request

  private HttpLoader request = null; // to load thumbnails, etc
  private ProgressScreen progress = null; // loading progress
  private Displayable parent = null; // return to this screen

  private boolean loaded = false;

  /**
   * Filled in from the fetch reply in message mode; while imageKey is empty, saveToPhone sends
   * nothing.
   */
  private String fromUser = "", imageKey = "", messageKey = "";

  // default constructor: create with provided data
  public MessageForm(FCMIDlet app, Displayable parent, String sendAddress,
                     int mode, String title, String detail, Image image)
    { 
    super(title);
    this.app = app;
    this.parent = parent;
    setCommandListener(this);
    currentMode = mode;

    // handle specific modes
    String s = "";
    Command cmd = null;
    // Each branch sets the body text s and its navigation command; the shared tail below appends
    // s, except in message mode, where the fetched text is appended in onShow.
    if (mode == MODE_INTRO)
      {
      s = "To add photos, save photos to your phone, and interact with other users, you first need to activate your free picturebox account.  To activate, simply exit picturebox and send a photo from you phone to " + sendAddress + "@photodrop.example \n";
      cmd = backCommand;
      this.addCommand(cmd);
      }
    else if (mode == MODE_HELP)
      {
      // A new account gets the activation instructions; any other status gets the addresses for
      // adding and messaging photos.
      if (app.status == FCMIDlet.STATUS_NEW_ACCOUNT) // not activated
        s = "To add photos, save photos to your phone, and interact with other users, you first need to activate your free picturebox account.  To activate, simply exit picturebox and send a photo from your phone to " + sendAddress + "@photodrop.example \n";
      else
        s = "To add photos to to your chatter send them to " + sendAddress + "@photodrop.example \n\n" +
            "To foto-message other users directly, send photos to <their username>@picturebox.example \n\n" +
            "Of course, they can also message you by sending photos to " + app.username + "@picturebox.example";
      cmd = backCommand;
      this.addCommand(cmd);
      }
    else if (mode == MODE_ACTIVATED)
      {
      s = "congratulations! \n\n" +
          "your account is active, please complete the following profile to start using picturebox.";
      cmd = okCommand;
      this.addCommand(cmd);
      }
    else if (mode == MODE_PHOTO)
      {
      // The passed image is appended here, before the text item added after the branches, so it
      // sits above the about text.
      s = app.about;
      cmd = backCommand;
      this.addCommand(cmd);
      
      ImageItem imgItem = new ImageItem("", image, ImageItem.LAYOUT_NEWLINE_AFTER, "");
      this.append(imgItem);
      }
    else if (mode == MODE_PROFILE)
      {
      s = detail;
      cmd = backCommand;
      this.addCommand(cmd);

      // Accept and decline call respondInvite on the parent, so this mode needs a ProfileCanvas as
      // parent.
      viewProfileCommand = new Command("view profile", Command.SCREEN, 1); 
      acceptCommand = new Command("accept", Command.SCREEN, 1); 
      declineCommand = new Command("decline", Command.SCREEN, 1); 
      this.addCommand(viewProfileCommand); 
      this.addCommand(acceptCommand); 
      this.addCommand(declineCommand); 
      
      ImageItem imgItem = new ImageItem("", image, ImageItem.LAYOUT_NEWLINE_AFTER, "");
      this.append(imgItem);
      }
    else if (mode == MODE_MESSAGE)
      {
      replyCommand = new Command("reply", Command.SCREEN, 1);
      deleteCommand = new Command("delete", Command.SCREEN, 1);
      viewProfileCommand = new Command("view profile", Command.SCREEN, 1); 
  
       this.addCommand(replyCommand);
       this.addCommand(deleteCommand);
       this.addCommand(viewProfileCommand);
       // The fetch starts before the form is on the stack; the form is pushed with false below and
       // pushed again with true in onShow once the reply is in.
       requestMessage(detail);
       cmd = backCommand;
       this.addCommand(cmd);
      }
    else if (mode == MODE_UPGRADE)
      {
      this.addCommand(exitCommand);
      s = detail;
      // The upgrade request is sent only for the profile-required and active statuses; for any
      // other status the form just shows the detail text with an exit command.
      if (app.status == FCMIDlet.STATUS_PROFILE_REQUIRED || app.status == FCMIDlet.STATUS_ACTIVE)
        requestUpgrade();
      }

    // Message mode gets its text item from the fetch reply, so only the other modes append s here.
    if (mode != MODE_MESSAGE)
    {
      textItem = new StringItem("", s);
      append(textItem);
      app.getScreenManager().pushScreen(this, true); // add to stack
    }
    else
    {
      app.getScreenManager().pushScreen(this, false); // add to stack
    }
    }

  //#############################
  //# Interface:: CommandListener
  //#############################
  // handle user actions
  public void commandAction(Command c, Displayable d)
  {
    // UI event handler
    if (c == backCommand)
      {
      // In profile mode back pops two screens, this form and the one beneath it; every other mode
      // pops only this form.
      if (currentMode == MODE_PROFILE)
      {
        app.getScreenManager().popScreen(false); // remove message form
        app.getScreenManager().popScreen(true);
      }
      else
        app.getScreenManager().popScreen(true);
      }
      else if (c == exitCommand)
      {
      app.exitApp();
    }
    else if(c == okCommand)
      {
      // OK is added only in the activated mode, where it opens the profile form for the new
      // account.
      if (currentMode == MODE_ACTIVATED)
        new ProfileForm(app, false); // open the profile form
      }
    else if (c == viewProfileCommand)
    {
      // In profile mode view profile only pops this form; in message mode it opens the sender's
      // profile using fromUser from the fetch reply.
      if (currentMode == MODE_PROFILE)
        app.getScreenManager().popScreen(true);
      else
      {
        // load profile screen
        new ProfileCanvas(app, null, false, fromUser, "", null, null, false);
      }
    }
    else if (c == acceptCommand)
      {
      ((ProfileCanvas)parent).respondInvite(acceptValue);
      }
    else if (c == declineCommand)
      {
      ((ProfileCanvas)parent).respondInvite(declineValue);
      }
    else if (c == replyCommand)
      {
      // open compose screen to reply to message
      new ComposeForm(app, this, "send message", fromUser, null, null, ComposeForm.MODE_MESSAGE);
      }
    else if (c == deleteCommand)
      {
      // delete this message from list
      deleteMessage();
      }
    else if(c == saveCommand)
      {
      saveToPhone();
      }
    }

  // request message
  private void requestMessage(String key)
    {
    // Kept so deleteMessage can name the same message.
    messageKey = key;
    
    QueryBuilder params = new QueryBuilder();   
    params.addAliasedParam("action", "getmessage", "gm"); // this is the request action
    params.addParam("chatterID", (String)app.getSetting("chatter-id"));
    params.addParam("message_key", key);
    params.addParam("image_type", (String)app.getSetting("image-type"));
    // The image asked for is the canvas less a band two font heights tall: a 240 by 320 canvas
    // with a 16-pixel font asks for 236 by 288.
    params.addParam("image_width", String.valueOf(app.getCanvasWidth() - 4));
    params.addParam("image_height", String.valueOf(app.getCanvasHeight() - 2 * app.getFontSize()));

    state = STATE_FETCH;
    progress = new ProgressScreen(app, "downloading message...", "please wait...");
    request = new HttpLoader((String)app.getSetting("url-base"), params, this, progress, 1, 2, true);
    }

  //#######################################
  //# Interface:: ScreenListener
  //#######################################
  public void onShow()
    {
    if (state == STATE_FETCH) 
      {
      // The reply fields are read without a hasParam check, and the message text is appended
      // before deciding whether an image follows.
      fromUser = request.getParam("from_user_key");
      messageText = request.getParam("message_text");
      imageUrl = request.getParam("image_url"); // may be empty
      imageKey = request.getParam("image_key"); // may be empty
      textItem = new StringItem("", messageText);
      append(textItem);
      
      // With an image URL, a second download reuses the progress screen, passing 2, 2 after the
      // fetch's 1, 2; without one, the two pops take off this form and the progress screen created
      // before it, and the form is pushed again with true.
      if (imageUrl.length() > 0)
        {
        state = STATE_IMAGE;
        // load complimentary photo
        request = new HttpLoader(request.getParam("image_url"), null, this, progress, 2, 2, false);
        }
      else
        {
        app.getScreenManager().popScreen(false);
        app.getScreenManager().popScreen(false);
        app.getScreenManager().pushScreen(this, true); // open message form
        }
      }
    else if (state == STATE_IMAGE)
      {
      app.getScreenManager().popScreen(false);
      app.getScreenManager().popScreen(false);
      
      image = null;
      if (request.getData() != null)
      {
        image = Utils.loadImage(request.getData(), 0, request.getData().length);
      }

      // check if displayable image loaded
      if (image != null)
      {
        // The save command is only added once an image has decoded, so saveToPhone is reachable
        // only after that.
        saveCommand = new Command("save to phone", Command.SCREEN, 1);
        addCommand(saveCommand);
    
        ImageItem imgItem = new ImageItem("", image, ImageItem.LAYOUT_NEWLINE_AFTER, "");
        this.append(imgItem);
        app.getScreenManager().pushScreen(this, true); 
      }
      else
      {
        // Both screens were already popped above, so on a failed decode the form is not pushed
        // again.
        app.showErrorCode(2); // error code: image cannot be loaded
      } 
      }
    else if (state == STATE_SMS)
      {
      app.getScreenManager().popScreen(false); // remove progress
      new ProgressScreen(app, "SMS link sent", "", 2000);
      }
    else if (state == STATE_DELETE)
      {
      // After the progress is popped, the parent, which must be a PhotoList here, reloads before
      // the confirmation shows for 2000.
      app.getScreenManager().popScreen(false); // remove progress
      ((PhotoList)parent).onPageLoaded(); // reload
      new ProgressScreen(app, "message deleted", "", 2000);
      }
    else if (state == STATE_UPGRADE)
      {
      // The form was pushed above the progress screen, so the progress is taken out from under it.
      app.getScreenManager().removeElement(progress);
      }
    }
  
  public void onHide() // request failed
    {
    app.getScreenManager().popScreen(false); // remove progress
    app.showErrorCode(3); // error code: request failed / no network
    }

  // save to phone
  private void saveToPhone()
    {
    // Nothing is sent when the message had no image key.
    if (imageKey.length() > 0)
      {
      QueryBuilder params = new QueryBuilder();   
      params.addAliasedParam("action", "sendtophone", "sp"); // this is the request action
      params.addParam("chatterID", (String)app.getSetting("chatter-id"));
      params.addParam("image", imageKey);
    
      state = STATE_SMS;
      progress = new ProgressScreen(app, "sending photo...", "please wait...");
      // The delete, upgrade and save requests pass no progress screen to the loader; the progress
      // screen is still created, and onShow pops it or, for the upgrade, removes it by reference.
      request = new HttpLoader((String)app.getSetting("url-base"), params, this, null, true);
      }
    }

  // delete message from feed
  private void deleteMessage()
  {
    // This pop takes the form off before the delete is sent, so the confirmation shown by onShow
    // appears over the parent list.
    app.getScreenManager().popScreen(false);
    QueryBuilder params = new QueryBuilder();   
    params.addAliasedParam("action", "deletemessage", "dm"); // this is the request action
    params.addParam("chatterID", (String)app.getSetting("chatter-id"));
    params.addParam("message_key", messageKey);
    
    state = STATE_DELETE;
    progress = new ProgressScreen(app, "deleting message...", "please wait...");
    request = new HttpLoader((String)app.getSetting("url-base"), params, this, null, true);
  }

  // upgrade screen
  public void requestUpgrade()
  {
    QueryBuilder params = new QueryBuilder();   
    params.addAliasedParam("action", "upgrade", "uc"); // this is the request action
    params.addParam("chatterID", (String)app.getSetting("chatter-id"));
    
    state = STATE_UPGRADE;
    progress = new ProgressScreen(app, "upgrade required...", "please wait...");
    request = new HttpLoader((String)app.getSetting("url-base"), params, this, null, true);
  }
} // end of MessageForm
