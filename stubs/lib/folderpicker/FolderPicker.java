/*
 * Stand-in for the folder-picker library that the settings screen starts (the library is not
 * served by any registry reachable here). It lists the folders under a start path (the "location"
 * extra, else the storage root), goes into one on a tap and up with the first row, and answers
 * with the chosen folder's absolute path in the "data" extra and RESULT_OK.
 */
package lib.folderpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FolderPicker extends Activity {
    public static final String EXTRA_LOCATION = "location";
    private static final String UP = "..";
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private File current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String location = getIntent().getStringExtra(EXTRA_LOCATION);
        current = location != null ? new File(location) : Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button select = new Button(this);
        select.setText("Select this folder");
        select.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("data", current.getAbsolutePath()));
            finish();
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String row = rows.get(position);
            show(UP.equals(row) ? current.getParentFile() : new File(current, row));
        });
        layout.addView(select);
        layout.addView(list);
        setContentView(layout);
        show(current);
    }

    private void show(File folder) {
        if (folder == null) return;
        current = folder;
        rows.clear();
        if (folder.getParentFile() != null) rows.add(UP);
        File[] children = folder.listFiles(File::isDirectory);
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) rows.add(child.getName());
        }
        adapter.notifyDataSetChanged();
        setTitle(folder.getAbsolutePath());
    }
}
