/*
 * Checks that HttpRequestClient.getUrl returns only the JSON body when the response has a debug
 * dump beginning with "Array" after it. A JDK HttpServer on a free local port sends that exact
 * response.
 */
package com.ralmeto.keretaapi.net;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestClientTest {

    /** the booking server stand-in never answers a plain "Array", so a server of the test's own sends one */
    @Test
    public void getCutsADebugDumpAfterTheBody() throws Exception {
        byte[] body = "{\"status\":\"ok\"}Array\n(\n    [0] => 1\n)\n".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back when the url is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            // The request runs on its own daemon thread. The 20-second limit on get makes a hang
            // fail the test rather than block it, and being a daemon, a stuck thread does not keep
            // the JVM alive.
            FutureTask<String> get = new FutureTask<>(() -> new HttpRequestClient(url, 5).getUrl("", new HashMap<String, String>()));
            Thread thread = new Thread(get);
            thread.setDaemon(true);
            thread.start();
            assertEquals("{\"status\":\"ok\"}", get.get(20, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
