/*
 * Caches bank records, each a bank id and a bank name, in a local SQLite table "fundbanks". The
 * SQLiteOpenHelper base creates that table on first open and drops and recreates it when the
 * schema version rises. Each public method opens the database, runs one insert, delete, full read
 * or count, and closes it again, so calls need no set order and share no open handle. The add and
 * count methods at the end only forward to insertBank and countBanks.
 */
package app.db;

import model.Bank2;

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
 * Helper class for SQlite database to buffer the bank info
 */

public class BankDbHelper extends SQLiteOpenHelper {

    private static final String tag = "c";

    public BankDbHelper(Context context) {

        // Opens database file "fundbanks_api" with the default cursor factory at schema version 1;
        // raising this number makes onUpgrade discard every cached bank.
        super(context, "fundbanks_api", null, 1);
    }

    public void insertBank(Bank2 bank) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();

        values.put("bankid", bank.getBankId());
        values.put("bankname", bank.getBankName());

        // Inserting Row
        db.insert("fundbanks", null, values);
        db.close();

        Log.d(tag, "New Record");

    }

    public void deleteAllBanks() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("fundbanks", null, null);
        db.close();


        Log.d(tag, "Deleted all bank info from sqlite");
    }

    public List<Bank2> getAllBanks() {
        List<Bank2> banks = new ArrayList<Bank2>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + "fundbanks";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Bank2 bank = new Bank2();
                // Columns are read by position, so indexes 0 and 1 depend on the bankid, bankname
                // order declared in onCreate; the integer id comes back in its text form.
                bank.setBankId(cursor.getString(0));
                bank.setBankName(cursor.getString(1));
                banks.add(bank);
            } while (cursor.moveToNext());
        }

        cursor.close();
        db.close();

        return banks;
    }

    public String countBanks(){
        SQLiteDatabase db = this.getReadableDatabase();
        // The count is returned as a decimal string: an empty table gives "0", three rows give
        // "3".
        long count = DatabaseUtils.queryNumEntries(db, "fundbanks");
        db.close();
        String count_str = String
                .valueOf(count );

        return count_str;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // ON CONFLICT REPLACE on bankid means inserting an id already stored overwrites that row's
        // name instead of failing or adding a second row.
        String CREATE_TABLE = "CREATE TABLE " + "fundbanks" + "("
                + "bankid INTEGER PRIMARY KEY ON CONFLICT REPLACE,"
                + "bankname TEXT"
                +")";

        sqLiteDatabase.execSQL(CREATE_TABLE);
        Log.d(tag, "Database tables created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        // Drop older table if existed
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + "fundbanks");

        // Create tables again
        onCreate(sqLiteDatabase);
    }
    public void addBank(Bank2 bank) {
        insertBank(bank);
    }

    public String getBankCount() {
        return countBanks();
    }

}
