/*
 * One row of the activity feed, holding the action code, photo key, user name and title, and
 * turning them into the row's display label whenever the title changes.
 */
package com.peltelio.screens;

import com.peltelio.ui.ListItem;

class FeedItem
  extends ListItem
{
   /**
    * Codes 10 and 20 are the only ones that get a sentence; buildText labels any other code
    * "unknown action".
    */
   public static final int ACTION_ADDED = 10;
   public static final int ACTION_COMMENTED = 20;

   private int actionType;
   private String photoKey;
   private String userName;
   private String title;

   public FeedItem(int itemID, int actionType, String userKey,
                   String photoKey, String userName, String title,
                   int thumbWidth, int thumbHeight, int thumbSize)
   {
      // The user key becomes the ListItem key, while the photo's key is what getPhotoKey
      // returns.
      super(itemID, userName, userKey, thumbWidth, thumbHeight, thumbSize, null);
      this.actionType = actionType;
      this.photoKey = photoKey;
      this.userName = userName;
      this.title = title;
      buildText();
   }

   public int getActionType() { return actionType; }
   public String getPhotoKey() { return photoKey; }
   public String getUserName() { return userName; }
   public String getTitle() { return title; }
   public void setTitle(String value)
   {
      title = value;
      buildText();
   }

   /**
    * Rebuilds the label from scratch, which is why setTitle calls it again: user name u and title
    * t give "u added t" for code 10 and "u commented on t" for code 20.
    */
   private void buildText()
   {
      StringBuffer label = new StringBuffer();
      switch (getActionType())
      {
      case ACTION_ADDED:
         label.append(getUserName());
         label.append(" added ");
         label.append(getTitle());
         setLabel(label.toString()); // set display text of label
         break;
      case ACTION_COMMENTED:
         label.append(getUserName());
         label.append(" commented on ");
         label.append(getTitle());
         setLabel(label.toString()); // set display text of label
         break;
      default:
         setLabel("unknown action");
         break;
      }
   }
}
