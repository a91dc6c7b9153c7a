/*
 * Dialog for editing three default-preference values: the movie folder, the picture folder and the
 * showpictures count. onCreateView loads them, and only the OK button writes them back. Tapping a
 * folder field or its button opens DirectoryChooserActivity, whichdirectoryselect records which
 * field asked, and onActivityResult fills that field in. Callers call setArguments before show so
 * the Event listener hears about the save and the dismissal.
 */
package online.renmeto.downloader.tool;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class SettingsMenu extends DialogFragment {

    /**
     * onSave runs after the values are committed and before dismissal; onDismiss runs on every
     * dismissal, including Cancel.
     */
    interface Event {
        void onSave();
        void onDismiss();
    }

    private Context context;
    Event listener;

    /**
     * Keeps the Context and listener in plain fields rather than the argument Bundle, and returns
     * this so creation, setup and show fit in one chain.
     */
    public SettingsMenu setArguments(Context context, Event listener) {
        this.context = context;
        this.listener = listener;
        return this;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Banner first, then the listener, which in MainActivity clears its settingsmenu
        // reference.
        MainActivity.instance.showBanner();
        if (listener != null) {
            listener.onDismiss();
        }
        super.onDismiss(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.title_settings);
        View view = inflater.inflate(R.layout.activity_settings, null);
        final EditText downloadEdit = (EditText) view.findViewById(R.id.editText1Video);
        final EditText downloadEditPic = (EditText) view.findViewById(R.id.editText1Pic);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar1);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);

        // Defaults are the Movies and Pictures folders on external storage when nothing has been
        // saved yet.
        downloadEdit.setText(preferences.getString("savedirectory_movies", new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_MOVIES).getPath()));
        downloadEditPic.setText(preferences.getString("savedirectory_pictures", new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES).getPath()));
        int showpictures = preferences.getInt("showpictures", 64);

        // The seek bar stores the count minus 64, so progress 0 stands for 64. A stored 100 shows
        // as progress 36; sliding to 50 shows 114, and OK saves 114.
        final int spread = 64;

        seekBar.setProgress(showpictures - spread);

        final TextView seekvalue = (TextView) view.findViewById(R.id.textnumberpics);
        seekvalue.setText(String.format(getString(R.string.txt_howmanywatchpics), showpictures));

        MainActivity.instance.hiddenBanner();

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the label; the programmatic setProgress above leaves the
                // text already set from the stored value.
                if (fromUser) {
                    seekvalue.setText(String.format(getString(R.string.txt_howmanywatchpics), progress + spread));
                }
            }
        });


        view.findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.buttonOK).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the values are stored before onSave runs and the
                // dialog closes.
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance).edit();
                editor.putString("savedirectory_movies", downloadEdit.getText().toString());
                editor.putString("savedirectory_pictures", downloadEditPic.getText().toString());
                editor.putInt("showpictures", seekBar.getProgress() + spread);
                editor.commit();
                if (listener != null) {
                    listener.onSave();
                }
                dismiss();
            }
        });
        View.OnClickListener directoryListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tapped view decides the target: the video button or field sets 0, the
                // picture button or field sets 1, and the chooser opens at that field's current
                // text.
                Intent ichooser = new Intent(MainActivity.instance, DirectoryChooserActivity.class);
                ichooser.putExtra("directory_name", "MyVideo");
                if (v.getId() == R.id.imageButton1 || v.getId() == R.id.editText1Video) {
                    whichdirectoryselect = 0;
                    ichooser.putExtra("initial_directory", downloadEdit.getText().toString());
                } else if (v.getId() == R.id.imageButton1Pic || v.getId() == R.id.editText1Pic) {
                    whichdirectoryselect = 1;
                    ichooser.putExtra("initial_directory", downloadEditPic.getText().toString());
                }
                startActivityForResult(ichooser, MainActivity.REQUEST_DIRECTORY);
            }
        };
        view.findViewById(R.id.imageButton1).setOnClickListener(directoryListener);
        view.findViewById(R.id.imageButton1Pic).setOnClickListener(directoryListener);
        view.findViewById(R.id.editText1Pic).setOnClickListener(directoryListener);
        view.findViewById(R.id.editText1Video).setOnClickListener(directoryListener);


        return view;
    }

    /**
     * 0 means the video field, 1 the picture field; the value lives only as long as this fragment
     * instance.
     */
    int whichdirectoryselect;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MainActivity.REQUEST_DIRECTORY) {
            // Only RESULT_CODE_DIR_SELECTED is treated as a chosen directory. Any other code
            // leaves the fields unchanged.
            if (resultCode == DirectoryChooserActivity.RESULT_CODE_DIR_SELECTED) {
                // The path is applied only if it exists and the dialog's view still exists; any
                // value other than 1 writes to the video field.
                final String dir = data.getStringExtra("selected_dir");
                Log.e("e", "Choose directory: " + dir);
                if (new File(dir).exists()) {
                    View view = getView();
                    if (view != null) {
                        if (whichdirectoryselect == 1) {
                            ((EditText) view.findViewById(R.id.editText1Pic)).setText(dir);
                        } else {
                            ((EditText) view.findViewById(R.id.editText1Video)).setText(dir);
                        }
                    }
                }
            }
        }
    }
}
