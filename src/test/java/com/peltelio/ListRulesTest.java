/*
 * Checks how list screens build their rows from list replies the test writes itself. Before each
 * test the signed-in MIDlet is pointed at a fresh ReplyServer. Its text holds the reply's pairs
 * and its image holds the images' bytes back to back. Each test then opens a list from the menus
 * and inspects the rows and their images.
 */
package com.peltelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules of ItemCanvas's pages and FeedItem's labels, on list replies set by the test.
 */
public class ListRulesTest extends SignedIn {
    private ReplyServer replies;

    @Before
    public void answerLists() throws Exception {
        replies = new ReplyServer();
        phone.midlet.storeSetting(FCMIDlet.URL_BASE_KEY, replies.base + "/j2me.php");
    }

    @After
    public void stopAnswering() {
        replies.stop();
    }

    /**
     * Encodes an all-black RGB image of the given size as PNG bytes, so the exact byte count is
     * known for file_length.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * One row's pairs, every name numbered n; a null key leaves keyN out, as the keyless row
     * needs.
     */
    private static String row(int n, String label, String key, int width, int height, int length) {
        return "<br>item" + n + "=" + label + (key != null ? "<br>key" + n + "=" + key : "")
            + "<br>image_width" + n + "=" + width + "<br>image_height" + n + "=" + height + "<br>file_length" + n + "=" + length;
    }

    @Test
    public void rowsMissingAFieldAreSkippedAndOversizedImagesStayUndecoded() throws Exception {
        byte[] wide = png(20, 5);
        byte[] small = png(8, 8);
        ByteArrayOutputStream images = new ByteArrayOutputStream();
        images.write(wide);
        images.write(small);
        replies.image = images.toByteArray();
        // The list declares 10 by 10, so the 20 by 5 image is wider than allowed and the 8 by 8
        // one fits. Each file_length is that image's byte count within the joined body.
        replies.text = "0>item_count=3<br>width=10<br>height=10<br>has_next_page=0<br>image_url=" + replies.base + "/img"
            + row(0, "wide", "k0", 20, 5, wide.length) + row(1, "small", "k1", 8, 8, small.length) + row(2, "keyless", null, 8, 8, 0);
        phone.select("my chatter");
        phone.waitList("my chatter");
        // The row without a key is dropped, and the two keyed rows keep their order.
        assertEquals("[wide, small]", phone.rows().toString());
        assertNull(phone.row(0).getImage());
        assertNotNull(phone.row(1).getImage());
        assertEquals(8, phone.row(1).getImage().getWidth());
    }

    @Test
    public void feedItemsAreLabelledByTheirAction() throws Exception {
        // an empty feed has nothing for the select key to open
        replies.text = "0>item_count=0";
        phone.select("inbox");
        phone.waitScreen("inbox");
        phone.select("what's new");
        phone.waitList("what's new");
        phone.key(Canvas.FIRE);
        assertEquals("what's new", Handset.titleOf(phone.current()));
        phone.command("back");
        phone.waitScreen("inbox");

        replies.text = "0>item_count=3<br>width=0<br>height=0<br>has_next_page=0<br>image_url=" + replies.base + "/img"
            + row(0, "a", "bob", 0, 0, 0) + "<br>action0=10<br>photo0=b1<br>user_name0=bob<br>photo_title0=trees"
            + row(1, "b", "alice", 0, 0, 0) + "<br>action1=20<br>photo1=a1<br>user_name1=carol<br>photo_title1=sand"
            + row(2, "c", "alice", 0, 0, 0) + "<br>action2=30<br>photo2=a1<br>user_name2=dave<br>photo_title2=sand";
        phone.select("what's new");
        phone.waitList("what's new");
        // Action 10 labels a row with the user, added and the photo title, and 20 with the user,
        // commented on and the photo title. Any other action, here 30, gives unknown action.
        assertEquals("[bob added trees, carol commented on sand, unknown action]", phone.rows().toString());
    }
}
