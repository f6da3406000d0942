/*
 * Lists the Wi-Fi access points from the system's latest scan results and returns the tapped one's
 * SSID and BSSID as _ssid and _bssid with RESULT_OK. The list is read once when the adapter is
 * built; no new scan is started here.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import miveren.hlibs.R;
import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.list.LazyCardViewAdapter;

import java.util.List;

public class WifiSelector extends HActivity {
    LazyCardViewAdapter<ScanResult> wifiAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_wifi_list);
        RecyclerView list = findViewById(R.id.hn_rcvListWifi);
        list.setLayoutManager(new LinearLayoutManager(this));
        if (wifiAdapter == null) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // getScanResults gives the results of the last completed scan, so the list may be
            // empty or stale.
            List<ScanResult> wifiList = wifiManager.getScanResults();
            wifiAdapter = new LazyCardViewAdapter<>(wifiList, R.layout.hn_lazy_cardview, (viewHolder, i, dataItem) -> {
                ((AppCompatTextView) viewHolder.itemView.findViewById(R.id.textView)).setText(dataItem.SSID);
                ((AppCompatTextView) viewHolder.itemView.findViewById(R.id.textView1)).setText(dataItem.BSSID);
                viewHolder.itemView.setOnClickListener(v -> {
                    Intent result = new Intent();
                    // The values are read back from the row's text views, so the extras hold the
                    // displayed CharSequences rather than Strings.
                    result.putExtra("_ssid", ((AppCompatTextView) v.findViewById(R.id.textView)).getText());
                    result.putExtra("_bssid", ((AppCompatTextView) v.findViewById(R.id.textView1)).getText());
                    setResult(Activity.RESULT_OK, result);
                    finish();
                });
            });
        }
        list.setAdapter(wifiAdapter);
    }
}
