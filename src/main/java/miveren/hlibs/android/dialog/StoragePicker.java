/*
 * Lists the device's storage locations in a dialog, marks the current default, and on a pick
 * checks that the target has room for the current data before making it the new default. onCreate
 * turns StorageHelper's path list into JSON items carrying path, display name and index; both a
 * row tap and checking its radio button go to pickStorage. A successful pick returns the new and
 * previous paths and indices with RESULT_OK; a failed size check shows an alert and keeps the
 * dialog open.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Path;
import miveren.hlibs.android.helper.StorageHelper;
import miveren.hlibs.android.helper.Storages;
import miveren.hlibs.android.list.LazyCardViewAdapter;
import miveren.hlibs.java.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoragePicker extends FixedDialog {
    /**
     * Request code for callers waiting on this picker.
     */
    public static final int DEF_STORAGE_PICKER_CODE = 109;
    JSONArray storageList;

    void pickStorage(JSONObject storage) {
        String storagePath = JSON.getString(storage, "path");
        String curPath = StorageHelper.getDefaultSDPath(StoragePicker.this);
        // Index of the current default, read before it is changed so it can be returned as the
        // previous one.
        int preDataIndex = StorageHelper.getPathIndex(StoragePicker.this);
        if (!"".equals(storagePath)) {
            // Every files/ substring is removed, so a path such as /x/app/files/ measures /x/app/,
            // the folder above.
            long dataSize = Storages.getDirectorySize(new File(Path.ensureDirectoryPath(curPath).replace("files/", "")));
            long freeSize = Storages.getAvailableSize(new File(Path.ensureDirectoryPath(storagePath).replace("files/", "")));
            // A margin of 500000 is required on top of the data size: with data 2000000 and free
            // 2400000, 2400000 < 2500000, so the pick is refused.
            if (freeSize < dataSize + 500000) {
                new AlertDialog.Builder(StoragePicker.this).setIcon(android.R.drawable.ic_popup_disk_full).setTitle("Not enough free memory")
                        .setMessage("You need " + Storages.formatSize(dataSize) + " free size on this storage")
                        .setOnCancelListener(dialog -> {
                        }).setNegativeButton("OK", (dialog, which) -> {
                }).show();
            } else {
                // Set default SD card
                StorageHelper.setDefaultSDPath(StoragePicker.this, storagePath, JSON.getInt(storage, "_path_index"));
                Intent intent = new Intent();
                intent.putExtra("_data", storagePath);
                intent.putExtra("_data_pre", curPath);
                intent.putExtra("_data_index", JSON.getInt(storage, "_path_index"));
                intent.putExtra("_data_pre_index", preDataIndex);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else {
            Toast.makeText(StoragePicker.this, "Path is empty!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_storage_picker);
        String curPath = StorageHelper.getDefaultSDPath(StoragePicker.this);
        storageList = StorageHelper.getListSDPath(StoragePicker.this);
        List<JSONObject> storageItems = new ArrayList<>();
        for (int i = 0; i < storageList.length(); i++) {
            JSONObject jsonObject = new JSONObject();
            JSON.put(jsonObject, "path", JSON.getStringJA(storageList, i));
            // Index 0 is named as internal storage, the rest by number: three paths give internal,
            // storage 1 and storage 2.
            JSON.put(jsonObject, "name", (i == 0) ? getString(R.string.hn_intenal_storage) : getString(R.string.hn_storage) + " " + i);
            JSON.put(jsonObject, "_path_index", i);
            storageItems.add(jsonObject);
        }
        RecyclerView recyclerView = findViewById(R.id.hn_rv_list_storages);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        LazyCardViewAdapter<JSONObject> adapter = new LazyCardViewAdapter<>(storageItems, R.layout.hn_item_list_storage, (viewHolder, position, dataItem) -> {
            String storagePath = JSON.getString(dataItem, "path");
            RadioButton rb = (AppCompatRadioButton) viewHolder.itemView.findViewById(R.id.hn_rd_picked);
            // A row starts checked when its path equals the default read once in onCreate.
            rb.setChecked(curPath.equals(storagePath));
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Only checking, not unchecking, triggers a pick.
                if (isChecked) {
                    pickStorage(dataItem);
                }
            });
            ((TextView) viewHolder.itemView.findViewById(R.id.hn_tv_title)).setText(JSON.getString(dataItem, "name"));
            ((TextView) viewHolder.itemView.findViewById(R.id.hn_tv_path)).setText(storagePath);
            viewHolder.itemView.setOnClickListener(v -> {
                pickStorage(dataItem);
            });
        });
        recyclerView.setAdapter(adapter);
    }
}
