/*
 * Shows the files of one folder whose names end with a given suffix, and returns the chosen file's
 * path to the caller. startFileSelector passes the suffix and folder as extras and starts this
 * activity for a result; onCreate reads them back, filters the listing and binds it to a
 * RecyclerView. Tapping a row sets RESULT_OK with the path under _select_path and closes the
 * dialog.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.list.LazyCardViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSelector extends FixedDialog {
    /**
     * Request code that callers match in onActivityResult to pick out this selector's reply.
     */
    public static final int DEF_FILE_SELECTOR = 1009;

    public static void startFileSelector(Context context, String pattern, String dir) {
        Intent intent = new Intent(context, FileSelector.class);
        intent.putExtra("_pattem", pattern);
        intent.putExtra("_def_path", dir);
        ((AppCompatActivity) context).startActivityForResult(intent, FileSelector.DEF_FILE_SELECTOR);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_file_selector);
        Intent intent = getIntent();
        String pattern = intent.getStringExtra("_pattem");
        String path = intent.getStringExtra("_def_path");
        File[] files = new File(path).listFiles();
        RecyclerView list = findViewById(R.id.rcListFiles);
        list.setLayoutManager(new LinearLayoutManager(this));
        List<File> fileList = new ArrayList<>();
        // listFiles gives null for a folder that is missing or cannot be read: nothing is listed.
        for (File file : files != null ? files : new File[0]) {
            // Only files directly in the folder are listed; subfolders are skipped, not opened.
            if (!file.isDirectory()) {
                // An empty pattern matches every file; otherwise the suffix is compared
                // case-sensitively, so pattern .txt keeps notes.txt but not notes.TXT.
                if ("".equals(pattern) || file.getName().endsWith(pattern)) {
                    fileList.add(file);
                }
            }
        }
        LazyCardViewAdapter<File> adapter = new LazyCardViewAdapter<>(fileList, R.layout.hn_lazy_item_list, (viewHolder, i, currentFile) -> {
            TextView textView = viewHolder.itemView.findViewById(R.id.textView);
            textView.setText(currentFile.getName());
            viewHolder.itemView.setOnClickListener(v -> {
                Intent result = new Intent();
                result.putExtra("_select_path", currentFile.getPath());
                setResult(Activity.RESULT_OK, result);
                finish();
            });
        });
        list.setAdapter(adapter);


    }
}
