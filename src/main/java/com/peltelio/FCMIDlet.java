/*
 * Runs the MIDlet's startup and login flow and holds the app-wide state that the screens read. The
 * constructor fills a string-keyed settings list with defaults taken from app properties and the
 * record store. startApp calls initApp, which builds the screen stack, registers short query codes
 * and then calls startLogin. startLogin pushes a progress screen and starts an HttpLoader request,
 * passing itself as the listener. onShow reads that request's parameters to set the static status
 * and choose the home screen. The first ProgressScreen paint reports the canvas size through
 * setCanvasSize, and that call loads the logos returned by getLogo.
 */
package com.peltelio;

import com.app.DisplayStack;
import com.app.HttpLoader;
import com.app.PairList;
import com.app.QueryBuilder;
import com.app.RecordStoreWrapper;
import com.app.ScreenListener;
import com.app.Utils;
import com.peltelio.ui.ProgressScreen;
import com.peltelio.screens.MainMenu;
import com.peltelio.screens.MainMenuForm;
import com.peltelio.screens.MessageForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FCMIDlet extends MIDlet implements ScreenListener {
    private static final int RETRY_LIMIT = 1;
    /**
     * Settings are written through storeSetting and read through getSetting; values are held as
     * Object and callers cast them to String.
     */
    private PairList settings = new PairList();
    public static final String LOGO_BIG_KEY = "logo-big";
    public static final String LOGO_MEDIUM_KEY = "logo-medium";
    public static final String LOGO_SMALL_KEY = "logo-small";
    public static final String ICON_KEY = "icon";
    /**
     * These codes are compared with the server's "status" parameter in onShow.
     */
    public static final int STATUS_NEW_ACCOUNT = 10;
    public static final int STATUS_PROFILE_REQUIRED = 20;
    public static final int STATUS_ACTIVE = 30;
    /**
     * Static and 0 until onShow handles a login or generatemac response.
     */
    public static int status = 0;
    // internal variables
    private int canvasWidth = 0;
    private int canvasHeight = 0;
    private int fontSize = 12;
    /**
     * Set only by setCanvasSize; ProgressScreen.paint calls setCanvasSize while this is false, so
     * the logos load during the first paint.
     */
    private boolean sizeKnown = false;
    private DisplayStack screenManager;
    private Display display;
    private Image logoBig = null;
    private Image logoMedium = null;
    private Image logoSmall = null;
    private Image icon;
    /**
     * Indices for getLogo, which ProgressScreen picks from its message line count; getLogo has no
     * IMAGE_ICON case and returns null for it, so the icon comes from getIcon.
     */
    public static final int IMAGE_BIG = 0;
    public static final int IMAGE_MEDIUM = 1;
    public static final int IMAGE_SMALL = 2;
    public static final int IMAGE_ICON = 3;
    // Error codes
    public static final int ERROR_UNDEFINED = 1000;
    // Parameter keys
    public static final String URL_BASE_KEY = "url-base";
    public static final String CHATTER_ID_KEY = "chatter-id";
    public static final String IMAGE_TYPE_KEY = "image-type";
    public static final String CAN_STORE_KEY = "can-store";
    // Internal fields
    private HttpLoader serverRequest = null;
    public String searchUsername = "";
    public String searchSex = "";
    public String searchAgeMin = "";
    public String searchAgeMax = "";
    public String username = "";
    public String password = "";
    public String about = "";
    public String sex = "";
    public int privacy = 0;
    public int messagePrivacy = 0;
    public int birthYear = 0;
    public int birthMonth = 0;
    public int birthDay = 0;
    public Image splashImage = null;
    public String sessionToken = "";
    public int messageCount = 0;
    public int inviteCount = 0;
    /**
     * Compared in isUpgradeRequired; stays 0 until a response carries a parseable version.
     */
    private int serverVersion = 0;
    public boolean dirty = false;

    /**
     * Runs before startApp, so every default is in place before the first login query reads
     * CHATTER_ID_KEY and URL_BASE_KEY.
     */
    public FCMIDlet() {
        String urlBase;
        display = Display.getDisplay(this);

        // defaults
        storeSetting(IMAGE_TYPE_KEY, Utils.isImageSupported() ? "JPG" : "PNG");
        urlBase = getAppProperty("DefaultLocation-URL");
        if (urlBase == null || urlBase.length() == 0)
        {
            urlBase = "http://www.pixtalk.example/j2me.php";
        }
        // A non-empty DefaultMAC app property wins over the ID saved in the record store.
        if (getAppProperty("DefaultMAC") != null && getAppProperty("DefaultMAC").length() != 0) {
            storeSetting(CHATTER_ID_KEY, getAppProperty("DefaultMAC"));
        } else {
            storeSetting(CHATTER_ID_KEY, RecordStoreWrapper.readString("chatterID"));
        }
        storeSetting(URL_BASE_KEY, urlBase);
        // All three logo sizes point to the same resource path.
        storeSetting(LOGO_BIG_KEY, "/logo.png");
        storeSetting(LOGO_MEDIUM_KEY, "/logo.png");
        storeSetting(LOGO_SMALL_KEY, "/logo.png");
        // With "0" here, canStoreImages is false until onCanStoreSet stores the server's value.
        storeSetting(CAN_STORE_KEY, "0");
    }

    /**
     * Writing to the record store first means the constructor's fallback finds this ID on the next
     * launch, so that start sends a login instead of generatemac.
     */
    public void setChatterId(String chatterId)
    {
        RecordStoreWrapper.writeString("chatterID", chatterId);
        storeSetting(CHATTER_ID_KEY, chatterId);
    }

    public String getChatterId()
    {
        return (String) getSetting(CHATTER_ID_KEY);
    }

    /**
     * attempts to log the user in to the server
     */
    private void startLogin() {
        String chatterId = (String) getSetting(CHATTER_ID_KEY);
        QueryBuilder query = new QueryBuilder();
        if (chatterId.length() > 0) {
            query.addParam("action", "login");
            query.addParam("chatterID", chatterId);
        } else {
            query.addParam("action", "generatemac");
        }
        // The progress screen pushes itself onto the stack with no back command and no highlight;
        // onShow pops it.
        new ProgressScreen(this, "welcome to", "version " + getAppProperty("MIDlet-Version") + "\nplease wait...", false, false);
        serverRequest = new HttpLoader((String) getSetting(URL_BASE_KEY), query, this, true);
    }

    public void onHide() {
        showErrorCode(3);
    }

    /**
     * Pops the top screen, which is the progress screen pushed by startLogin. A response with
     * neither a "login" nor a "generatemac" parameter ends the app.
     */
    public void onShow() {
        getScreenManager().popScreen(false);
        if (serverRequest.hasParam("login")) {
            // Only a login value of 1 succeeds; a missing or non-numeric value parses to 0 and
            // shows the invalid-code screen.
            if (Utils.parseIntOr(serverRequest.getParam("login"), 0) == 1) {
                status = Utils.parseIntOr(serverRequest.getParam("status"), 0);
                // A status of "20" opens the profile form and "10" opens the main menu. Any other
                // value, 30 included, goes on to the version check, but only 30 copies the counts,
                // username and version.
                if (status == STATUS_PROFILE_REQUIRED) {
                    new MessageForm(this, null, getChatterId(), MessageForm.MODE_ACTIVATED, "enter profile", "", null);
                } else if (status == STATUS_NEW_ACCOUNT) {
                    getScreenManager().setHomeScreen(new MainMenu(this, "pixtalk"));
                } else {
                    if (status == STATUS_ACTIVE) {
                        messageCount = Utils.parseIntOr(serverRequest.getParam("message_count"), 0);
                        inviteCount = Utils.parseIntOr(serverRequest.getParam("invite_count"), 0);
                        username = serverRequest.getParam("username");
                        serverVersion = Utils.parseIntOr(serverRequest.getParam("version"), 0);
                    }
                    // For statuses other than 30, serverVersion keeps its earlier value, which is
                    // 0 at startup, so no upgrade is required.
                    if (isUpgradeRequired()) {
                        getScreenManager().setHomeScreen(new MessageForm(this, null, getChatterId(), MessageForm.MODE_UPGRADE,
                                "upgrade required", "a new version of pixtalk is required to access the service. we have sent you a link for you to download and install.", null));
                    } else {
                        // Stores the can_store value and makes MainMenuForm the home screen.
                        onCanStoreSet(serverRequest.getParam("can_store"));
                    }
                }
            } else {
                new ProgressScreen(this, "invalid mobile access code", "issue with invalid mac", true);
            }
        } else if (serverRequest.hasParam("generatemac")) {
            // A generated ID is a new account; setChatterId persists it, so the next start takes
            // the login branch.
            status = STATUS_NEW_ACCOUNT;
            setChatterId(serverRequest.getParam("chatterID"));
            serverVersion = Utils.parseIntOr(serverRequest.getParam("version"), 0);
            if (isUpgradeRequired()) {
                getScreenManager().setHomeScreen(new MessageForm(this, null, getChatterId(), MessageForm.MODE_UPGRADE,
                    "upgrade required", "a new version of pixtalk is required to access the service. please visit http://wap.pixtalk.example to download and install.", null));
            } else {
                getScreenManager().setHomeScreen(new MainMenu(this, "pixtalk"));
            }
        } else {
            exitApp();
        }
    }

    public boolean canStoreImages() {
        // Only the exact string "1" counts as true.
        return ((String) getSetting(CAN_STORE_KEY)).equals("1");
    }

    /**
     * MIDP can call startApp again after pauseApp, and each call builds a new screen stack and
     * starts another login.
     */
    protected void initApp() {
        // Initialize core objects
        display = Display.getDisplay(this);
        screenManager = new DisplayStack(display, null);
        // Initialize query defaults
        QueryBuilder.setDefault("action", "a");
        QueryBuilder.setDefault("chatterID", "c");
        QueryBuilder.setDefault("user", "u");
        QueryBuilder.setDefault("image", "i");
        QueryBuilder.setDefault("image_type", "t");
        QueryBuilder.setDefault("image_width", "w");
        QueryBuilder.setDefault("image_height", "h");
        QueryBuilder.setDefault("image_url", "iu");
        QueryBuilder.setDefault("sendSMS", "ss");
        QueryBuilder.setDefault("chatterIDnew", "cn");
        QueryBuilder.setDefault("name", "n");
        QueryBuilder.setDefault("email", "e");
        QueryBuilder.setDefault("message", "m");
        QueryBuilder.setDefault("register", "r");
        QueryBuilder.setDefault("search", "s");
        QueryBuilder.setDefault("newpeople", "np");
        QueryBuilder.setDefault("recent", "rp");
        QueryBuilder.setDefault("gallery", "gl");
        QueryBuilder.setDefault("invites", "in");
        QueryBuilder.setDefault("viewinvite", "vi");
        QueryBuilder.setDefault("respondinvite", "ri");
        QueryBuilder.setDefault("invitefriend", "if");
        QueryBuilder.setDefault("profileinfo", "pi");
        String platform = System.getProperty("microedition.platform");
        if (platform != null) {
            HttpLoader.appendDebug("platform=" + platform);
            String nokia = "NOKIA7650";
            // Platforms whose name starts with the fixed prefix set HttpLoader.get2post; the
            // length check keeps substring from throwing on shorter names.
            if (platform.length() >= nokia.length() && platform.substring(0, nokia.length()).equals(nokia))
                HttpLoader.get2post = true;
        } else {
            HttpLoader.appendDebug("platform=null");
        }
        startLogin();
    }

    /**
     * Stores the raw server string; canStoreImages later compares it with "1".
     */
    public void onCanStoreSet(String canStore) {
        storeSetting(CAN_STORE_KEY, canStore);
        getScreenManager().setHomeScreen(new MainMenuForm(this));
    }

    public void pauseApp() {
        // don't care about this event
    }

    public void destroyApp(boolean unconditional) {
        // reason to exit, doesn't really matter
    }

    /**
     * Only ERROR_UNDEFINED (1000) has a case that builds a screen.
     */
    public void showError(int error, boolean backCommand) {
        switch (error) {
            case ERROR_UNDEFINED:
                new ProgressScreen(this, "Undefined error", "Please specify your error.", backCommand);
                break;
        }
    }

    private void showWelcome(String chatterId, String domain) {
        Alert alert = new Alert("welcome");
        alert.setString(
                "your account is now active. post photos by sending them to " + chatterId + "@" + domain + "\n" +
                "\nVisit www.pixtalk.example to learn more about pixtalk");
        // Timeout is in milliseconds, so the alert stays for 5 seconds.
        alert.setTimeout(5000);
        MainMenuForm menu = new MainMenuForm(this);
        getScreenManager().setHomeScreen(menu);
        getScreenManager().showAlert(alert, menu);
    }

    public void startApp() {
        initApp();
    }

    /**
     * Returns PairList.update's result, which the constructor ignores.
     */
    public boolean storeSetting(String name, Object value) {
        return settings.update(name, value);
    }

    public Object getSetting(String name) {
        return settings.get(name);
    }

    public int getCanvasWidth()
    {
        return canvasWidth;
    }

    public int getCanvasHeight()
    {
        return canvasHeight;
    }

    public int getFontSize()
    {
        return fontSize;
    }

    /**
     * ProgressScreen.paint supplies the canvas size and the font height; the logos load only after
     * the size is recorded.
     */
    public void setCanvasSize(int width, int height, int fontSize) {
        this.canvasWidth = width;
        this.canvasHeight = height;
        this.fontSize = fontSize;
        this.sizeKnown = true;
        loadLogos();
    }

    public boolean isSizeKnown()
    {
        return sizeKnown;
    }

    public DisplayStack getScreenManager()
    {
        return screenManager;
    }

    public Display getDisplay()
    {
        return display;
    }

    /**
     * Any version above 1 requires an upgrade: "2" gives true, while 1 or 0 (missing or
     * unparseable) gives false.
     */
    private boolean isUpgradeRequired()
    {
        boolean upgradeRequired = false;

        if (serverVersion > 1) {
            upgradeRequired = true;
        }
        return upgradeRequired;
    }

    /**
     * Each non-null path is loaded as a resource. All four loads share one try, so a failure skips
     * the rest; if the medium logo fails, the small logo and the icon stay unloaded.
     */
    public void loadLogos() {
        try {
            String logo;
            logo = (String) getSetting(LOGO_BIG_KEY);
            if (logo != null) {
                logoBig = Image.createImage(logo);
            }
            logo = (String) getSetting(LOGO_MEDIUM_KEY);
            if (logo != null) {
                logoMedium = Image.createImage(logo);
            }
            logo = (String) getSetting(LOGO_SMALL_KEY);
            if (logo != null) {
                logoSmall = Image.createImage(logo);
            }
            logo = (String) getSetting(ICON_KEY);
            if (logo != null) {
                icon = Image.createImage(logo);
            }
        } catch (Exception ex) {
            System.out.print(ex.toString());
        }
    }

    /**
     * Any index outside 0 to 2 returns null, and so does a logo that has not loaded yet.
     */
    public Image getLogo(int which) {
        Image image = null;
        switch (which) {
            case IMAGE_BIG:
                image = logoBig;
                break;
            case IMAGE_MEDIUM:
                image = logoMedium;
                break;
            case IMAGE_SMALL:
                image = logoSmall;
                break;
        }
        return image;
    }

    public Image getIcon() {
        return icon;
    }

    public void showErrorCode(int error) {
        showError(error, true);
    }

    public void showMessage(String title, String message, boolean backCommand) {
        new ProgressScreen(this, title, message, backCommand);
    }

    /**
     * destroyApp(false) runs before notifyDestroyed, and any exception is printed, not thrown.
     */
    public void exitApp() {
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception ex) {
            System.out.print(ex.toString());
        }
    }

    public void logError(String error) {
        System.err.print(error);
        System.err.flush();
    }
}
