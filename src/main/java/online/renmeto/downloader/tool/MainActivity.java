/*
 * Shows the download grid and keeps it in step with DownloadScheduleService, whose griddata
 * adapter holds the items. onCreate starts the service if it is not already running and binds it.
 * When the connection arrives, the activity installs fblistener, starts a download for the launch
 * intent's data and attaches the adapter to the RecyclerView. Download callbacks become Handler
 * messages, so adapter updates and toasts run on the main looper. The static instance lets the
 * grid fragment and SettingsMenu reach the service and the activity.
 */
package online.renmeto.downloader.tool;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /**
     * Message code that only refreshes the whole adapter; its value differs from the three
     * download codes 1, 2 and 4 declared further down.
     */
    private static final int FBUpdateView = 3;

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected; unbinding in
     * onStop leaves the reference set.
     */
    public DownloadScheduleService getServiceDownload() {
        return mBoundService;
    }

    /**
     * Empty hook that SettingsMenu calls when its dialog closes; hiddenBanner is its counterpart
     * when the dialog opens.
     */
    public void showBanner() {
    }

    public void hiddenBanner() {
    }

    /**
     * Matches running services by class name; Integer.MAX_VALUE keeps the returned list from being
     * cut short, so a running DownloadScheduleService is always found.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DownloadScheduleService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The open settings dialog, or null; it receives pause and resume from this activity and is
     * cleared on dismiss or when showing fails.
     */
    SettingsMenu settingsmenu;
    /**
     * Assigned in onCreate and read by ActivityMain and SettingsMenu to reach the service and a
     * Context.
     */
    public static MainActivity instance;

    @Override
    public void onPostResume() {
        if (settingsmenu != null) {
            settingsmenu.onResume();
        }
        super.onPostResume();
    }

    @Override
    public void onStop() {
        // Clearing the listener first stops the service from posting into this handler while the
        // activity is stopped; onResume puts it back. unbindService throws
        // IllegalArgumentException when the connection is not bound, such as on a second onStop
        // with no new bind, and that exception is ignored.
        if (mBoundService != null) {
            mBoundService.Downloadlistener = null;
            try {
                unbindService(mConnection);
            } catch (IllegalArgumentException e) {
            }
        }
        super.onStop();
    }


    @Override
    public void onPause() {
        if (settingsmenu != null) {
            settingsmenu.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates sent while the listener was cleared were not delivered, so the whole adapter is
        // refreshed before the listener is installed again.
        if (mBoundService != null) {
            if (mBoundService.griddata != null) {
                mBoundService.griddata.notifyDataSetChanged();
                if (gridview != null) {
                    gridview.invalidate();
                }
            }
            mBoundService.Downloadlistener = fblistener;
        }

    }

    @Override
    public void onBackStackChanged() {
        // A back stack count of zero means the feed fragment has been popped and the grid is
        // visible again, so it is redrawn.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            final RecyclerView gridview = (RecyclerView) findViewById(R.id.rv);
            gridview.invalidate();
        }
    }


    private boolean adshow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before anything else so that every fragment created from here on can read it.
        instance = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getSupportFragmentManager().addOnBackStackChangedListener(this);


        // getSupportActionBar returns null unless the theme provides an action bar, so the layout
        // theme must supply one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDefaultDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);

        // Only the first creation adds ActivityMain; on recreation the fragment manager restores
        // it, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new ActivityMain()).commit();
        } else {
            // The launch intent's download was started before the recreation.
            setIntent(null);
        }
        // Starting the service as well as binding it keeps it alive after onStop unbinds.
        if (!isMyServiceRunning()) {
            startService(new Intent(this, DownloadScheduleService.class));
        }
        // The bind is asynchronous; everything that needs the service waits in
        // mConnection.onServiceConnected.
        bindService(new Intent(this, DownloadScheduleService.class), mConnection, Context.BIND_AUTO_CREATE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Written once; later launches find the flag already true and skip the write.
        if (!prefs.getBoolean("firststart6", false)) {
            prefs.edit().putBoolean("firststart6", true).commit();
        }
    }

    /**
     * Last lookup of R.id.rv, redone on each download message and on each service connection.
     */
    RecyclerView gridview;

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        // Requests a new layout pass so the decor view is measured again after the action bar
        // items change.
        getWindow().getDecorView().requestLayout();// resize view
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Codes carried in Message.what by fblistener; each one picks a branch in handleMessage.
     */
    static int FBDownloadRegister = 1, FBDownloadUpdate = 2, FBDownloadUpdateComplete = 4;
    /**
     * Created on the main thread with the activity, so it handles messages on the main looper.
     * Messages are dropped while there is no service or adapter. For a register message with
     * filepath "/sdcard/Movies/a.mp4", the toast reads "Start new download: a.mp4", the item is
     * updated, and an FBUpdateView message is queued to run after this one.
     */
    Handler MessageHandler = new Handler() {
        public void handleMessage(Message message) {
            if (mBoundService == null || mBoundService.griddata == null) {
                return;
            }
            if (message.what == FBDownloadUpdate) {
                mBoundService.griddata.UpdateFBData((FBData) message.obj);
                gridview = (RecyclerView) findViewById(R.id.rv);
                if (gridview != null) {
                    gridview.invalidate();
                }
            } else if (message.what == FBDownloadRegister) {
                Toast.makeText(MainActivity.this, "Start new download: " + new File(((FBData) message.obj).filepath).getName(), Toast.LENGTH_LONG).show();
                mBoundService.griddata.UpdateFBData((FBData) message.obj);
                // The service has inserted the new item: the grid binds its row now.
                sendEmptyMessage(FBUpdateView);

                gridview = (RecyclerView) findViewById(R.id.rv);
                if (gridview != null) {
                    gridview.invalidate();
                }
            } else if (message.what == FBUpdateView) {
                mBoundService.griddata.notifyDataSetChanged();
            } else if (message.what == FBDownloadUpdateComplete) {
                mBoundService.griddata.UpdateFBData((FBData) message.obj);
                // With filepath "/sdcard/Movies/a.mp4" the toast reads "Download of a.mp4 finish".
                Toast.makeText(MainActivity.this, String.format("Download of %s finish", new File(((FBData) message.obj).filepath).getName()), Toast.LENGTH_LONG).show();
            }
        }
    };
    DownloadScheduleService mBoundService;
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.e("e", "Service Connect");
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            mBoundService = ((DownloadScheduleService.ServiceBinder) service).getService();
            // Installed before any download starts below, so events from that download reach the
            // handler.
            mBoundService.Downloadlistener = fblistener;
            //check intent
            Intent intent = getIntent();
            // After a recreation, onCreate has set the intent to null, so this branch runs only
            // for a first launch. The download starts only when the intent has a non-empty MIME
            // type, and its data URI is passed as a string.
            if (intent != null) {
                String type = intent.getType();
                if (type != null && type.length() > 0) {
                    final String s = intent.getData().toString();
                    Log.e("e", "Revied Text: " + s);
                    if (s != null && s.length() > 0) {
                        // While the service is loading, a timer thread polls every 1000 ms,
                        // starting after 1000 ms. If loading ends 2.5 s after this point, the
                        // third tick, at 3 s, cancels the timer and posts newDownload to the UI
                        // thread.
                        if (mBoundService.isloading == false) {
                            mBoundService.newDownload(s);
                        } else {
                            // wait until the service is no longer loading, then start the download
                            final Timer t = new Timer();
                            t.schedule(new TimerTask() {

                                @Override
                                public void run() {
                                    if (mBoundService.isloading == false) {
                                        t.cancel();
                                        runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                mBoundService.newDownload(s);
                                            }
                                        });
                                    }
                                }
                            }, 1000, 1000);
                        }
                    }
                }
            }
            //try set gridview
            gridview = (RecyclerView) findViewById(R.id.rv);
            // The view may be absent when the fragment has not built it yet;
            // ActivityMain.onCreateView then attaches the adapter itself.
            if (gridview != null) {
                gridview.setAdapter(mBoundService.griddata);
                if (mBoundService != null && mBoundService.griddata != null) {
                    mBoundService.griddata.notifyDataSetChanged();
                }
                gridview.invalidate();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mBoundService = null;
        }
    };
    /**
     * Download tasks call these methods, possibly on background threads. Each call wraps the
     * FBData in a Message as obj. Exceptions have no message code, so they post a toast through
     * runOnUiThread.
     */
    DownloadTask.DownloadTaskListener fblistener = new DownloadTask.DownloadTaskListener() {
        @Override
        public void onDownloadUpdate(FBData file) {
            MessageHandler.sendMessage(MessageHandler.obtainMessage(FBDownloadUpdate, file));
        }

        @Override
        public void onDownloadRegister(FBData file) {
            MessageHandler.sendMessage(MessageHandler.obtainMessage(FBDownloadRegister, file));
        }

        @Override
        public void onDownloadComplete(FBData file) {
            MessageHandler.sendMessage(MessageHandler.obtainMessage(FBDownloadUpdateComplete, file));
        }

        @Override
        public void onException(final Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    public void showIntersitialAd() {

    }

    /**
     * The feed replaces the grid and is put on the back stack, so Back restores the grid and fires
     * onBackStackChanged. Showing the settings dialog can throw IllegalStateException, for example
     * after the state has been saved; that case shows a toast and clears the field. Unknown items
     * return false so that other handlers may take them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_feed:
                showIntersitialAd();
                getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.container, new ActivityFeed()).commit();
                break;
            case R.id.action_settings: {
                showIntersitialAd();
                try {
                    settingsmenu = new SettingsMenu().setArguments(MainActivity.this, new SettingsMenu.Event() {
                        @Override
                        public void onSave() {
                        }

                        @Override
                        public void onDismiss() {
                            settingsmenu = null;
                        }
                    });
                    FragmentManager fm = getSupportFragmentManager();
                    settingsmenu.show(fm, "Settings_Dialog");
                } catch (IllegalStateException e) {
                    Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                    settingsmenu = null;
                }
                break;
            }
            default:
                return false;
        }
        return true;
    }

    private ShareActionProvider mShareActionProvider;

    /**
     * Builds a plain-text share message whose store link ends with this app's package name.
     */
    public Intent shareIntent() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Found new Facebook Video Downloader");
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi,\n" + "i found a very good Facebook Video Downloader on google play, check it out > https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
        return sendIntent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem item = menu.findItem(R.id.action_share);

        // Null when the share item has no ShareActionProvider; the share intent is then not set.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
        if (mShareActionProvider != null) {
            mShareActionProvider.setShareIntent(shareIntent());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Request code that SettingsMenu uses for the directory chooser; a result started from a
     * fragment comes back to that fragment's onActivityResult.
     */
    public static final int REQUEST_DIRECTORY = 3;

    /**
     * True only when a process named after this package is at IMPORTANCE_FOREGROUND; a null
     * process list counts as not in the foreground.
     */
    private static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lays out the grid in two vertical staggered columns, where items may move between spans to
     * close gaps. If the service is not bound yet, the adapter is attached later in
     * onServiceConnected. This requires MainActivity.instance to be set already.
     */
    public static class ActivityMain extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view= inflater.inflate(R.layout.fragment_main, container, false);
            RecyclerView gridview = (RecyclerView)view.findViewById(R.id.rv);
            StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            mStaggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS);
            gridview.setLayoutManager(mStaggeredGridLayoutManager);

            DownloadScheduleService mBoundService=MainActivity.instance.getServiceDownload();
            if (mBoundService != null && mBoundService.griddata != null) {
                gridview.setAdapter(mBoundService.griddata);
                mBoundService.griddata.notifyDataSetChanged();
            }
            if (gridview != null) {
                gridview.invalidate();
            }
            return view;
        }
    }
}
