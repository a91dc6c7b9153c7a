/*
 * Stand-in for the directory-chooser library's DirectoryChooserActivity, which SettingsMenu imports
 * and the first commit lacks; written from that caller. It opens at the "initial_directory" extra,
 * lists the folder's sub-folders, goes into one or up, makes a folder named by the "directory_name"
 * extra and chooses the current folder: result code 1 with its path in the "selected_dir" extra.
 * Cancel returns RESULT_CANCELED.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class DirectoryChooserActivity extends Activity {
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private File current;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String initial = getIntent().getStringExtra("initial_directory");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        layout.addView(pathView);
        layout.addView(button("New folder", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Here New folder creates the folder at once, with no dialog, whereas the library
                // first asks the user to confirm in a dialog. If mkdirs fails because the folder
                // already exists, isDirectory still lets the list move into it; if both fail, the
                // view stays where it was.
                File made = new File(current, getIntent().getStringExtra("directory_name"));
                if (made.mkdirs() || made.isDirectory()) {
                    show(made);
                }
            }
        }));
        layout.addView(button("Choose", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra("selected_dir", current.getPath()));
                finish();
            }
        }));
        layout.addView(button("Cancel", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File next = position == 0 ? current.getParentFile() : new File(current, adapter.getItem(position));
                if (next != null) {
                    show(next);
                }
            }
        });
        layout.addView(list);
        setContentView(layout);
        show(initial == null || initial.length() == 0 ? Environment.getExternalStorageDirectory() : new File(initial));
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** Lists the sub-folders of dir, after ".." for the folder above. */
    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getPath());
        adapter.clear();
        adapter.add("..");
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory()) {
                    adapter.add(file.getName());
                }
            }
        }
    }
}
