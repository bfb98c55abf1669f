/*
 * Loads and draws a user profile: a photo, the display name, and a three-row menu for about text,
 * gallery and friends. Loading is a chain of server requests tracked in state. loadProfile sends a
 * profile query; requestRandom does this first to pick a user when one fixed name is given. onShow
 * stores the reply in this object and in midlet-wide fields, rebuilds commands and rows, then
 * fetches the image URL; a second onShow decodes the photo and shows either the screen or the
 * invite. midlet.dirty, set by respondInvite and by ComposeForm, makes showNotify reload the
 * profile.
 */
package com.peltelio.screens;

import com.app.HttpLoader;
import com.app.QueryBuilder;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ItemCanvas;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.FCMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas-based screen displaying profile information for a user. If the
 * profile belongs to the client, the screen provides access to the gallery
 * (with editing capabilities), friends list and the option to edit the
 * profile. If the profile belongs to another user, the screen provides
 * access to the user's gallery and friends list, together with the option to
 * send them an invitation.
 */
public class ProfileCanvas extends Canvas
    implements CommandListener, ScreenListener
{
    private FCMIDlet midlet;
    private ItemCanvas previous = null;

    private Command mainMenuCommand = new Command("main menu", Command.SCREEN, 1);
    private Command backCommand = new Command("back", Command.BACK, 1);
    private Command editProfileCommand = new Command("edit profile", Command.SCREEN, 1);
    private Command editProfilePhotoCommand = new Command("edit profile photo", Command.SCREEN, 1);
    private Command addToGalleryCommand = new Command("add to gallery", Command.SCREEN, 1);
    private Command removeFromGalleryCommand = new Command("remove from gallery", Command.SCREEN, 1);
    private Command sendMessageCommand = new Command("send message", Command.SCREEN, 1);
    /**
     * Both are rebuilt on each profile reply and kept here so the previous object can be removed
     * before the new one is added.
     */
    private Command friendCommand = null;
    private Command chatterCommand = null;

    private String imageId;
    private boolean isOwnProfile;
    private String userName;
    /**
     * Comes from the constructor and is sent as iv_key. A reply with friend state "view invite"
     * replaces it, and respondInvite sends it as invite_key.
     */
    private String inviteKey = null;
    /**
     * Starts false and is not set elsewhere in this class. The back command passes its negation to
     * popScreen.
     */
    private boolean backEnabled = false;

    /**
     * -1 until a request starts. Each request method sets state just before creating its loader,
     * and onShow branches on it.
     */
    private int state = -1;
    private final int STATE_PROFILE = 0;
    private final int STATE_IMAGE = 1;
    private final int STATE_RESPONSE = 2;
    private final int STATE_SPARE = 3;
    private final int STATE_RANDOM = 4;

    private String displayName = null;
    private String about = null;
    private String galleryCount = null;
    private String friendCount = null;
    private int friendState = 0;
    private String inviteText = null;
    private boolean chatterEnabled = false;
    private boolean messageEnabled = false;
    private Image photo = null;
    private Image placeholder = null;
    private HttpLoader request = null;
    private ProgressScreen progress = null;

    /**
     * selected is the highlighted row, scrollTop is the first row drawn, and lastIndex is set by
     * paint to the index of the last row.
     */
    protected int selected = 0;
    protected int scrollTop = 0;
    protected int lastIndex = 0;
    private String[] labels =
    {
        "about ",
        "'s gallery",
        "'s friends"
    };
    /**
     * Stays null until the first profile reply builds the three rows.
     */
    private Vector rows = null;

    private final int ROW_ABOUT = 0;
    private final int ROW_GALLERY = 1;
    private final int ROW_FRIENDS = 2;

    /**
     * These values match the integer fri_state in the profile reply. A missing or unparsable value
     * gives 0, which is FRIEND_ADD.
     */
    private final int FRIEND_ADD = 0;
    private final int FRIEND_REMOVE = 1;
    private final int FRIEND_PENDING = 2;
    private final int FRIEND_VIEW_INVITE = 3;

    private boolean autoShowInvite = false;

    /**
     * The canvas pushes itself onto the screen manager before any request. For the one fixed user
     * name it first asks the server for a random user; for any other name it loads the profile
     * directly.
     */
    public ProfileCanvas(FCMIDlet midlet, ItemCanvas previous,
        boolean isOwnProfile, String userName, String imageId, Image placeholder,
        String inviteKey, boolean autoShowInvite)
    {
        this.midlet = midlet;
        this.previous = previous;
        this.imageId = imageId;
        this.placeholder = placeholder;
        this.isOwnProfile = isOwnProfile;
        this.userName = userName;
        this.inviteKey = inviteKey;
        this.autoShowInvite = autoShowInvite;

        setCommandListener(this);
        this.midlet.getScreenManager().pushScreen(this, false);

        if (userName.equals("r4nd0mus3r"))
        {
            requestRandom();
        }
        else
        {
            loadProfile(this.imageId);
        }
    }

    /**
     * Runs when the canvas becomes visible. The flag is cleared after the reload has started, so
     * each dirty mark causes one reload.
     */
    protected void showNotify()
    {
        if (midlet.dirty)
        {
            loadProfile(imageId);
            midlet.dirty = false;
        }
    }

    public void loadProfile(String id)
    {
        imageId = id;
        // Any code that tests displayName for null will see it as unloaded until the next profile
        // reply fills it.
        displayName = null; // so other code can test for nothing loaded

        midlet.getScreenManager().popScreen(false);

        QueryBuilder query = new QueryBuilder();
        query.addAliasedParam("action", "profile", "pr");
        query.addParam("chatterID", (String) midlet.getSetting("chatter-id"));

        // For the client's own profile, no user name or invite key is sent.
        if (!isOwnProfile)
        {
            query.addParam("user", userName);
            if (inviteKey != null)
            {
                query.addParam("iv_key", inviteKey);
            }
        }

        query.addParam("image", imageId);
        query.addParam("image_type", (String) midlet.getSetting("image-type"));
        // The size leaves room for the title and menu. On a 176x208 canvas with font size 16, the
        // width is 168 and the height is 208 - 80 = 128. paint uses the same height for its
        // vOffset, so the menu starts just below the photo area.
        query.addParam("image_width", String.valueOf(midlet.getCanvasWidth() - 8));
        query.addParam("image_height", String.valueOf(
            midlet.getCanvasHeight() - (5 * midlet.getFontSize())));

        state = STATE_PROFILE;
        if (!isOwnProfile && (inviteKey != null))
        {
            progress = new ProgressScreen(midlet,
                "downloading invite...", "please wait...");
        }
        else
        {
            progress = new ProgressScreen(midlet,
                "downloading profile...", "please wait...");
        }
        // This progress screen is also passed to the image download started in onShow, so one
        // progress screen covers both requests.
        request = new HttpLoader(
            (String) midlet.getSetting("url-base"),
            query, this, progress, 1, 2, true);
    }

    public void onHide()
    {
        midlet.getScreenManager().popScreen(false);
        midlet.showErrorCode(3);
    }

    public void onShow()
    {
        if (state == STATE_PROFILE)
        {
            // A profile reply without image_url changes nothing here: state stays STATE_PROFILE.
            if (request.hasParam("image_url"))
            {
                // get global parameters
                midlet.username = request.getParam("user_name");
                midlet.password = request.getParam("password");
                midlet.about = request.getParam("about_user");
                midlet.sex = request.getParam("sex");
                // These midlet-wide fields are filled first because displayName and about are read
                // back from them below. Missing numbers fall back to 0, so birthMonth is -1 when bm
                // is absent.
                midlet.privacy = Utils.parseIntOr(request.getParam("privacy"), 0);
                midlet.messagePrivacy = Utils.parseIntOr(request.getParam("messages"), 0);
                midlet.birthYear = Utils.parseIntOr(request.getParam("by"), 0);
                midlet.birthMonth = Utils.parseIntOr(request.getParam("bm"), 0) - 1;
                midlet.birthDay = Utils.parseIntOr(request.getParam("bd"), 0);

                // profile parameters
                userName = request.getParam("user");
                displayName = midlet.username;
                about = midlet.about;
                galleryCount = request.getParam("gal_count");
                friendCount = request.getParam("fri_count");
                // A fri_state outside 0..3 matches no case below. friendCommand then keeps its
                // previous object, which was just removed and is added again later.
                friendState = Utils.parseIntOr(request.getParam("fri_state"), 0);
                inviteText = request.getParam("invite_text");

                // Any non-zero value enables the matching command; a missing value disables it.
                messageEnabled = (0 !=
                    Utils.parseIntOr(request.getParam("message_test"), 0));
                chatterEnabled = (0 !=
                    Utils.parseIntOr(request.getParam("chatter_test"), 0));

                // set choice for friend command
                if (friendCommand != null)
                {
                    removeCommand(friendCommand);
                }
                switch (friendState)
                {
                    case FRIEND_ADD:
                        friendCommand = new Command("send invite", Command.SCREEN, 1);
                        break;
                    case FRIEND_REMOVE:
                        friendCommand = new Command("remove friendship", Command.SCREEN, 1);
                        break;
                    case FRIEND_PENDING:
                        friendCommand = new Command("invite sent", Command.SCREEN, 1);
                        break;
                    case FRIEND_VIEW_INVITE:
                        friendCommand = new Command("view invite", Command.SCREEN, 1);
                        inviteKey = request.getParam("iv_key"); // key for invite
                        break;
                }

                // The chatter command is made anew on each load, so the old one goes first.
                if (chatterCommand != null)
                {
                    removeCommand(chatterCommand);
                }
                // The same command objects are added on every reload. LCDUI's addCommand has no
                // effect for a command already on the screen, so they are not duplicated.
                if (isOwnProfile)
                {
                    addCommand(editProfileCommand);
                    addCommand(editProfilePhotoCommand); // profile photo
                    addCommand(addToGalleryCommand);
                    addCommand(removeFromGalleryCommand);
                }
                else
                {
                    if (messageEnabled)
                    {
                        addCommand(sendMessageCommand);
                    }
                    if (chatterEnabled)
                    {
                        // The label uses the display name from this reply, for example "ann's
                        // chatter".
                        chatterCommand = new Command(
                            displayName + "'s chatter", Command.SCREEN, 1);
                        addCommand(chatterCommand);
                    }
                    if (friendCommand != null)
                    {
                        addCommand(friendCommand); // invite etc.
                    }
                }
                addCommand(backCommand);
                addCommand(mainMenuCommand);

                // add menu items
                rows = new Vector();
                StringBuffer sb = new StringBuffer();
                sb.append(labels[ROW_ABOUT]);
                sb.append(displayName);
                rows.addElement(sb.toString());
                sb = new StringBuffer();
                sb.append(displayName);
                sb.append(labels[ROW_GALLERY] + " (" + galleryCount + ")");
                rows.addElement(sb.toString());
                sb = new StringBuffer();
                sb.append(displayName);
                sb.append(labels[ROW_FRIENDS] + " (" + friendCount + ")");
                rows.addElement(sb.toString());

                // start image download
                state = STATE_IMAGE;
                request = new HttpLoader(request.getParam("image_url"),
                    null, this, progress, 2, 2, false);
            }
        }
        else if (state == STATE_IMAGE)
        {
            midlet.getScreenManager().popScreen(false); // remove progress bar
            // Cleared first so a failed decode leaves photo null and reaches the error branch
            // instead of redrawing the previous image.
            photo = null;
            if (request.getData() != null)
            {
                photo = Utils.loadImage(request.getData(), 0, request.getData().length);
            }
            if (photo != null)
            {
                // With autoShowInvite, the canvas is pushed with false and the invite is opened at
                // once, rather than shown with a repaint.
                if (autoShowInvite)
                {
                    midlet.getScreenManager().pushScreen(this, false);
                    showInvite();
                }
                else // show this screen
                {
                    midlet.getScreenManager().pushScreen(this, true);
                    repaint();
                }
            }
            else
            {
                // failed to create image
                midlet.showErrorCode(2);
            }
        }
        else if (state == STATE_RESPONSE)
        {
            midlet.dirty = true; // reload profile when shown again
            midlet.getScreenManager().popScreen(false); // remove progress bar
            // Two more screens are popped after the progress bar, and only the last pop passes
            // true.
            midlet.getScreenManager().popScreen(false);
            midlet.getScreenManager().popScreen(true);
        }
        else if (state == STATE_RANDOM)
        {
            midlet.getScreenManager().popScreen(false); // remove progress bar
            // The random user name replaces the fixed name given to the constructor. The full
            // profile is then loaded with the same image id.
            userName = request.getParam("random_user");
            loadProfile(imageId);
        }
    }

    public void commandAction(Command command, Displayable screen)
    {
        if (command == backCommand)
        {
            if (previous != null)
            {
                midlet.getScreenManager().popScreen(!backEnabled);
            }
            else
            {
                midlet.getScreenManager().popScreen(true); // remove self
            }
        }
        else if (command == mainMenuCommand)
        {
            midlet.getScreenManager().resetToHome();
        }
        else if (command == chatterCommand)
        {
            new PhotoList(midlet, null, "chatter", // profile as chatter
                "c", userName, displayName, false, PhotoList.TYPE_CHATTER);
        }
        else if (command == editProfileCommand)
        {
            new ProfileForm(midlet, true);
        }
        else if (command == editProfilePhotoCommand)
        {
            new PhotoList(midlet, null, "chatter", // edit profile photo
                "c", "", "", true, PhotoList.TYPE_PROFILE_PHOTO);
        }
        else if (command == addToGalleryCommand)
        {
            new PhotoList(midlet, null, "chatter", // add to gallery
                "c", "", "", true, PhotoList.TYPE_GALLERY_ADD);
        }
        else if (command == removeFromGalleryCommand)
        {
            new PhotoList(midlet, null, "gallery", // remove from gallery
                "gl", userName, displayName, false, PhotoList.TYPE_GALLERY_REMOVE);
        }
        else if (command == friendCommand)
        {
            // A new account gets an activation prompt instead of the friend action. The status is
            // a static field on FCMIDlet.
            if (FCMIDlet.status == FCMIDlet.STATUS_NEW_ACCOUNT)
            {
                // ask the user to activate the account
                new MessageForm(midlet, this, midlet.getChatterId(),
                    MessageForm.MODE_INTRO, "activate account", "", null);
            }
            else
            {
                switch (friendState)
                {
                    case FRIEND_ADD:
                        new ComposeForm(midlet, this, "send invite",
                            userName, null, null, ComposeForm.MODE_INVITE);
                        break;
                    case FRIEND_REMOVE:
                        new RemoveFriendForm(midlet, userName, "", null);
                        break;
                    // An invite already sent has no action, so the command does nothing.
                    case FRIEND_PENDING:
                        break;
                    case FRIEND_VIEW_INVITE:
                        showInvite();
                        break;
                }
            }
        }
        else if (command == sendMessageCommand)
        {
            if (FCMIDlet.status == FCMIDlet.STATUS_NEW_ACCOUNT)
            {
                // ask the user to activate the account
                new MessageForm(midlet, this, midlet.getChatterId(),
                    MessageForm.MODE_INTRO, "activate account", "", null);
            }
            else
            {
                // send message to username
                new ComposeForm(midlet, this, "send message",
                    userName, null, null, ComposeForm.MODE_MESSAGE);
            }
        }
    }

    /**
     * Layout with font size 16 and a 208-pixel canvas: the name is at y=8, the photo top at y=24,
     * and vOffset is 2 + 128 = 130. With a 16-pixel font the first row is at y = 130 + 4 + 16 =
     * 150, and later rows step by fontHeight + vPadding = 20.
     */
    protected void paint(Graphics g)
    {
        Font font = g.getFont();
        int fontHeight = font.getHeight();
        int vOffset = 2 + (midlet.getCanvasHeight() - (5 * midlet.getFontSize()));
        int hPadding = 4;
        int vPadding = 4;
        int hInset = 2;
        int vInset = 0;
        int whiteColor = 0x00FFFFFF;
        int listOffColor = 0x00E7E7FF;
        int highlightColor = 0x00C0C0D0;
        int cornerColor = 0x007070A0;

        // The large logo is drawn until a photo has been decoded.
        Image image = (photo != null) ? photo : midlet.getLogo(FCMIDlet.IMAGE_BIG);

        // draw background
        g.setColor(whiteColor);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // draw photo centered on screen
        g.drawImage(image, (getWidth() - image.getWidth()) / 2,
            midlet.getFontSize() / 2 + midlet.getFontSize(), Graphics.TOP | Graphics.LEFT);

        // draw screen title
        g.setColor(0, 0, 0);
        if ((displayName != null) && (displayName.length() != 0))
        {
            g.drawString(displayName, getWidth() / 2, midlet.getFontSize() / 2,
                Graphics.TOP | Graphics.HCENTER);
        }

        // draw menu
        if (rows.size() > 0)
        {
            int y = vOffset + (vPadding) + fontHeight;
            lastIndex = (rows.size() - 1);
            for (int i = scrollTop; i < rows.size(); i++)
            {
                // draw highlight for item in focus
                if (selected == i)
                {
                    g.setColor(highlightColor);
                    // The focused row is filled and outlined from y-2, fontHeight+4 tall and inset
                    // 2 pixels on each side. Other rows are filled one pixel inside that box,
                    // fontHeight+2 tall.
                    g.fillRect(hInset, y - (vPadding / 2), this.getWidth() - (hInset * 2), fontHeight + vPadding);
                    g.setColor(cornerColor);
                    g.drawRect(hInset, y - (vPadding / 2), this.getWidth() - (hInset * 2), fontHeight + vPadding);
                }
                else
                {
                    g.setColor(listOffColor);
                    g.fillRect(hInset + 1, y - (vPadding / 2) + 1, this.getWidth() - (hInset * 2) - 2, fontHeight + (vPadding / 2));
                }

                // draw item text
                g.setColor(0, 0, 0);
                // In integer arithmetic fontHeight/2 - fontHeight/2 is 0, so text is drawn with
                // its top at y.
                g.drawString(rows.elementAt(i).toString(), hPadding * 2, y + ((fontHeight/2)) - fontHeight/2, Graphics.TOP | Graphics.LEFT);

                y += fontHeight + vPadding;
            }

            // draw next available indicator
            if (lastIndex < (rows.size() - 1))
            {
                int x = this.getWidth() / 2;
                y = this.getHeight() - 2;
                // Draws a small down-pointing triangle, 10 pixels wide and 5 tall, centred at the
                // bottom edge.
                g.drawLine(x, y, x + 5, y - 5);
                g.drawLine(x + 5, y - 5, x - 5, y - 5);
                g.drawLine(x - 5, y - 5, x, y);
            }

            // draw prev available indicator
            if (scrollTop > 0)
            {
                int x = this.getWidth() / 2;
                y = 2;
                // Draws the same triangle pointing up, centred at the top edge.
                g.drawLine(x, y, x + 5, y + 5);
                g.drawLine(x + 5, y + 5, x - 5, y + 5);
                g.drawLine(x - 5, y + 5, x, y);
            }
        }
    }

    protected void keyPressed(int keyCode)
    {
        // Utils.resolveKey reduces the key code, key name and game action to one Utils key
        // constant, which the branches below compare against.
        int key = Utils.resolveKey(keyCode, getKeyName(keyCode),  getGameAction(keyCode));

        // select focused item
        if (Utils.KEY_FIRE == key)
        {
            // The about row always opens. The gallery and friends rows open only when their count
            // parses to more than 0; an unparsable count counts as 0.
            if (selected == ROW_ABOUT)
            {
                new MessageForm(midlet, this, null,
                    MessageForm.MODE_PHOTO, displayName, about, photo);
            }
            else if ((selected == ROW_GALLERY) && (Utils.parseIntOr(galleryCount, 0) > 0))
            {
                new PhotoList(midlet, null, "gallery",
                    "gl", userName, displayName, false, PhotoList.TYPE_GALLERY);
            }
            else if ((selected == ROW_FRIENDS) && (Utils.parseIntOr(friendCount, 0) > 0))
            {
                // For the client's own profile, the friend list gets empty user strings instead of
                // a name.
                if (isOwnProfile)
                {
                    new FriendListForm(midlet, "friends", "f", "", "", FriendListForm.KIND_FRIENDS);
                }
                else
                {
                    new FriendListForm(midlet, "friends", "f", userName, displayName, FriendListForm.KIND_FRIENDS);
                }
            }
            // else ignore
        }
        // scroll down focus
        else if (Utils.KEY_DOWN == key)
        {
            // Down moves focus until the last row. scrollTop advances only when the focused row
            // equals lastIndex.
            if (selected < (rows.size() - 1))
            {
                if (selected == lastIndex)
                {
                    scrollTop++;
                }
                selected++;
                repaint();
            }
        }
        // scroll up focus
        else if (Utils.KEY_UP == key)
        {
            // Up stops at row 0, and scrollTop moves back when focus leaves the first drawn row.
            if (selected > 0)
            {
                if (selected == scrollTop)
                {
                    scrollTop--;
                }
                selected--;
                repaint();
            }
        }
    }

    private void showInvite()
    {
        // Nothing opens unless the last profile reply carried invite_text.
        if (inviteText != null)
        {
            new MessageForm(midlet, this, null,
                MessageForm.MODE_PROFILE, displayName, inviteText, photo);
        }
    }

    /**
     * Sends the given response with the current inviteKey and no chatterID. onShow handles the
     * reply under STATE_RESPONSE, marking the midlet dirty and popping screens.
     */
    public void respondInvite(String response)
    {
        QueryBuilder query = new QueryBuilder();
        query.addAliasedParam("action", "respondinvite", "ri");
        query.addParam("invite_key", inviteKey);
        query.addParam("response", response);

        state = STATE_RESPONSE;
        progress = new ProgressScreen(midlet,
            "responding...", "please wait...");
        request = new HttpLoader(
            (String) midlet.getSetting("url-base"),
            query, this, progress, 1, 2, true);
    }

    public void requestRandom()
    {
        QueryBuilder query = new QueryBuilder();
        query.addAliasedParam("action", "randomchatter", "rc");
        query.addParam("chatterID", (String) midlet.getSetting("chatter-id"));

        // onShow handles this reply under STATE_RANDOM, which reads random_user and then calls
        // loadProfile.
        state = STATE_RANDOM;
        progress = new ProgressScreen(midlet,
            "randomizing...", "please wait...");
        request = new HttpLoader(
            (String) midlet.getSetting("url-base"),
            query, this, progress, 1, 2, true);
    }
}
