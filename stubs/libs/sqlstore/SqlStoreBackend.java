// Stand-in for the key-value store library that app.database builds on (packages store and sqlstore; not served by
// Maven): the SQLite backend, one database file per store name and scope, holding one table of keys and values.
package sqlstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

import store.StoreBackend;
import store.StoreConfig;

/**
 * Keeps a store's values in SQLite. The store's version is the database version; a version
 * change keeps the values, as there is only the one table.
 */
public class SqlStoreBackend implements StoreBackend {

    private static final String TABLE = "store";
    private static final String KEY = "key";
    private static final String VALUE = "value";

    private final Context context;
    private final String fileName;
    private SQLiteOpenHelper helper;

    public SqlStoreBackend(Context context, String name, StoreConfig.Scope scope) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.fileName = name + "_" + scope.name().toLowerCase(Locale.ROOT) + ".db";
    }

    @Override
    public synchronized void open(int version) {
        if (helper != null) {
            return;
        }
        helper = new SQLiteOpenHelper(context, fileName, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + KEY + " TEXT PRIMARY KEY, " + VALUE + " TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        };
    }

    @Override
    public String read(String key) {
        Cursor cursor = database().query(TABLE, new String[]{VALUE}, KEY + " = ?", new String[]{key},
                null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void write(String key, String value) {
        SQLiteDatabase db = database();
        if (value == null) {
            db.delete(TABLE, KEY + " = ?", new String[]{key});
            return;
        }
        ContentValues values = new ContentValues();
        values.put(KEY, key);
        values.put(VALUE, value);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private synchronized SQLiteDatabase database() {
        if (helper == null) {
            throw new IllegalStateException("store not opened");
        }
        return helper.getWritableDatabase();
    }
}
