/*
 * Exercises taps on grid rows. Host.store seeds three finished records, and pick taps a row and
 * chooses an entry from the AlertDialog it opens. chosen then reads the intent that the resulting
 * chooser wraps. The tests check the type and URI of the view and share intents, and that removing
 * an item updates both the grid and the stored "data" array. A row whose download is still running
 * opens no dialog.
 */
package online.renmeto.downloader.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ItemTest {
    /** Taps the row at position and picks the dialog's entry which (0 view, 1 share, 2 remove). */
    static void pick(MainActivity activity, int position, int which) {
        // Only a finished row opens this dialog; runningDownloadOpensNoDialog covers a row that is
        // still running.
        Host.row(activity, position).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // which is the list index: 0 view, 1 share, 2 remove.
        shadowOf(dialog.getListView()).performItemClick(which);
        Host.idle();
    }

    /** The intent that the chooser started by the last pick offers. */
    static Intent chosen(MainActivity activity) {
        // getNextStartedActivity takes the oldest unread started intent off the queue, so each
        // call reads the chooser of the pick before it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void finishedItemIsViewedSharedOrRemoved() throws Exception {
        // Records are stored in the order a, b, c, and rows follow that order: row 0 is a.mp4.
        File[] files = Host.store("a.mp4", "b.png", "c.mp4");
        DownloadScheduleService service = Host.startService();
        MainActivity activity = Host.launch(null, null);
        // Row 2 being bound means all three records are on screen.
        assertTrue(Host.runUntil(() -> !service.isloading && Host.row(activity, 2) != null));

        pick(activity, 0, 0);
        Intent view = chosen(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file://" + files[0].getPath()), view.getData());
        assertEquals("video/*", view.getType());
        pick(activity, 1, 0);
        assertEquals("image/*", chosen(activity).getType());

        pick(activity, 0, 1);
        Intent share = chosen(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.parse("file://" + files[0].getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Removing row 1 drops b.png. c.mp4 moves up to row 1, and the stored array keeps a and c
        // in order.
        pick(activity, 1, 2);
        assertEquals(2, service.griddata.getItemCount());
        assertEquals(files[2].getPath(), Host.row(activity, 1).getFBData().filepath);
        JSONArray data = new JSONArray(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("data", null));
        assertEquals(2, data.length());
        assertEquals(files[0].getPath(), data.getJSONObject(0).getString("filepath"));
        assertEquals(files[2].getPath(), data.getJSONObject(1).getString("filepath"));
    }

    @Test
    public void runningDownloadOpensNoDialog() throws Exception {
        // The closed gate holds the /slow reply at half, so the row stays a running download while
        // it is tapped.
        CountDownLatch gate = new CountDownLatch(1);
        HttpServer server = Host.serve(new byte[10000], gate);
        Host.startService();
        MainActivity activity = Host.launch(Host.link(server, "/slow/clip.mp4"), "video/mp4");
        assertTrue(Host.runUntil(() -> Host.row(activity, 0) != null));
        Host.row(activity, 0).performClick();
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        // Opened before stop so the handler blocked in await can return.
        gate.countDown();
        server.stop(0);
    }
}
