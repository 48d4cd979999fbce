/*
 * Caches service-provider records (name, type, SMS code and operator id) in a local SQLite table
 * "serviceprovider" and returns them filtered by type as OperatorItem lists. Rows are added one at
 * a time by insertServiceProvider, and the UNIQUE opid column allows only one row per operator id.
 * Reads select the rows whose type text equals a value: the numbered methods fix it at "1" through
 * "6", and getServiceProvidersByType takes it as a parameter. Every method opens the database,
 * runs its one statement and closes it again. The three methods at the end only forward to insert,
 * delete-all and count.
 */
package app.db;

import model.OperatorItem;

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
 * Helper class for SQlite database to buffer the service providers
 */

public class ServiceProviderDbHelper extends SQLiteOpenHelper {
    private static final String tag = "f";


    public ServiceProviderDbHelper(Context context) {

        // Database file "serviceproviders_api", schema version 1; a higher version makes onUpgrade
        // drop the table and every cached provider.
        super(context, "serviceproviders_api", null, 1);
    }

    public void insertServiceProvider(OperatorItem operator) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("name", operator.getName());
        values.put("type", operator.getType());
        values.put("smscode", operator.getSmsCode());
        // opid is declared UNIQUE, so inserting an operator id already present violates the
        // constraint. SQLiteDatabase.insert then returns -1 without adding a row, and the stored
        // row stays as it was.
        values.put("opid", operator.getOpId());

        // Inserting Row
        db.insert("serviceprovider", null, values);
        db.close();

        Log.d(tag, "New Record");

    }

    public void deleteAllServiceProviders() {
        SQLiteDatabase db = this.getWritableDatabase();

        // A null where clause removes every row of every type.
        db.delete("serviceprovider", null, null);
        db.close();


        Log.d(tag, "Deleted all user info from sqlite");
    }

    public List<OperatorItem> getServiceProvidersOfType6() {
        List<OperatorItem> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "serviceprovider" +  " WHERE " + "type=?";

        SQLiteDatabase db = this.getWritableDatabase();

        // The third argument is the cancellation signal, null here, so the query cannot be
        // cancelled.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"6"}, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OperatorItem item = new OperatorItem();
                // Indexes follow the column order in onCreate: 0 id (not read), 1 name, 2 type, 3
                // smscode, 4 opid.
                item.setName(cursor.getString(1));
                item.setType(cursor.getString(2));
                item.setSmsCode(cursor.getString(3));
                item.setOpId(cursor.getString(4));
                // The opid column is read a second time as an int; SQLite converts numeric text,
                // so an opid of "42" gives 42.
                item.setOpIdNumber(cursor.getInt(4));
                list.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public List<OperatorItem> getServiceProvidersOfType4() {
        List<OperatorItem> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "serviceprovider" +  " WHERE " + "type=?";

        SQLiteDatabase db = this.getWritableDatabase();

        // Same query and row mapping as the type 6 method, bound to "4".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"4"}, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OperatorItem item = new OperatorItem();
                item.setName(cursor.getString(1));
                item.setType(cursor.getString(2));
                item.setSmsCode(cursor.getString(3));
                item.setOpId(cursor.getString(4));
                item.setOpIdNumber(cursor.getInt(4));
                list.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public List<OperatorItem> getServiceProvidersOfType5() {
        List<OperatorItem> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "serviceprovider" +  " WHERE " + "type=?";

        SQLiteDatabase db = this.getWritableDatabase();

        // Same query and mapping again, bound to type "5".
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"5"}, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OperatorItem item = new OperatorItem();
                item.setName(cursor.getString(1));
                item.setType(cursor.getString(2));
                item.setSmsCode(cursor.getString(3));
                item.setOpId(cursor.getString(4));
                item.setOpIdNumber(cursor.getInt(4));
                list.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public List<OperatorItem> getServiceProvidersOfType3() {
        List<OperatorItem> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "serviceprovider" +  " WHERE " + "type=?";

        SQLiteDatabase db = this.getWritableDatabase();

        // Rows of type "3"; this mapping sets name, type, SMS code and the opid string but not the
        // numeric op id, so that field keeps whatever value OperatorItem starts with.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"3"}, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OperatorItem item = new OperatorItem();
                item.setName(cursor.getString(1));
                item.setType(cursor.getString(2));
                item.setSmsCode(cursor.getString(3));
                item.setOpId(cursor.getString(4));
                list.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public List<OperatorItem> getServiceProvidersOfType2() {
        List<OperatorItem> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "serviceprovider" +  " WHERE " + "type=?";

        SQLiteDatabase db = this.getWritableDatabase();

        // Rows of type "2", mapped like type 3 without the numeric op id.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"2"}, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OperatorItem item = new OperatorItem();
                item.setName(cursor.getString(1));
                item.setType(cursor.getString(2));
                item.setSmsCode(cursor.getString(3));
                item.setOpId(cursor.getString(4));
                list.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public List<OperatorItem> getServiceProvidersOfType1() {
        List<OperatorItem> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "serviceprovider" +  " WHERE " + "type=?";

        SQLiteDatabase db = this.getWritableDatabase();

        // Rows of type "1", mapped with the numeric op id like types 4, 5 and 6.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{"1"}, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OperatorItem item = new OperatorItem();
                item.setName(cursor.getString(1));
                item.setType(cursor.getString(2));
                item.setSmsCode(cursor.getString(3));
                item.setOpId(cursor.getString(4));
                item.setOpIdNumber(cursor.getInt(4));
                list.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public List<OperatorItem> getServiceProvidersByType(String type) {
        List<OperatorItem> list = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "serviceprovider" +  " WHERE " + "type=?";

        SQLiteDatabase db = this.getWritableDatabase();

        // Any type string can be passed. A value with no matching rows gives an empty list,
        // because moveToFirst returns false and the loop never runs.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{type}, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                OperatorItem item = new OperatorItem();
                item.setName(cursor.getString(1));
                item.setType(cursor.getString(2));
                item.setSmsCode(cursor.getString(3));
                item.setOpId(cursor.getString(4));
                item.setOpIdNumber(cursor.getInt(4));

                list.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return list;
    }

    public String countServiceProviders(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Counts all rows regardless of type and returns the count as decimal text, e.g. "0" for
        // an empty table.
        long count = DatabaseUtils.queryNumEntries(db, "serviceprovider");
        db.close();
        String count_str = String
                .valueOf(count );
        return count_str;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // id INTEGER PRIMARY KEY is filled by SQLite, since the insert never sets it. opid TEXT
        // UNIQUE is what stops the same operator from being stored twice.
        String CREATE_TABLE = "CREATE TABLE " + "serviceprovider" + "("
                + "id INTEGER PRIMARY KEY,"
                + "name TEXT,"
                + "type TEXT,"
                + "smscode TEXT,"
                + "opid TEXT UNIQUE"
                +")";

        sqLiteDatabase.execSQL(CREATE_TABLE);
        Log.d(tag, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "serviceprovider");

        // Create tables again
        onCreate(sqLiteDatabase);
    }
    public void addOperator(OperatorItem operator) {
        insertServiceProvider(operator);
    }

    public void deleteAllOperators() {
        deleteAllServiceProviders();
    }

    public String getOperatorCount() {
        return countServiceProviders();
    }

}
