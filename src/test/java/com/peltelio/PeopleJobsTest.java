/*
 * End-to-end jobs driven through Handset as a signed-in user, against the StandIn server's seeded
 * data, with phone and store from SignedIn. Each test walks menus, lists and forms as a user
 * would. It then checks both what the screens show and what the store recorded: messages, invites,
 * friendships, notification settings and outbox entries. Later steps in a test depend on the
 * changes the earlier steps made.
 */
package com.peltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

import standin.Store;

/**
 * Jobs 3, 5, 8, 10, 11, 12, 15 and 16, signed in as the seed's alice: new people, search, inbox,
 * invites, inviting new friends, my friends, another user's profile, settings.
 */
public class PeopleJobsTest extends SignedIn {
    @Test
    public void newPeopleListsTheNewestUsersAndOpensOne() throws Exception {
        phone.browse("new people");
        phone.waitList("new people");
        assertEquals("[frank, erin, dave, carol]", phone.rows().toString());
        // Rows come newest first, so open(2) presses down twice and lands on dave.
        phone.open(2);
        phone.waitProfile("dave");
        assertTrue(phone.hasCommand("view invite"));
    }

    @Test
    public void searchFindsPeopleByPartOfTheNameSexAndAge() throws Exception {
        phone.browse("find people");
        phone.waitScreen("search people");
        phone.type("username", "A");
        phone.choose("sex", 1);
        // Part of a name, the second sex option and a from: age of 50 together narrow the seeded
        // users to dave alone.
        phone.type("from:", "50");
        phone.command("search");
        phone.waitList("people");
        assertEquals("[dave]", phone.rows().toString());
    }

    @Test
    public void inboxReadsRepliesSavesAndDeletesAMessage() throws Exception {
        phone.select("inbox");
        phone.waitScreen("inbox");
        phone.select("inbox");
        phone.waitList("inbox");
        assertEquals("[bob: look at this, carol: lunch tomorrow?]", phone.rows().toString());
        phone.open(0);
        phone.waitForm("bob: look at this");
        assertTrue(phone.text().indexOf("look at this") != -1);
        // Item 1 of the message form is the attached photo, already decoded into an image.
        assertNotNull(((ImageItem) ((Form) phone.current()).get(1)).getImage());

        phone.command("save to phone");
        phone.waitScreen("SMS link sent");
        // Saving sends an SMS link to the outbox naming the photo, forest walk; the confirmation
        // then gives way back to the message form.
        assertTrue(store.outbox.lastElement().toString().indexOf("forest walk") != -1);
        phone.waitForm("bob: look at this");

        phone.command("reply");
        phone.waitForm("send message");
        phone.type("enter message: ", "nice photo");
        phone.command("send");
        phone.waitForm("bob: look at this");
        // The reply is the newest stored message and goes to the sender of the message being read.
        Store.Message reply = (Store.Message) store.messages.lastElement();
        assertEquals("nice photo", reply.text);
        assertEquals("bob", reply.to.name);

        phone.command("view profile");
        phone.waitProfile("bob");
        phone.command("back");
        phone.waitForm("bob: look at this");
        phone.command("delete");
        // Deleting returns to the inbox list, now without the message just opened.
        phone.waitRows("[carol: lunch tomorrow?]");
    }

    @Test
    public void aPendingInviteIsAcceptedOrDeclined() throws Exception {
        phone.select("invites");
        phone.waitScreen("invites");
        phone.select("invites");
        phone.waitList("pending invites");
        assertEquals("[dave, erin]", phone.rows().toString());
        phone.command("view invite");
        phone.waitForm("dave");
        assertTrue(phone.text().indexOf("let's be friends") != -1);
        phone.command("accept");
        phone.waitRows("[erin]");
        assertTrue(store.friends(store.byName("alice"), store.byName("dave")));

        // Accepting dave dropped his row and recorded a friendship. Declining erin below records
        // none, and no invites remain in the store.
        phone.command("view invite");
        phone.waitForm("erin");
        phone.command("decline");
        phone.waitRows("[]");
        assertFalse(store.friends(store.byName("alice"), store.byName("erin")));
        assertEquals(0, store.invites.size());
    }

    @Test
    public void newFriendsAreInvitedByEmailPhoneOrMobileEmail() throws Exception {
        phone.select("invites");
        phone.waitScreen("invites");
        phone.select("send invite");
        phone.waitScreen("send invite");
        phone.select("via email");
        phone.waitForm("invite new friend");
        phone.type("first name: ", "gus");
        phone.type("email: ", "gus@mail.example");
        phone.type("message: ", "join us");
        phone.command("send");
        phone.waitScreen("send invite");
        // The email text joins the friend's first name, the sender's username and the typed
        // message.
        assertEquals("mail to gus@mail.example: gus, alice invites you to share photos. join us", store.outbox.lastElement());

        phone.select("via mobile phone");
        // Waits for the four-item form with all three carriers loaded, not just any form, before
        // picking one.
        phone.waitUntil("the carriers", new Handset.Check() {
            public boolean ok() {
                return phone.current() instanceof Form && ((Form) phone.current()).size() == 4
                    && ((ChoiceGroup) phone.item("carrier: ")).size() == 3;
            }
        });
        assertEquals("T-Mobile", ((ChoiceGroup) phone.item("carrier: ")).getString(0));
        phone.type("first name: ", "hal");
        phone.type("mobile number: ", "5551234567");
        phone.choose("carrier: ", 0);
        phone.command("send");
        phone.waitScreen("send invite");
        assertTrue(store.outbox.lastElement().toString().startsWith("SMS to 5551234567 (T-Mobile): hal, alice"));

        phone.select("via mobile email");
        phone.waitForm("invite new friend");
        phone.type("first name: ", "ida");
        phone.type("mobile email: ", "ida-at-nowhere");
        phone.command("send");
        phone.waitScreen("friend invitation failed.");
        assertEquals("bad email address", Handset.field(phone.current(), "message"));
        // The address has no @, so it is refused and shown on a failure screen whose message field
        // holds the reason. The outbox still has only the two earlier invites.
        assertEquals(2, store.outbox.size());
        phone.command("back");
        phone.waitForm("invite new friend");

        // with no carrier to pick, the send still goes and the server refuses it
        store.carriers.removeAllElements();
        phone.command("cancel");
        phone.waitScreen("send invite");
        phone.select("via mobile phone");
        phone.waitForm("invite new friend");
        // Waits until the load has finished and no ProgressScreen is left, so typing goes into the
        // form that stays current.
        phone.waitSettled();
        phone.type("first name: ", "jan");
        phone.type("mobile number: ", "5551234567");
        phone.command("send");
        phone.waitScreen("friend invitation failed.");
        assertEquals("unknown carrier", Handset.field(phone.current(), "message"));
    }

    @Test
    public void myFriendsOpenChatterSetNotificationAndRemove() throws Exception {
        phone.select("my friends");
        phone.waitList("my friends");
        assertEquals("[bob, carol]", phone.rows().toString());
        phone.command("view chatter");
        phone.waitList("bob's chatter");
        assertEquals("[city lights, forest walk]", phone.rows().toString());
        phone.command("back");

        phone.waitList("my friends");
        phone.command("notification options");
        phone.waitForm("notification options");
        ChoiceGroup sms = (ChoiceGroup) ((Form) phone.current()).get(0);
        // bob's SMS option starts at index 1; choosing 0 and done adds bob to alice's smsFrom.
        assertEquals(1, sms.getSelectedIndex());
        sms.setSelectedIndex(0, true);
        phone.command("done");
        phone.waitList("my friends");
        assertTrue(store.byName("alice").smsFrom.contains(store.byName("bob")));

        phone.command("remove friend");
        phone.waitForm("remove friend");
        phone.command("yes");
        // Confirming removes bob from the list and ends the friendship in the store.
        phone.waitRows("[carol]");
        assertFalse(store.friends(store.byName("alice"), store.byName("bob")));
    }

    @Test
    public void anotherUsersProfileSendsAMessageWithAPhotoAndAnInvite() throws Exception {
        phone.browse("new people");
        phone.waitList("new people");
        phone.open(0);
        phone.waitProfile("frank");
        phone.command("send message");
        phone.waitForm("send message");
        phone.command("add photo");
        phone.waitList("select photo");
        // open(1) picks the second photo, a2, which the sent message then carries.
        phone.open(1);
        phone.waitForm("send message");
        phone.type("enter message: ", "see this");
        phone.command("send");
        phone.waitProfile("frank");
        Store.Message sent = (Store.Message) store.messages.lastElement();
        assertEquals("frank", sent.to.name);
        assertEquals("a2", sent.photo);

        phone.command("frank's chatter");
        phone.waitList("frank's chatter");
        assertEquals("[downtown]", phone.rows().toString());
        phone.command("back");

        phone.waitProfile("frank");
        phone.command("send invite");
        phone.waitForm("send invite");
        phone.type("enter message: ", "be my friend");
        phone.command("send");
        // After the invite, the reloaded profile offers invite sent instead of send invite, and
        // frank's chatter stays reachable.
        phone.waitCommand("invite sent");
        assertEquals("be my friend", store.pending(store.byName("alice"), store.byName("frank")).text);
        phone.command("frank's chatter");
        phone.waitList("frank's chatter");
    }

    @Test
    public void aFriendsProfileEndsTheFriendship() throws Exception {
        phone.browse("find people");
        phone.waitScreen("search people");
        phone.type("username", "bob");
        phone.command("search");
        phone.waitList("people");
        // FIRE alone opens the first and only search result.
        phone.key(Canvas.FIRE);
        phone.waitProfile("bob");
        phone.command("remove friendship");
        phone.waitForm("remove friend");
        // The confirmation form's first item is the friend's photo.
        assertTrue(((Form) phone.current()).get(0) instanceof ImageItem);
        phone.command("yes");
        // Once the friendship ends, the reloaded profile offers send invite again.
        phone.waitCommand("send invite");
        assertFalse(store.friends(store.byName("alice"), store.byName("bob")));
    }

    @Test
    public void settingsShowTheStoredLevelAndChangeIt() throws Exception {
        // Set in the store before the form opens, so its starting selection shows the stored
        // level.
        store.byName("alice").notification = 3;
        phone.select("settings");
        phone.waitForm("settings");
        ChoiceGroup level = (ChoiceGroup) ((Form) phone.current()).get(0);
        assertEquals(3, level.getSelectedIndex());
        level.setSelectedIndex(1, true);
        phone.command("done");
        phone.waitScreen("peltelio");
        // Choosing index 1 and done stores level 1 and returns to the main menu.
        assertEquals(1, store.byName("alice").notification);
    }
}
