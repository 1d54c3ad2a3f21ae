/*
 * Stand-in for the app's server, which can't be had: HTTP on the loopback address only, routing
 * the paths that Functions and RequestTask build to Store.
 * Requests are form or multipart POSTs (GET queries work too); the auth code comes as "token".
 */
package com.veldenix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Each request on the cached thread pool goes through handle, which merges the query parameters
 * with those from the body, whether form-encoded or multipart (a body value replaces a query value
 * with the same key), then picks a Store method by exact path and sends back its JSON answer. A
 * path that matches no route is tried after each of the FILES prefixes in turn: the first bytes
 * Store.File returns are sent with a MIME type guessed from the name, and if none are found the
 * reply is 404. An exception anywhere in handle becomes a 500 reply whose body is the exception
 * text. The stop method halts the HTTP server before it shuts down the pool.
 */
public class StubServer {

    static final String[] FILES = {"/app/project/", "/files/project/", "/project/"};

    public final Store store;
    final HttpServer http;
    final ExecutorService executor = Executors.newCachedThreadPool();

    StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        store = new Store("http://localhost:" + http.getAddress().getPort());
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts on the port (0: any free one, see port()). */
    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        String port = System.getProperty("veldenix.port");
        if (port == null) {
            int p = new URL(System.getProperty("veldenix.server", "http://localhost:8080")).getPort();
            port = String.valueOf(p > 0 ? p : 8080);
        }
        StubServer server = start(Integer.parseInt(port));
        System.out.println("Veldenix stand-in server on http://localhost:" + server.port());
    }

    void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> p = form(x.getRequestURI().getRawQuery());
            byte[] body = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            byte[] file = null;
            if (type != null && type.startsWith("multipart/form-data")) {
                file = multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), p);
            } else {
                p.putAll(form(new String(body, StandardCharsets.UTF_8)));
            }
            String token = p.get("token");
            JSONObject answer;
            switch (path) {
                case "/api/signup": answer = store.Signup(p.get("email"), p.get("password"), p.get("viewName")); break;
                case "/api/login": answer = store.Login(p.get("email"), p.get("password")); break;
                case "/api/sync/full": answer = store.Full(token, p.get("invitationHash")); break;
                case "/api/sync/get": answer = store.Get(token, Store.num(p.get("ID"))); break;
                case "/api/sync/set": answer = store.Set(token, p); break;
                case "/api/sync/upload": answer = store.Upload(token, Store.num(p.get("TaskID")), String.valueOf(p.get("fileName")), file); break;
                case "/api/error": answer = store.Error(token, p.get("Errors")); break;
                case "/api/device/fcm": answer = store.Device(token, p, true); break;
                case "/api/device/gcm": answer = store.Device(token, p, false); break;
                case "/api/upgrade":
                case "/api/upgrade2": answer = store.Upgrade(token, path, p); break;
                case "/project/_GetCounts/": answer = store.Counts(token, Store.num(p.get("workspaceID"))); break;
                default: {
                    for (String prefix : FILES) {
                        byte[] data = path.startsWith(prefix) ? store.File(path.substring(prefix.length())) : null;
                        if (data != null) {
                            String mime = URLConnection.guessContentTypeFromName(path);
                            send(x, 200, mime == null ? "application/octet-stream" : mime, data);
                            return;
                        }
                    }
                    send(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(x, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, data.length);
        OutputStream out = x.getResponseBody();
        out.write(data);
        out.close();
    }

    static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** Puts the text parts into p and the file part's name as "fileName"; returns the file's bytes. */
    static byte[] multipart(byte[] body, String boundary, Map<String, String> p) {
        byte[] file = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\""), fileName = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String headers = part.substring(0, head), data = part.substring(head + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Matcher n = name.matcher(headers), f = fileName.matcher(headers);
            if (!n.find()) continue;
            if (f.find()) {
                p.put("fileName", new String(f.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                file = data.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                p.put(n.group(1), new String(data.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}
