/*
 * Stores notification texts in a local SQLite table "notifications" with an auto-assigned integer
 * id, the text and a created_at field, and reads them back as NotificationItem objects. Each
 * method opens the database, runs a single insert, delete, full read or count, and closes it
 * afterwards. The last four public methods only forward to insertNotification,
 * getAllNotifications, countNotifications and deleteAllNotifications. A schema version change
 * drops the table with every stored notification.
 */
package app.db;

import model.NotificationItem;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for SQlite database to buffer the notifications
 */
public class NotificationDbHelper extends SQLiteOpenHelper {

    private static final String tag = ServiceProviderDbHelper.class.getSimpleName();

    public NotificationDbHelper(Context context) {

        // Database file "notifications_api", default cursor factory, schema version 1.
        super(context, "notifications_api", null, 1);
    }

    public void deleteAllNotifications() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("notifications", null, null);
        db.close();

        Log.d(tag, "Deleted all user info from sqlite");
    }

    public List<NotificationItem> getAllNotifications() {
        List<NotificationItem> requests = new ArrayList<NotificationItem>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "notifications";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                NotificationItem request = new NotificationItem();
                // Column 0 is the INTEGER PRIMARY KEY id; its text form is parsed back to int, so
                // "7" becomes 7.
                request.setId(Integer.parseInt(cursor.getString(0)));
                request.setNotification(cursor.getString(1));
                requests.add(request);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();
        return requests;
    }


    public int insertNotification(NotificationItem request) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The item's text goes into the column named "notifications", which shares its name with
        // the table. No id is put, so SQLite assigns the next row id.
        values.put("notifications", request.getNotification()); // Data
        // created_at receives the fixed text "sample", not a time value.
        values.put("created_at", "sample"); // Created At

        // insert returns the new row id as a long, or -1 if the insert fails. The value is
        // converted through its decimal string to an int, so -1 comes back unchanged, and an id
        // beyond the int range makes parseInt throw NumberFormatException.
        int id =  Integer.parseInt(String.valueOf(db.insert("notifications", null, values)));
        db.close(); // Closing database connection

        Log.d(tag, "New SMS inserted into sqlite: " + id);

        return id;
    }

    public String countNotifications(){
        SQLiteDatabase db = this.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "notifications");
        db.close();
        String count_str = String
                .valueOf(count );

        return count_str;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        String CREATE_TABLE = "CREATE TABLE " + "notifications" + "("
                + "id INTEGER PRIMARY KEY,"
                + "notifications TEXT,"
                + "created_at TEXT"
                +")";
        sqLiteDatabase.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "notifications");

        // Create tables again
        onCreate(sqLiteDatabase);
    }

   

    public int addNotification(NotificationItem request) {
        return insertNotification(request);
    }

    public List<NotificationItem> getNotifications() {
        return getAllNotifications();
    }

    public String getNotificationCount() {
        return countNotifications();
    }

    public void clearAll() {
        deleteAllNotifications();
    }

}
