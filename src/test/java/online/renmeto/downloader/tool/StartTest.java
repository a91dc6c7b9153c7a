/*
 * Checks what MainActivity shows at start. Stored records appear in the grid in their stored
 * order, and the "showpictures" preference caps how many are shown. The share action item offers
 * MainActivity's share intent. The stored records come from Host.store and are read only when the
 * service starts, so every preference is written before startService.
 */
package online.renmeto.downloader.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.ShareActionProvider;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsStoredDownloadsNewestFirst() throws Exception {
        // a.mp4 is stored first, which is the newest position, so it lands in row 0.
        File[] files = Host.store("a.mp4", "b.png");
        DownloadScheduleService service = Host.startService();
        MainActivity activity = Host.launch(null, null);
        assertTrue(Host.runUntil(() -> !service.isloading && Host.row(activity, 1) != null));

        assertEquals(2, service.griddata.getItemCount());
        assertEquals(files[0].getPath(), Host.row(activity, 0).getFBData().filepath);
        // isvideo comes from the stored record, which Host.store sets for names ending in .mp4.
        assertTrue(Host.row(activity, 0).getFBData().isvideo);
        assertEquals(files[1].getPath(), Host.row(activity, 1).getFBData().filepath);
        // Records loaded from storage come back as Completed.
        assertEquals(FBData.Status.Completed, Host.row(activity, 1).getFBData().stats);
    }

    @Test
    public void showpicturesLimitsTheStoredDownloadsShown() throws Exception {
        File[] files = Host.store("a.mp4", "b.png");
        // A limit of 1 keeps only the first stored record, a.mp4.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("showpictures", 1).commit();
        DownloadScheduleService service = Host.startService();
        MainActivity activity = Host.launch(null, null);
        assertTrue(Host.runUntil(() -> !service.isloading && Host.row(activity, 0) != null));

        assertEquals(1, service.griddata.getItemCount());
        assertEquals(files[0].getPath(), Host.row(activity, 0).getFBData().filepath);
        // No second row is bound because the adapter holds only one item.
        assertNull(Host.row(activity, 1));
    }

    @Test
    public void shareItemOffersTheAppsShareIntent() throws Exception {
        Host.startService();
        MainActivity activity = Host.launch(null, null);
        // The share item's provider hands its intent to the support library's chooser model.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        // A chooser model is looked up by history file name. Using the provider's default name
        // returns the same model the share item fed.
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(model);

        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("text/plain", shared.getType());
        // The subject must match what activity.shareIntent() builds.
        assertEquals(activity.shareIntent().getStringExtra(Intent.EXTRA_SUBJECT), shared.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text ends with the app's package id.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=online.renmeto.downloader.tool"));
    }
}
