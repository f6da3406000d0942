/*
 * Robolectric tests of HRequestPermission. setPermissions drops the permissions already granted,
 * requests the rest under request code 1001 and reports the results to a callback. requestOverlay
 * sends the user to the overlay settings screen. Grants are made on the shadow application before
 * the activity is built, and answers are fed back by calling onRequestPermissionsResult directly,
 * since no real prompt appears.
 */
package miveren.hlibs.android.activity;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class HRequestPermissionTest {
  /**
   * Shared by both permission tests; the order matters because refusals are reported by position.
   */
  private final String[] asked = {ACCESS_FINE_LOCATION, RECORD_AUDIO, READ_SMS};

  /** Asks only for what is not granted, reports each refusal by its place in that request, then 0. */
  @Test
  public void reportsRefusedThenZero() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
    HRequestPermission screen = Robolectric.buildActivity(HRequestPermission.class).setup().get();
    List<Integer> reports = new ArrayList<>();
    screen.setPermissions(asked, reports::add);

    // Only two permissions are requested because ACCESS_FINE_LOCATION was granted before setup.
    ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
    assertEquals(1001, request.requestCode);
    assertArrayEquals(new String[] {RECORD_AUDIO, READ_SMS}, request.requestedPermissions);
    screen.onRequestPermissionsResult(1001, request.requestedPermissions, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED});
    // Worked case: the request is [RECORD_AUDIO, READ_SMS] and the results are [granted, denied];
    // READ_SMS is the only refusal and comes through as 2, then the closing 0.
    assertEquals(Arrays.asList(2, 0), reports);

    // The prompt dismissed without an answer gives no entries and no report.
    screen.onRequestPermissionsResult(1001, new String[0], new int[0]);
    // Size stays 2: empty arrays add neither a refusal nor a second 0.
    assertEquals(2, reports.size());
  }

  /** With everything granted no prompt appears and 0 alone comes after the delay. */
  @Test
  public void allGrantedReportsZeroAfterDelay() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
    HRequestPermission screen = Robolectric.buildActivity(HRequestPermission.class).setup().get();
    List<Integer> reports = new ArrayList<>();
    // The third argument is the delay in milliseconds before the all-granted 0 is posted to the
    // main looper.
    screen.setPermissions(asked, reports::add, 500);
    assertNull(shadowOf(screen).getLastRequestedPermission());
    // Advancing the paused main looper by 499 ms and then by 1 ms pins the report to exactly 500
    // ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    assertEquals(0, reports.size());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(Arrays.asList(0), reports);
  }

  /** requestOverlay opens the overlay settings for this app only while drawing over apps is not allowed. */
  @Test
  public void requestOverlay() {
    HRequestPermission screen = Robolectric.buildActivity(HRequestPermission.class).setup().get();
    // ShadowSettings sets what Settings.canDrawOverlays returns.
    ShadowSettings.setCanDrawOverlays(true);
    screen.requestOverlay();
    assertNull(shadowOf(screen).getNextStartedActivity());
    ShadowSettings.setCanDrawOverlays(false);
    screen.requestOverlay();
    ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
    // The data names this app's package so the settings page opens on its entry, and the result
    // returns under request code 1001.
    assertEquals("package:miveren.hclock", started.intent.getDataString());
    assertEquals(1001, started.requestCode);
  }
}
