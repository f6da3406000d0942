/*
 * Exercises DbTable, which makes one SQLite table per plain class and maps the class's fields to
 * columns, with _id as the auto-numbered key. The nested Note, Tag and Pin classes are the row
 * types, and Memo is a DbTable subclass that serves as its own row. DbTable keeps one static
 * database handle, so setup clears it before opening notes.db and teardown closes and clears it.
 * This way no test reuses a handle left over from another.
 */
package miveren.hlibs.android.database;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import miveren.hlibs.android.helper.StorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbTableTest {
  /**
   * Row type whose fields cover every column kind tested: an int key, text, a real, primitive and
   * boxed booleans, and a long.
   */
  public static class Note {
    int _id;
    String name;
    double score;
    boolean done;
    Boolean starred;
    long stamp;

    public Note() {
    }

    Note(String name, double score) {
      this.name = name;
      this.score = score;
    }
  }

  public static class Tag {
    int _id;
    String label;
  }

  /**
   * Same shape as Tag but with a long _id, to show that a long key also auto-increments.
   */
  public static class Pin {
    long _id;
    String label;
  }

  /** A DbTable that is its own row, as Insert(null) and Remove(keyFields) take it. */
  public static class Memo extends DbTable {
    int _id;
    /**
     * Given a value so the inserted row can be found by its text.
     */
    String text = "call mom";

    public Memo(Context context) {
      super(context, null, "unused", 1);
    }
  }

  private final Context app = RuntimeEnvironment.getApplication();
  private DbTable table;

  @Before
  public void open() {
    DbTable.db = null; // the shared handle outlives a test in the same sandbox
    StorageHelper.setDefaultSDPath(app, "", 0);
    // createInstant builds one table per listed class in notes.db at version 1 and returns the
    // helper used by every test.
    table = DbTable.createInstant(app, Arrays.<Class<?>>asList(Note.class, Tag.class), "notes.db", 1);
  }

  @After
  public void close() {
    // Closing and then nulling makes the next test's createInstant open a new handle instead of
    // finding a closed one.
    if (DbTable.db != null) DbTable.db.close();
    DbTable.db = null;
  }

  /**
   * The database file lies in the databases folder of the app's data dir, and the sqlite_master
   * query shows a table was made for each class, named after the class's simple name.
   */
  @Test
  public void createInstantMakesTablesAtShareStoragePath() {
    File file = new File(app.getDataDir(), "databases/notes.db");
    assertEquals(file.getPath(), table.getDb().getPath());
    assertTrue(file.exists());
    Cursor c = table.getDb().rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name IN ('Note','Tag')", null);
    assertEquals(2, c.getCount());
    c.close();
  }

  @Test
  public void insertGetListUpdateRemove() {
    // Insert returns the new row id, 1 and then 2 on an empty table.
    assertEquals(1, table.Insert(new Note("milk", 2.5)));
    assertEquals(2, table.Insert(new Note("eggs", 4)));
    Note milk = (Note) table.Get(Note.class, "_id=?", new String[]{"1"});
    assertEquals("milk", milk.name);
    assertEquals(2.5, milk.score, 0);
    // Ordering by name returns eggs before milk, even though milk was inserted first.
    assertEquals(Arrays.asList("eggs", "milk"), names(table.getList(Note.class, null, null, "name")));

    milk.name = "bread";
    // With no key list, the object's _id picks the row, so renaming the _id 1 row updates exactly
    // one row.
    assertEquals(1, table.Update(milk));
    assertEquals("bread", ((Note) table.Get(Note.class, "_id=1")).name);
    // Check takes the clause with or without bound arguments and reports whether any row matches.
    assertTrue(table.Check(Note.class, "name=?", new String[]{"bread"}));
    assertFalse(table.Check(Note.class, "name='milk'"));

    assertEquals(1, table.Remove(milk));
    assertNull(table.Get(Note.class, "_id=1"));
    assertEquals(Arrays.asList("eggs"), names(table.getList(Note.class)));
    // A null key matches only NULL, not every row.
    assertEquals(0, table.Update(new Note(null, 4), new String[]{"name", "score"}));
    assertEquals(0, table.Remove(new Note(null, 4), new String[]{"name", "score"}));
    assertEquals(1, table.getList(Note.class, "name='eggs'", null).size());
    // A key the object lacks keeps its condition, so SQLite refuses rather than matching by name alone.
    String[] keys = {"name", "colour"};
    assertThrows(SQLiteException.class, () -> table.Update(new Note("eggs", 9), keys));
    assertThrows(SQLiteException.class, () -> table.Remove(new Note("eggs", 9), keys));
    // Eggs still has score 4, so neither refused call changed the row.
    assertEquals(4, ((Note) table.Get(Note.class, "name='eggs'")).score, 0);
  }

  @Test
  public void booleanAndLongRoundTrip() {
    Note note = new Note("milk", 1);
    // Both the primitive and the boxed boolean are set, and stamp is above Integer.MAX_VALUE, so a
    // cut to int would show.
    note.done = note.starred = true;
    note.stamp = 2000000000002L;
    table.Insert(note);
    // The booleans are stored as 1, which a raw SQL condition can match.
    assertTrue(table.Check(Note.class, "done=1 AND starred=1"));
    // Reads through both Get and getList, so the boolean mapping is checked on each read path.
    Note got = (Note) table.Get(Note.class, "_id=1"), listed = (Note) table.getList(Note.class).get(0);
    assertTrue(got.done && got.starred && listed.done && listed.starred);
    assertEquals(2000000000002L, got.stamp);
    // Writing back an object that was read keeps done true, so the value read in is stored again
    // as 1.
    assertEquals(1, table.Update(got));
    assertTrue(((Note) table.Get(Note.class, "_id=1")).done);
  }

  @Test
  public void classFormsRawRemoveAndExecSql() {
    ContentValues v = new ContentValues();
    v.put("label", "home");
    // The same ContentValues is reused; after the second put it holds label=work, which is stored
    // as a second row.
    table.Insert(Tag.class, v);
    v.put("label", "work");
    table.Insert(Tag.class, v);
    // v now holds office. It is used first as the new values for Update and later as Pin's row.
    v.put("label", "office");
    assertEquals(1, table.Update(Tag.class, v, "label=?", new String[]{"work"}));
    assertTrue(table.Check(Tag.class, "label='office'"));
    assertEquals(1, table.Remove(Tag.class, "label=?", new String[]{"home"}));
    // Pin was not in the createInstant list, so its table is made here before the insert; Insert
    // then returns 1 as its first row id.
    table.createTable(Pin.class); // a long _id autoincrements too
    assertEquals(1, table.Insert(Pin.class, v));
    // An empty clause deletes every row.
    assertEquals(1, table.RawRemove("Tag", ""));

    // execSQL binds the string arguments to the placeholders, and the string "1.5" comes back as a
    // score of 1.5.
    table.execSQL("INSERT INTO Note(name, score) VALUES (?, ?)", new String[]{"tea", "1.5"});
    assertEquals(1.5, ((Note) table.Get(Note.class, "name='tea'")).score, 0);
    table.execSQL("INSERT INTO Nowhere VALUES (1)"); // a bad statement is logged, not thrown
    // Only the tea row exists, so the failed statement changed nothing and the test kept running.
    assertEquals(1, table.getList(Note.class).size());
  }

  @Test
  public void tableIsItsOwnRow() {
    Memo memo = new Memo(app);
    memo.createTable(Memo.class);
    // Insert(null) stores the Memo itself as the row, text field included; the id is 1 on the new
    // table.
    assertEquals(1, memo.Insert(null));
    // Remove with key names reads the key values from the object itself, so _id is first set to
    // match the inserted row.
    memo._id = 1;
    assertTrue(memo.Check(Memo.class, "text='call mom'"));
    assertEquals(1, memo.Remove(new String[]{"_id"}));
    assertFalse(memo.Check(Memo.class, "_id=1"));
  }

  /**
   * Collects each row's name in list order, so list results can be compared as strings.
   */
  private static List<String> names(List<Object> notes) {
    List<String> names = new ArrayList<>();
    for (Object n : notes) names.add(((Note) n).name);
    return names;
  }
}
