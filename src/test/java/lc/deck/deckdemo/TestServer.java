/*
 * Starts a JDK HttpServer on a free loopback port when constructed and sets deck.api.url to it, so
 * ApiClient requests made after that go to this server. handle runs on the server's own threads.
 * That is why the recorded lists and the reply map are concurrent types that tests can read while
 * requests arrive.
 */
package lc.deck.deckdemo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A local HTTP server for the tests: answers each path with the reply set for it, or with the
 * status set for all, and records what it is sent. Points ApiClient at itself.
 */
public class TestServer implements HttpHandler {
    public final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
    public final List<String> bodies = new CopyOnWriteArrayList<>();
    public final Map<String, byte[]> replies = new ConcurrentHashMap<>();
    /**
     * Any value other than 200 overrides the replies stored for every path.
     */
    public volatile int status = 200;
    private final HttpServer httpServer;

    public TestServer() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/", this);
        httpServer.start();
        // url("") has no trailing slash, so ApiClient adds its path segments directly after the
        // port.
        System.setProperty("deck.api.url", url(""));
    }

    public String url(String path) {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + path;
    }

    public void reply(String path, String json) {
        replies.put(path, json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Matches the URI path only, so requests that differ only in their query string count
     * together.
     */
    public int count(String path) {
        int count = 0;
        for (HttpExchange request : requests) {
            if (request.getRequestURI().getPath().equals(path)) count++;
        }
        return count;
    }

    public void stop() {
        httpServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        // The request body is drained to the end and recorded as UTF-8 text before any reply is
        // sent.
        for (int b; (b = in.read()) >= 0; ) body.write(b);
        bodies.add(body.toString("UTF-8"));
        requests.add(exchange);
        byte[] reply = replies.get(exchange.getRequestURI().getPath());
        // A non-200 status wins; otherwise a path with a stored reply gets 200 and any other path
        // gets 404. Setting status to 500 answers every path with 500 and an empty body.
        int code = status != 200 ? status : reply == null ? 404 : 200;
        if (code != 200) reply = new byte[0];
        // A length of -1 tells HttpServer that no body follows, so an empty 200 reply is also sent
        // without one.
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }
}
