/*
 * Runs StoragePicker against Robolectric's internal and first external files directories and
 * checks both its list and what a pick does. A pick is accepted only when the storage reports
 * room, which the test controls through ShadowStatFs. An accepted pick stores the default path and
 * index in StorageHelper and returns both the new and the previous choice. The default storage is
 * process-wide, so it is set to internal before each test and cleared after.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Path;
import miveren.hlibs.android.helper.StorageHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StoragePickerTest {
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void internalIsDefault() {
    StorageHelper.setDefaultToIntenal(app);
  }

  @After
  public void forgetDefault() {
    // An empty path with index 0 clears the saved choice so the next test starts without one.
    StorageHelper.setDefaultSDPath(app, "", 0);
  }

  /**
   * Title and path text of one row, joined by a space.
   */
  private static String row(RecyclerView list, int row) {
    return ((TextView) list.getChildAt(row).findViewById(R.id.hn_tv_title)).getText() + " "
        + ((TextView) list.getChildAt(row).findViewById(R.id.hn_tv_path)).getText();
  }

  /** Lists internal and external storage; a pick without room warns and stays, with room it becomes the default and is returned with the previous one. */
  @Test
  public void picksStorageWithRoomOnly() {
    String internal = app.getFilesDir().getPath();
    // The external path goes through Path.ensureDirectoryPath so it compares equal to the path the
    // picker shows.
    String external = Path.ensureDirectoryPath(ContextCompat.getExternalFilesDirs(app, null)[0].getPath());
    StoragePicker activity = Robolectric.buildActivity(StoragePicker.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.hn_rv_list_storages);
    assertEquals(2, list.getChildCount());
    assertEquals("Internal storage " + internal, row(list, 0));
    assertEquals("Storage 1 " + external, row(list, 1));
    RadioButton externalRadio = list.getChildAt(1).findViewById(R.id.hn_rd_picked);
    assertEquals("true false", ((RadioButton) list.getChildAt(0).findViewById(R.id.hn_rd_picked)).isChecked() + " " + externalRadio.isChecked());

    list.getChildAt(1).performClick();
    // No StatFs stats are registered yet for the external storage, so it reports no room and the
    // picker shows a warning dialog.
    assertEquals("Not enough free memory", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertFalse(activity.isFinishing());
    // The rejected pick leaves the internal default untouched.
    assertEquals(internal, StorageHelper.getDefaultSDPath(app));

    // Stats are registered on the external directory with files/ removed, with 1000 available
    // blocks, so the next pick finds room.
    ShadowStatFs.registerStats(new File(external.replace("files/", "")), 1000, 1000, 1000);
    // Checking the radio performs the pick, as the row click did.
    externalRadio.setChecked(true);
    assertEquals(external + " 1", StorageHelper.getDefaultSDPath(app) + " " + StorageHelper.getPathIndex(app));
    Intent result = shadowOf(activity).getResultIntent();
    // The result extras hold the new path and index and the previous ones: external with 1,
    // internal with 0.
    assertEquals(external + " " + internal + " 1 0", result.getStringExtra("_data") + " " + result.getStringExtra("_data_pre")
        + " " + result.getIntExtra("_data_index", -1) + " " + result.getIntExtra("_data_pre_index", -1));
  }

  /** A storage entry without a path only shows a toast. */
  @Test
  public void emptyPathToasts() {
    StoragePicker activity = Robolectric.buildActivity(StoragePicker.class).setup().get();
    activity.pickStorage(new JSONObject());
    assertEquals("Path is empty!", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
  }
}
