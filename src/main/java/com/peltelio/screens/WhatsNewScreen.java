/*
 * Lists recent activity from the whatsnew request, one FeedItem per row, and opens the chosen
 * row's photo in a PhotoViewCanvas. ItemCanvas drives the loading: prepareItems adds the request
 * parameters, createItem builds each row from the loader's numbered reply fields, and onEmpty runs
 * for an empty result. Both the view command and the fire key go through openSelected.
 */
package com.peltelio.screens;

import com.peltelio.FCMIDlet;
import com.peltelio.ui.ItemCanvas;
import com.peltelio.ui.ListItem;
import com.app.ScreenListener;
import com.app.Utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Recent activity list: action=whatsnew (w)
 *
 */
public class WhatsNewScreen extends ItemCanvas
  implements CommandListener, ScreenListener
{
   private Command viewCommand = new Command("view photo", Command.SCREEN, 1);
   
   public WhatsNewScreen(FCMIDlet app)
   {
      super(app, "whatsnew", "w"); // pass action+alias
      title = "what's new"; // screen title
      setup(); // perform setup operations
   }
   
   protected void setup()
   {
      addCommand(viewCommand);
      super.setup(); // call last
   }
   
   //##########################
   //# Interface: ItemCanvas  #
   //##########################
   protected void prepareItems()
   {
      params.addParam("chatterID", (String)midlet.getSetting("chatter-id"));
   }
   
   protected ListItem createItem(int itemID, String label, String key,
      int thumbWidth, int thumbHeight, int thumbSize, String altKey)
   {
      // Reply fields are numbered by item: item 3 reads action3, photo3, user_name3 and
      // photo_title3. A missing or non-numeric action parses to 0, which labels the row "unknown
      // action" and leaves it unopenable.
      String num = Integer.toString(itemID);
      String actionKey = "action" + num;
      String photoKey = "photo" + num;
      String userNameKey = "user_name" + num;
      String titleKey = "photo_title" + num;
      // A row to open brings back the view command that an empty load withdrew.
      addCommand(viewCommand);
      return new FeedItem(itemID, Utils.parseIntOr(loader.getParam(actionKey), 0), 
                          key, loader.getParam(photoKey), loader.getParam(userNameKey), loader.getParam(titleKey),
                          thumbWidth, thumbHeight, thumbSize);
   }
   
   protected void onEmpty()
   {
      removeCommand(viewCommand);
   }
   
   //#################################
   //# Event Handlers                #
   //#################################
   public void commandAction(Command c, Displayable d)
   {
      super.commandAction(c, d);
      if (c == viewCommand)
      {
         openSelected();
      }
   }
   
   protected void keyPressed(int keyCode)
   {
      super.keyPressed(keyCode);
      int keyAction = Utils.resolveKey(keyCode, getKeyName(keyCode), getGameAction(keyCode));
      if (Utils.KEY_FIRE == keyAction) // select key
      {
         openSelected();
      }
   }

   /**
    * Only added (10) and commented (20) items open a photo; any other action type, or no item at
    * all, leaves the screen as it is.
    */
   private void openSelected()
   {
      // Returns when nothing valid is selected, such as index -1 on an empty feed.
      if (selectedIndex < 0 || selectedIndex >= items.size())
         return;
      FeedItem item = (FeedItem)items.elementAt(selectedIndex);
      switch (item.getActionType())
      {
      case FeedItem.ACTION_ADDED:
         // For an added photo the row key is passed as the owner's user key, with isOwner false.
         new PhotoViewCanvas(midlet, this, false, item.getKey(), item.getPhotoKey(), null);
         break;
      case FeedItem.ACTION_COMMENTED:
         // Commented rows open with isOwner true and an empty user key, so the viewer adds title
         // editing and deletion and no profile command.
         new PhotoViewCanvas(midlet, this, true, "", item.getPhotoKey(), null);
         break;
      }
   }

   //##################################
   //# Interface:: ScreenListener
   //##################################
   public void onSelectItem(String title)
   {
      ((FeedItem)items.elementAt(selectedIndex))
         .setTitle(title);
   }
   public void onPageLoaded()
   {
      // Re-fetches the whole list; PhotoViewCanvas calls this from back after goNext.
      reload();
   }

   
} // EOC
