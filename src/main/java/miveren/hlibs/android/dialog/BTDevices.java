/*
 * Lists the phone's paired Bluetooth devices and returns the tapped one to the caller. loadDevices
 * reads bonded devices from the default adapter and turns each into a JSON object with devicename
 * and address. It binds them through LazyListViewAdapter; tapping a row returns that object's
 * string under hlibs.data and closes the screen. If Bluetooth is off it asks the user to turn it
 * on with request 1001, and onActivityResult reloads the list when that succeeds.
 */
package miveren.hlibs.android.dialog;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.android.list.LazyListViewAdapter;
import miveren.hlibs.java.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class BTDevices extends HActivity {
    public static final String DEF_REF_KEY = "hlibs.data";
    private ListView deviceList;
    LazyListViewAdapter<JSONObject> adapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 1001 is used for both the enable and the discoverable requests, so a success from either
        // one reloads the list.
        if (resultCode == RESULT_OK && requestCode == 1001)
            loadDevices();
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_bt_devices);
        deviceList = findViewById(R.id.hnRvListDevices);
        loadDevices();
        setTitle("Select a bluetooth device");
    }

    private void loadDevices() {
        List<JSONObject> arItems = new ArrayList<>();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        // No default adapter means the device has no Bluetooth, so the activity finishes.
        if (btAdapter == null) {
            Ui.showUiToast(this, getString(R.string.bluetooth_not_enable));
            finish();
        } else if (!btAdapter.isEnabled())
            try {
                //Bluetooth is disabled
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The code below still runs while the user decides. On a disabled adapter the
                // platform returns an empty bonded set, so the list starts empty and is rebuilt
                // after the enable result.
                startActivityForResult(enableBtIntent, 1001);
            } catch (Exception ignored) {
            }

        Set<BluetoothDevice> pairedDevices;
        // Any exception here ends the activity with a toast.
        try {
            pairedDevices = btAdapter.getBondedDevices();
        } catch (Exception ignored) {
            Ui.showToast(this, R.string.bluetooth_not_enable);
            finish();
            return;
        }

        // A null set binds no list; the user is asked to make the device discoverable and told to
        // pair.
        if (pairedDevices == null) {
            try {
                Intent discoverableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                startActivityForResult(discoverableIntent, 1001);
            } catch (Exception ignored) {
            }
            Ui.showToast(this, R.string.bluetooth_pair);
            return;
        }

        if (pairedDevices.size() > 0) {
            // There are paired devices. Get the name and address of each paired device.
            for (BluetoothDevice device : pairedDevices) {
                JSONObject item = new JSONObject();
                JSON.put(item, "devicename", device.getName());
                JSON.put(item, "address", device.getAddress());
                arItems.add(item);
            }
        }

        adapter = new LazyListViewAdapter<>(this,
                R.layout.hn_lazy_item_bt_list,
                R.id.textView,
                arItems,
                (item, position, v, parent) -> {
                    ((TextView) v.findViewById(R.id.textView)).setText(JSON.getString(item, "devicename"));
                    ((TextView) v.findViewById(R.id.textView1)).setText(JSON.getString(item, "address"));
                    v.setOnClickListener(view -> {
                        Intent intent = new Intent();
                        intent.putExtra(DEF_REF_KEY, item.toString());
                        setResult(RESULT_OK, intent);
                        finish();
                    });

                    return v;
                });

        deviceList.setAdapter(adapter);
    }
}
