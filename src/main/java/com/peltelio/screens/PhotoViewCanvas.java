/*
 * Shows one photo full screen with its title, loading it in two requests: a query returning the
 * image URL, title, neighbour keys and owner name, then a download of the image. The state field
 * marks which request is outstanding and onShow finishes it; the same path serves the store and
 * save-to-phone requests. setPhotoTitle and goNext are callbacks for child screens; setPhotoTitle
 * forwards the new title to the list that opened the canvas, if any. After goNext, back asks that
 * list to re-fetch its items.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;
import com.peltelio.ui.ItemCanvas;
import com.peltelio.ui.ProgressScreen;
import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas for viewing a single photo at a time, using the entire screen.
 */
public class PhotoViewCanvas extends Canvas
   implements CommandListener, ScreenListener
{
   // application refs
   private FCMIDlet app;
   private ItemCanvas parent = null; // if this photo view was opened by a list

   // command refs
   private Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
   private Command backCommand = new Command("back", Command.BACK, 1);
   private Command commentsCommand = new Command("comments", Command.SCREEN, 1);
   private Command addCommentCommand = new Command("add comment", Command.SCREEN, 1);
   private Command editTitleCommand = new Command("edit title", Command.SCREEN, 1);
   private Command deletePhotoCommand = new Command("delete photo", Command.SCREEN, 1);
   private Command storeCommand = new Command("store this", Command.SCREEN, 1);
   private Command saveCommand = new Command("save to phone", Command.SCREEN, 1);
   /**
    * Created only when a photo reply arrives and the viewer is not the owner; it stays null
    * otherwise.
    */
   private Command profileCommand = null;

   private String photoKey = null; // the key for this photo
   private String userKey = null; // the username key of the owner
   private String userName = null;
   /**
    * Set by goNext; once true, back pops with false and asks the parent list to re-fetch.
    */
   private boolean returning = false; // return to previous list screen?

   // UI members
   private int state = -1;
   private final int STATE_FETCH = 0;
   private final int STATE_IMAGE = 1;
   private final int STATE_STORE = 2;
   private final int STATE_SMS = 3;

   private String title = null;
   /**
    * Keys of the neighbouring photos from the fetch reply, read by goNext.
    */
   private String prevImage = null; // next/prev photo keys
   private String nextImage = null;

   private boolean isOwner = false; // photo belongs to this user

   private Image image = null;

   // data members
   private Image thumb = null;
   private HttpLoader request = null;
   private ProgressScreen progress = null;

   public PhotoViewCanvas(FCMIDlet app, ItemCanvas parent, boolean isOwner,
                          String userKey, String key, Image thumb)
   {
      this.app = app;
      this.parent = parent;
      this.photoKey = key;
      this.thumb = thumb;
      this.userKey = userKey;
      this.isOwner = isOwner;

      addCommand(backCommand);
      addCommand(commentsCommand);
      addCommand(addCommentCommand);
      // Title editing and deletion are added only for the owner, and storing only when the app
      // reports it can store images.
      if (isOwner)
      {
         addCommand(editTitleCommand);
         addCommand(deletePhotoCommand);
      }
      if (this.app.canStoreImages())
         addCommand(storeCommand);
      addCommand(mainMenuCommand);
      addCommand(saveCommand);
      setCommandListener(this);

      // Pushed with false before loading; the first pop in loadPhoto takes the top screen off
      // again, and onShow pushes the canvas with true once the image decodes.
      this.app.getScreenManager().pushScreen(this, false); // add to stack

      loadPhoto(this.photoKey);
   }

   public void loadPhoto(String photoKey)
   {
      // The old title and neighbour keys are cleared, so paint skips the title until the new reply
      // sets one.
      this.photoKey = photoKey;
      title = null;
      prevImage = null;
      nextImage = null;

      app.getScreenManager().popScreen(false); // remove progress

      // request photo data from server
      QueryBuilder params = new QueryBuilder();
      params.addAliasedParam("action", "photo", "p"); // this is the request action
      params.addParam("chatterID", (String)app.getSetting("chatter-id"));
      params.addParam("image", this.photoKey);
      params.addParam("image_type", (String)app.getSetting("image-type"));
      // The same sizing as the paint layout: a 240 by 320 canvas with a 16-pixel font asks for 236
      // by 288, below a title band two font heights tall.
      params.addParam("image_width", String.valueOf(app.getCanvasWidth() - 4));
      params.addParam("image_height", String.valueOf(app.getCanvasHeight() - 2 * app.getFontSize()));

      state = STATE_FETCH;
      progress = new ProgressScreen(app, "downloading photo...", "please wait..."); 
      request = new HttpLoader((String)app.getSetting("url-base"), params, this, progress, 1, 2, true);
   }

   public void onHide() // request failed
   {
      app.getScreenManager().popScreen(false); // remove progress
      app.showErrorCode(3); // error code: request failed / no network
   }

   public void onShow()
   {
      if (state == STATE_FETCH) // we completed loading photograph data
      {
         // check if successful
         if (request.hasParam("image_url"))
         {
            // retrieve required field and set them in this photo
            title = request.getParam("image_title");
            prevImage = request.getParam("prev_image");
            nextImage = request.getParam("next_image");
            userName = request.getParam("user_name");
            // Only other users' photos get a profile command, labelled with the owner's name as in
            // "u's profile".
            if (!isOwner)
            {
               profileCommand = new Command(userName + "'s profile", Command.SCREEN, 1);
               addCommand(profileCommand);
            }

            state = STATE_IMAGE;
            request = new HttpLoader(request.getParam("image_url"), null, this, progress, 2, 2, false);
         }
         else
         {
            // A reply without image_url is treated as a failed request, with error code 3.
            app.getScreenManager().popScreen(true); // remove progress
            app.showErrorCode(3); // error code: request failed / no network
         }
      }
      else if (state == STATE_IMAGE)
      {
         app.getScreenManager().popScreen(false); // remove progress

         // load image from data, if any
         image = null;
         if (request.getData() != null)
            image = Utils.loadImage(request.getData(), 0, request.getData().length);

         // check if displayable image loaded
         if (image == null)
         {
            app.showErrorCode(2); // error code: image cannot be loaded
            return;
         }

         // load the canvas
         app.getScreenManager().pushScreen(this, true);
         repaint();
      }
      else if (state == STATE_STORE)
      {
         app.getScreenManager().popScreen(false); // remove progress
         // Only "stored" equal to "1" is success; any other value shows the failure message for
         // 4000.
         if (request.getParam("stored").equals("1"))
         {
            new ProgressScreen(app, "photo stored", "", 2000);
         }
         else
         {
            new ProgressScreen(app, "photo NOT stored", "server error!", true, true, 4000);
         }
      }
      else if (state == STATE_SMS)
      {
         app.getScreenManager().popScreen(false); // remove progress
         new ProgressScreen(app, "SMS link sent", "", 2000);
      }
   }

   //#############################
   //# Interface:: CommandListener
   //#############################
   public void commandAction(Command c, Displayable d)
   {
      if (c == backCommand)
      {
         // When opened from a list, back pops with !returning, and after goNext it also makes the
         // list re-fetch its items.
         if (parent != null)
         {
            app.getScreenManager().popScreen(!returning);
            if (returning)
               parent.onPageLoaded(); // re-fetch photos
         }
         else
         {
            app.getScreenManager().popScreen(true);
         }
      }
      else if (c == commentsCommand)
      {
         new CommentsForm(app, photoKey, title, thumb); 
      }
      else if (c == addCommentCommand)
      {
         // users who are not activated must activate first
         if (app.status == FCMIDlet.STATUS_NEW_ACCOUNT)
            new MessageForm(app, this, app.getChatterId(), MessageForm.MODE_INTRO,
                            "activate account", "", null);
         else
            new ComposeForm(app, null, "add comments",
                            photoKey, title, null, ComposeForm.MODE_COMMENT);
      }
      else if (c == editTitleCommand)
      {
         new TitleEditForm(app, this, photoKey, title, thumb);
      }
      else if (c == deletePhotoCommand)
      {
         new DeletePhotoForm(app, this, photoKey, title, thumb);
      }
      else if (c == mainMenuCommand)
      {
         app.getScreenManager().resetToHome(); // return to root screen
      }
      else if (c == storeCommand)
      {
         // Storing, saving and adding a comment each check for a new account first and show the
         // activation intro form instead.
         if(app.status == FCMIDlet.STATUS_NEW_ACCOUNT)
            new MessageForm(app, this, app.getChatterId(), MessageForm.MODE_INTRO,
                            "activate account", "", null);
         else
            storePhoto();
      }
      else if(c == saveCommand)
      {
         if (app.status == FCMIDlet.STATUS_NEW_ACCOUNT)
            new MessageForm(app, this, app.getChatterId(), MessageForm.MODE_INTRO,
                            "activate account", "", null);
         else
            saveToPhone();
      }
      else if (c == profileCommand)
      {
         // Opens the profile of the owner key given to the constructor.
         new ProfileCanvas(app, null, false, userKey, "", null, null, false);
      }
   }

   // store
   private void storePhoto()
   {
      QueryBuilder params = new QueryBuilder();
      params.addAliasedParam("action", "store", "s"); // this is the request action
      params.addParam("chatterID", (String)app.getSetting("chatter-id"));
      params.addParam("image", photoKey);

      state = STATE_STORE;
      progress = new ProgressScreen(app, "storing photo...", "please wait...");
      // No progress screen is passed to the loader; the STATE_STORE branch of onShow pops the one
      // created here.
      request = new HttpLoader((String)app.getSetting("url-base"), params, this, null, true);
   }

   // save to phone
   private void saveToPhone()
   {
      QueryBuilder params = new QueryBuilder();
      params.addAliasedParam("action", "savetophone", "sp"); // this is the request action
      params.addParam("chatterID", (String)app.getSetting("chatter-id"));
      params.addParam("image", photoKey);

      state = STATE_SMS;
      progress = new ProgressScreen(app, "sending photo...", "please wait...");
      request = new HttpLoader((String)app.getSetting("url-base"), params, this, null, true);
   }

   //#######################################
   //# Interface: UI Handlers
   //#######################################
   // handle system rendering
   protected void paint(Graphics g)
   {
      // Until an image has loaded, the big logo is drawn in its place.
      Image displayImage;
      if (image != null)
         displayImage = image;
      else
         displayImage = app.getLogo(FCMIDlet.IMAGE_BIG);

      // clear the background
      g.setColor(0xffffff);
      g.fillRect(0, 0, getWidth(), getHeight());

      // draw the large image horizontally centered
      g.drawImage(displayImage, (getWidth() - displayImage.getWidth())/2,
                  2 * app.getFontSize(), Graphics.LEFT | Graphics.TOP);

      g.setColor(0x000000);
      if (title != null && title.length() != 0)
      {
         // draw the title of the photo
         g.drawString(title, getWidth() / 2, app.getFontSize() / 2, 
                      Graphics.HCENTER | Graphics.TOP);
      }
   }

   /**
    * Key presses do nothing here; every action goes through the commands.
    */
   protected void keyPressed(int keyCode)
   {
   }

   //#######################################
   //# Callbacks from child screens
   //#######################################
   public void setPhotoTitle(String title)
   {
      this.title = title;
      // The parent list gets the new title through onSelectItem, which WhatsNewScreen uses to
      // relabel its selected row.
      if (parent != null)
         parent.onSelectItem(this.title);
   }
   public void goNext()
   {
      returning = true;
      // Prefers the next photo, then the previous one; with both keys empty it returns home. Next
      // "" and previous k loads k.
      if (nextImage.length() != 0)
         loadPhoto(nextImage);
      else if (prevImage.length() != 0)
         loadPhoto(prevImage);
      else
         app.getScreenManager().resetToHome();
   }
}
