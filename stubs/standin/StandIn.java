// Stand-in for the app's server, which can't be had: a small working replacement written from the
// MIDlet's own calls (see Actions). It serves the MIDlet's j2me.php, the images its replies name,
// and a photo drop of its own in place of mailing a photo to <chatterID>@photodrop.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

public class StandIn implements HttpHandler {
    public static final int DEFAULT_PORT = 8088;
    // image replies kept for their URLs, the oldest dropped first
    private static final int KEPT_IMAGES = 200;

    public Store store;
    private HttpServer server;
    private Hashtable images = new Hashtable();
    private Vector imageOrder = new Vector();
    private int imageCount = 0;
    // the actions that change the data (s without pg stores a photo)
    private static final String CHANGES = " generatemac profile_edit ri ct dp s ac pp gp gpr sm dm if cfs rf cs ";
    private PrintWriter journal;

    /**
     * Arguments: the port (the JAD's 8088 by default), then the version that login and generatemac
     * report (the seed's by default; above 1 the MIDlet asks for an upgrade).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StandIn standIn = start(port, new File("stubs/seed.txt"));
        standIn.keepJournal(new File("target/stand-in.journal"));
        if (args.length > 1) {
            standIn.store.version = Integer.parseInt(args[1]);
        }
        System.out.println("stand-in server: http://localhost:" + port + "/j2me.php");
    }

    public static StandIn start(int port, File seed) throws IOException {
        StandIn standIn = new StandIn();
        standIn.store = new Store();
        standIn.store.load(seed);
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        standIn.server.createContext("/", standIn);
        standIn.server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.endsWith("j2me.php")) {
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
                byte[] text = serve(path, exchange.getRequestURI().getRawQuery(), body, base).getBytes("UTF-8");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write((text.length + ">").getBytes("UTF-8"));
                out.write(text);
                send(exchange, 200, "text/plain; charset=UTF-8", out.toByteArray());
            } else if (path.startsWith("/img/")) {
                byte[] data;
                synchronized (images) {
                    data = (byte[]) images.get(path.substring(5));
                }
                if (data == null) {
                    send(exchange, 404, "text/plain", "no such image".getBytes());
                } else {
                    send(exchange, 200, data.length > 0 && data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", data);
                }
            } else if (path.startsWith("/photodrop/") && exchange.getRequestMethod().equals("POST")) {
                String result = serve(path, exchange.getRequestURI().getRawQuery(), body, null);
                send(exchange, result.startsWith("added") ? 200 : 400, "text/plain", (result + "\n").getBytes());
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    /**
     * Does a request's work on the data: an action of j2me.php, or a photo drop. One that changes
     * the data is written to the journal.
     */
    private String serve(String path, String rawQuery, byte[] body, String base) throws IOException {
        Hashtable query = parseQuery(rawQuery);
        String a = (String) query.get("a");
        synchronized (store) {
            String reply;
            if (path.startsWith("/photodrop/")) {
                reply = store.dropPhoto(path.substring(11), (String) query.get("title"), body);
            } else {
                reply = new Actions(this, query, new String(body, "UTF-8"), base).run();
            }
            boolean changes = a != null && CHANGES.indexOf(" " + a + " ") != -1 && !query.containsKey("pg");
            if (journal != null && (path.startsWith("/photodrop/") || changes)) {
                journal.println(path + "\t" + (rawQuery != null ? rawQuery : "") + "\t" + Base64.getEncoder().encodeToString(body));
                journal.flush();
            }
            return reply;
        }
    }

    /**
     * Replays the requests that changed the data in earlier runs, then journals this run's, so that
     * accounts and what was done with them outlive a restart.
     */
    public void keepJournal(File file) throws IOException {
        if (file.exists()) {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split("\t", -1);
                serve(f[0], f[1], Base64.getDecoder().decode(f[2]), "http://localhost");
            }
            reader.close();
        }
        journal = new PrintWriter(new FileWriter(file, true));
    }

    /**
     * Keeps an image reply and gives the URL that serves it, on a path other than j2me.php.
     */
    public String keepImage(String base, byte[] data) {
        synchronized (images) {
            String token = String.valueOf(++imageCount);
            images.put(token, data);
            imageOrder.addElement(token);
            if (imageOrder.size() > KEPT_IMAGES) {
                images.remove(imageOrder.elementAt(0));
                imageOrder.removeElementAt(0);
            }
            return base + "/img/" + token;
        }
    }

    /**
     * Decodes data (a blank image when null) and scales it down to fit within width x height when
     * both are positive.
     */
    public static BufferedImage fit(byte[] data, int width, int height) throws IOException {
        BufferedImage source;
        if (data == null) {
            source = new BufferedImage(width > 0 ? width : 64, height > 0 ? height : 64, BufferedImage.TYPE_INT_RGB);
        } else {
            source = ImageIO.read(new ByteArrayInputStream(data));
        }
        double scale = 1;
        if (width > 0 && height > 0) {
            scale = Math.min(1, Math.min((double) width / source.getWidth(), (double) height / source.getHeight()));
        }
        int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage result = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        if (data != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, w, h, null);
        }
        g.dispose();
        return result;
    }

    /**
     * PNG when the client asked for t=PNG, JPEG otherwise.
     */
    public static byte[] encode(BufferedImage image, String type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG".equals(type) ? "png" : "jpg", out);
        return out.toByteArray();
    }

    /**
     * Names and values as QueryBuilder.urlEncode writes them: '+' for a space, %XX for one
     * character's low byte.
     */
    static Hashtable parseQuery(String raw) {
        Hashtable query = new Hashtable();
        if (raw == null) {
            return query;
        }
        String[] pairs = raw.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int equal = pairs[i].indexOf('=');
            if (equal > 0) {
                query.put(decode(pairs[i].substring(0, equal)), decode(pairs[i].substring(equal + 1)));
            }
        }
        return query;
    }

    private static String decode(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '+') {
                out.append(' ');
            } else if (c == '%' && i + 2 < text.length()) {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
