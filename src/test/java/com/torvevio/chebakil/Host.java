package com.torvevio.chebakil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Android's part for the app under Robolectric: runs each service the app starts, as Android
 * would, binds AudioCacheService, and serves files from a loopback HTTP server.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so repeated starts reach the same instance as on a
     * device; insertion order sets the destroy order in stop.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private Intent bindIntent;
    /**
     * Shared by all services and pre-incremented, so ids run 1, 2, 3 across every start.
     */
    private int startId;
    private HttpServer server;

    Host() {
        // AsyncTasks run when executed; their results reach the main thread as usual
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // The service is created on first use, so onCreate runs once before any onStartCommand.
        ServiceController<? extends Service> controller = this.services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            this.services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * The audio cache, bound as the app binds it: later bindService calls get this binder.
     */
    AudioCacheService bindAudioCache() {
        // The binder must come from the same instance that run later hands intents to.
        AudioCacheService cache = service(AudioCacheService.class);
        this.bindIntent = new Intent(this.app, AudioCacheService.class);
        // Any later bindService with an intent filterEquals to this one receives the cache's
        // binder.
        shadowOf(this.app).setComponentNameAndServiceForBindServiceForIntent(this.bindIntent,
                new ComponentName(this.app, AudioCacheService.class), cache.onBind(this.bindIntent));
        return cache;
    }

    void destroy(Class<? extends Service> type) {
        // Precondition: the service was created through service(); otherwise remove returns null
        // and this throws NullPointerException.
        this.services.remove(type.getName()).destroy();
    }

    /**
     * Hands each started service its intents and lets every IntentService finish its work, until
     * nothing more is started or broadcast.
     */
    void run() {
        // Handling one intent can start further services or post broadcasts, so passes repeat
        // until one finds no started intent and no IntentService to finish.
        for (boolean busy = true; busy; ) {
            // Idling the main looper first delivers posted results and broadcasts, which may start
            // more services.
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowOf(this.app).getNextStartedService()) != null; ) {
                busy = true;
                // Before bindAudioCache the bind intent is null, and filterEquals(null) is false,
                // so every started intent is handled.
                if (intent.filterEquals(this.bindIntent)) {
                    continue; // Robolectric lists a binding among the started services
                }
                try {
                    // The intent must name a component; a class that cannot be loaded fails the
                    // test as IllegalStateException.
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++this.startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // A copy is walked because the loop removes entries from the map.
            for (ServiceController<? extends Service> controller : new ArrayList<>(this.services.values())) {
                if (controller.get() instanceof IntentService) {
                    // IntentService keeps its worker looper in this private field; idling it runs
                    // every queued onHandleIntent call on this thread before the loop goes on.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                    // Out of work, an IntentService stops itself
                    this.services.values().remove(controller);
                    controller.destroy();
                    busy = true;
                }
            }
        }
    }

    /**
     * The local broadcasts of these actions, as they come.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // With DEFAULT in the filter, broadcasts that carry that category also match; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        this.receivers.add(receiver);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(receiver, filter);
        return received;
    }

    /**
     * Serves these bytes at this path of a loopback HTTP server; returns the URL.
     */
    String serve(String path, String contentType, byte[] body, long delayMillis) throws IOException {
        if (this.server == null) {
            // Port 0 lets the system choose a free port; one server on loopback is created lazily
            // and shared by every served path.
            this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            this.server.start();
        }
        // HttpServer refuses a second context for the same path, so each path can be served once
        // per Host.
        this.server.createContext(path, exchange -> {
            try {
                // The server has no executor set, so handlers run on its one dispatch thread and a
                // delay also holds back every other request.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        InetSocketAddress address = this.server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + path;
    }

    /**
     * Ends what the test left running: the services, the receivers and the server.
     */
    void stop() {
        // Entries are not cleared, so a Host is meant to be stopped once at the end of its test.
        for (ServiceController<? extends Service> controller : this.services.values()) {
            controller.destroy();
        }
        for (BroadcastReceiver receiver : this.receivers) {
            LocalBroadcastManager.getInstance(this.app).unregisterReceiver(receiver);
        }
        if (this.server != null) {
            this.server.stop(0);
        }
    }
}
