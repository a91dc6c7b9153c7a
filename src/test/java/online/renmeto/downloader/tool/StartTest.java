package online.renmeto.downloader.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** Stores a finished video and picture record, newest first, and returns their files. */
    static File[] storeRecords(SharedPreferences prefs) throws Exception {
        File video = new File(Environment.getExternalStorageDirectory(), "a.mp4");
        File picture = new File(Environment.getExternalStorageDirectory(), "b.png");
        Files.write(video.toPath(), new byte[] {1});
        Files.write(picture.toPath(), new byte[] {2});
        JSONArray data = new JSONArray()
                .put(new JSONObject().put("filepath", video.getPath()).put("isvideo", true))
                .put(new JSONObject().put("filepath", picture.getPath()).put("isvideo", false));
        prefs.edit().putString("data", data.toString()).commit();
        return new File[] {video, picture};
    }

    @Test
    public void startShowsStoredDownloadsNewestFirst() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        File[] files = storeRecords(prefs);
        DownloadScheduleService service = Host.startService();
        MainActivity activity = Host.launch(null, null);
        assertTrue(Host.runUntil(() -> !service.isloading && Host.row(activity, 1) != null));

        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.rv);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(files[0].getPath(), Host.row(activity, 0).getFBData().filepath);
        assertTrue(Host.row(activity, 0).getFBData().isvideo);
        assertEquals(files[1].getPath(), Host.row(activity, 1).getFBData().filepath);
        assertEquals(FBData.Status.Completed, Host.row(activity, 1).getFBData().stats);
    }

    @Test
    public void showpicturesLimitsTheStoredDownloadsShown() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        File[] files = storeRecords(prefs);
        prefs.edit().putInt("showpictures", 1).commit();
        DownloadScheduleService service = Host.startService();
        MainActivity activity = Host.launch(null, null);
        assertTrue(Host.runUntil(() -> !service.isloading && Host.row(activity, 0) != null));

        assertEquals(1, service.griddata.getItemCount());
        assertEquals(files[0].getPath(), Host.row(activity, 0).getFBData().filepath);
        assertNull(Host.row(activity, 1));
    }
}
