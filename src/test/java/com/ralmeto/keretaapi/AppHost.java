package com.ralmeto.keretaapi;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric, its host, against the booking-server stand-in. The server starts once
 * per JVM and AppConfig is pointed at it through the "keretaapi.server" setting, which AppConfig reads
 * when it is first loaded: every test class calls startServer() before it touches the app.
 */
public final class AppHost {

    private static StubServer server;

    private AppHost() {
    }

    public static synchronized StubServer startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("keretaapi.server", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper until done holds: the app's AsyncTasks call the server on real threads. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in 20 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Each test has its own storage folders, while the file provider keeps those that it found in an
     * earlier test of the same run: a test that shares a file has it forget them first.
     */
    public static void forgetFileProviderFolders() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Until closed, every call to the path gets this body with status 200 in place of the server's
     * answer, as a proxy or a faulty server might send it.
     */
    public static AutoCloseable answer(String path, String body) {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                return !uri.getPath().equals(path) ? null : new CacheResponse() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        Map<String, List<String>> status = new HashMap<>();
                        status.put(null, List.of("HTTP/1.1 200 OK"));
                        return status;
                    }

                    @Override
                    public InputStream getBody() {
                        return new ByteArrayInputStream(body.getBytes(UTF_8));
                    }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
        return () -> ResponseCache.setDefault(null);
    }

    /** Starts the launcher screen, picks the drawer item and returns the intent that it started. */
    public static Intent drawerIntent(int itemId) {
        TiketTabActivity launcher = Robolectric.buildActivity(TiketTabActivity.class).setup().get();
        ((NavigationView) launcher.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        return shadowOf(launcher).getNextStartedActivity();
    }
}
