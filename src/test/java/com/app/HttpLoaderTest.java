/*
 * Drives HttpLoader end to end. Each test builds a loader against either the signed-in MIDlet's
 * own server URL or a ReplyServer. It then waits on an Outcome for the show or hide callback and
 * checks the parsed pairs, raw bytes, reported progress or error. The Handset and ReplyServer are
 * shared by all tests, started once and stopped once. ReplyServer fields a test sets, such as
 * location, stay set for the tests after it.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltelio.Handset;
import com.peltelio.ReplyServer;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 19: HttpLoader's requests and replies, against the server stand-in and a server that answers
 * what a test sets.
 */
public class HttpLoaderTest {
    private static Handset phone;
    private static ReplyServer replies;
    private static String url;

    /**
     * The loader's callbacks: which one came, and the last progress reported.
     */
    static class Outcome implements ScreenListener, ProgressListener {
        Boolean shown = null;
        int value = -1, total = -1;

        public synchronized void onShow() {
            shown = Boolean.TRUE;
            notifyAll();
        }

        public synchronized void onHide() {
            shown = Boolean.FALSE;
            notifyAll();
        }

        public void onProgress(int value, int total) {
            this.value = value;
            this.total = total;
        }

        /**
         * Waits in 100 ms slices until a callback sets shown or Handset.TIMEOUT has passed,
         * rechecking the clock because wait can return early. If neither callback came, shown is
         * still null and unboxing it throws, which fails the calling test.
         */
        synchronized boolean await() throws InterruptedException {
            long end = System.currentTimeMillis() + Handset.TIMEOUT;
            while (shown == null && System.currentTimeMillis() < end) {
                wait(100);
            }
            return shown.booleanValue();
        }
    }

    @BeforeClass
    public static void startUp() throws Exception {
        phone = Handset.signIn("ALICE001");
        // Signing in starts the MIDlet and its StandIn server; the MIDlet keeps that server's
        // address under URL_BASE_KEY, and tests that need the real request handler send to it.
        url = (String) phone.midlet.getSetting(com.peltelio.FCMIDlet.URL_BASE_KEY);
        replies = new ReplyServer();
    }

    @AfterClass
    public static void shutDown() {
        replies.stop();
        phone.stop();
    }

    private static QueryBuilder query(String action) {
        QueryBuilder query = new QueryBuilder();
        // Every request built here names an action and the chatter ID ALICE001, the account signed
        // in at startup.
        query.addParam("action", action);
        query.addParam("chatterID", "ALICE001");
        return query;
    }

    @Test
    public void aTextReplyLosesItsLengthPrefixAndSplitsIntoPairs() throws Exception {
        Outcome outcome = new Outcome();
        HttpLoader loader = new HttpLoader(url, query("login"), outcome, outcome, true);
        assertTrue(outcome.await());
        assertTrue(loader.isOk());
        assertEquals("1", loader.getParam("login"));
        assertEquals("30", loader.getParam("status"));
        assertEquals("alice", loader.getParam("username"));
        // After a complete load, the last progress report has reached its total.
        assertEquals(outcome.total, outcome.value);

        // a later value does not replace the first; a value keeps a later '='
        assertTrue(loader.handleResponse("login=0<br>expr=a=b".getBytes()));
        assertEquals("1", loader.getParam("login"));
        assertEquals("a=b", loader.getParam("expr"));
        // a block without '=' fails the reply, keeping the pairs before it; so does the marker
        assertFalse(loader.handleResponse("kept=1<br>junk".getBytes()));
        assertEquals("1", loader.getParam("kept"));
        assertFalse(loader.handleResponse("page=see j2me.php".getBytes()));
        assertFalse(loader.hasParam("page"));
    }

    @Test
    public void aPostBodyTravelsAsTheRequestBody() throws Exception {
        QueryBuilder query = query("ct");
        query.addParam("image", "a1");
        Outcome outcome = new Outcome();
        // The byte array becomes the request body, and the server stores it as the photo's title.
        // That includes the '&' that would otherwise split a query.
        HttpLoader loader = new HttpLoader(url, query, "tide pools & sand".getBytes(), outcome, true);
        assertTrue(outcome.await());
        assertEquals("1", loader.getParam("changed"));
        assertEquals("tide pools & sand", phone.server.store.photo("a1").title);

        // a redirect sends the body once more, not twice
        replies.location = url;
        query = query("ct");
        query.addParam("image", "a1");
        outcome = new Outcome();
        new HttpLoader(replies.base + "/moved", query, "rock pools".getBytes(), outcome, true);
        assertTrue(outcome.await());
        assertEquals("rock pools", phone.server.store.photo("a1").title);

        // with usePost and no query the body rides in the URL
        HttpLoader.usePost = true;
        try {
            outcome = new Outcome();
            new HttpLoader(url, null, "sand".getBytes(), outcome, true);
            assertTrue(outcome.await());
        } finally {
            HttpLoader.usePost = false;
        }
    }

    @Test
    public void aBinaryReplyIsKeptWhole() throws Exception {
        QueryBuilder query = query("t");
        query.addParam("image", "b1");
        query.addParam("image_type", "PNG");
        Outcome text = new Outcome();
        HttpLoader info = new HttpLoader(url, query, text, true);
        assertTrue(text.await());
        Outcome binary = new Outcome();
        // The image_url taken from the text reply is fetched with no query. getData holds the
        // whole response: it decodes to a 160-pixel-wide image, and its bytes 1 to 3 spell PNG as
        // the PNG signature requires.
        HttpLoader image = new HttpLoader(info.getParam("image_url"), null, binary, binary, 2, 2, false);
        assertTrue(binary.await());
        assertEquals(160, ImageIO.read(new java.io.ByteArrayInputStream(image.getData())).getWidth());
        assertEquals("PNG", new String(image.getData(), 1, 3));
        assertEquals(binary.total, binary.value);
    }

    @Test
    public void aRedirectIsFollowedWithTheQuery() throws Exception {
        // Pointing location at the real URL makes /moved redirect there. Getting alice's username
        // back shows the query survived the hop.
        replies.location = url;
        Outcome outcome = new Outcome();
        HttpLoader loader = new HttpLoader(replies.base + "/moved", query("login"), outcome, true);
        assertTrue(outcome.await());
        assertEquals("alice", loader.getParam("username"));
    }

    @Test
    public void anUnsizedTextReplyTakesItsLengthFromThePrefix() throws Exception {
        replies.unsized = true;
        // The reply carries no size of its own, so the total comes from the number before '>':
        // getTotalLength reports 18.
        replies.text = "18>item_count=2<br>key0=x";
        Outcome outcome = new Outcome();
        HttpLoader loader = new HttpLoader(replies.base + "/j2me.php", null, outcome, outcome, true);
        assertTrue(outcome.await());
        replies.unsized = false;
        assertEquals("2", loader.getParam("item_count"));
        assertEquals("x", loader.getParam("key0"));
        assertEquals(18, loader.getTotalLength());
    }

    @Test
    public void aFailedRequestEndsInOnHide() throws Exception {
        Outcome missing = new Outcome();
        HttpLoader loader = new HttpLoader(url.replaceFirst("j2me.php", "img/none"), null, missing, false);
        assertFalse(missing.await());

        Outcome refused = new Outcome();
        // Port 1 on localhost normally has no listener, so the connection is refused. The loader
        // then holds an error message, and isOk is false.
        loader = new HttpLoader("http://localhost:1/j2me.php", null, refused, true);
        assertFalse(refused.await());
        assertTrue(loader.getError().length() > 0);
        assertFalse(loader.isOk());
    }
}
