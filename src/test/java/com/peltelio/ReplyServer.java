/*
 * Answers every request from the public fields, which are read again for each request, so a test
 * may change them between calls. Any path other than /img and /moved gets text as UTF-8, while
 * /moved answers 302 with a Location header and no body. base is the address tests build their
 * URLs from, and stop releases the port.
 */
package com.peltelio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A loopback server for the rules' tests that answers what a test sets: text at /j2me.php (with a
 * Content-Length, or chunked when unsized), bytes at /img, and a redirect at /moved.
 */
public class ReplyServer implements HttpHandler {
    public String text = "";
    public boolean unsized = false;
    public byte[] image = new byte[0];
    public String location = "";
    public String base;
    private HttpServer server;

    public ReplyServer() throws IOException {
        // Port 0 lets the system choose a free port, which is then read back into base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = path.equals("/img") ? image : text.getBytes("UTF-8");
        if (path.equals("/moved")) {
            exchange.getResponseHeaders().set("Location", location);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        // With HttpServer, a length of 0 sends the body chunked and -1 sends no body.
        exchange.sendResponseHeaders(200, unsized ? 0 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
