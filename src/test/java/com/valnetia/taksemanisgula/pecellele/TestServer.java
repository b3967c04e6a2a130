/*
 * Runs a JDK HttpServer on a free loopback port. Each serve call registers a fixed response for
 * one path and counts its requests. If a test sets gate, a response sends the first half of its
 * body, flushes, and waits up to ten seconds on the latch before sending the rest, so a download
 * can be seen mid-transfer. close releases a handler waiting on the gate before stopping the
 * server.
 */
package com.valnetia.taksemanisgula.pecellele;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** A loopback HTTP server for the download tests; {@code gate}, when set, holds a body half-way. */
final class TestServer implements AutoCloseable {
    final HttpServer server;
    /**
     * The count is shared by every path served, and it rises before any bytes are sent.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * The field is volatile because handlers read it on server threads while the test sets it.
     */
    volatile CountDownLatch gate;

    TestServer() throws IOException {
        // Port 0 makes the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
    }

    /** Serves {@code body} at {@code path} with the given status and content type; returns its URL. */
    String serve(String path, int status, String contentType, byte[] body) {
        server.createContext(path, exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A fixed length makes the client expect the whole body. With a 9-byte body and a
            // gate, 4 bytes go out, then the other 5.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                CountDownLatch g = gate;
                int half = g != null ? body.length / 2 : body.length;
                out.write(body, 0, half);
                out.flush();
                // The await result is ignored, so after ten seconds the rest is sent anyway.
                if (g != null) g.await(10, TimeUnit.SECONDS);
                out.write(body, half, body.length - half);
            } catch (InterruptedException | IOException ignored) {
            }
        });
        // The URL uses the port chosen at start, and path must begin with a slash to form a valid
        // URL.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        CountDownLatch g = gate;
        if (g != null) g.countDown();
        server.stop(0);
    }
}
