/*
 * Manages a local SQLite table "ebzone" of zone ids and names, and answers whether it holds any
 * rows and how many. The table is created on first open and is dropped and recreated when the
 * schema version rises, which loses all zones.
 */
package app.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Helper for the zones database table
 */
public class ZoneDbHelper extends SQLiteOpenHelper {

    private static final String tag = "b";

    public ZoneDbHelper(Context context) {
        super(context, "ebzone_api", null, 1);
    }

    public boolean hasZones(){
        // Unlike countZones, this method leaves the database open after the query; only the cursor
        // is closed.
        SQLiteDatabase db = getWritableDatabase();
        String countQuery = "SELECT * FROM ebzone";
        // The cursor is closed before returning.
        Cursor cursor = db.rawQuery(countQuery, null);
        try {
            // moveToFirst is true only when at least one row exists, so a single zone is enough to
            // return true.
            if (cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        } finally {
            cursor.close();
        }
    }

    public String countZones(){
        SQLiteDatabase db = this.getReadableDatabase();
        // queryNumEntries runs a row count, and the long result becomes decimal text, e.g. 12 rows
        // give "12".
        long count = DatabaseUtils.queryNumEntries(db, "ebzone");
        db.close();
        String count_str = String
                .valueOf(count );
        return count_str;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CREATE_TABLE = "CREATE TABLE " + "ebzone" + "("
                + "zoneid INTEGER PRIMARY KEY,"
                + "zonename TEXT"
                +")";
        sqLiteDatabase.execSQL(CREATE_TABLE);
        Log.d(tag, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "ebzone");

        // Create tables again
        onCreate(sqLiteDatabase);
    }
}
