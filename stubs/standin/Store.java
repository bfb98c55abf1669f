// Stand-in for the app's server: the data it holds in memory, seeded from stubs/seed.txt at start.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;

public class Store {
    public static final int STATUS_NEW = 10;
    public static final int STATUS_PROFILE_REQUIRED = 20;
    public static final int STATUS_ACTIVE = 30;
    // profile privacy and messages settings
    public static final int EVERYONE = 20;

    public static class User {
        public String name = "";
        public String chatterId;
        public int status = STATUS_NEW;
        public String password = "";
        public String sex = "F";
        public int by = 1980, bm = 1, bd = 1;
        public int privacy = EVERYONE, messages = EVERYONE;
        public boolean canStore = true;
        public String about = "";
        public int notification = 0;
        public String profilePhoto = "";
        public Vector gallery = new Vector();   // photo keys
        public Vector friends = new Vector();   // Users
        public Vector smsFrom = new Vector();   // friends whose new photos are texted to this user
        public int joined;
    }

    public static class Photo {
        public String key;
        public User owner;
        public String title;
        public byte[] image;
        public int seq;
    }

    public static class Message {
        public String key;
        public User from, to;
        public String text;
        public String photo;
        public int seq;
    }

    public static class Invite {
        public String key;
        public User from, to;
        public String text;
    }

    public static class Comment {
        public Photo photo;
        public User user;
        public String text;
        public int seq;
    }

    public int version = 1;
    public Vector users = new Vector();
    public Vector photos = new Vector();
    public Vector messages = new Vector();
    public Vector invites = new Vector();
    public Vector comments = new Vector();
    public Vector carriers = new Vector();  // String[] { key, name }
    // SMS and mail the real server would send
    public Vector outbox = new Vector();
    private int seq = 0;
    private Random random = new Random();
    // new chatter ids come in the same order at every start, as a replayed journal needs
    private Random ids = new Random(1);

    public int next() {
        return ++seq;
    }

    /**
     * One record a line, fields split by '|': see the comments at the top of the seed file.
     */
    public void load(File seed) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(seed));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.trim().length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("version")) {
                version = Integer.parseInt(f[1]);
            } else if (f[0].equals("carrier")) {
                carriers.addElement(new String[] { f[1], f[2] });
            } else if (f[0].equals("user")) {
                User u = new User();
                u.name = f[1];
                u.chatterId = f[2];
                u.status = Integer.parseInt(f[3]);
                u.password = f[4];
                u.sex = f[5];
                u.by = Integer.parseInt(f[6]);
                u.bm = Integer.parseInt(f[7]);
                u.bd = Integer.parseInt(f[8]);
                u.privacy = Integer.parseInt(f[9]);
                u.messages = Integer.parseInt(f[10]);
                u.canStore = f[11].equals("1");
                u.about = f[12];
                u.joined = next();
                users.addElement(u);
            } else if (f[0].equals("photo")) {
                byte[] image = readFile(new File(seed.getParentFile(), "photos/" + f[4]));
                addPhoto(f[1], find(f[2]), f[3], image);
            } else if (f[0].equals("profilephoto")) {
                find(f[1]).profilePhoto = f[2];
            } else if (f[0].equals("gallery")) {
                find(f[1]).gallery.addElement(f[2]);
            } else if (f[0].equals("friend")) {
                befriend(find(f[1]), find(f[2]));
            } else if (f[0].equals("message")) {
                addMessage(find(f[1]), find(f[2]), f[4], f[3]);
            } else if (f[0].equals("invite")) {
                addInvite(find(f[1]), find(f[2]), f[3]);
            } else if (f[0].equals("comment")) {
                addComment(photo(f[1]), find(f[2]), f[3]);
            }
        }
        reader.close();
    }

    /**
     * A seed's user: by name, or by chatter id for an account that has no name yet.
     */
    private User find(String nameOrId) {
        User u = byName(nameOrId);
        return u != null ? u : byChatter(nameOrId);
    }

    public User byChatter(String chatterId) {
        for (int i = 0; i < users.size(); i++) {
            User u = (User) users.elementAt(i);
            if (u.chatterId.equals(chatterId)) {
                return u;
            }
        }
        return null;
    }

    public User byName(String name) {
        for (int i = 0; i < users.size(); i++) {
            User u = (User) users.elementAt(i);
            if (u.name.length() > 0 && u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    public Photo photo(String key) {
        for (int i = 0; i < photos.size(); i++) {
            Photo p = (Photo) photos.elementAt(i);
            if (p.key.equals(key)) {
                return p;
            }
        }
        return null;
    }

    public Message message(String key) {
        for (int i = 0; i < messages.size(); i++) {
            Message m = (Message) messages.elementAt(i);
            if (m.key.equals(key)) {
                return m;
            }
        }
        return null;
    }

    public Invite invite(String key) {
        for (int i = 0; i < invites.size(); i++) {
            Invite v = (Invite) invites.elementAt(i);
            if (v.key.equals(key)) {
                return v;
            }
        }
        return null;
    }

    /**
     * The invite from one user to another that waits for an answer, or null.
     */
    public Invite pending(User from, User to) {
        for (int i = 0; i < invites.size(); i++) {
            Invite v = (Invite) invites.elementAt(i);
            if (v.from == from && v.to == to) {
                return v;
            }
        }
        return null;
    }

    public User newAccount() {
        User u = new User();
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        do {
            StringBuffer id = new StringBuffer();
            for (int i = 0; i < 8; i++) {
                id.append(letters.charAt(ids.nextInt(letters.length())));
            }
            u.chatterId = id.toString();
        } while (byChatter(u.chatterId) != null);
        u.joined = next();
        users.addElement(u);
        return u;
    }

    public User randomUser(User besides) {
        Vector active = new Vector();
        for (int i = 0; i < users.size(); i++) {
            User u = (User) users.elementAt(i);
            if (u.status == STATUS_ACTIVE && u != besides) {
                active.addElement(u);
            }
        }
        return active.isEmpty() ? null : (User) active.elementAt(random.nextInt(active.size()));
    }

    public Photo addPhoto(String key, User owner, String title, byte[] image) {
        Photo p = new Photo();
        p.seq = next();
        p.key = key != null ? key : "p" + p.seq;
        p.owner = owner;
        p.title = title;
        p.image = image;
        photos.addElement(p);
        return p;
    }

    public void removePhoto(Photo p) {
        photos.removeElement(p);
        for (int i = 0; i < users.size(); i++) {
            User u = (User) users.elementAt(i);
            u.gallery.removeElement(p.key);
            if (u.profilePhoto.equals(p.key)) {
                u.profilePhoto = "";
            }
        }
        for (int i = comments.size() - 1; i >= 0; i--) {
            if (((Comment) comments.elementAt(i)).photo == p) {
                comments.removeElementAt(i);
            }
        }
    }

    /**
     * The photos in a user's chatter, newest first.
     */
    public Vector chatter(User owner) {
        Vector result = new Vector();
        for (int i = photos.size() - 1; i >= 0; i--) {
            Photo p = (Photo) photos.elementAt(i);
            if (p.owner == owner) {
                result.addElement(p);
            }
        }
        return result;
    }

    public Message addMessage(User from, User to, String text, String photo) {
        Message m = new Message();
        m.seq = next();
        m.key = "m" + m.seq;
        m.from = from;
        m.to = to;
        m.text = text;
        m.photo = photo;
        messages.addElement(m);
        return m;
    }

    public Invite addInvite(User from, User to, String text) {
        Invite v = new Invite();
        v.key = "iv" + next();
        v.from = from;
        v.to = to;
        v.text = text;
        invites.addElement(v);
        return v;
    }

    public Comment addComment(Photo photo, User user, String text) {
        Comment c = new Comment();
        c.seq = next();
        c.photo = photo;
        c.user = user;
        c.text = text;
        comments.addElement(c);
        return c;
    }

    public boolean friends(User a, User b) {
        return a.friends.contains(b);
    }

    public void befriend(User a, User b) {
        if (!friends(a, b)) {
            a.friends.addElement(b);
            b.friends.addElement(a);
        }
    }

    public void unfriend(User a, User b) {
        a.friends.removeElement(b);
        b.friends.removeElement(a);
        a.smsFrom.removeElement(b);
        b.smsFrom.removeElement(a);
    }

    public int age(User u) {
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - u.by;
        int month = now.get(Calendar.MONTH) + 1;
        if (month < u.bm || (month == u.bm && now.get(Calendar.DAY_OF_MONTH) < u.bd)) {
            age--;
        }
        return age;
    }

    /**
     * What the server would send by SMS or mail, kept and printed to the log instead.
     */
    public void record(String line) {
        outbox.addElement(line);
        System.out.println("[outbox] " + line);
    }

    /**
     * The photo drop: adds a photo to the chatter of the account with this id. The first photo
     * moves a new account to "profile required".
     */
    public String dropPhoto(String chatterId, String title, byte[] image) throws IOException {
        User u = byChatter(chatterId);
        if (u == null) {
            return "unknown chatter id " + chatterId;
        }
        if (image.length == 0 || ImageIO.read(new ByteArrayInputStream(image)) == null) {
            return "not an image";
        }
        Photo p = addPhoto(null, u, title != null ? title : "photo " + (chatter(u).size() + 1), image);
        if (u.status == STATUS_NEW) {
            u.status = STATUS_PROFILE_REQUIRED;
        }
        return "added " + p.key;
    }

    private static byte[] readFile(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return StandIn.readAll(in);
        } finally {
            in.close();
        }
    }
}
