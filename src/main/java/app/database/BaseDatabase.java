/*
 * Builds a versioned store on an SQL backend made from the context, store name and scope, then
 * hands it the version number.
 */
package app.database;

import store.StoreConfig;
import store.VersionedStore;
import sqlstore.SqlStoreBackend;

import android.content.Context;

public class BaseDatabase extends VersionedStore<SqlStoreBackend> {
    public BaseDatabase(Context context, String name, int version) {
        // Omitting the scope selects the USER scope.
        this(context, name, version, StoreConfig.Scope.USER);
    }

    public BaseDatabase(Context context, String name, int version, StoreConfig.Scope id) {
        super(new SqlStoreBackend(context, name, id), version);
    }
}
