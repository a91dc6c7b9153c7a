package online.renmeto.downloader.tool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Android's part for the tests and the launcher: starts DownloadScheduleService and hands its binder
 * to bindService, launches MainActivity as the launcher or another app does, runs the main looper,
 * and serves files on 127.0.0.1.
 */
class Host {
    /** Stores a finished record for each name, in that order, with a file; a .mp4 is a video. */
    static File[] store(String... names) throws Exception {
        File[] files = new File[names.length];
        JSONArray data = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(Environment.getExternalStorageDirectory(), names[i]);
            Files.write(files[i].toPath(), new byte[] {1});
            data.put(new JSONObject().put("filepath", files[i].getPath()).put("isvideo", names[i].endsWith(".mp4")));
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("data", data.toString()).commit();
        return files;
    }

    static DownloadScheduleService startService() {
        DownloadScheduleService service = Robolectric.buildService(DownloadScheduleService.class).create().startCommand(0, 1).get();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadScheduleService.class), service.onBind(null));
        return service;
    }

    /** The last launched activity's controller, to recreate it as a rotation does. */
    static ActivityController<MainActivity> controller;

    /** Launches MainActivity from the launcher, or with a VIEW intent when link is given. */
    static MainActivity launch(String link, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (link != null) {
            intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), type);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        MainActivity activity = controller.setup().visible().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper until done holds, for 20 seconds at most. */
    static boolean runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The grid's row at position, or null when no row is bound there. */
    static ViewId row(MainActivity activity, int position) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv);
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        return holder == null ? null : (ViewId) holder.itemView;
    }

    static volatile int requests;

    /**
     * Serves body under every path, counting the requests: 404 under /missing, image/png for .png,
     * else video/mp4; under /slow the second half waits until gate opens.
     */
    static HttpServer serve(byte[] body, CountDownLatch gate) throws Exception {
        requests = 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png" : "video/mp4");
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body, 0, body.length / 2);
                exchange.getResponseBody().flush();
                if (path.startsWith("/slow")) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                    }
                }
                exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    static String link(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
