/*
 * Gives Robolectric tests ways to watch and drive the app: record collects local broadcasts into a
 * list, and await polls that list while draining the main looper. runNextStartedService builds the
 * service the app last asked to start and runs its create and startCommand steps. serve and url
 * provide a loopback HTTP server whose reply can be held back by a latch. record must come before
 * the code that broadcasts, since a receiver only sees what is sent after it registers.
 */
package com.ixbeto.faresabadquranmp3full;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Local broadcasts, started services and a loopback http server for the tests. */
final class TestSupport {

    private TestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every local broadcast of these actions, from now on. */
    static List<Intent> record(String... actions) {
        // A copy-on-write list lets await iterate while the receiver appends, without a
        // ConcurrentModificationException.
        final List<Intent> received = new CopyOnWriteArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Every category an intent carries must be in the filter, so broadcasts tagged
        // CATEGORY_DEFAULT would otherwise be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Runs the main looper until a broadcast of the action has come, and returns it. */
    static Intent await(List<Intent> received, String action) {
        // Gives up after ten seconds of wall time, polling every 5 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // LocalBroadcastManager delivers through a main-looper handler, so queued broadcasts
            // reach the list only when the looper runs.
            shadowOf(Looper.getMainLooper()).idle();
            // The first matching intent in arrival order wins, even if later ones match too.
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        fail("no broadcast " + action);
        return null;
    }

    /** Starts the next service that the app asked for, as Android would, and returns it. */
    @SuppressWarnings("unchecked")
    static Service runNextStartedService() throws ClassNotFoundException {
        Intent intent = shadowOf(app()).getNextStartedService();
        // The intent must name an explicit component; a missing intent or component throws a
        // NullPointerException here.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // Start flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /**
     * An http server on loopback: the body with its content type on every path but /missing, sent
     * once the gate, where there is one, opens.
     */
    static HttpServer serve(final String contentType, final byte[] body, final CountDownLatch gate) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().equals("/missing");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // Headers go out before the gate wait, so a client sees the status at once, then
            // blocks on the body; -1 means a 404 has no body.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (gate != null) {
                    gate.await();
                }
                if (!missing) {
                    out.write(body);
                }
            } catch (InterruptedException ex) {
                // Restores the interrupt flag; the body is left unwritten and the stream still
                // closes.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }
}
