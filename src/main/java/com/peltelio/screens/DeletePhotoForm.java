/*
 * Asks the user to confirm deleting one photo and, on yes, sends the delete request to the server.
 * If no image was supplied, a thumbnail is fetched first in two HTTP steps: a query that returns
 * the image URL and title, then a download of that URL. The state field records which request is
 * outstanding, and onShow branches on it when the loader reports back, while onHide handles a
 * failed request. After a confirmed delete the form is popped and the parent viewer is told to
 * move on.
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

public class DeletePhotoForm extends Form
  implements CommandListener, ScreenListener
{
   // application refs
   private FCMIDlet app;
   private PhotoViewCanvas parent;
   private Command cancelCommand = new Command("cancel", Command.BACK, 1);
   private Command yesCommand = new Command("yes", Command.OK, 1);

   // UI members
   private int state = -1;
   /**
    * Values of state, one per outstanding request; state stays -1 until a request is sent, and
    * onShow does nothing for that value.
    */
   private final int STATE_THUMB = 0;
   private final int STATE_IMAGE = 1;
   private final int STATE_DELETE = 2;

   private ImageItem imageItem = null;
   private String photoKey;
   private String title;
   private Image image;

   // data members
   private HttpLoader request = null;
   private ProgressScreen progress = null;

   // constructor: confirm deletion of the photo with the given key
   public DeletePhotoForm(FCMIDlet app, PhotoViewCanvas parent,
                          String key, String title, Image image)
   {
      super("delete photo");
      this.app = app;
      this.parent = parent;
      this.photoKey = key;
      this.image = image;
      this.title = title;

      addCommand(cancelCommand);
      addCommand(yesCommand);
      setCommandListener(this);

      // The constructor ends by either pushing the confirmation at once or starting the thumbnail
      // fetch, so the form is pushed only once it has an image.
      requestThumbnail();
   }

   private void requestThumbnail()
   {
      // A caller-supplied image skips both network steps and keeps the caller's title.
      if (image != null)
      {
         showConfirmation();
      }
      else
      {
         // request thumbnail from server
         QueryBuilder params = new QueryBuilder();
         params.addAliasedParam("action", "thumbphoto", "t"); // this is the request action
         params.addParam("chatterID", (String)app.getSetting("chatter-id"));
         params.addParam("image", this.photoKey);
         params.addParam("image_type", (String)app.getSetting("image-type"));
         // The thumbnail is the canvas width less 10 by half the canvas height less 10: a 240 by
         // 320 canvas asks for 230 by 150.
         params.addParam("image_width", String.valueOf(app.getCanvasWidth() - 10));
         params.addParam("image_height", String.valueOf(app.getCanvasHeight()/2 - 10));

         // state is set before the loader is created, because onShow reads it to tell which reply
         // has arrived.
         state = STATE_THUMB;
         progress = new ProgressScreen(app, "delete photo...", "please wait...");
         request = new HttpLoader((String)app.getSetting("url-base"), params, this, progress, 1, 2, true);
      }
   }

   public void onHide() // request failed
   {
      app.getScreenManager().popScreen(false); // remove progress
      app.showErrorCode(3); // error code: request failed / no network
   }

   public void onShow()
   {
      if (state == STATE_THUMB)
      {
         // check if successful
         if (request.hasParam("image_url"))
         {
            // retrieve required field and set them in this photo
            title = request.getParam("image_title");

            // The server's title replaces the one passed in, and the image download reuses the
            // same progress screen, passing 2, 2 where the first request passed 1, 2.
            state = STATE_IMAGE;
            request = new HttpLoader(request.getParam("image_url"), null, this, progress, 2, 2, false);
         }
         else
         {
            app.getScreenManager().popScreen(true); // remove progress
            app.showErrorCode(3); // error code: request failed / no network
         }
      }
      else if (state == STATE_IMAGE)
      {
         app.getScreenManager().popScreen(false); // remove progress

         // load image from data, if any
         if (request.getData() != null)
            image = Utils.loadImage(request.getData(), 0, request.getData().length);

         // check if displayable image loaded
         if (image == null)
         {
            // No data, or data that does not decode, ends here with error code 2 and the form is
            // not pushed.
            app.showErrorCode(2); // error code: image cannot be loaded
            return;
         }

         // show the confirmation
         showConfirmation();
      }
      else if (state == STATE_DELETE)
      {
         app.getScreenManager().popScreen(false); // remove progress
         if (request.hasParam("deleted"))
         {
            // Only a "deleted" value of exactly "1" counts as success; any other value shows the
            // server's "error" text, and a reply without "deleted" only removes the progress
            // screen.
            if (request.getParam("deleted").equals("1"))
            {
               // A second pop takes the confirmation form off as well, then the parent viewer's
               // goNext loads the next photo, the previous one, or returns home.
               app.getScreenManager().popScreen(false); // remove delete screen
               parent.goNext();
            }
            else
            {
               new ProgressScreen(app, "photo deleting failed.", request.getParam("error"));
            }
         }
      }
   }

   private void showConfirmation()
   {
      imageItem = new ImageItem(title, image, ImageItem.LAYOUT_CENTER, title);
      append(imageItem);
      append(" ");
      append("are you sure you want to delete this photo?");
      app.getScreenManager().pushScreen(this, true);
   }

   //#############################
   //# Interface:: CommandListener
   //#############################
   public void commandAction(Command c, Displayable d)
   {
      if (c == yesCommand)
      {
         QueryBuilder params = new QueryBuilder();
         params.addAliasedParam("action", "deletephoto", "dp");
         params.addParam("chatterID", (String)app.getSetting("chatter-id"));
         params.addParam("image", this.photoKey);

         // The progress screen made here is not kept in a field; the STATE_DELETE branch of onShow
         // pops the top screen to remove it.
         state = STATE_DELETE;
         new ProgressScreen(app, "deleting photo...", "please wait...");
         request = new HttpLoader((String)app.getSetting("url-base"), params, this, true);
      }
      else if (c == cancelCommand)
      {
         // Cancel only pops this form; nothing is sent to the server.
         app.getScreenManager().popScreen(true); // close this screen
      }
   }
}
