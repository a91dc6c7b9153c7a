/*
 * Tests the settings dialog against the default SharedPreferences. setUp seeds the folder paths
 * "/v" and "/p" and a showpictures value of 100, then launches MainActivity. The first test checks
 * that OK saves all three edits and Cancel saves none. The second answers the folder chooser with
 * a chosen folder, a cancel, and a folder that does not exist, and checks which field changes each
 * time.
 */
package online.renmeto.downloader.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final File storage = Environment.getExternalStorageDirectory();
    SharedPreferences prefs;
    MainActivity activity;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The seeded paths need not exist: the fields only display them.
        prefs.edit().putString("savedirectory_movies", "/v").putString("savedirectory_pictures", "/p").putInt("showpictures", 100).commit();
        Host.startService();
        activity = Host.launch(null, null);
    }

    View open() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.idle();
        // The dialog fragment is found by its tag "Settings_Dialog".
        return activity.getSupportFragmentManager().findFragmentByTag("Settings_Dialog").getView();
    }

    static String text(View settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** Edits all three settings, then taps button. */
    static void edit(View settings, int button) {
        ((EditText) settings.findViewById(R.id.editText1Video)).setText("/v2");
        ((EditText) settings.findViewById(R.id.editText1Pic)).setText("/p2");
        ((SeekBar) settings.findViewById(R.id.seekBar1)).setProgress(10);
        settings.findViewById(button).performClick();
        Host.idle();
    }

    @Test
    public void okSavesAndCancelDiscards() {
        View settings = open();
        assertEquals("/v", text(settings, R.id.editText1Video));
        assertEquals("/p", text(settings, R.id.editText1Pic));
        // A stored value of 100 shows as progress 36, and progress 10 is saved as 74, so the bar
        // position is not the stored count itself.
        assertEquals(36, ((SeekBar) settings.findViewById(R.id.seekBar1)).getProgress());
        assertTrue(text(settings, R.id.textnumberpics).contains("100"));

        // Cancel leaves every stored value as seeded, even after all three fields were edited.
        edit(settings, R.id.buttonCancel);
        assertEquals("/v", prefs.getString("savedirectory_movies", null));
        assertEquals(100, prefs.getInt("showpictures", 0));

        // open() makes a new dialog, which reads the values stored after Cancel.
        edit(open(), R.id.buttonOK);
        assertEquals("/v2", prefs.getString("savedirectory_movies", null));
        assertEquals("/p2", prefs.getString("savedirectory_pictures", null));
        assertEquals(74, prefs.getInt("showpictures", 0));
    }

    /** Taps the view with id and answers the chooser that it starts with code and folder. */
    Intent choose(View settings, int id, int code, String folder) {
        // The text field and the image button both start the chooser for their folder.
        settings.findViewById(id).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DirectoryChooserActivity.class.getName(), request.getComponent().getClassName());
        // Code 1 is DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED; the path goes in the
        // "selected_dir" extra.
        shadowOf(activity).receiveResult(request, code, new Intent().putExtra("selected_dir", folder));
        return request;
    }

    @Test
    public void chosenFolderLandsInItsField() {
        View settings = open();
        // The chooser opens at the field's current value, "/p".
        assertEquals("/p", choose(settings, R.id.editText1Pic, 1, storage.getPath()).getStringExtra("initial_directory"));
        assertEquals(storage.getPath(), text(settings, R.id.editText1Pic));

        // A cancelled result starts from "/v" and leaves the field unchanged.
        assertEquals("/v", choose(settings, R.id.imageButton1, Activity.RESULT_CANCELED, storage.getPath()).getStringExtra("initial_directory"));
        // A selected path that does not exist is not copied into the field.
        choose(settings, R.id.imageButton1, 1, "/no/such/folder");
        assertEquals("/v", text(settings, R.id.editText1Video));
        choose(settings, R.id.editText1Video, 1, storage.getPath());
        assertEquals(storage.getPath(), text(settings, R.id.editText1Video));
        // Choosing for the video field leaves the picture field as it was.
        assertEquals(storage.getPath(), text(settings, R.id.editText1Pic));
    }
}
