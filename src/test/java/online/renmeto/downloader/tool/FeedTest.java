/*
 * Drives ActivityFeed without a network. The WebViewClient's page callbacks and the "adv"
 * JavaScript interface are called by hand, as the page would call them. The tests check the logo
 * progress bar, the visibility of the download menu item, and that a video URL reported on a story
 * page is downloaded and shows up in the main grid. openFeed must run after the activity is
 * launched, because it opens the feed through the menu.
 */
package online.renmeto.downloader.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The site can't be reached here: each test plays the page's part through the WebView's callbacks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeedTest.ShadowHostWebView.class)
public class FeedTest {
    /** The host's part: a real WebView accepts restoreState(null), which the feed calls on first show. */
    @Implements(WebView.class)
    public static class ShadowHostWebView extends ShadowWebView {
        @Implementation
        @Override
        protected WebBackForwardList restoreState(Bundle inState) {
            // Only non-null bundles reach Robolectric's own restoreState.
            return inState == null ? null : super.restoreState(inState);
        }
    }

    /**
     * Opens the feed from the menu and plays one page load. The logo bar must be visible between
     * onPageStarted and onPageFinished and gone after them.
     */
    ActivityFeed openFeed(MainActivity activity, String page) {
        shadowOf(activity).clickMenuItem(R.id.action_feed);
        Host.idle();
        // The feed fragment replaces the main one in R.id.container.
        ActivityFeed feed = (ActivityFeed) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        WebViewClient client = shadowOf(feed.feedView).getWebViewClient();
        client.onPageStarted(feed.feedView, page, null);
        assertEquals(View.VISIBLE, feed.getView().findViewById(R.id.progressBarLogo).getVisibility());
        client.onPageFinished(feed.feedView, page);
        Host.idle();
        assertEquals(View.GONE, feed.getView().findViewById(R.id.progressBarLogo).getVisibility());
        return feed;
    }

    /**
     * "adv" is the name under which the feed registers its JavaScript interface, so this returns
     * the object that page script would call.
     */
    ActivityFeed.WebInterface adv(ActivityFeed feed) {
        return (ActivityFeed.WebInterface) shadowOf(feed.feedView).getJavascriptInterface("adv");
    }

    @Test
    public void videoFoundOnAStoryPageIsDownloaded() throws Exception {
        HttpServer server = Host.serve(new byte[100], null);
        Host.startService();
        MainActivity activity = Host.launch(null, null);
        // A story.php address is the kind of page on which a reported video is accepted.
        ActivityFeed feed = openFeed(activity, "https://m.example.com/story.php?id=1");
        assertEquals(R.drawable.ic_action_back_ds, shadowOf(feed.m.findItem(R.id.menuweb_back).getIcon()).getCreatedFromResId());
        assertFalse(feed.m.findItem(R.id.menuweb_adownload).isVisible());

        // setVideoUrl returns true when the URL is taken. idle runs the posted menu update that
        // shows the download item.
        assertTrue(adv(feed).setVideoUrl(Host.link(server, "/found.mp4")));
        Host.idle();
        assertTrue(feed.m.findItem(R.id.menuweb_adownload).isVisible());
        shadowOf(activity).clickMenuItem(R.id.menuweb_adownload);
        assertTrue(ShadowToast.showedToast("Try to download: found.mp4"));
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("Download of found.mp4 finish")));

        // Home leads back to MainActivity.ActivityMain, whose grid now lists the download.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainActivity.ActivityMain);
        assertTrue(Host.row(activity, 0).getFBData().filepath.endsWith("found.mp4"));
        // The server is stopped only here; the other tests in this class start none.
        server.stop(0);
    }

    @Test
    public void firstPageStartsBeforeTheMenuIsMade() throws Exception {
        Host.startService();
        MainActivity activity = Host.launch(null, null);
        shadowOf(activity).clickMenuItem(R.id.action_feed);
        // Running the transaction without idling the looper leaves the options menu unmade, which
        // is why feed.m is null.
        activity.getSupportFragmentManager().executePendingTransactions();
        ActivityFeed feed = (ActivityFeed) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertNull(feed.m);
        // A page can start before the menu exists. After idle, the menu is made with the download
        // item hidden.
        shadowOf(feed.feedView).getWebViewClient().onPageStarted(feed.feedView, "https://m.example.com/", null);
        Host.idle();
        assertFalse(feed.m.findItem(R.id.menuweb_adownload).isVisible());
    }

    @Test
    public void noVideoOnOtherPages() throws Exception {
        Host.startService();
        MainActivity activity = Host.launch(null, null);
        ActivityFeed feed = openFeed(activity, "https://m.example.com/home.php");
        // home.php is not a story page, so the URL is refused and the download item still reports
        // that no video was found.
        assertFalse(adv(feed).setVideoUrl("https://video.example.com/found.mp4"));
        shadowOf(activity).clickMenuItem(R.id.menuweb_adownload);
        assertTrue(ShadowToast.showedToast("No video found on this page"));
    }
}
