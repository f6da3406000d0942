/*
 * Robolectric tests for several device helpers. They cover LocationServices' one-shot fix rules on
 * a shadowed LocationManager, and Voice on shadowed SpeechRecognizer and AudioManager. They also
 * cover Systems' wait loops and app launching through the shadow PackageManager, and Ui toasts
 * posted from another thread. setUp grants the location permissions and enables the GPS and
 * network providers before each test. Timeouts are driven by idleFor on the main looper's
 * simulated clock, so they cost no real time; SleepWait is the one case measured against wall
 * time.
 */
package miveren.hlibs.android.systems;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.Toast;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.android.location.LocationServices;
import miveren.hlibs.android.voice.Voice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocationManager manager;
    private ShadowLocationManager gps;

    @Before
    public void setUp() {
        // Both location permissions are granted so that LocationServices can register its update
        // requests.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        gps = shadowOf(manager);
        // Both providers start enabled; the GPS-off case disables GPS itself, late in its own
        // test.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static void idleFor(long ms) {
        // Advances the main looper's simulated clock and runs every task that falls due, which is
        // how the 15 s timeout and the 800 ms unmute are reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Location fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Each fix is stamped with the current time.
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void firstFixGoesToCallbackAndStopsUpdates() {
        List<Location> got = new ArrayList<>();
        LocationServices lookup = new LocationServices(app, false, got::add);
        // A normal (not low-power) lookup registers one request on GPS and one on network.
        assertEquals(1, gps.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, gps.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(got.isEmpty());

        gps.simulateLocation(fix(LocationManager.GPS_PROVIDER, 21.03, 105.85));
        idleFor(10);
        assertEquals(21.03, got.get(0).getLatitude(), 1e-9);
        // The fix is also kept in lastLocation, not only passed to the callback.
        assertEquals(21.03, lookup.lastLocation.getLatitude(), 1e-9);
        // The first fix removes every listener.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        idleFor(15_000);
        // After the full timeout has passed, there is still one callback: the timeout does not
        // report again once a fix has arrived.
        assertEquals(1, got.size());
    }

    @Test
    public void locationRulesTimeoutGpsOffCacheAndLowPower() {
        // No fix: updates stop after 15 s, and the callback gets the passive last-known (none).
        List<Location> got = new ArrayList<>();
        new LocationServices(app, false, got::add);
        idleFor(14_000);
        // At 14 s the lookup is still listening; the 15 s timeout has not yet fired.
        assertFalse(gps.getLocationUpdateListeners().isEmpty());
        idleFor(1_000);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        // The timeout delivers the passive last-known fix, which is null here, as a single
        // callback.
        assertEquals(Arrays.asList((Location) null), got);

        // Low power: GPS only, every 5 minutes.
        LocationServices low = new LocationServices(app, true, got::add);
        assertEquals(0, gps.getLegacyLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // Low power registers a GPS-only request with a 300000 ms (5 minute) interval.
        assertEquals(300_000, gps.getLegacyLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        // Stopped so that its listener cannot affect the listener checks that follow.
        low.stopUpdate();

        // A cached passive fix is delivered at once, with nothing requested.
        got.clear();
        gps.setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, fix(LocationManager.PASSIVE_PROVIDER, 10, 20));
        new LocationServices(app, false, got::add);
        assertEquals(10, got.get(0).getLatitude(), 1e-9);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        idleFor(15_000);
        assertEquals(1, got.size());

        // GPS off: null at once.
        got.clear();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        LocationServices off = new LocationServices(app, false, got::add);
        // With GPS disabled, null is delivered synchronously inside the constructor, and nothing
        // is kept in lastLocation.
        assertEquals(Arrays.asList((Location) null), got);
        assertNull(off.lastLocation);
    }

    private static Bundle words(String... w) {
        Bundle b = new Bundle();
        // Results are filed under RESULTS_RECOGNITION, as a real recognizer bundle has them.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(w)));
        return b;
    }

    @Test
    public void voiceResultsAndPartialsReachCallbacks() {
        List<Object> got = new ArrayList<>();
        // The callbacks are, in order: final results, partial results (tagged here so they can be
        // told apart), and errors.
        Voice voice = new Voice(app, got::add, partial -> got.add("partial " + partial), got::add);
        // stopListen is called before init, so the test covers a Voice restarted after being
        // stopped.
        voice.stopListen(); // reused after a stop
        voice.init();
        voice.start("en");
        // start created this recognizer, so the shadow's latest one is the one under test.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent listen = shadowOf(recognizer).getLastRecognizerIntent();
        assertEquals("en", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(listen.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));

        shadowOf(recognizer).triggerOnPartialResults(words("xin"));
        shadowOf(recognizer).triggerOnResults(words("xin chao", "xin chào"));
        idleFor(10);
        // The partial text is the one-element list "[xin]" turned to a string; the final results
        // arrive as the full list of alternatives.
        assertEquals(Arrays.asList("partial [xin]", Arrays.asList("xin chao", "xin chào")), got);
        // Listening ends: recognizer gone, music muted for 800 ms.
        assertTrue(shadowOf(recognizer).isDestroyed());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // 900 ms is past the 800 ms mute, so the music stream is unmuted again.
        idleFor(900);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void voiceErrorReachesCallback() {
        List<Integer> errors = new ArrayList<>();
        // The result and partial callbacks may be null when only errors matter.
        Voice voice = new Voice(app, null, null, errors::add);
        voice.stopListen();
        voice.Init().Start();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("vi", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idleFor(900);
        // The error code reaches the callback unchanged, and the recognizer is destroyed
        // afterwards as well.
        assertEquals(Arrays.asList(SpeechRecognizer.ERROR_NO_MATCH), errors);
        assertTrue(shadowOf(recognizer).isDestroyed());
    }

    @Test
    public void waitLoopsStopOnConditionOrLoopCount() {
        int[] calls = {0};
        // SW stops at whichever comes first: the condition turning false or the loop count. Here
        // the condition stays true, so the count of 3 gives 3 calls.
        Systems.SW(() -> ++calls[0] < 100, 3);
        assertEquals(3, calls[0]);
        calls[0] = 0;
        // Here the condition turns false on the second call, well before the count of 10.
        Systems.SW(() -> ++calls[0] < 2, 10);
        assertEquals(2, calls[0]);
        calls[0] = 0;
        long start = System.currentTimeMillis();
        Systems.SleepWait(() -> ++calls[0] < 2, 10);
        assertEquals(2, calls[0]);
        // SleepWait spends real time between checks: two checks take at least 1000 ms of wall
        // time.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        long now = System.currentTimeMillis() / 1000;
        // getIntTimeSpan is the current epoch time in seconds, allowing 1 s of drift.
        assertTrue(Math.abs(Systems.getIntTimeSpan() - now) <= 1);
    }

    @Test
    public void appsAreFoundStartedOrOfferedInStore() {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo radio = new PackageInfo();
        radio.packageName = "com.example.radio";
        packages.installPackage(radio);
        ComponentName main = new ComponentName("com.example.radio", "com.example.radio.Main");
        // The radio package gets a launcher activity, so it counts as installed and can be
        // launched.
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.example.none");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = packages.addActivityIfNotPresent(new ComponentName("com.example.browser", "B"));
        packages.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
        shadowOf(app).checkActivities(true); // an intent nothing handles throws, as on a device
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowActivity started = shadowOf(activity);

        assertTrue(Systems.isAppInstalled("com.example.radio", activity));
        assertFalse(Systems.isAppInstalled("com.example.none", activity));
        Systems.exec_package(activity, "com.example.radio");
        // For an installed package, exec_package starts its launcher component.
        assertEquals(main, started.getNextStartedActivity().getComponent());
        Systems.runApp("com.example.radio", activity);
        Intent run = started.getNextStartedActivity();
        assertEquals("com.example.radio", run.getPackage());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP;
        // The mask allows other flags, but it requires both NEW_TASK and CLEAR_TOP on the run
        // intent.
        assertEquals(flags, run.getFlags() & flags);

        // Not installed: the store; with no store app, its web page.
        Systems.exec_package(activity, "com.example.none");
        // The package is missing and no app handles the market URI, so exec_package opens the
        // store web page.
        assertEquals(web, started.getNextStartedActivity().getData());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.none"));
        packages.addResolveInfoForIntent(market, browser);
        Systems.openPlayMarket(activity, "com.example.none");
        // Once something resolves the market URI, openPlayMarket starts that URI.
        assertEquals(market.getData(), started.getNextStartedActivity().getData());
        Systems.runApp("com.example.none", activity); // no launch intent: nothing starts
        // Even with checkActivities on, a missing launch intent neither throws nor starts
        // anything.
        assertNull(started.getNextStartedActivity());
    }

    @Test
    public void toastsShowFromAnyThread() throws Exception {
        // The resource id is resolved to its string, "OK".
        Ui.showToast(app, R.string.ok);
        assertEquals("OK", ShadowToast.getTextOfLatestToast());
        Thread worker = new Thread(() -> {
            Ui.showUiToast(app, "saved");
            Ui.showUiToast(app, "saved for long", true);
        });
        worker.start();
        worker.join();
        // After the worker finishes, only the main-thread toast has been shown, because
        // showUiToast posts to the main looper.
        assertEquals(1, ShadowToast.shownToastCount());
        idleFor(10);
        assertTrue(ShadowToast.showedToast("saved"));
        // Both posted toasts appear once the looper runs; the last one is long because its flag is
        // true.
        assertEquals("saved for long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
