package com.pelralor.lagu.lagu.persebaya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host's part in the tests, set up around each test as a rule: a bound AudioService,
 * started services delivered to services built for them, and the app's example addresses
 * answered by a local HTTP server reached as the proxy.
 */
public final class Host extends ExternalResource {
    static final String PACKAGE = "com.pelralor.lagu.lagu.persebaya";

    /** Bodies by path, with their content types, that the local server answers. */
    static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /**
     * Host and path of each request, added from the server's threads under the list's own lock.
     */
    static final List<String> requests = new ArrayList<>();
    static AudioService audioService;
    /** While set, the server sends half of each answer and holds the rest until it is counted down. */
    static volatile java.util.concurrent.CountDownLatch hold;
    private static HttpServer server;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets up the host: mounted storage, media info for every track, a bound AudioService, and the
     * proxy server answering the playlist address.
     */
    @Override
    protected void before() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService call for AudioService receives this instance's binder, so the activities
        // and the tests share one service.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioService.class), audioService.onBind(null));
        answers.clear();
        requests.clear();
        hold = null;
        // Port 0 takes any free port. The proxy properties below carry the number that was chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                // Requests arrive through the proxy with absolute addresses, so the host is
                // recorded along with the path.
                requests.add(exchange.getRequestURI().getHost() + path);
            }
            String[] answer = answers.get(path);
            byte[] body = answer == null ? new byte[0] : answer[1].getBytes(StandardCharsets.UTF_8);
            if (answer != null) {
                exchange.getResponseHeaders().set("Content-Type", answer[0]);
            }
            // An unknown path gets 404. A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half is flushed before any hold, so the client sees the download
                // start.
                out.write(body, 0, body.length / 2);
                out.flush();
                if (hold != null) {
                    hold.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                // An interruption while holding aborts the exchange as an I/O failure.
                throw new IOException(e);
            }
        });
        server.start();
        answer("/persebaya/chants.m3u", "audio/x-mpegurl", LaunchTest.M3U);
        // Plain http connections from the app go to this server, so the example addresses are
        // answered locally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    static void answer(String path, String contentType, String body) {
        answers.put(path, new String[] {contentType, body});
    }

    /** Starts the launcher entry of the activity class the way the launcher does, and shows it. */
    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        for (ResolveInfo info : app().getPackageManager().queryIntentActivities(main, 0)) {
            if (info.activityInfo.name.equals(activityClass.getName())) {
                Intent intent = new Intent(main).setClassName(PACKAGE, info.activityInfo.name);
                return Robolectric.buildActivity(activityClass, intent).setup();
            }
        }
        throw new AssertionError(activityClass + " is no launcher entry");
    }

    /**
     * Delivers each service start the app asked for: to the bound AudioService, or to a new
     * instance of the service, whose work is waited for.
     */
    static void deliver() {
        idle();
        // Delivering a start can start further services, so this loop reads again until none
        // remain.
        for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null;
                intent = shadowOf(app()).getNextStartedService()) {
            deliver(intent);
            idle();
        }
    }

    static Service deliver(Intent intent) {
        // AudioService starts go to the bound instance so that its state is shared with the
        // binder.
        if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
            audioService.onStartCommand(intent, 0, 1);
            return audioService;
        }
        Service service = deliverStarting(intent);
        // A service counts as done once it has stopped itself.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Starts a new instance of the intent's service with it, without waiting for its work. */
    @SuppressWarnings("unchecked")
    static Service deliverStarting(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Long-presses the row and returns its context menu's item of the group. */
    static MenuItem contextMenuItem(Activity activity, int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        PlaybackTest.row(activity, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is ten seconds. The condition is checked once more after a final idle, and
        // the test fails if it still does not hold.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
