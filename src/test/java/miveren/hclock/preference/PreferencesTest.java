package miveren.hclock.preference;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceScreen;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreferencesTest {

  /** The start: the launcher intent opens Preferences with its six categories; prints them and saves target/start.png. */
  @Test
  public void launcherShowsSixCategories() throws Exception {
    android.content.Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(Preferences.class.getName(), launch.getComponent().getClassName());
    Preferences activity = Robolectric.buildActivity(Preferences.class, launch).setup().get();
    PreferenceScreen screen = activity.getPreferenceScreen();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      titles.add(screen.getPreference(i).getTitle().toString());
    }
    assertEquals(Arrays.asList("Clock", "Weather", "Calendar", "Notifications", "About", "Location"), titles);

    System.out.println("Title: " + activity.getTitle());
    for (String title : titles) System.out.println("  " + title);
    View root = activity.getWindow().getDecorView();
    root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    root.layout(0, 0, 480, 800);
    Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
