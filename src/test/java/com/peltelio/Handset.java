/*
 * Runs the MIDlet as a user would. start picks a free loopback port and starts the StandIn server
 * there from the seed file. launch then boots the MIDlet under MicroEmulator's Headless host, with
 * a JAD that points at that port. Tests act through command, select, key and type, which reach the
 * screens' own listeners and fields by reflection. They keep in step with the MIDlet's threads
 * only by polling in waitUntil, which the wait helpers wrap with checks on the current screen's
 * type and title.
 */
package com.peltelio;

import com.peltelio.screens.ProfileCanvas;
import com.peltelio.ui.ItemCanvas;
import com.peltelio.ui.ListItem;
import com.peltelio.ui.ProgressScreen;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.StandIn;

/**
 * The MIDlet as a user has it: started under MicroEmulator's Headless host against a fresh server
 * stand-in on a free loopback port, driven through the screens' own commands, lists and keys.
 */
public class Handset {
    /**
     * Upper bound in milliseconds for every wait, here and in tests that reuse it.
     */
    public static final long TIMEOUT = 15000;

    /**
     * A condition polled by waitUntil; an exception it throws ends the wait.
     */
    public interface Check {
        boolean ok() throws Exception;
    }

    public StandIn server;
    public int port;
    public FCMIDlet midlet;

    static {
        // the emulated device's properties, which Headless with the system class loader does not set
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("java.awt.headless", "true");
    }

    /**
     * Starts the MIDlet signed in with chatterId (DefaultMAC), or with the kept id when it is null.
     */
    public static Handset start(String chatterId) throws Exception {
        Handset handset = new Handset();
        // The port is chosen before the server starts so the same number can go into the JAD's
        // URL.
        handset.port = freePort();
        handset.server = StandIn.start(handset.port, new File("stubs/seed.txt"));
        return handset.launch(chatterId);
    }

    /**
     * Starts the MIDlet signed in as an active account, on its main menu.
     */
    public static Handset signIn(String chatterId) throws Exception {
        Handset handset = start(chatterId);
        // Blocks until the screen titled peltelio is current, failing after TIMEOUT.
        handset.waitScreen("peltelio");
        return handset;
    }

    public Handset launch(String chatterId) throws Exception {
        // Headless reads the MIDlet's properties from a file path, hence the temp JAD. DefaultMAC
        // is left out when chatterId is null, so the MIDlet falls back on its kept id.
        File jad = File.createTempFile("pixtalk", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: pixtalk\nMIDlet-Vendor: peltelio\nMIDlet-Version: 1.0.0\n"
            + "MIDlet-1: pixtalk, /logo.png, com.peltelio.FCMIDlet\n"
            + "DefaultLocation-URL: http://localhost:" + port + "/j2me.php\n"
            + (chatterId != null ? "DefaultMAC: " + chatterId + "\n" : ""));
        writer.close();
        // The MIDlet current before launch is remembered, so the wait below skips one left by an
        // earlier Handset and waits for the new instance.
        final Object before = MIDletBridge.getCurrentMIDlet();
        // --appclassloader system loads the MIDlet with the test's own classes, so the FCMIDlet
        // cast and the reflective access see the same classes. --rms file keeps record stores in
        // files.
        Headless.main(new String[] { "--quiet", "--rms", "file", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "com.peltelio.FCMIDlet" });
        waitUntil("the MIDlet starts", new Check() {
            public boolean ok() {
                return MIDletBridge.getCurrentMIDlet() != before && MIDletBridge.getCurrentMIDlet() instanceof FCMIDlet;
            }
        });
        midlet = (FCMIDlet) MIDletBridge.getCurrentMIDlet();
        return this;
    }

    public void stop() {
        // Stops only this Handset's server; the MIDlet under Headless is not stopped here.
        server.stop();
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * A screen's title: what a canvas keeps as its title or display name, else the Screen's own.
     */
    public static String titleOf(Displayable d) {
        // Canvases are read through their title field, or displayName when that is null, instead
        // of getTitle. A null Displayable gives null.
        if (!(d instanceof Canvas)) {
            return d == null ? null : d.getTitle();
        }
        Object title = field(d, "title");
        if (title == null) {
            title = field(d, "displayName");
        }
        return title != null ? title.toString() : null;
    }

    public Displayable waitScreen(final String title) throws Exception {
        waitUntil("screen \"" + title + "\"", new Check() {
            public boolean ok() {
                return title.equals(titleOf(current()));
            }
        });
        return current();
    }

    public void waitForm(final String title) throws Exception {
        waitUntil("form \"" + title + "\"", new Check() {
            public boolean ok() {
                return current() instanceof Form && title.equals(current().getTitle());
            }
        });
    }

    /**
     * Opens an entry of the browse menu from the main menu.
     */
    public void browse(String entry) throws Exception {
        // select works only while an implicit List is current, so the step between waits for the
        // browse list.
        select("browse & explore");
        waitScreen("browse and explore");
        select(entry);
    }

    /**
     * Waits for a canvas that offers this command, as a reloaded profile does.
     */
    public void waitCommand(final String label) throws Exception {
        waitUntil("command " + label, new Check() {
            public boolean ok() throws Exception {
                return current() instanceof Canvas && hasCommand(label);
            }
        });
    }

    /**
     * Waits for a Form that shows this text.
     */
    public void waitText(final String text) throws Exception {
        waitUntil("text " + text, new Check() {
            public boolean ok() {
                // text() ends every item with a newline, so the argument must match the whole form
                // text, those newlines included.
                return current() instanceof Form && text.equals(text());
            }
        });
    }

    /**
     * Waits until the screen shown is the top of the screen stack and no progress screen is left
     * on the stack, and returns it.
     */
    public Displayable waitSettled() throws Exception {
        waitUntil("a settled screen stack", new Check() {
            public boolean ok() {
                // Any ProgressScreen on the stack counts as unsettled, not only one on top.
                Stack stack = midlet.getScreenManager();
                for (int i = 0; i < stack.size(); i++) {
                    if (stack.elementAt(i) instanceof ProgressScreen) {
                        return false;
                    }
                }
                return !stack.empty() && stack.peek() == current();
            }
        });
        return current();
    }

    /**
     * Waits for an ItemCanvas list with this title, shown once its page has loaded.
     */
    public void waitList(final String title) throws Exception {
        waitUntil("list \"" + title + "\"", new Check() {
            public boolean ok() {
                return current() instanceof ItemCanvas && title.equals(titleOf(current()));
            }
        });
    }

    public void waitRows(final String rows) throws Exception {
        waitUntil("rows " + rows, new Check() {
            public boolean ok() {
                // Compares the Vector's toString of the labels, as in [a, b], so every row and its
                // order must match; [] waits for an empty list.
                return current() instanceof ItemCanvas && rows.equals(rows().toString());
            }
        });
    }

    /**
     * Waits for the profile screen of this user, shown once its photo has loaded.
     */
    public void waitProfile(final String name) throws Exception {
        waitUntil("the profile of " + name, new Check() {
            public boolean ok() {
                return current() instanceof ProfileCanvas && name.equals(titleOf(current()));
            }
        });
    }

    /**
     * Polls every 20 ms. The check runs before any sleep, so a condition that already holds
     * returns at once. On timeout the error names what was awaited and the title and class of the
     * screen actually shown.
     */
    public void waitUntil(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; showing \"" + titleOf(current()) + "\" "
                    + (current() == null ? "" : current().getClass().getName()));
            }
            Thread.sleep(20);
        }
    }

    /**
     * Invokes the current screen's command with this label through the screen's listener.
     */
    public void command(String label) throws Exception {
        Displayable d = current();
        // MIDP has no public getters for a screen's commands or listener, so both are called
        // reflectively. The listener is then invoked directly, on the test thread.
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            // Only the first command with a matching label runs; no match fails the test.
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command \"" + label + "\" on \"" + titleOf(d) + "\"");
    }

    public boolean hasCommand(String label) throws Exception {
        Vector commands = (Vector) call(current(), "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks an entry of the current implicit List.
     */
    public void select(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                // The selection is set before SELECT_COMMAND is sent, so a listener that reads the
                // selected index sees this entry.
                list.setSelectedIndex(i, true);
                ((CommandListener) call(list, "getCommandListener")).commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry \"" + entry + "\" on \"" + titleOf(list) + "\"");
    }

    /**
     * Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the current canvas.
     */
    public void key(int gameAction) throws Exception {
        Canvas canvas = (Canvas) current();
        // keyPressed is protected on Canvas, so it is found up the class chain and invoked with
        // the device's key code for the game action.
        Method keyPressed = method(canvas.getClass(), "keyPressed", new Class[] { int.class });
        keyPressed.invoke(canvas, new Object[] { new Integer(canvas.getKeyCode(gameAction)) });
    }

    /**
     * The labels of the rows an ItemCanvas list shows.
     */
    public Vector rows() {
        Vector labels = new Vector();
        // A screen that is not a list gives no labels instead of failing, so waitRows keeps
        // polling through screen changes.
        if (!(current() instanceof ItemCanvas)) {
            return labels;
        }
        Vector items = (Vector) field(current(), "items");
        for (int i = 0; i < items.size(); i++) {
            labels.addElement(((ListItem) items.elementAt(i)).getLabel());
        }
        return labels;
    }

    public ListItem row(int index) {
        return (ListItem) ((Vector) field(current(), "items")).elementAt(index);
    }

    /**
     * Opens row index of the current list: down to it, then the select key.
     */
    public void open(int index) throws Exception {
        // Presses DOWN index times from the current selection, then FIRE; open(0) is the select
        // key alone.
        for (int i = 0; i < index; i++) {
            key(Canvas.DOWN);
        }
        key(Canvas.FIRE);
    }

    /**
     * The text a Form shows: each item's label and text, one a line.
     */
    public String text() {
        Form form = (Form) current();
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A null label counts as empty, and items other than StringItem add only their label,
            // so text fields' contents and images are left out.
            text.append(item.getLabel() != null ? item.getLabel() : "");
            if (item instanceof StringItem) {
                text.append(((StringItem) item).getText());
            }
            text.append('\n');
        }
        return text.toString();
    }

    public Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            // Matches the full label, trailing colon and space included, and returns the first
            // such item.
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no item \"" + label + "\" on \"" + titleOf(form) + "\"");
    }

    public void type(String label, String text) {
        ((TextField) item(label)).setString(text);
    }

    public void choose(String label, int index) {
        ((ChoiceGroup) item(label)).setSelectedIndex(index, true);
    }

    public static Object field(Object target, String name) {
        // Walks from the object's class up through its superclasses, so a private field a parent
        // declares is found. Returns null when no class in the chain declares the name.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    private static Object call(Object target, String name) throws Exception {
        return method(target.getClass(), name, new Class[0]).invoke(target, new Object[0]);
    }

    private static Method method(Class c, String name, Class[] types) throws Exception {
        // Searches declared methods up the chain, protected and private ones included, by exact
        // parameter types; throws NoSuchMethodException when none matches.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port. The socket is closed so the StandIn server
        // can bind that number next.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }
}
