/*
 * Starts its own Handset in each test, under an access code passed to start, launch or signIn,
 * unlike SignedIn tests, which all begin as alice. Each test then checks the screens against the
 * server's store, the MIDlet's saved record or FCMIDlet's status. tearDown tests phone for null
 * because start may throw before phone is set, and each started handset must be stopped.
 */
package com.peltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.RecordStoreWrapper;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1, 2, 6, 7 and 17: start and sign in, register a profile, random chatter, the help and
 * activation screens, exit.
 */
public class SignInTest {
    private Handset phone;

    @After
    public void tearDown() {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void firstStartGetsAnIdThatALaterStartLogsInWith() throws Exception {
        // Wiping MicroEmulator's saved data under the home folder forces a first start with no
        // stored id.
        deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
        phone = Handset.start(null);
        phone.waitScreen("pixtalk");
        String id = phone.midlet.getChatterId();
        // The new id is written to the record store under chatterID, and the server holds an
        // account for it with status 10.
        assertEquals(id, RecordStoreWrapper.readString("chatterID"));
        assertEquals(10, phone.server.store.byChatter(id).status);

        phone.server.store.dropPhoto(id, "me", phone.server.store.photo("a1").image);
        // launch(null) passes no code, so the second start must take its id from the record store;
        // it reaches enter profile with the same id.
        phone.launch(null);
        phone.waitScreen("enter profile");
        assertEquals(id, phone.midlet.getChatterId());
    }

    @Test
    public void anUnknownIdOrANewerServerStopsTheSignIn() throws Exception {
        phone = Handset.start("NOSUCHID");
        // An access code that matches no account stops the start at invalid mobile access code.
        phone.waitScreen("invalid mobile access code");

        phone.server.store.version = 2;
        phone.launch("ALICE001");
        // A server version of 2 stops sign-in at upgrade required. That screen offers exit, and a
        // download link reaches the outbox afterwards without the screen changing.
        phone.waitScreen("upgrade required");
        assertTrue(phone.hasCommand("exit"));
        phone.waitUntil("the download link", new Handset.Check() {
            public boolean ok() {
                return phone.server.store.outbox.size() == 1;
            }
        });
        assertEquals("upgrade required", Handset.titleOf(phone.waitSettled()));
    }

    @Test
    public void aProfileIsRegisteredUnderAFreeNameOfFourLettersOrMore() throws Exception {
        phone = Handset.start("PROFIL20");
        phone.waitScreen("enter profile");
        phone.command("OK");
        phone.waitScreen("my profile");
        phone.type("select a username", "abc");
        phone.type("select a password", "secret");
        phone.command("submit profile");
        // abc is refused as too short. Alice then collides with the seed's alice, and new_user
        // finally registers with the password typed before the first submit.
        phone.waitScreen("invalid username");
        phone.command("OK");
        phone.waitScreen("my profile");
        phone.type("select a username", "Alice");
        phone.command("submit profile");
        phone.waitScreen("username taken");
        phone.command("OK");
        phone.waitScreen("my profile");
        phone.type("select a username", "new_user");
        phone.command("submit profile");
        phone.waitScreen("peltelio");
        // The MIDlet's static status and the store must both show 30 after the registration.
        assertEquals(30, FCMIDlet.status);
        assertEquals(30, phone.server.store.byName("new_user").status);
        assertEquals("secret", phone.server.store.byName("new_user").password);
    }

    @Test
    public void randomChatterOpensAnotherUsersProfile() throws Exception {
        phone = Handset.signIn("ALICE001");
        phone.browse("random chatter");
        // The profile is chosen at random, so the wait accepts any titled profile; the test then
        // checks that it is someone other than alice and has status 30.
        phone.waitUntil("a profile", new Handset.Check() {
            public boolean ok() {
                return phone.current() instanceof com.peltelio.screens.ProfileCanvas && Handset.titleOf(phone.current()) != null;
            }
        });
        String name = Handset.titleOf(phone.current());
        assertTrue(phone.server.store.byName(name) != phone.server.store.byName("alice"));
        assertEquals(30, phone.server.store.byName(name).status);
    }

    @Test
    public void aNewAccountGetsTheHelpAndTheActivationPrompt() throws Exception {
        phone = Handset.start("NEWACC10");
        phone.waitScreen("pixtalk");
        phone.select("add photos");
        phone.waitScreen("add photos");
        assertTrue(phone.text().indexOf("activate your free picturebox account") != -1);
        // For this account the add photos help includes its own access code.
        assertTrue(phone.text().indexOf("NEWACC10@photodrop") != -1);
        phone.command("back");

        phone.waitScreen("pixtalk");
        phone.select("recent photos");
        phone.waitList("recent photos");
        phone.open(0);
        phone.waitScreen("lake");
        phone.command("add comment");
        // Adding a comment leads to activate account instead of the comment form.
        phone.waitScreen("activate account");
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        phone = Handset.signIn("ALICE001");
        phone.command("exit");
        phone.waitUntil("the MIDlet to end", new Handset.Check() {
            public boolean ok() {
                // The exit counts as done once MicroEmulator's bridge no longer reports an
                // FCMIDlet as the current MIDlet.
                return !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FCMIDlet);
            }
        });
    }

    /**
     * Deletes children before their folder, since a folder must be empty to be deleted; listFiles
     * gives null for a plain file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }
}
