/*
 * Maps plain Java classes to SQLite tables by reflection: a class's simple name is its table name,
 * and each declared field whose name has no "$" becomes a column. The constructor opens one
 * writable database into a static field that every instance shares, and onCreate and onUpgrade run
 * createTable for each class in the list. Insert and Update copy field values into ContentValues,
 * Remove and Update build an "IS ?" condition from key fields, and Get and getList rebuild objects
 * by matching column names to declared fields. Check, Get and getList share one cursor field, and
 * each closes the previous cursor before its own query.
 */
package miveren.hlibs.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import miveren.hlibs.android.dialog.DatabaseFailed;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.StorageHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * @description Quản lý thao tác với sql lite
 */
public class DbTable extends SQLiteOpenHelper {
    /**
     * Static, so the first instance that opens a database sets it for all later instances,
     * whatever path they pass; a later constructor skips opening while this is non-null.
     */
    protected static SQLiteDatabase db;
    /**
     * Classes whose tables initAllTable creates; may be null, in which case no table is created.
     */
    protected List<Class<?>> tables;
    /**
     * Holds the last cursor from Check, Get or getList; it stays open until the next of those
     * calls closes it.
     */
    protected Cursor cursor;

    public DbTable(Context context, List<Class<?>> tables, String dbPath, int version) {
        super(context, dbPath, null, version);
        this.tables = tables;
        // If getWritableDatabase throws, db stays null and the two helper calls run with the
        // context instead of the exception being rethrown.
        if (db == null) {
            try {
                db = getWritableDatabase();
            } catch (Exception e) {
                StorageHelper.setDefaultToIntenal(context);
                DatabaseFailed.show(context);
            }
        }

    }

    /**
     * Maps a Java simple type name to a column declaration; any other name, e.g. "float", is used
     * as the column type unchanged.
     */
    private String toSqlType(String type) {
        // Boxed names other than String, Long and Boolean fall to the default, so an Integer field
        // gives the column type "Integer" with no default value, unlike "int".
        switch (type) {
            case "String":
                return "TEXT";
            case "Long":
            case "long":
            case "int":
                return "Integer DEFAULT 0";
            case "double":
                return "REAL DEFAULT 0";
            case "boolean":
            case "Boolean":
                return "BOOLEAN DEFAULT 0";
            default:
                return type;
        }
    }

    /**
     * dbPath is used as given; only a null or empty value falls back to the path that ShareStorage
     * gives for the name "database".
     */
    public static DbTable createExtenalInstant(Context context, List<Class<?>> tables, String dbPath, int version) {
        if (dbPath == null || "".equals(dbPath)) {
            dbPath = getDbPath(context);
        }
        return new DbTable(context, tables, dbPath, version);
    }

    /**
     * Unlike createExtenalInstant, the argument is a name that ShareStorage turns into a path;
     * null or empty means the name "database".
     */
    public static DbTable createInstant(Context context, List<Class<?>> tables, String dbName, int version) {
        String dbPath = dbName == null || "".equals(dbName) ?
                getDbPath(context)
                : getDbPath(context, dbName);
        return new DbTable(context, tables, dbPath, version);
    }

    public static String getDbPath(Context context) {
        return getDbPath(context, "database");
    }

    public static String getDbPath(Context context, String dbName) {
        return new ShareStorage(context).getDbPath(dbName);
    }

    /**
     * @description Khởi tạo danh sách bảng
     */
    public void initAllTable() {
        if (tables != null) {
            // Each class goes through createTable with its defaults: an auto-increment "_id"
            // primary key and an index on "_id".
            for (Class tb : tables) {
                createTable(tb);
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase origdb) {
        // SQLiteOpenHelper calls onCreate from inside getWritableDatabase for a new file, before
        // the constructor has stored its result, so db must be set here for createTable to work.
        db = origdb;
        initAllTable();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This writes the static field. Since every statement is CREATE ... IF NOT EXISTS, an
        // upgrade only adds tables that are missing; existing tables get no new columns.
        this.db = db;
        initAllTable();
    }

    /**
     * @description Kiểm tra dữ liệu tồn tại trong bảng database
     */
    public boolean Check(Class<?> table, String where) {
        // The where text is passed to SQLite as is; a null where matches every row, so Check is
        // then true for any non-empty table.
        String tableName = table.getSimpleName();
        if (cursor != null) cursor.close();
        cursor = db.query(tableName, null, where, null, null, null, null);
        // True when at least one row matches; the cursor is left open in the shared field until
        // the next query closes it.
        return (cursor != null && cursor.moveToFirst());
    }

    public boolean Check(Class<?> table, String where, String[] whereArgs) {
        String tableName = table.getSimpleName();
        if (cursor != null) cursor.close();
        // Each "?" in where is bound to the next entry of whereArgs in order.
        cursor = db.query(tableName, null, where, whereArgs, null, null, null);
        return (cursor != null && cursor.moveToFirst());
    }

    /**
     * @description Lấy dữ liệu trong bảng database
     */
    public Object Get(Class<?> table, String where) {
        return Get(table, where, null);
    }

    public Object Get(Class<?> table, String where, String[] whereArgs) {
        return Get(table, where, whereArgs, null);
    }

    /**
     * Only the first matching row is read. The cursor is kept in the shared field and is closed
     * by the next query, not here.
     */
    public Object Get(Class<?> table, String where, String[] whereArgs, String orderBy) {
        String tableName = table.getSimpleName();
        if (cursor != null) cursor.close();
        // A null orderBy leaves row order to SQLite, so "first" is only well defined when orderBy
        // is given.
        cursor = db.query(tableName, null, where, whereArgs, null, null, orderBy);
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            int cols = cursor.getColumnCount();

            try {
                //Khởi tạo instance với class tương ứng
                Object clazzInstance = table.newInstance();
                for (i = 0; i < cols; i++) {
                    // Every column in the row must have a declared field of the same name, or
                    // NoSuchFieldException ends the whole read and Get returns null.
                    Field field = table.getDeclaredField(cursor.getColumnName(i));
                    String colType = field.getType().getSimpleName();

                    field.setAccessible(true);

                    // Field types not listed here, such as Long, Integer or float, keep the value
                    // their constructor gave them.
                    switch (colType) {
                        case "double":
                            field.setDouble(clazzInstance, cursor.getDouble(i));
                            break;
                        case "String":
                            field.set(clazzInstance, cursor.getString(i));
                            break;
                        case "int":
                            field.setInt(clazzInstance, cursor.getInt(i));
                            break;
                        case "long":
                            field.setLong(clazzInstance, cursor.getLong(i));
                            break;
                        case "boolean":
                        case "Boolean":
                            // Booleans are stored as integers, so any value above 0 reads as true;
                            // for example 1 gives true and 0 gives false.
                            field.set(clazzInstance, cursor.getInt(i) > 0);
                            break;
                    }
                }
                return clazzInstance;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * @description Thêm dữ liệu vào database
     */
    public long Insert(Class<?> table, ContentValues values) {
        String tableName = table.getSimpleName();
        // Returns the new row ID, or -1 if SQLiteDatabase.insert fails.
        return db.insert(tableName, null, values);
    }

    public long Insert(Object obj) {
        return Insert(obj, null);
    }

    public long Insert(Object obj, String[] ignoredFields) {
        return Insert(obj, ignoredFields, null);
    }

    public long Insert(Object obj, String[] ignoredFields, String tableName) {
        if (ignoredFields == null) {
            // "_id" is skipped by default so SQLite assigns the auto-increment key.
            ignoredFields = new String[]{"_id"};
        }
        if (obj == null) {
            // With no object, this DbTable's own fields are inserted into a table named "DbTable".
            obj = this;
        }
        // getDeclaredFields includes static and private fields, but not inherited ones, so
        // superclass fields are never written.
        Field[] fields = obj.getClass().getDeclaredFields();
        if (tableName == null) {
            tableName = obj.getClass().getSimpleName();
        }
        ContentValues cv = new ContentValues();
        for (Field field : fields) {
            String name = field.getName().trim();
            field.setAccessible(true);

            //Xac nhan xem bo qua field nay
            boolean isIgnore = false;
            for (String key : ignoredFields) {
                if (key.equals(name)) {
                    isIgnore = true;
                    break;
                }
            }

            // Names that contain "$", such as synthetic fields Java adds, are never columns.
            if (!name.contains("$") && !name.equals("") && !isIgnore) {
                // Any exception in this block, for example toString on a null String field, drops
                // only that column, which then gets its column default.
                try {
                    if (field.getType().getSimpleName().equals("int")) {
                        // Only the primitive "int" matches here; an Integer field falls through to
                        // the last branch and is stored as its toString text.
                        cv.put(name, (Integer) field.get(obj));
                    } else if (field.getType().getSimpleName().equalsIgnoreCase("Boolean")) {
                        cv.put(name, (Boolean) field.get(obj));
                    } else if (field.getType().getSimpleName().equals("long")) {
                        cv.put(name, (Long) field.get(obj));
                    } else if (field.getType().getSimpleName().equals("double")) {
                        cv.put(name, (Double) field.get(obj));
                    } else {
                        cv.put(name, field.get(obj).toString());
                    }
                } catch (Exception e) {
                }
            }
        }

        // Returns the row ID, or -1 when the insert fails; a failed insert throws nothing here.
        return db.insert(tableName, null, cv);
    }

    /**
     * @description Xoá bỏ dữ liệu trong bảng database
     */
    public long RawRemove(String tableName, String where) {
        // An empty where becomes null, which deletes every row in the table; the return value is
        // the number of rows deleted.
        if ("".equals(where))
            where = null;
        return db.delete(tableName, where, null);
    }

    public long Remove(Class table, String where, String[] whereArgs) {
        // Table name comes from the class's simple name, as in the other methods.
        return db.delete(table.getSimpleName(), where, whereArgs);
    }

    public long Remove(Object obj) {
        return Remove(obj, null);
    }

    public long Remove(Object obj, String[] keyFields) {
        if (keyFields == null) {
            // Without keyFields, rows are matched on the object's "_id" value only.
            keyFields = new String[]{"_id"};
        }

        List<String> whereArgs = new ArrayList<>();
        String where = "";
        // For keys {"_id", "name"} the loop builds "_id IS ? and name IS ? and ", and cutting the
        // last five characters leaves "_id IS ? and name IS ?"; keyFields must hold at least one
        // name for that cut to work.
        for (String name : keyFields) {
            Object value = null;
            try {
                Field field = obj.getClass().getDeclaredField(name);
                field.setAccessible(true);
                value = field.get(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A key that is null or not on the object matches only NULL, so it narrows the match like any other key.
            whereArgs.add(value == null ? null : value.toString());
            where += name + " IS ? and ";
        }

        where = where.substring(0, where.length() - 5);
        // Values are bound as text, and the table name is the object's simple class name; returns
        // the number of rows deleted.
        return db.delete(obj.getClass().getSimpleName(), where, whereArgs.toArray(new String[whereArgs.size()]));
    }

    public long Remove(String[] keyFields) {
        // Matches on this DbTable's own fields, in the table "DbTable".
        return Remove(this, keyFields);
    }

    /**
     * @description Cập nhật dữ liệu trong bảng database
     */
    public int Update(Class<?> table, ContentValues values, String where) {
        return db.update(table.getSimpleName(), values, where, null);
    }

    public int Update(Class<?> table, ContentValues values, String where, String[] whereArgs) {
        return db.update(table.getSimpleName(), values, where, whereArgs);
    }

    public int Update(Object obj) {
        return Update(obj, null);
    }

    /**
     * Key fields are left out of the SET values, so they are only matched in the where condition,
     * never changed.
     */
    public int Update(Object obj, String[] keyFields) {
        if (keyFields == null) {
            keyFields = new String[]{"_id"};
        }

        Field[] fields = obj.getClass().getDeclaredFields();
        String tableName = obj.getClass().getSimpleName();
        ContentValues cv = new ContentValues();
        for (Field field : fields) {
            String name = field.getName().trim();
            field.setAccessible(true);

            //Xac nhan xem bo qua field nay
            boolean isIgnore = false;
            for (String key : keyFields) {
                if (key.equals(name)) {
                    isIgnore = true;
                    break;
                }
            }

            if (!name.contains("$") && !name.equals("") && !isIgnore) {
                try {
                    // Unlike Insert, Integer is also handled here as a number; a null Integer
                    // throws while unboxing, and that column is then skipped.
                    if (field.getType().getSimpleName().equals("Integer") || field.getType().getSimpleName().equals("int")) {
                        cv.put(name, ((Integer) field.get(obj)).intValue());
                    } else if (field.getType().getSimpleName().equalsIgnoreCase("Boolean")) {
                        cv.put(name, (Boolean) field.get(obj));
                    } else if (field.getType().getSimpleName().equals("long")) {
                        cv.put(name, (Long) field.get(obj));
                    } else {
                        // double fields go through this branch as text, e.g. 2.5 becomes "2.5",
                        // which SQLite's REAL column affinity converts back to a number.
                        cv.put(name, field.get(obj).toString());
                    }
                } catch (Exception e) {
                }
            }
        }

        //Build where condition
        List<String> whereArgs = new ArrayList<>();
        String where = "";
        for (String name : keyFields) {
            Object value = null;
            try {
                Field field = obj.getClass().getDeclaredField(name);
                field.setAccessible(true);
                value = field.get(obj);
            } catch (Exception e) {

            }
            // A key that is null or not on the object matches only NULL, so it narrows the match like any other key.
            whereArgs.add(value == null ? null : value.toString());
            where += name + " IS ? and ";
        }

        where = where.substring(0, where.length() - 5);
        // Returns the number of rows changed; 0 means no row matched the key values.
        return db.update(tableName, cv, where, whereArgs.toArray(new String[whereArgs.size()]));
    }

    /**
     * @description Tạo mới một bảng trong database
     */
    public void createTable(Class<?> table) {
        // Same defaults as initAllTable: auto-increment "_id" key and an index on "_id".
        createTable(table, true, null, null);
    }

    public void createTable(Class<?> table, boolean autoIncrement, String primaryKey, String[] indexFields) {
        if (primaryKey == null) {
            primaryKey = "_id";
        }
        if (indexFields == null) {
            indexFields = new String[]{"_id"};
        }


        Field[] fields = table.getDeclaredFields();
        String tableName = table.getSimpleName();
        // For a class Note with int _id and String title, the finished statement is CREATE TABLE
        // IF NOT EXISTS "Note"(\n"_id" Integer DEFAULT 0 PRIMARY KEY AUTOINCREMENT,"title" TEXT);.
        String createSql = "CREATE TABLE IF NOT EXISTS \"" + tableName + "\"(\n";
        List<String> indexSqls = new ArrayList<>();

        for (Field field : fields) {
            String fieldName = field.getName().trim();
            field.setAccessible(true);

            if (!fieldName.contains("$") && !fieldName.equals("")) {
                try {
                    // If no field has the primaryKey name, the table is created with no declared
                    // primary key.
                    if (fieldName.equals(primaryKey)) {
                        createSql += "\"" + fieldName + "\" " + toSqlType(field.getType().getSimpleName()) + " PRIMARY KEY" + (autoIncrement ? " AUTOINCREMENT" : "") + ",";
                    } else {
                        createSql += "\"" + fieldName + "\" " + toSqlType(field.getType().getSimpleName()) + ",";
                    }

                    for (String name : indexFields) {
                        if (!fieldName.equals(name)) {
                            continue;
                        }
                        // Index names are built from the field name alone, as index_<field>.
                        indexSqls.add("CREATE INDEX IF NOT EXISTS \"index_" + fieldName + "\" ON \"" + tableName + "\"( \"" + fieldName + "\" )");
                    }
                } catch (Exception e) {
                }
            }
        }

        // Removes the comma after the last column before closing the list.
        createSql = createSql.substring(0, createSql.length() - 1) + ");";

        db.execSQL(createSql);

        // Indexes are created only after the table statement has run, since they refer to it.
        for (String sql : indexSqls) {
            db.execSQL(sql);
        }
    }


    /**
     * @description Thực thi sql trong database
     */
    public void execSQL(String sql) {
        execSQL(sql, null);
    }

    /**
     * Errors are printed and swallowed, so callers cannot tell whether the statement ran.
     */
    public void execSQL(String sql, String[] bindArgs) {
        try {
            if (bindArgs != null) {
                db.execSQL(sql, bindArgs);
            } else {
                db.execSQL(sql);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @description Lấy ra cursor trong database
     */
    public Cursor getCursor(Class<?> table, String where) {
        String tableName = table.getSimpleName();
        // This cursor is not stored in the shared field, so the caller owns it and nothing here
        // closes it.
        return db.query(tableName, null, where, null, null, null, null);
    }

    public SQLiteDatabase getDb() {
        // Reopens through the helper only when the shared handle has been closed.
        if (!db.isOpen()) {
            db = this.getWritableDatabase();
        }
        return db;
    }

    /**
     * @description Lấy ra danh sách dữ liệu trong bảng database
     */
    public ArrayList<Object> getList(Class<?> table) {
        return getList(table, null, null);
    }

    public ArrayList<Object> getList(Class<?> table, String where, String[] whereArgs) {
        return getList(table, where, whereArgs, null);
    }

    public ArrayList<Object> getList(Class<?> table, String where, String[] whereArgs, String orderBy) {
        // Returns an empty list when no row matches; it is never null.
        ArrayList<Object> objs = new ArrayList<>();

        String tableName = table.getSimpleName();
        if (cursor != null) cursor.close();
        cursor = db.query(tableName, null, where, whereArgs, null, null, orderBy);

        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            int cols = cursor.getColumnCount();
            // Builds one object per row with the same mapping as Get; a row that fails to map is
            // printed and skipped, and the loop goes on to the next row.
            for (; ; ) {
                try {
                    //Khởi tạo instance với class tương ứng
                    Object clazzInstance = table.newInstance();
                    for (i = 0; i < cols; i++) {
                        Field field = table.getDeclaredField(cursor.getColumnName(i));
                        String colType = field.getType().getSimpleName();

                        field.setAccessible(true);

                        switch (colType) {
                            case "double":
                                field.setDouble(clazzInstance, cursor.getDouble(i));
                                break;
                            case "String":
                                field.set(clazzInstance, cursor.getString(i));
                                break;
                            case "int":
                                field.setInt(clazzInstance, cursor.getInt(i));
                                break;
                            case "long":
                                field.setLong(clazzInstance, cursor.getLong(i));
                                break;
                            case "boolean":
                            case "Boolean":
                                field.set(clazzInstance, cursor.getInt(i) > 0);
                                break;
                        }

                    }
                    objs.add(clazzInstance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Ends after the last row, when moveToNext returns false.
                if (!cursor.moveToNext())
                    break;
            }
        }

        return objs;
    }
}
