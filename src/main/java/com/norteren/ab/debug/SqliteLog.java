/*
 * Stores log lines in a one-column SQLite table and serves them by position, with filtered views
 * built on LIKE queries. The row count is read from the database once in the constructor and then
 * kept in total by addItem and clear, so getCount runs no query. Each filtered view is a
 * CursorLogEntries that observes this log and requeries whenever an item is added or the log is
 * cleared. Callers must close a view to release its cursor and stop those requeries. Rows are
 * ordered by SQLite's implicit rowid.
 */
package com.norteren.ab.debug;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norteren.ab.IOUtils;

import java.io.File;
import java.io.IOException;

public class SqliteLog extends LogEntries implements LogSink, Filterable {

    private final String dbName; // Uniquely identifies the database
    private Context context;
    private Helper helper;
    /**
     * Cached row count. After the constructor, only addItem and clear change it.
     */
    private int total;

    public SqliteLog(Context context, String dbName) {
        this.context = context;
        this.dbName = dbName;
        this.helper = new Helper(context, dbName);
        total = getCountFromDB();
    }

    private boolean logging = true;
    /**
     * Debug trace: appends a line prefixed with dbName to log-sq.txt in the app's external files
     * folder. Write errors are swallowed so tracing cannot break logging.
     */
    private void log(String str) {
        if (logging)
            try {
                IOUtils.append(
                        new File(context.getExternalFilesDir(null), "log-sq.txt"),
                        dbName+": "+str+"\n");
            } catch (IOException ex) { }
    }

    @Override
    public void clear() {
        helper.clear();
        // Reset before notifying, so observers that ask for the count see zero.
        total = 0;
        notifyCleared();
    }

    @Override
    public int getCount() {
        return total;
    }

    private int getCountFromDB() {
        int total = 0;
        try (Cursor cursor = helper.getReadableDatabase()
                .rawQuery("SELECT count(*) FROM log", null) ) {
            if (cursor.moveToFirst())
                total = cursor.getInt(0);
        }
        log("total count: "+total);
        return total;
    }

    @Override
    public String getItem(int index) {
        // Runs one query per call, skipping index rows in rowid order; for example, index 0 gives
        // the first stored line. An index at or past the end returns null.
        String text = null;
        try (Cursor cursor = helper.getReadableDatabase()
                .rawQuery("SELECT rowid, text FROM log ORDER BY rowid LIMIT 1 OFFSET ?",
                        new String[] {String.valueOf(index)})) {
            if (cursor.moveToFirst()) {
                text = cursor.getString(1);
            }
        }
        return text;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void close() {
        helper.close();
    }

    @Override
    public void addItem(String text) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        helper.getWritableDatabase().insert("log", null, values);
        // The post-increment gives the new row's zero-based position: with total at 5, the item is
        // reported at index 5 and total becomes 6.
        int index = total++;
        log("Item added, total="+total);

        notifyItemAdded(index, text);
    }

    private static class Helper extends SQLiteOpenHelper {

        public static final int DATABASE_VERSION = 1;


        private static final String SQL_CREATE =
                "CREATE TABLE log ( " +
                        "text TEXT )";

        private static final String SQL_DELETE =
                "DROP TABLE IF EXISTS log";

        Helper(Context context, String dbName) {
            // The file name is dbName plus .db, so each dbName gets its own database.
            super(context, dbName + ".db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SQL_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // This database has a single table of transitory items, so
            // on upgrade can simply delete and recreate.
            db.execSQL(SQL_DELETE);
            onCreate(db);
        }

        /**
         * Drops and recreates the table rather than deleting rows, which also restarts rowid
         * numbering.
         */
        private void clear() {
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(SQL_DELETE);
            db.execSQL(SQL_CREATE);
        }
    }

    /**
     * Live filtered view that holds a cursor over the lines containing the filter text and
     * rebuilds it on every change to the outer log.
     */
    private class CursorLogEntries extends LogEntries implements Observer {

        private final String text;

        private Cursor cursor;

        CursorLogEntries(String text) {
            this.text = text;
            // The first query runs before registering, so the view already has a cursor when the
            // first notification arrives.
            doFiltering();
            SqliteLog.this.registerObserver(this);
        }

        @Override
        public void clear() {
            // Clears the whole outer log, not just the matching lines. The outer clear also calls
            // back onCleared, which requeries.
            SqliteLog.this.clear();
            notifyCleared();
        }

        @Override
        public int getCount() {
            if (cursor!=null && !cursor.isClosed()) {
                long time = System.currentTimeMillis();
                int count = cursor.getCount();
                long time2 = System.currentTimeMillis();
                log("count: "+count+", time="+(time2-time));
                return count;
            } else
                return 0;
        }

        @Override
        public String getItem(int index) {
            if (cursor!=null && !cursor.isClosed()) {
                long time = System.currentTimeMillis();
                cursor.moveToPosition(index);
                String s = cursor.getString(0);
                long time1 = System.currentTimeMillis();
                log("item "+index+", time="+(time1-time));
                return s;
            } else
                return null;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        /**
         * Must be called once the view is no longer needed; until then it stays registered and
         * requeries on every addition.
         */
        @Override
        public void close() {
            cursor.close();
            SqliteLog.this.unregisterObserver(this);
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onItemAdded(int index, String item) {
            log("onItemAdded "+index);
            doFiltering();
        }

        @Override
        public void onCleared() {
            doFiltering();
        }

        /**
         * Builds the pattern %text%, so any % or _ inside the filter text acts as a LIKE wildcard,
         * and SQLite's default LIKE ignores ASCII case. The new cursor is installed before the old
         * one is closed. lastModified is bumped only when the match count changes, for example
         * from 3 to 4 after a matching line is added.
         */
        private void doFiltering() {
            int oldCount;
            if (cursor!=null)
                oldCount = cursor.getCount();
            else
                oldCount = 0;

            log("doFiltering "+text+", old count="+oldCount);

            Cursor newCursor = helper.getReadableDatabase()
                    .rawQuery("SELECT text FROM log WHERE text LIKE ? ORDER BY rowid ASC",
                            new String[] {"%" + text + "%"} );
            if (newCursor==null) log("New cursor is null!!!");
            Cursor oldCursor = cursor;
            cursor = newCursor;
            if (oldCursor==null) log("Old cursor is null (it is ok)");
            if (oldCursor!=null) {
                oldCursor.close();
            }
            int newCount = cursor.getCount();
            log("new count="+newCount);
            if (oldCount!=newCount) {
                long oldLm = getLastModified();
                updateLastModified();
                long newLm = getLastModified();
                log("Updated lastModified, old="+oldLm+", new="+newLm);
            }
        }

    }

    @Override
    public LogEntries filter(String text) {
        // Each call returns a new view that the caller owns and must close.
        return new CursorLogEntries(text);
    }
}
