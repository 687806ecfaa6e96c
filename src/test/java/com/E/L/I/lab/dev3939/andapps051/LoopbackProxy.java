/*
 * Routes every URL connection in the JVM through a local HttpServer by replacing the default
 * ProxySelector, so tests can answer requests for any host name. Each create() must be paired with
 * stop(), which restores the selector captured when the class was loaded. The server is returned
 * unstarted so that callers can add their contexts first.
 */
package com.E.L.I.lab.dev3939.andapps051;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * A test HTTP server on 127.0.0.1 that the JVM's proxy setting points every request at, so the
 * hosts the shipped track arrays name are answered by this machine.
 */
final class LoopbackProxy {
    private static final ProxySelector DEFAULT = ProxySelector.getDefault();

    private LoopbackProxy() {
    }

    /** Returns the (not yet started) server; request paths are those of the proxied URLs. */
    static HttpServer create() throws IOException {
        // Port 0 binds any free port; the selector reads server.getAddress() on each request, so
        // it always sees the bound port.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return server;
    }

    static void stop(HttpServer server) {
        ProxySelector.setDefault(DEFAULT);
        server.stop(0);
    }
}
