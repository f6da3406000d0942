/*
 * Checks FileSelector through its entry point. startFileSelector launches it for a result from a
 * plain caller activity, the recorded intent opens a real FileSelector, and the rows of its
 * RecyclerView are read back by their text. The rows go into a TreeMap, so keys come out in
 * natural string order and the asserted lists do not depend on the adapter's order.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import miveren.hlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FileSelectorTest {

  /** Opens the selector through startFileSelector from a caller; returns its rows by file name. */
  private static Map<String, android.view.View> open(String pattern, File dir, FileSelector[] selector) {
    AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    FileSelector.startFileSelector(caller, pattern, dir.getPath());
    ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
    assertEquals(FileSelector.DEF_FILE_SELECTOR, started.requestCode);
    selector[0] = Robolectric.buildActivity(FileSelector.class, started.intent).setup().get();
    RecyclerView list = selector[0].findViewById(R.id.rcListFiles);
    Map<String, android.view.View> rows = new TreeMap<>();
    // Only laid-out children are read; the folders used here have few enough entries that this is
    // all of them.
    for (int i = 0; i < list.getChildCount(); i++) {
      rows.put(((TextView) list.getChildAt(i).findViewById(R.id.textView)).getText().toString(), list.getChildAt(i));
    }
    return rows;
  }

  /** Lists the folder's files ending with the pattern (case-sensitive, no folders; "" lists all); a tap returns "_select_path". */
  @Test
  public void listsMatchingFilesAndReturnsTappedPath() throws Exception {
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
    // mkdirs makes sub.txt a folder, so it ends in .txt yet must still be left out.
    new File(dir, "sub.txt").mkdirs();
    for (String name : new String[] {"a.txt", "b.log", "C.TXT", "d.txt"}) new File(dir, name).createNewFile();
    FileSelector[] selector = new FileSelector[1];
    // Natural order puts upper-case C.TXT first, and the sub.txt folder is missing even with the
    // empty pattern.
    assertEquals("[C.TXT, a.txt, b.log, d.txt]", open("", dir, selector).keySet().toString());

    Map<String, android.view.View> rows = open(".txt", dir, selector);
    // C.TXT is left out because the match is case-sensitive.
    assertEquals("[a.txt, d.txt]", rows.keySet().toString());
    rows.get("d.txt").performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(selector[0]).getResultCode());
    assertEquals(new File(dir, "d.txt").getPath(), shadowOf(selector[0]).getResultIntent().getStringExtra("_select_path"));
    // A folder that does not exist gives an empty list instead of a crash.
    assertEquals("[]", open("", new File(dir, "none"), selector).keySet().toString());
  }
}
