// Stand-in for the app's server: the actions of j2me.php, each read off the MIDlet's calls and worked
// out on the data in Store. Query names arrive under the MIDlet's aliases (a, c, u, i, t, w, h, ss, m).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import java.awt.image.BufferedImage;

class Actions {
    private static final int PAGE = 4;
    private static final int THUMB = 40;

    private StandIn server;
    private Store store;
    private Hashtable query;
    private String body;
    private String base;
    private StringBuffer out = new StringBuffer();

    /**
     * One list row: a label, its key, an optional alternate key and thumbnail, and fields of its
     * own, named without the row number.
     */
    private static class Row {
        String label, key, alt;
        Store.Photo photo;
        String[] extra;

        Row(String label, String key, String alt, Store.Photo photo, String[] extra) {
            this.label = label;
            this.key = key;
            this.alt = alt;
            this.photo = photo;
            this.extra = extra;
        }
    }

    Actions(StandIn server, Hashtable query, String body, String base) {
        this.server = server;
        this.store = server.store;
        this.query = query;
        this.body = body;
        this.base = base;
    }

    /**
     * The reply's key=value pairs joined by <br>. A refused request (unknown account, user, photo
     * or action) answers error=... alone.
     */
    String run() throws IOException {
        String a = arg("a");
        try {
            if (a.equals("login")) {
                login();
            } else if (a.equals("generatemac")) {
                Store.User u = store.newAccount();
                put("generatemac", "1");
                put("chatterID", u.chatterId);
                put("version", String.valueOf(store.version));
            } else if (a.equals("profile_edit")) {
                editProfile();
            } else if (a.equals("uc")) {
                store.record("SMS to " + who(me()) + ": get the new version at " + base + "/download");
                put("sent", "1");
            } else if (a.equals("pr")) {
                profile();
            } else if (a.equals("rc")) {
                Store.User u = store.randomUser(me());
                put("random_user", u != null ? u.name : "");
            } else if (a.equals("ri")) {
                Store.Invite v = store.invite(arg("invite_key"));
                if (v == null) {
                    throw new IllegalArgumentException("unknown invite");
                }
                if (arg("response").equals("1")) {
                    store.befriend(v.from, v.to);
                }
                store.invites.removeElement(v);
                put("responded", "1");
            } else if (a.equals("gc")) {
                put("item_count", String.valueOf(store.carriers.size()));
                for (int i = 0; i < store.carriers.size(); i++) {
                    String[] carrier = (String[]) store.carriers.elementAt(i);
                    put("carrier_key" + i, carrier[0]);
                    put("carrier_name" + i, carrier[1]);
                }
            } else if (a.equals("c") || a.equals("rp") || a.equals("gl") || a.equals("ib") || a.equals("w")
                    || a.equals("f") || a.equals("np") || a.equals("in") || (a.equals("s") && query.containsKey("pg"))) {
                page(rows(a));
            } else {
                photoAction(a);
            }
        } catch (IllegalArgumentException e) {
            out.setLength(0);
            put("error", e.getMessage());
        }
        return out.toString();
    }

    private void login() {
        Store.User u = store.byChatter(arg("c"));
        if (u == null) {
            put("login", "0");
            return;
        }
        int messageCount = 0;
        for (int i = 0; i < store.messages.size(); i++) {
            if (((Store.Message) store.messages.elementAt(i)).to == u) {
                messageCount++;
            }
        }
        int inviteCount = 0;
        for (int i = 0; i < store.invites.size(); i++) {
            if (((Store.Invite) store.invites.elementAt(i)).to == u) {
                inviteCount++;
            }
        }
        put("login", "1");
        put("status", String.valueOf(u.status));
        put("message_count", String.valueOf(messageCount));
        put("invite_count", String.valueOf(inviteCount));
        put("username", u.name);
        put("version", String.valueOf(store.version));
        put("can_store", u.canStore ? "1" : "0");
    }

    /**
     * With screenName this registers the account (status 30), unless another account has the name.
     */
    private void editProfile() {
        Store.User u = me();
        String name = arg("screenName");
        if (name.length() > 0) {
            Store.User other = store.byName(name);
            if (other != null && other != u) {
                put("registered", "0");
                return;
            }
            u.name = name;
            u.status = Store.STATUS_ACTIVE;
            u.joined = store.next();
        }
        u.password = arg("password");
        u.sex = arg("sex");
        u.bm = number("bm", u.bm);
        u.bd = number("bd", u.bd);
        u.by = number("by", u.by);
        u.privacy = number("privacy", u.privacy);
        u.messages = number("messages", u.messages);
        u.about = arg("about");
        put("registered", "1");
    }

    private void profile() throws IOException {
        Store.User me = me();
        Store.User u = query.containsKey("u") ? user(arg("u")) : me;
        boolean friends = store.friends(me, u);
        Store.Photo photo = store.photo(u.profilePhoto);
        put("image_url", image(photo != null ? photo.image : null));
        put("user_name", u.name);
        if (u == me) {
            put("password", u.password);
        }
        put("about_user", u.about);
        put("sex", u.sex);
        put("privacy", String.valueOf(u.privacy));
        put("messages", String.valueOf(u.messages));
        put("by", String.valueOf(u.by));
        put("bm", String.valueOf(u.bm));
        put("bd", String.valueOf(u.bd));
        put("user", u.name);
        put("gal_count", String.valueOf(u.gallery.size()));
        put("fri_count", String.valueOf(u.friends.size()));
        Store.Invite theirs = store.pending(u, me);
        int state = 0;
        if (u != me) {
            if (friends) {
                state = 1;
            } else if (store.pending(me, u) != null) {
                state = 2;
            } else if (theirs != null) {
                state = 3;
            }
        }
        put("fri_state", String.valueOf(state));
        if (state == 3) {
            put("invite_text", theirs.text);
            put("iv_key", theirs.key);
        }
        put("message_test", u.messages == Store.EVERYONE || friends ? "1" : "0");
        put("chatter_test", u.privacy == Store.EVERYONE || friends ? "1" : "0");
    }

    private Vector rows(String a) {
        Vector rows = new Vector();
        Store.User me = store.byChatter(arg("c"));
        if (a.equals("c") || a.equals("gl")) {
            Store.User u = query.containsKey("u") ? user(arg("u")) : me();
            Vector photos = a.equals("c") ? store.chatter(u) : u.gallery;
            for (int i = 0; i < photos.size(); i++) {
                Store.Photo p = a.equals("c") ? (Store.Photo) photos.elementAt(i) : store.photo((String) photos.elementAt(i));
                rows.addElement(new Row(p.title, p.key, null, p, null));
            }
        } else if (a.equals("rp")) {
            for (int i = store.photos.size() - 1; i >= 0; i--) {
                Store.Photo p = (Store.Photo) store.photos.elementAt(i);
                if (p.owner.status == Store.STATUS_ACTIVE) {
                    rows.addElement(new Row(p.title, p.key, p.owner.name, p, null));
                }
            }
        } else if (a.equals("ib")) {
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Store.Message m = (Store.Message) store.messages.elementAt(i);
                if (m.to == me()) {
                    String start = m.text.length() > 20 ? m.text.substring(0, 20) + "..." : m.text;
                    rows.addElement(new Row(who(m.from) + ": " + start, m.key, null, store.photo(m.photo), null));
                }
            }
        } else if (a.equals("w")) {
            feed(rows, me());
        } else if (a.equals("in")) {
            for (int i = 0; i < store.invites.size(); i++) {
                Store.Invite v = (Store.Invite) store.invites.elementAt(i);
                if (v.to == me()) {
                    rows.addElement(new Row(v.from.name, v.from.name, v.key, store.photo(v.from.profilePhoto), null));
                }
            }
        } else {
            Vector people = new Vector();
            if (a.equals("f")) {
                people = (query.containsKey("u") ? user(arg("u")) : me()).friends;
            } else {
                // np: newest registered users first; s: those whose name, sex and age match
                for (int i = store.users.size() - 1; i >= 0; i--) {
                    Store.User u = (Store.User) store.users.elementAt(i);
                    if (u.status == Store.STATUS_ACTIVE && (a.equals("np") || matches(u))) {
                        people.addElement(u);
                    }
                }
                if (a.equals("np")) {
                    sortByJoined(people);
                }
            }
            for (int i = 0; i < people.size(); i++) {
                Store.User u = (Store.User) people.elementAt(i);
                rows.addElement(new Row(u.name, u.name, null, store.photo(u.profilePhoto), null));
            }
        }
        return rows;
    }

    private boolean matches(Store.User u) {
        int age = store.age(u);
        return u.name.toLowerCase().indexOf(arg("username").toLowerCase()) != -1
            && (arg("sex").length() == 0 || arg("sex").equals(u.sex))
            && (arg("agemin").length() == 0 || age >= number("agemin", 0))
            && (arg("agemax").length() == 0 || age <= number("agemax", 0));
    }

    private static void sortByJoined(Vector people) {
        for (int i = 1; i < people.size(); i++) {
            for (int j = i; j > 0 && ((Store.User) people.elementAt(j)).joined > ((Store.User) people.elementAt(j - 1)).joined; j--) {
                Object swap = people.elementAt(j);
                people.setElementAt(people.elementAt(j - 1), j);
                people.setElementAt(swap, j - 1);
            }
        }
    }

    /**
     * What's new, newest first: friends' new photos (action 10) and others' comments on my photos
     * (action 20).
     */
    private void feed(Vector rows, Store.User me) {
        int p = store.photos.size() - 1;
        int c = store.comments.size() - 1;
        while (p >= 0 || c >= 0) {
            Store.Photo photo = p >= 0 ? (Store.Photo) store.photos.elementAt(p) : null;
            Store.Comment comment = c >= 0 ? (Store.Comment) store.comments.elementAt(c) : null;
            if (comment == null || (photo != null && photo.seq > comment.seq)) {
                p--;
                if (store.friends(me, photo.owner)) {
                    rows.addElement(new Row(photo.owner.name + " added " + photo.title, photo.owner.name, null, photo,
                        new String[] { "action", "10", "photo", photo.key, "user_name", photo.owner.name, "photo_title", photo.title }));
                }
            } else {
                c--;
                if (comment.photo.owner == me && comment.user != me) {
                    rows.addElement(new Row(comment.user.name + " commented on " + comment.photo.title, me.name, null, comment.photo,
                        new String[] { "action", "20", "photo", comment.photo.key, "user_name", comment.user.name, "photo_title", comment.photo.title }));
                }
            }
        }
    }

    /**
     * One page of rows (pg, from 0) with every thumbnail of the page back to back behind one
     * image_url, in row order.
     */
    private void page(Vector rows) throws IOException {
        int from = number("pg", 0) * PAGE;
        int to = Math.min(rows.size(), from + PAGE);
        ByteArrayOutputStream thumbs = new ByteArrayOutputStream();
        int width = 0;
        int height = 0;
        put("item_count", String.valueOf(Math.max(0, to - from)));
        for (int i = from; i < to; i++) {
            Row row = (Row) rows.elementAt(i);
            String n = String.valueOf(i - from);
            byte[] thumb = new byte[0];
            int w = 0;
            int h = 0;
            if (row.photo != null) {
                BufferedImage image = StandIn.fit(row.photo.image, THUMB, THUMB);
                thumb = StandIn.encode(image, arg("t"));
                w = image.getWidth();
                h = image.getHeight();
            }
            width = Math.max(width, w);
            height = Math.max(height, h);
            thumbs.write(thumb);
            put("item" + n, row.label);
            put("key" + n, row.key);
            if (row.alt != null) {
                put("alt_key" + n, row.alt);
            }
            put("image_width" + n, String.valueOf(w));
            put("image_height" + n, String.valueOf(h));
            put("file_length" + n, String.valueOf(thumb.length));
            for (int e = 0; row.extra != null && e < row.extra.length; e += 2) {
                put(row.extra[e] + n, row.extra[e + 1]);
            }
        }
        put("width", String.valueOf(width));
        put("height", String.valueOf(height));
        put("has_next_page", rows.size() > to ? "1" : "0");
        put("image_url", server.keepImage(base, thumbs.toByteArray()));
    }

    /**
     * Photos, comments, messages, invites, friends' settings and settings, all for the account
     * named by c.
     */
    private void photoAction(String a) throws IOException {
        Store.User me = me();
        if (a.equals("p") || a.equals("t")) {
            Store.Photo p = photo(arg("i"));
            put("image_url", image(p.image));
            put("image_title", p.title);
            if (a.equals("p")) {
                Vector chatter = store.chatter(p.owner);
                int at = chatter.indexOf(p);
                put("prev_image", at > 0 ? ((Store.Photo) chatter.elementAt(at - 1)).key : "");
                put("next_image", at < chatter.size() - 1 ? ((Store.Photo) chatter.elementAt(at + 1)).key : "");
                put("user_name", p.owner.name);
            }
        } else if (a.equals("ct") || a.equals("dp")) {
            Store.Photo p = photo(arg("i"));
            String done = a.equals("ct") ? "changed" : "deleted";
            if (p.owner != me) {
                put(done, "0");
                put("error", "only the owner may change this photo");
            } else if (a.equals("ct") && body.trim().length() == 0) {
                put(done, "0");
                put("error", "the title is empty");
            } else {
                if (a.equals("ct")) {
                    p.title = body.trim();
                } else {
                    store.removePhoto(p);
                }
                put(done, "1");
            }
        } else if (a.equals("s")) {
            Store.Photo p = photo(arg("i"));
            if (me.canStore) {
                store.addPhoto(null, me, p.title, p.image);
            }
            put("stored", me.canStore ? "1" : "0");
        } else if (a.equals("sp")) {
            Store.Photo p = photo(arg("i"));
            store.record("SMS to " + who(me) + ": photo \"" + p.title + "\" " + server.keepImage(base, p.image));
            put("sent", "1");
        } else if (a.equals("ic")) {
            comments(photo(arg("i")), me);
        } else if (a.equals("ac")) {
            store.addComment(photo(arg("i")), me, body);
            put("added", "1");
        } else if (a.equals("pp")) {
            me.profilePhoto = photo(arg("image_key")).key;
            put("set", "1");
        } else if (a.equals("gp")) {
            String key = photo(arg("image_key")).key;
            if (!me.gallery.contains(key)) {
                me.gallery.addElement(key);
            }
            put("added", "1");
        } else if (a.equals("gpr")) {
            me.gallery.removeElement(arg("image_key"));
            put("removed", "1");
        } else {
            peopleAction(a, me);
        }
    }

    private void comments(Store.Photo photo, Store.User me) {
        Vector list = new Vector();
        for (int i = 0; i < store.comments.size(); i++) {
            Store.Comment c = (Store.Comment) store.comments.elementAt(i);
            if (c.photo == photo) {
                list.addElement(c);
            }
        }
        int from = number("pg", 0) * PAGE;
        int to = Math.min(list.size(), from + PAGE);
        put("item_count", String.valueOf(Math.max(0, to - from)));
        put("has_next_page", list.size() > to ? "1" : "0");
        for (int i = from; i < to; i++) {
            Store.Comment c = (Store.Comment) list.elementAt(i);
            String n = String.valueOf(i - from);
            put("comment" + n, c.text);
            put("user" + n, c.user.name);
            put("user_name" + n, c.user.name);
            put("isfriend" + n, store.friends(me, c.user) ? "1" : "0");
        }
    }

    private void peopleAction(String a, Store.User me) throws IOException {
        if (a.equals("gm") || a.equals("dm")) {
            Store.Message m = store.message(arg("message_key"));
            if (m == null || m.to != me) {
                throw new IllegalArgumentException("unknown message");
            }
            if (a.equals("dm")) {
                store.messages.removeElement(m);
                put("deleted", "1");
                return;
            }
            Store.Photo p = store.photo(m.photo);
            put("from_user_key", m.from.name);
            put("message_text", m.text);
            put("image_url", p != null ? image(p.image) : "");
            put("image_key", p != null ? p.key : "");
        } else if (a.equals("sm")) {
            store.addMessage(me, user(arg("u")), body, arg("image_key"));
            put("sent", "1");
        } else if (a.equals("if")) {
            Store.User u = user(arg("u"));
            if (!store.friends(me, u) && store.pending(me, u) == null) {
                store.addInvite(me, u, body);
            }
            put("invited", "1");
        } else if (a.equals("gfs")) {
            put("sendSMS", me.smsFrom.contains(user(arg("u"))) ? "1" : "0");
        } else if (a.equals("cfs") || a.equals("rf")) {
            Store.User u = user(arg("u"));
            String done = a.equals("cfs") ? "changed" : "removed";
            if (!store.friends(me, u)) {
                put(done, "0");
                put("error", u.name + " is not your friend");
                return;
            }
            if (a.equals("rf")) {
                store.unfriend(me, u);
            } else if (arg("ss").equals("1")) {
                if (!me.smsFrom.contains(u)) {
                    me.smsFrom.addElement(u);
                }
            } else {
                me.smsFrom.removeElement(u);
            }
            put(done, "1");
        } else if (a.equals("tf")) {
            Store.User u = user(arg("u"));
            Store.Photo p = store.photo(u.profilePhoto);
            put("user_name", u.name);
            put("image_url", p != null ? image(p.image) : "");
        } else if (a.equals("ifm") || a.equals("ife")) {
            inviteNewFriend(a, me);
        } else if (a.equals("gs")) {
            put("notification", String.valueOf(me.notification * 10));
        } else if (a.equals("cs")) {
            int level = number("notification", -1);
            if (level < 0 || level > 4) {
                put("changed", "0");
                put("error", "unknown notification level");
            } else {
                me.notification = level;
                put("changed", "1");
            }
        } else {
            throw new IllegalArgumentException("unknown action " + a);
        }
    }

    /**
     * ife mails friend_email; ifm texts phone_number through carrier_key, or mails mobile_email.
     */
    private void inviteNewFriend(String a, Store.User me) {
        String error = null;
        String to = null;
        if (arg("first_name").trim().length() == 0) {
            error = "the first name is missing";
        } else if (a.equals("ife") || query.containsKey("mobile_email")) {
            to = arg(a.equals("ife") ? "friend_email" : "mobile_email");
            int at = to.indexOf('@');
            if (at < 1 || to.indexOf('.', at) < at + 2 || to.endsWith(".") || to.indexOf(' ') != -1) {
                error = "bad email address";
            }
            to = "mail to " + to;
        } else {
            String number = arg("phone_number");
            String carrier = null;
            for (int i = 0; i < store.carriers.size(); i++) {
                String[] c = (String[]) store.carriers.elementAt(i);
                if (c[0].equals(arg("carrier_key"))) {
                    carrier = c[1];
                }
            }
            if (number.length() < 7 || number.length() > 15 || !number.matches("[0-9]+")) {
                error = "bad mobile number";
            } else if (carrier == null) {
                error = "unknown carrier";
            }
            to = "SMS to " + number + " (" + carrier + ")";
        }
        if (error != null) {
            put("invited", "0");
            put("error", error);
            return;
        }
        store.record(to + ": " + arg("first_name") + ", " + who(me) + " invites you to share photos. " + arg("m"));
        put("invited", "1");
    }

    private String image(byte[] data) throws IOException {
        return server.keepImage(base, StandIn.encode(StandIn.fit(data, number("w", 0), number("h", 0)), arg("t")));
    }

    private Store.User me() {
        Store.User me = store.byChatter(arg("c"));
        if (me == null) {
            throw new IllegalArgumentException("unknown chatter id");
        }
        return me;
    }

    private Store.User user(String name) {
        Store.User u = store.byName(name);
        if (u == null) {
            throw new IllegalArgumentException("unknown user " + name);
        }
        return u;
    }

    private Store.Photo photo(String key) {
        Store.Photo p = store.photo(key);
        if (p == null) {
            throw new IllegalArgumentException("unknown photo " + key);
        }
        return p;
    }

    private static String who(Store.User u) {
        return u.name.length() > 0 ? u.name : u.chatterId;
    }

    private String arg(String name) {
        String value = (String) query.get(name);
        return value != null ? value : "";
    }

    private int number(String name, int otherwise) {
        try {
            return Integer.parseInt(arg(name).trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /**
     * A value never holds the <br> that separates pairs, nor the j2me.php that the MIDlet takes for
     * a failure.
     */
    private void put(String key, String value) {
        if (out.length() > 0) {
            out.append("<br>");
        }
        String text = value != null ? value : "";
        int at;
        while ((at = text.indexOf("<br>")) != -1) {
            text = text.substring(0, at) + " " + text.substring(at + 4);
        }
        while ((at = text.indexOf("j2me.php")) != -1) {
            text = text.substring(0, at) + "j2me_php" + text.substring(at + 8);
        }
        out.append(key).append('=').append(text);
    }
}
