/*
 * Tests the BTDevices picker activity against Robolectric's shadowed Bluetooth adapter. The first
 * test bonds two named devices, lets the ListView build its rows and taps the second. It expects
 * the activity to finish with RESULT_OK and a JSON string under DEF_REF_KEY. The second test
 * covers an adapter that is off, which leads to an enable request, and an adapter that is not
 * supported, which closes the screen with a toast.
 */
package miveren.hlibs.android.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.dialog.BTDevices;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class BTDevicesTest {

  /** Lists the bonded devices; a tap returns the chosen one as JSON under hlibs.data. */
  @Test
  public void tapReturnsBondedDevice() throws Exception {
    BluetoothDevice watch = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
    shadowOf(watch).setName("Watch");
    shadowOf(speaker).setName("Speaker");
    ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
    adapter.setEnabled(true);
    // A LinkedHashSet keeps insertion order, so the list's second row is the speaker.
    adapter.setBondedDevices(new LinkedHashSet<>(Arrays.asList(watch, speaker)));

    BTDevices screen = Robolectric.buildActivity(BTDevices.class).setup().get();
    ListView list = screen.findViewById(R.id.hnRvListDevices);
    // Robolectric does not lay out list rows by itself; populateItems makes the adapter create the
    // children, so getChildCount and getChildAt see them.
    shadowOf(list).populateItems();
    assertEquals(2, list.getChildCount());
    assertEquals("Speaker", ((TextView) list.getChildAt(1).findViewById(R.id.textView)).getText().toString());
    assertEquals("66:77:88:99:AA:BB", ((TextView) list.getChildAt(1).findViewById(R.id.textView1)).getText().toString());

    // Tapping the row finishes the screen; the result intent carries the device's name under
    // devicename and its address under address.
    list.getChildAt(1).performClick();
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    JSONObject picked = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra(BTDevices.DEF_REF_KEY));
    assertEquals("Speaker", picked.getString("devicename"));
    assertEquals("66:77:88:99:AA:BB", picked.getString("address"));
  }

  /** Bluetooth off asks to turn it on; no adapter at all shows a toast and closes. */
  @Test
  public void offAsksToEnableAndNoAdapterCloses() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    BTDevices screen = Robolectric.buildActivity(BTDevices.class).setup().get();
    // The enable request is started for a result, so it is read from the for-result queue.
    Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());

    // The shadow class is told Bluetooth is unsupported; the screen built next finishes at once
    // and toasts the bluetooth_not_enable text.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    screen = Robolectric.buildActivity(BTDevices.class).setup().get();
    assertTrue(screen.isFinishing());
    assertEquals(screen.getString(R.string.bluetooth_not_enable), ShadowToast.getTextOfLatestToast());
  }
}
