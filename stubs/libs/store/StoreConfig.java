// Stand-in for the key-value store library that app.database builds on (packages store and sqlstore; not served by
// Maven): the store settings, here only the scope a store is kept for.
package store;

public final class StoreConfig {

    private StoreConfig() {
    }

    /**
     * Whom a store's values belong to; the backend keeps each scope in its own place.
     */
    public enum Scope {
        USER
    }
}
