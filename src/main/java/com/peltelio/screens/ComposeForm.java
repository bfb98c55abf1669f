/*
 * Builds one text-entry form that sends either a comment on an image, a friend invite or a message
 * to the server, chosen by the mode passed to the constructor. The constructor adds the commands,
 * builds the fields and pushes the form onto the midlet's screen manager. commandAction turns the
 * send command into a QueryBuilder request whose body is the typed text, and records in state
 * which kind of request it started. onShow reads that state to decide which screens to pop and
 * what to refresh afterwards. setImage places a chosen photo on the form and keeps its key for the
 * next message request.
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
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form for composing new messages, comments and friend invitations to
 * other users. Also allows adding photos to outgoing messages.
 */
public class ComposeForm extends Form
    implements CommandListener, ScreenListener
{
    private FCMIDlet midlet;

    /**
     * Mode values passed to the constructor. The field below defaults to comment mode, but the
     * constructor always overwrites it.
     */
    public final static int MODE_COMMENT = 0;
    public final static int MODE_INVITE = 1;
    public final static int MODE_MESSAGE = 2;

    private int mode = MODE_COMMENT;
    private Displayable previous;

    /**
     * -1 means no request has been started, and onShow then matches no branch and does nothing.
     */
    private int state = -1;
    private final int STATE_LOOKUP = 0;
    private final int STATE_DOWNLOAD = 1;
    private final int STATE_COMMENT_SENT = 2;
    private final int STATE_INVITE_SENT = 3;
    private final int STATE_MESSAGE_SENT = 4;

    private Command cancelCommand = new Command("cancel", Command.BACK, 1);
    private Command sendCommand = new Command("send", Command.OK, 1);

    /**
     * Created only in message mode and left null otherwise, so only a message form offers the
     * add-photo command.
     */
    private Command addPhotoCommand = null;

    private TextField messageField = null;
    private ImageItem photoItem = null;

    private String target = null;
    private String title = null;
    /**
     * Public and checked by setImage: null means no photo item has been appended to the form yet.
     */
    public Image photo = null;
    private StringItem photoLabel = null;

    private HttpLoader request = null;
    private ProgressScreen progress = null;
    /**
     * Stays empty until setImage is called, and is sent as image_key with every message, so a
     * message with no photo sends an empty key.
     */
    public String imageKey = "";

    /**
     * target holds the image id in comment mode and a user name in invite and message modes, as
     * the query comments in commandAction show. photoTitle is stored in title.
     */
    public ComposeForm(FCMIDlet midlet, Displayable previous, String title, String target,
        String photoTitle, Image photo, int mode)
    {
        super(title);
        this.midlet = midlet;
        this.previous = previous;
        this.target = target;
        this.title = photoTitle;
        this.photo = photo;
        this.mode = mode;

        addCommand(cancelCommand);
        addCommand(sendCommand);
        if (this.mode == MODE_MESSAGE)
        {
            addPhotoCommand = new Command("add photo", Command.SCREEN, 1);
            addCommand(addPhotoCommand);
        }
        setCommandListener(this);

        refresh();
    }

    public void refresh()
    {
        buildForm();
    }

    public void onHide()
    {
        midlet.getScreenManager().popScreen(false);
        midlet.showErrorCode(3);
    }

    public void onShow()
    {
        if (state == STATE_LOOKUP)
        {
            if (request.hasParam("image_url"))
            {
                title = request.getParam("image_title");
                state = STATE_DOWNLOAD;
                request = new HttpLoader(
                    request.getParam("image_url"),
                    null, this, progress, 2, 2, false);
            }
        }
        else if (state == STATE_DOWNLOAD)
        {
            midlet.getScreenManager().popScreen(false); // remove progress bar
            if (request.getData() != null)
            {
                // The whole downloaded byte array is decoded, from offset 0 to its full length.
                photo = Utils.loadImage(request.getData(), 0, request.getData().length);
            }
            if (photo != null)
            {
                buildForm();
            }
            else
            {
                // failed to create image
                midlet.showErrorCode(2);
            }
        }
        else if (state == STATE_COMMENT_SENT)
        {
            midlet.getScreenManager().popScreen(false); // remove progress bar
            // The argument is true only when there is no previous screen. When there is one, it is
            // cast to CommentsForm and its comments are reloaded, so in comment mode the caller
            // must pass a CommentsForm or null.
            midlet.getScreenManager().popScreen(previous == null);

            if (previous != null)
            {
                ((CommentsForm) previous).loadComments();
            }
        }
        else if (state == STATE_INVITE_SENT)
        {
            // Setting dirty makes ProfileCanvas.showNotify reload its profile when it is shown
            // again, so a sent invite shows up there.
            midlet.dirty = true;
            midlet.getScreenManager().popScreen(false);
            midlet.getScreenManager().popScreen(true);
        }
        else if (state == STATE_MESSAGE_SENT)
        {
            midlet.getScreenManager().popScreen(false);
            midlet.getScreenManager().popScreen(true);
        }
    }

    /**
     * Items are only appended here and never removed, so calling it again adds to what the form
     * already holds. The method ends by pushing the form onto the screen manager.
     */
    private void buildForm()
    {
        switch (mode)
        {
            case MODE_COMMENT:
                messageField = new TextField(
                    "enter comment: ", "", 255, TextField.ANY);
                break;

            case MODE_INVITE:
            case MODE_MESSAGE:
                messageField = new TextField(
                    "enter message: ", "", 255, TextField.ANY);
                break;

            default:
                break;
        }
        append(messageField);
        // The spacer fixes the item order: text field at index 0, spacer at 1 and photo label at 2
        // (message mode only). A photo added by setImage therefore lands at index 3.
        append(" ");

        if (mode == MODE_MESSAGE)
        {
            photoLabel = new StringItem("photo: ", "none");
            append(photoLabel);
        }
        if (photoItem != null)
        {
            append(photoItem);
        }

        midlet.getScreenManager().pushScreen(this, true);
    }

    public void commandAction(Command command, Displayable screen)
    {
        if (command == sendCommand)
        {
            // Comment and invite are sent only when text was typed; with an empty field, send does
            // nothing in these modes. Message mode below sends even with empty text.
            if ((mode == MODE_COMMENT) &&
                (messageField.getString().length() != 0))
            {
                // add comment for selected photo
                QueryBuilder query = new QueryBuilder();
                query.addAliasedParam("action", "addcomment", "ac");
                query.addParam("chatterID", (String) midlet.getSetting("chatter-id"));
                query.addParam("image", target); // image id
                // state is assigned before the loader is created, so onShow sees the right state
                // when it handles this request.
                state = STATE_COMMENT_SENT;
                // The progress screen is not kept in a field; it is created only for what its
                // constructor does.
                new ProgressScreen(midlet,
                    "adding comment...", "please wait...");
                // The typed text goes as the request body, converted with getBytes and the
                // platform's default encoding.
                request = new HttpLoader(
                    (String) midlet.getSetting("url-base"),
                    query, messageField.getString().getBytes(), this, true);
            }
            else if ((mode == MODE_INVITE) &&
                (messageField.getString().length() != 0))
            {
                // send invite to username
                QueryBuilder query = new QueryBuilder();
                query.addAliasedParam("action", "invitefriend", "if");
                query.addParam("chatterID", (String) midlet.getSetting("chatter-id"));
                query.addParam("user", target); // username
                state = STATE_INVITE_SENT;
                new ProgressScreen(midlet,
                    "sending invite...", "please wait...");
                request = new HttpLoader(
                    (String) midlet.getSetting("url-base"),
                    query, messageField.getString().getBytes(), this, true);
            }
            else if (mode == MODE_MESSAGE)
            {
                // send message to username
                QueryBuilder query = new QueryBuilder();
                query.addAliasedParam("action", "sendmessage", "sm");
                query.addParam("chatterID", (String) midlet.getSetting("chatter-id"));
                query.addParam("user", target); // username
                // Carries the key of the photo chosen through setImage, or an empty string if none
                // was chosen.
                query.addParam("image_key", imageKey);
                state = STATE_MESSAGE_SENT;
                new ProgressScreen(midlet,
                    "sending message...", "please wait...");
                request = new HttpLoader(
                    (String) midlet.getSetting("url-base"),
                    query, messageField.getString().getBytes(), this, true);
            }
        }
        else if (command == cancelCommand)
        {
            midlet.getScreenManager().popScreen(true);
        }
        else if (command == addPhotoCommand)
        {
            new PhotoList(midlet, this, "chatter",
                "c", "", "", true, PhotoList.TYPE_PICK_PHOTO);
        }
    }

    /**
     * Stores the key and clears the "none" label. The first photo is appended at index 3 (after
     * field, spacer and label). Later calls delete index 3 and append the new image, so the form
     * keeps a single photo.
     */
    public void setImage(String key, Image image)
    {
        imageKey = key;
        photoLabel.setText("");
        if (photo == null)
        {
            photo = image;
            append(photo);
        }
        else
        {
            delete(3);
            photo = image;
            append(photo);
        }
    }
}
