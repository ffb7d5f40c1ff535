/*
 * Runs a local HTTP server whose answers come from the request path alone, so tests can predict
 * every byte. Requests run on pooled threads, and ranges records each Range header. A single
 * shared gate holds every fresh /gate request until open(), which stop() calls first so that no
 * handler is left waiting.
 */
package com.ralvefen.fastdownloadmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves made-up files on 127.0.0.1: "/name-SIZE.ext" has SIZE bytes, with Content-Length and
 * Last-Modified, and honours Range when If-Range matches. "/nolength-..." sends no length,
 * "/missing..." answers 404, and "/gate-..." holds its second half until open() is called. A path
 * with "huge" in it claims a length of 3 GB.
 */
class TestServer {

    static final String MODIFIED = "Tue, 01 Dec 2026 10:00:00 GMT";

    final List<String> ranges = new CopyOnWriteArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests proceed while a gate request waits.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void open() {
        gate.countDown();
    }

    void stop() {
        open();
        server.stop(0);
    }

    static byte[] content(String path) {
        // The size is the first "-digits." run, so /one-1000.txt gives 1000; with no match the
        // body is empty.
        Matcher size = Pattern.compile("-(\\d+)\\.").matcher(path);
        byte[] body = new byte[size.find() ? Integer.parseInt(size.group(1)) : 0];
        for (int i = 0; i < body.length; i++) {
            // Bytes depend on the index and the path length: 13 then 44 for /one-1000.txt.
            body[i] = (byte) (i * 31 + path.length());
        }
        return body;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = content(path);
        String range = exchange.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null) {
            ranges.add(range);
            if (MODIFIED.equals(exchange.getRequestHeaders().getFirst("If-Range"))) {
                // Only digits are kept, so bytes=500- resumes at 500; without a matching If-Range
                // the full body goes out with 200.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
            }
        }
        exchange.getResponseHeaders().add("Last-Modified", MODIFIED);
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            // A length of 0 makes HttpServer send chunked data with no Content-Length; "huge"
            // claims 3221225472 bytes.
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, path.startsWith("/nolength") ? 0
                    : path.contains("huge") ? 3L << 30 : body.length - from);
            // Only a fresh request is split; a resumed one gets the rest at once.
            int half = path.startsWith("/gate") && from == 0 ? body.length / 2 : body.length;
            out.write(body, from, half - from);
            out.flush();
            if (half < body.length && gate.await(20, TimeUnit.SECONDS)) {
                out.write(body, half, body.length - half);
            }
        } catch (IOException | InterruptedException ignored) {
            // The app stopped reading, as a pause does.
        }
    }

}
