package com.mivorio.dev931669.app1066522;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: an HTTP server on 127.0.0.1 that answers every http:// request of this JVM (the default
 * ProxySelector points at it), so the app's own feed and audio URLs are used unchanged. Paths not served get 404.
 */
public final class LocalServer {
    private final HttpServer server;
    /**
     * Taken before the new selector is installed so stop() can put it back.
     */
    private final ProxySelector previousSelector = ProxySelector.getDefault();
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private LocalServer() throws IOException {
        // Port 0 picks a free port; backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests answered with 404 are counted too.
            hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            HttpHandler handler = handlers.get(path);
            if (handler == null) {
                // -1 sends no body; the exchange is closed here because no handler will.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                handler.handle(exchange);
            }
        });
        server.start();
        // Every URI is sent through this server as an HTTP proxy; handlers are matched on the path
        // alone, so the host is ignored.
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(proxy);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
    }

    public static LocalServer start() throws IOException {
        return new LocalServer();
    }

    /** Serves body at path (any host), with the given content type. */
    public void serve(String path, final String contentType, final byte[] body) {
        // A later serve on the same path replaces the earlier handler.
        handlers.put(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public void serve(String path, String contentType, String body) {
        serve(path, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves path with a handler of the test's own (slow or failing responses). */
    public void serve(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    /** How many requests reached path. */
    public int requests(String path) {
        AtomicInteger count = hits.get(path);
        return (count == null) ? 0 : count.get();
    }

    public void stop() {
        // Restored first, so connections made after stop() no longer go to this server.
        ProxySelector.setDefault(previousSelector);
        server.stop(0);
    }
}
