/*
 * Checks the download path from start to finish. Each test serves a byte body from a local
 * HttpServer through Host and starts DownloadScheduleService. It then either launches MainActivity
 * with a VIEW intent, as another app would, or calls service.newDownload directly, and runs the
 * main looper until the expected toast shows. The assertions cover the file on disk, the grid row,
 * and the "data" JSON array kept in the default SharedPreferences. The shared gate lets a test
 * hold a /slow reply half-sent, and tearDown opens it so the server thread can end.
 */
package online.renmeto.downloader.tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Host sends the first 5000 of these 10000 bytes, then the rest. Setting the last byte to 7
     * makes a file of the right length that lacks the final content fail assertArrayEquals.
     */
    final byte[] body = new byte[10000];
    /**
     * Opened in the middle of a test to finish a /slow reply, and again in tearDown; a second
     * countDown does nothing.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    final File storage = Environment.getExternalStorageDirectory();
    final File movies = new File(storage, Environment.DIRECTORY_MOVIES);
    SharedPreferences prefs;
    HttpServer server;
    DownloadScheduleService service;

    @Before
    public void setUp() throws Exception {
        body[body.length - 1] = 7;
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        server = Host.serve(body, gate);
        service = Host.startService();
    }

    @After
    public void tearDown() {
        // Opening the gate before stop frees any handler thread still blocked in gate.await().
        gate.countDown();
        server.stop(0);
    }

    JSONArray data() throws Exception {
        // The "[]" default lets data() parse before anything has been stored.
        return new JSONArray(prefs.getString("data", "[]"));
    }

    @Test
    public void linkOpenedWithTheAppIsDownloadedIntoTheVideosFolder() throws Exception {
        File videos = new File(storage, "MyVideo");
        prefs.edit().putString("savedirectory_movies", videos.getPath()).commit();
        MainActivity activity = Host.launch(Host.link(server, "/slow/clip.mp4"), "video/mp4");

        // Host writes 5000 of 10000 bytes under /slow and then blocks, so the row stays at exactly
        // 50% until the gate opens.
        assertTrue(Host.runUntil(() -> Host.row(activity, 0) != null
                && "50%".equals(((TextView) Host.row(activity, 0).findViewById(R.id.progress_text)).getText().toString())));
        assertTrue(ShadowToast.showedToast("Start new download: clip.mp4"));
        // Releases the second half of the reply; only after this can the finish toast appear.
        gate.countDown();
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Download of clip.mp4 finish")));

        File file = new File(videos, "clip.mp4");
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        ViewId row = Host.row(activity, 0);
        assertEquals(FBData.Status.Completed, row.getFBData().stats);
        assertEquals(View.GONE, row.findViewById(R.id.progress_bar_layout).getVisibility());
        ImageView mark = (ImageView) row.findViewById(R.id.myImageView2);
        assertEquals(View.VISIBLE, mark.getVisibility());
        assertEquals(R.drawable.video, shadowOf(mark.getDrawable()).getCreatedFromResId());
        // The stored record holds the full path under the videos folder preference, not the
        // default movies folder.
        assertEquals(file.getPath(), data().getJSONObject(0).getString("filepath"));
        assertTrue(data().getJSONObject(0).getBoolean("isvideo"));

        // A rotation recreates the activity with the same launch intent: no second download.
        Host.controller.recreate();
        // The sleep gives any download started by the recreated activity time to reach the server.
        // idle then runs its posted callbacks, so a repeat request would push requests to 2.
        Thread.sleep(1000);
        Host.idle();
        assertEquals(1, Host.requests);
        assertEquals(1, data().length());
        // controller.get() now returns the recreated activity, which shows the same record.
        assertEquals(file.getPath(), Host.row(Host.controller.get(), 0).getFBData().filepath);
    }

    @Test
    public void downloadBranches() throws Exception {
        // A picture goes to the pictures folder preference; the list starts empty, as the removal
        // of the last item leaves it.
        File pictures = new File(storage, "MyPictures");
        // The list is reset to "[]" explicitly so that the picture becomes record 0.
        prefs.edit().putString("savedirectory_pictures", pictures.getPath()).putString("data", "[]").commit();
        Host.launch(Host.link(server, "/pic.png"), "image/png");
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Download of pic.png finish")));
        assertTrue(new File(pictures, "pic.png").exists());
        assertFalse(data().getJSONObject(0).getBoolean("isvideo"));

        // A link with no file name gets Unknown.mp4, then Unknown1.mp4, stored newest first.
        service.newDownload(Host.link(server, "/"));
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Download of Unknown.mp4 finish")));
        service.newDownload(Host.link(server, "/"));
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Download of Unknown1.mp4 finish")));
        // Index 0 is the later Unknown1.mp4: new records go to the front of the stored array.
        assertEquals(new File(movies, "Unknown1.mp4").getPath(), data().getJSONObject(0).getString("filepath"));
        assertEquals(new File(movies, "Unknown.mp4").getPath(), data().getJSONObject(1).getString("filepath"));
        // The three items are pic.png, Unknown.mp4 and Unknown1.mp4.
        assertEquals(3, service.griddata.getItemCount());
        assertEquals(3, data().length());

        // A reply other than 200 saves and registers nothing.
        int toasts = ShadowToast.shownToastCount();
        service.newDownload(Host.link(server, "/missing/gone.mp4"));
        // The fourth request is /missing/gone.mp4, after pic, Unknown and Unknown1. Waiting for
        // it, then sleeping and idling, lets the 404 be handled before the asserts that nothing
        // changed.
        assertTrue(Host.runUntil(() -> Host.requests == 4));
        Thread.sleep(500);
        Host.idle();
        assertFalse(new File(movies, "gone.mp4").exists());
        assertEquals(3, service.griddata.getItemCount());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // A videos folder that can't be made falls back to the default folder.
        File plain = new File(storage, "plain");
        // plain is an ordinary file, so no folder can be made at plain/sub.
        Files.write(plain.toPath(), new byte[] {1});
        prefs.edit().putString("savedirectory_movies", new File(plain, "sub").getPath()).commit();
        service.newDownload(Host.link(server, "/fallback.mp4"));
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Download of fallback.mp4 finish")));
        // The default is the movies folder under external storage.
        assertTrue(new File(movies, "fallback.mp4").exists());
    }

    @Test
    public void ioErrorReachesTheToast() throws Exception {
        // The server is stopped before launch, but link still reads its old port, so the
        // connection is refused.
        server.stop(0);
        Host.launch(Host.link(server, "/clip.mp4"), "video/mp4");
        // Exactly one toast is expected: the error, with no start-of-download toast before it.
        assertTrue(Host.runUntil(() -> ShadowToast.shownToastCount() == 1));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertEquals(0, service.griddata.getItemCount());
    }

    @Test
    public void linkOpenedWhileLoadingIsDownloadedOnceLoadingEnds() throws Exception {
        // Set directly, so the service behaves as if it were still loading stored records.
        service.isloading = true;
        Host.launch(Host.link(server, "/clip.mp4"), "video/mp4");
        Thread.sleep(1500);
        Host.idle();
        // No request reaches the server while loading is set; the link must wait.
        assertEquals(0, Host.requests);
        service.isloading = false;
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Download of clip.mp4 finish")));
    }
}
