/*
 * Checks the library's helpers under Robolectric, which supplies Android classes such as Context,
 * Bitmap, TextView and dialogs on the JVM. Each test builds inputs, calls the helpers and compares
 * exact output text or arrays, so the expected strings record formats the helpers must keep. The
 * nested classes are fixtures: Song and Track feed the reflection-based JSON and post converters,
 * and Screen hosts the preferences. In the last test the main looper is idled after each click so
 * that posted dialog work runs before the checks.
 */
package miveren.hlibs.java;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.arrays.ListItems;
import miveren.hlibs.android.helper.DateFormat;
import miveren.hlibs.android.helper.Indentity;
import miveren.hlibs.android.helper.Random;
import miveren.hlibs.android.helper.SimpleSpanBuilder;
import miveren.hlibs.android.longtimes.LongTimes;
import miveren.hlibs.android.longtimes.MultiSelectListPreference;
import miveren.hlibs.android.systems.Encrypt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TextDataTest {
    /**
     * Plain public fields of four kinds (String, int, double, boolean), so one deserialize call
     * covers each conversion the JSON reader must make.
     */
    public static class Song {
        public String title;
        public int plays;
        public double rating;
        public boolean liked;
    }

    /**
     * Fields are package-private and plays is a boxed Integer; the super constructor still fills
     * them from the JSON text, as the test below shows.
     */
    public static class Track extends JSONSerializable {
        String title;
        Integer plays;

        public Track(String json) {
            super(json);
        }
    }

    /**
     * An empty activity is enough here because the test only needs its PreferenceManager and a
     * context that can show dialogs.
     */
    public static class Screen extends PreferenceActivity {
    }

    @Test
    public void jsonReadsBuildsAndDeserializes() {
        // The array mixes two objects with a bare number, which the following calls must tolerate.
        JSONArray list = JSON.getJA(JSON.getJO("{\"list\":[{\"n\":\"x\"},{\"n\":\"y\"},5]}"), "list");
        List<JSONObject> items = JSON.toList(list); // the 5 becomes an empty object
        // The third object has no "n" key, so getString gives "" and the mapped item becomes
        // {"m":""}.
        assertEquals("[{\"m\":\"x\"},{\"m\":\"y\"},{\"m\":\"\"}]", JSON.fromList(items,
                js -> JSON.put(new JSONObject(), "m", JSON.getString((JSONObject) js, "n"))).toString());
        assertEquals("y", JSON.getString(JSON.getInArray(list, js -> JSON.getString(js, "n").equals("y")), "n"));
        // Dropping index 0 leaves "y" and the number, which the expected text shows as {} as well.
        assertEquals("[{\"n\":\"y\"},{}]", JSON.Remove(list, 0).toString());

        Song s = (Song) JSON.deserialize(Song.class, "{\"title\":\"Hi\",\"plays\":3,\"rating\":4.5,\"liked\":true}");
        assertEquals("Hi 3 4.5 true", s.title + " " + s.plays + " " + s.rating + " " + s.liked);
    }

    @Test
    public void jsonGivesDefaultsForTextThatIsNotJson() {
        // Malformed text gives an empty object instead of an exception, a truncated array gives an
        // empty array and a missing int gives 0, so the sum must be 0.
        JSONObject bad = JSON.getJO("{not json");
        assertEquals(0, bad.length() + JSON.getJA("[1,").length() + JSON.getInt(bad, "a"));
        assertEquals("", JSON.getString(bad, "a"));
        assertFalse(JSON.getBoolean(bad, "a") || JSON.hasKey(bad, "a"));
        Song s = (Song) JSON.deserialize(Song.class, "{not json");
        assertNull(s.title);
        // A null array gives null, not an empty result.
        assertNull(JSON.filterArray(null, js -> true));
    }

    @Test
    public void jsonSerializableMapsSubclassFields() throws Exception {
        Track t = new Track("{\"title\":\"Intro\",\"plays\":7}");
        assertEquals("Intro 7", t.title + " " + t.plays);
        assertEquals("Intro", t.toJSONObject().getString("title"));
        Song song = new Song();
        song.title = "A";
        // jsonEncode works on a class that does not extend JSONSerializable, and its output must
        // parse as a JSON object.
        assertEquals("A", new JSONObject(JSONSerializable.jsonEncode(song)).getString("title"));
    }

    @Test
    public void stringsLangAndListItems() {
        assertEquals("a,b,c", S.Joint(new String[]{"a", "b", "c"}, ","));
        assertEquals("a", S.fromXtoY("x=<a>", "<", ">"));
        // The text before the first marker may be empty.
        assertEquals("a", S.fromXtoY("<a>", "<", ">"));
        // The separator is taken literally, not as a regular expression, and the trailing "."
        // yields no empty last element.
        assertArrayEquals(new String[]{"a", "b"}, S.split("a.b.", "."));
        // Every separator in the array splits, so "," and ";" both cut here.
        assertArrayEquals(new String[]{"a", "b", "c"}, S.listSpilit("a,b;c", new String[]{",", ";"}));
        // The part after the [[en]] tag is chosen for "en".
        assertEquals("Hello", S.translate("en", "Xin chao[[en]]Hello"));
        assertEquals(2, S.indexInArray(new String[]{"ha", "ha noi"}, "Tp Ha Noi"));
        // Commas and dots count as allowed in digit-only text, but the empty string does not pass.
        assertTrue(S.isBlank(" ") && S.isContainDigitOnly("1,2.3") && !S.isContainDigitOnly("") && S.isHasDigit("a1"));
        // Diacritics are removed, letters lowercased, and the space and extension kept.
        assertEquals("bai hat.mp3", Lang.getLatin8bitFileName("Bài Hát.mp3"));

        Song song = new Song();
        song.title = "T";
        // Each row is a name/value pair; the title row must hold the field's string value.
        assertArrayEquals(new String[]{"title", "T"}, ListItems.ConvertPost(song)[0]);
        assertTrue(ListItems.Existed(Arrays.asList(1, 2), v -> v.equals(2)));
    }

    @Test
    public void bytesPackAndUnpack() throws Exception {
        byte[] packet = ByteUlts.packagesByte("hi".getBytes("UTF-8"));
        // Three header bytes, then length bytes 2, 0 for the two-byte payload, the payload itself
        // and a closing 0.
        assertArrayEquals(new byte[]{121, 1, 0, 2, 0, 'h', 'i', 0}, packet);
        assertEquals("hi", ByteUlts.getString(ByteUlts.unpackageByte(packet)));
        assertArrayEquals(new byte[]{'z'}, ByteUlts.getLostbyte(new byte[]{121, 1, 0, 2, 0, 'h', 'i', 'z', 0, 0}));
        // no protocol header, or a length past the data: not a packet
        assertNull(ByteUlts.unpackageByte("plain text".getBytes("UTF-8")));
        // Header is valid but the length byte says 9 while only one payload byte follows.
        assertNull(ByteUlts.unpackageByte(new byte[]{121, 1, 0, 9, 0, 'h'}));
    }

    @Test
    public void encryptThenDecryptGivesInput() throws Exception {
        // Non-ASCII text makes sure multi-byte UTF-8 input round-trips byte for byte.
        byte[] plain = "Hẹn 7 giờ".getBytes("UTF-8");
        byte[] secret = Encrypt.encrypt("key-1", plain);
        assertFalse(Arrays.equals(plain, secret));
        assertArrayEquals(plain, Encrypt.decrypt("key-1", secret));
        // A wrong key may either fail padding, which is caught, or give other bytes; both outcomes
        // pass.
        try {
            assertFalse(Arrays.equals(plain, Encrypt.decrypt("key-2", secret)));
        } catch (javax.crypto.BadPaddingException expected) {
        }
    }

    @Test
    public void datesRandomIdentitySpansAndLongTimes() {
        // March 3, 2024 is a Sunday, and 15:04:05 lies in the afternoon, which the 12-hour check
        // below must also accept.
        Calendar sunday = new GregorianCalendar(2024, Calendar.MARCH, 3, 15, 4, 5);
        // Sunday must map to the short form CN and the date to day/month/year with zero padding.
        assertEquals("03/03/2024 CN", DateFormat.getDateShortVi(sunday.getTime()) + " " + DateFormat.getVSDOW(sunday));
        sunday.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals("thứ hai", DateFormat.getViDateOfWeek(sunday));
        // Hours must be 01 to 12, so the clock format is 12-hour with no AM/PM marker.
        assertTrue(DateFormat.getTime().matches("(0[1-9]|1[0-2]):[0-5]\\d:[0-5]\\d"));
        assertTrue(Random.getRandomString(12).matches("[0-9A-Za-z]{12}"));

        Context app = RuntimeEnvironment.getApplication();
        String id = Indentity.getIndentity(app);
        // The id is the model name, an underscore and at least six more characters; the next line
        // requires the same id on a repeated call.
        assertTrue(id, id.startsWith(Build.MODEL + "_") && id.length() > Build.MODEL.length() + 6);
        assertEquals(id, Indentity.getIndentity(app));

        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        Spanned text = new SimpleSpanBuilder().append("ab").append("cd", bold).build();
        // The span applies only to the appended "cd", so it covers offsets 2 to 4.
        assertEquals("abcd 2-4", text + " " + text.getSpanStart(bold) + "-" + text.getSpanEnd(bold));

        // A 10×10 ARGB_8888 bitmap uses 4 bytes per pixel: 100 × 4 = 400.
        assertEquals(400, LongTimes.getByteCount(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        assertTrue(LongTimes.getScreenOn((PowerManager) app.getSystemService(Context.POWER_SERVICE)));
        TextView view = new TextView(app);
        LongTimes.setTextHtml(view, "<b>Hi</b> there");
        // The <b> tag must become one StyleSpan over the first two characters, "Hi".
        assertEquals(1, ((Spanned) view.getText()).getSpans(0, 2, StyleSpan.class).length);
    }

    @Test
    public void multiSelectPreferenceJoinsSplitsAndEditsInDialog() {
        PreferenceActivity activity = Robolectric.buildActivity(Screen.class).setup().get();
        // Several selected values are stored as one string joined by "||".
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("colors", "#FF000000||#FFFF4444").commit();
        MultiSelectListPreference pref = new MultiSelectListPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "colors")
                .addAttribute(android.R.attr.entries, "@array/font_color_entries")
                .addAttribute(android.R.attr.entryValues, "@array/font_color_values").build());
        List<Object> changes = new ArrayList<>();
        pref.setOnPreferenceChangeListener((p, v) -> changes.add(v));
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        screen.addPreference(pref);
        // The summary shows the entry labels of the stored values joined by ", ".
        assertEquals("Black, Red", pref.getSummary().toString());
        assertArrayEquals(new CharSequence[]{"#FF000000", "#FFFF4444"}, pref.getCheckedValues());

        pref.performClick(screen);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Black sits at position 1, so the stored value must already be ticked when the dialog
        // opens.
        assertTrue(dialog.getListView().isItemChecked(1));
        dialog.getListView().performItemClick(null, 1, 1); // untick Black
        dialog.getListView().performItemClick(null, 4, 4); // tick Blue
        // The positive button commits the new selection, saves it joined by "||" and notifies the
        // listener.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#FFFF4444||#FF33B5E5", pref.getValue());
        assertEquals("Red, Blue", pref.getSummary().toString());
        // The listener receives the selected values as an array, not the joined string.
        assertArrayEquals(new CharSequence[]{"#FFFF4444", "#FF33B5E5"}, (Object[]) changes.get(changes.size() - 1));

        // Built without an attribute set, so key, entries and values are set in code before the
        // preference is added.
        MultiSelectListPreference plain = new MultiSelectListPreference(activity); // built in code
        plain.setKey("colors");
        plain.setEntries(pref.getEntries());
        plain.setEntryValues(pref.getEntryValues());
        screen.addPreference(plain);
        plain.performClick(screen);
        shadowOf(Looper.getMainLooper()).idle();
        // The second preference reads the saved value under the same key, so Blue at position 4 is
        // ticked without any click on it.
        assertTrue(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().isItemChecked(4));
    }
}
