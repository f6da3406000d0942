/*
 * Fills the shadow WifiManager with two scan results and checks that WifiSelector lists them and
 * returns the tapped network. Each row shows the SSID in textView and the BSSID in textView1. A
 * tap ends with RESULT_OK and puts the tapped entry's _ssid and _bssid extras, read here as char
 * sequences.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import miveren.hlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiSelectorTest {

  /** Lists the last scan results (SSID, BSSID); a tap returns "_ssid" and "_bssid". */
  @Test
  public void listsScanResultsAndReturnsTapped() {
    WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    // ShadowScanResult.newInstance takes SSID, BSSID, capabilities, signal level and frequency;
    // only the first two are checked.
    shadowOf(wifi).setScanResults(Arrays.asList(
        ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "", -50, 2412),
        ShadowScanResult.newInstance("Office", "66:77:88:99:aa:bb", "", -60, 5180)));
    WifiSelector activity = Robolectric.buildActivity(WifiSelector.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.hn_rcvListWifi);
    assertEquals(2, list.getChildCount());
    assertEquals("Home", ((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString());
    assertEquals("00:11:22:33:44:55", ((TextView) list.getChildAt(0).findViewById(R.id.textView1)).getText().toString());

    // The second row is tapped so the result cannot be mistaken for the first entry.
    list.getChildAt(1).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    Intent result = shadowOf(activity).getResultIntent();
    assertEquals("Office 66:77:88:99:aa:bb", result.getCharSequenceExtra("_ssid") + " " + result.getCharSequenceExtra("_bssid"));
  }
}
