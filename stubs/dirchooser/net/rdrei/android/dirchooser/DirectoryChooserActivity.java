/*
 * Stand-in for net.rdrei.android.dirchooser.DirectoryChooserActivity (the library's release whose
 * extras PreferencesActivity uses is not served). It does what PreferencesActivity expects of it:
 * it opens at the "start_directory" extra, lists that folder's subfolders, goes into one on a tap
 * or up with Up, creates a folder named by the "directory_name" extra with New folder, and on
 * Select finishes with RESULT_CODE_DIR_SELECTED and the chosen path in the "selected_dir" extra.
 */
package net.rdrei.android.dirchooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DirectoryChooserActivity extends Activity {
    public static final String EXTRA_NEW_DIR_NAME = "directory_name";
    public static final String EXTRA_INITIAL_DIRECTORY = "start_directory";
    public static final String RESULT_SELECTED_DIR = "selected_dir";
    public static final int RESULT_CODE_DIR_SELECTED = 1;

    private File current;
    private String newDirName;
    private TextView pathView;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        newDirName = getIntent().getStringExtra(EXTRA_NEW_DIR_NAME);
        String start = getIntent().getStringExtra(EXTRA_INITIAL_DIRECTORY);
        current = start != null ? new File(start) : getFilesDir();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        root.addView(pathView);
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(button("Up", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (current.getParentFile() != null) show(current.getParentFile());
            }
        }));
        buttons.addView(button("New folder", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File created = new File(current, newDirName);
                if (created.mkdirs() || created.isDirectory()) show(created);
            }
        }));
        buttons.addView(button("Select", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CODE_DIR_SELECTED, new Intent().putExtra(RESULT_SELECTED_DIR, current.getAbsolutePath()));
                finish();
            }
        }));
        root.addView(buttons);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                show(new File(current, adapter.getItem(position)));
            }
        });
        root.addView(list);
        setContentView(root);
        show(current);
    }

    private Button button(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void show(File dir) {
        current = dir;
        pathView.setText(dir.getAbsolutePath());
        List<String> names = new ArrayList<>();
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) names.add(child.getName());
            }
        }
        Collections.sort(names);
        adapter.clear();
        adapter.addAll(names);
    }
}
