/*
 * Drives the MIDlet through a Handset already signed in as alice (SignedIn prepares it) and checks
 * both what the screens show and what the shared store records after each step. Each step presses
 * something with select, browse, open, key or command, then blocks on waitScreen, waitList,
 * waitRows or waitProfile before asserting. The screen changes later rather than at once, so
 * asserting without the wait would read the screen from before. Store fields such as photo titles,
 * galleries and the outbox are read directly, which proves the server side changed as well as the
 * display.
 */
package com.peltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.peltelio.screens.ProfileCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import standin.Store;

/**
 * Jobs 4, 9, 13 and 14, signed in as the seed's alice: recent photos, what's new, my chatter and a
 * photo, my profile.
 */
public class PhotoJobsTest extends SignedIn {
    @Test
    public void recentPhotosPageWithLeftAndRightAndOpen() throws Exception {
        // Pages hold four rows. RIGHT brings the next four and LEFT returns to the first page, so
        // after each key the whole row list is compared, not one row.
        phone.browse("recent photos");
        phone.waitList("recent photos");
        assertEquals("[lake, city lights, sunset, beach day]", phone.rows().toString());
        // Row 3 is the last row of the first page, and a non-null image there shows that
        // thumbnails arrived for the whole page.
        assertNotNull(phone.row(3).getImage());
        phone.key(Canvas.RIGHT);
        phone.waitRows("[my garden, forest walk, downtown, night sky]");
        phone.key(Canvas.LEFT);
        phone.waitRows("[lake, city lights, sunset, beach day]");
        phone.open(1);
        phone.waitScreen("city lights");
        // Opening a row must fill the photo screen's image field, not just put the photo's title
        // on screen.
        assertNotNull(Handset.field(phone.current(), "image"));
    }

    @Test
    public void whatsNewListsCommentsOnMinePhotosOfFriendsAndOpensThem() throws Exception {
        phone.select("inbox");
        phone.waitScreen("inbox");
        phone.select("what's new");
        phone.waitList("what's new");
        // The newest entry comes first, and here that is bob's comment on alice's beach day.
        assertEquals("bob commented on beach day", phone.rows().elementAt(0));
        phone.open(0);
        phone.waitScreen("beach day");
        // The comment row leads to alice's own photo, which offers edit title; the friend's photo
        // opened further down offers bob's profile instead.
        assertTrue(phone.hasCommand("edit title"));
        phone.command("back");
        phone.waitList("what's new");
        phone.key(Canvas.RIGHT);
        // These rows mix a comment on alice's photo with photos her friends added, so open(1)
        // picks bob's city lights.
        phone.waitRows("[bob commented on beach day, bob added city lights, carol added my garden, bob added forest walk]");
        phone.open(1);
        phone.waitScreen("city lights");
        assertTrue(phone.hasCommand("bob's profile"));
    }

    @Test
    public void myChatterPhotoCommentsTitleSaveAndDelete() throws Exception {
        phone.select("my chatter");
        phone.waitList("my chatter");
        // my chatter holds only alice's photos, so index 2 is beach day, the photo that the store
        // keys as a1 further down.
        assertEquals("[lake, sunset, beach day]", phone.rows().toString());
        phone.open(2);
        phone.waitScreen("beach day");

        phone.command("comments");
        phone.waitScreen("comments for: beach day");
        // Comments come one page at a time. next moves to a page that holds only bob's second
        // comment, which is why the whole text is matched exactly.
        assertTrue(phone.text().indexOf("bob:nice beach") != -1);
        phone.command("next");
        phone.waitText("bob:again!\n");
        phone.command("add comment");
        phone.waitScreen("add comments");
        phone.type("enter comment: ", "lovely");
        phone.command("send");
        // After send, the current page is shown again with the new comment appended to it, not
        // replaced by the first page.
        phone.waitText("bob:again!\nalice:lovely\n");
        phone.command("back");

        phone.waitScreen("beach day");
        phone.command("edit title");
        phone.waitScreen("edit title");
        phone.command("done");
        // Pressing done before typing a title must keep the edit title screen current; this is
        // checked at once, with no wait.
        assertEquals("edit title", Handset.titleOf(phone.current()));
        phone.type("enter title: ", "golden beach");
        phone.command("done");
        phone.waitScreen("golden beach");
        // The title must change in the store itself, not only in the screen title.
        assertEquals("golden beach", store.photo("a1").title);
        phone.command("back");
        // Going back shows the list again with the new title in the same place.
        phone.waitRows("[lake, sunset, golden beach]");
        phone.open(2);
        phone.waitScreen("golden beach");

        phone.command("save to phone");
        // save to phone shows a confirmation first, puts a message that names the photo in the
        // store's outbox, and then returns to the photo screen without any key press.
        phone.waitScreen("SMS link sent");
        assertTrue(store.outbox.lastElement().toString().indexOf("golden beach") != -1);
        phone.waitScreen("golden beach");

        phone.command("delete photo");
        phone.waitScreen("delete photo");
        phone.command("yes");
        // Deleting lands on sunset, the photo before beach day in alice's chatter, and the store
        // no longer finds a1.
        phone.waitScreen("sunset");
        assertEquals(null, store.photo("a1"));
        phone.command("back");
        phone.waitRows("[lake, sunset]");
    }

    @Test
    public void aPhotoGoneFromTheServerEndsItsRequestsOnTheScreenBefore() throws Exception {
        phone.select("my chatter");
        phone.waitList("my chatter");
        Displayable list = phone.current();
        phone.open(2);
        Displayable photo = phone.waitScreen("beach day");
        // The photo is removed from the store while its screen is still open, so every later
        // request that names it fails.
        store.removePhoto(store.photo("a1"));
        phone.command("edit title");
        // waitSettled returns the screen once it stops changing. Getting the same photo screen
        // back shows that the failed edit title left it in place.
        assertSame(photo, phone.waitSettled());
        phone.command("delete photo");
        assertSame(photo, phone.waitSettled());
        phone.command("back");
        assertSame(list, phone.waitSettled());
        phone.open(2);
        // Reopening row 2 asks for the photo that was removed, so the list must stay the current
        // screen.
        assertSame(list, phone.waitSettled());
    }

    @Test
    public void anotherUsersPhotoIsStoredAndLeadsToItsOwner() throws Exception {
        phone.browse("recent photos");
        phone.waitList("recent photos");
        phone.open(1);
        phone.waitScreen("city lights");
        // city lights belongs to bob, so alice gets no delete command for it.
        assertFalse(phone.hasCommand("delete photo"));
        phone.command("store this");
        phone.waitScreen("photo stored");
        // store this copies bob's photo, and the copy shows up first in alice's chatter.
        assertEquals("city lights", ((Store.Photo) store.chatter(store.byName("alice")).elementAt(0)).title);
        phone.waitScreen("city lights");
        phone.command("bob's profile");
        phone.waitProfile("bob");
    }

    @Test
    public void myProfileShowsItsRowsEditsAndSetsPhotos() throws Exception {
        phone.select("my profile");
        phone.waitProfile("alice");
        // The profile rows carry counts: one gallery photo and two friends for alice.
        assertEquals("[about alice, alice's gallery (1), alice's friends (2)]", Handset.field(phone.current(), "rows").toString());
        // FIRE on the first row opens the about text.
        phone.key(Canvas.FIRE);
        phone.waitForm("alice");
        assertTrue(phone.text().indexOf("likes beaches") != -1);
        phone.command("back");
        phone.waitProfile("alice");
        // DOWN moves the focus to the gallery row, which lists beach day.
        phone.key(Canvas.DOWN);
        phone.key(Canvas.FIRE);
        phone.waitList("alice's gallery");
        assertEquals("[beach day]", phone.rows().toString());
        phone.command("back");

        phone.waitProfile("alice");
        phone.command("edit profile");
        phone.waitScreen("my profile");
        assertEquals("likes beaches and long walks", ((TextField) phone.item("about me")).getString());
        // The edit form starts from the stored profile, and option 0 is selected for receive
        // messages from.
        assertEquals(0, ((ChoiceGroup) phone.item("receive messages from")).getSelectedIndex());
        phone.type("about me", "likes lakes");
        phone.choose("receive messages from", 1);
        phone.command("submit profile");
        phone.waitProfile("alice");
        assertEquals("likes lakes", store.byName("alice").about);
        // Choosing option 1 makes the store hold 10 in messages.
        assertEquals(10, store.byName("alice").messages);
        phone.command("edit profile");
        phone.waitScreen("my profile");
        assertEquals("likes lakes", ((TextField) phone.item("about me")).getString());
        // Opening the form again shows the values that were just submitted.
        assertEquals(1, ((ChoiceGroup) phone.item("receive messages from")).getSelectedIndex());
        phone.command("back");

        phone.waitProfile("alice");
        phone.command("edit profile photo");
        // select photo lists alice's photos, and row 0 there is a3, which becomes her profile
        // photo.
        phone.waitList("select photo");
        phone.open(0);
        waitFeedbackThenProfile("profile photo set", "[about alice, alice's gallery (1), alice's friends (2)]");
        assertEquals("a3", store.byName("alice").profilePhoto);

        phone.command("add to gallery");
        phone.waitList("select photo");
        // Row 0 is a3 again, which joins a1 in the gallery and raises the count from 1 to 2.
        phone.open(0);
        waitFeedbackThenProfile("gallery photo added", "[about alice, alice's gallery (2), alice's friends (2)]");
        assertEquals("[a1, a3]", store.byName("alice").gallery.toString());

        phone.command("remove from gallery");
        phone.waitList("select photo");
        assertEquals("[beach day, lake]", phone.rows().toString());
        // The remove list follows the gallery's stored order, beach day (a1) and then lake (a3),
        // so removing row 0 leaves [a3] and a count of 1.
        phone.open(0);
        waitFeedbackThenProfile("gallery photo removed", "[about alice, alice's gallery (1), alice's friends (2)]");
        assertEquals("[a3]", store.byName("alice").gallery.toString());
    }

    /**
     * Waits past a photo change's timed feedback for alice's reloaded profile with these rows, and
     * checks that it stays on screen.
     */
    private void waitFeedbackThenProfile(String feedback, final String rows) throws Exception {
        phone.waitScreen(feedback);
        // The feedback screen and an older profile may appear first, so this waits for the profile
        // titled alice that shows exactly these rows.
        phone.waitUntil("alice's profile with " + rows, new Handset.Check() {
            public boolean ok() {
                return phone.current() instanceof ProfileCanvas && "alice".equals(Handset.titleOf(phone.current()))
                    && rows.equals(String.valueOf(Handset.field(phone.current(), "rows")));
            }
        });
        Displayable profile = phone.current();
        // The pause gives any pending timer time to fire. Finding the same screen instance and
        // rows afterwards shows that nothing replaced the profile.
        Thread.sleep(1500);
        assertSame(profile, phone.current());
        assertEquals(rows, Handset.field(profile, "rows").toString());
    }
}
