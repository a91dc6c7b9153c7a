package online.renmeto.downloader.tool;

import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test (Surefire's default run leaves it out): Robolectric hosts the app. It starts
 * the service, launches MainActivity, or with -Dlink=URL (and -Dtype=MIME, video/mp4 when not given)
 * opens that link with the app as another app would, runs the main looper until the service has
 * loaded and the download has ended, and prints the grid and the toasts shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        final String link = System.getProperty("link");
        final DownloadScheduleService service = Host.startService();
        final MainActivity activity = Host.launch(link, System.getProperty("type", "video/mp4"));
        final List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        final Field text = ShadowToast.class.getDeclaredField("text");
        text.setAccessible(true);
        Host.runUntil(() -> !service.isloading && (link == null || ShadowToast.shownToastCount() > 0
                && !ShadowToast.getTextOfLatestToast().startsWith("Start new download")));
        int count = service.griddata.getItemCount();
        System.out.println("Grid: " + count + " item(s)");
        for (int i = 0; i < count; i++) {
            ViewId row = Host.row(activity, i);
            FBData item = row == null ? null : row.getFBData();
            System.out.println(item == null ? "  (row " + i + " not on screen)"
                    : "  " + item.stats + " " + item.filepath + " " + new File(item.filepath).length() + " bytes");
        }
        for (Toast toast : toasts) {
            System.out.println("Toast: " + text.get(Shadow.extract(toast)));
        }
    }
}
