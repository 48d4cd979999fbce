// Stand-in for the key-value store library that app.database builds on (packages store and sqlstore; not served by
// Maven): a string store at a fixed version over a backend, with only the members this project calls.
package store;

/**
 * A key-value store of strings kept by its backend, which is opened at the given version on first use.
 */
public class VersionedStore<T extends StoreBackend> {

    private final T backend;
    private final int version;
    private boolean opened;

    public VersionedStore(T backend, int version) {
        this.backend = backend;
        this.version = version;
    }

    public String getString(String key, String defaultValue) {
        String value = open().read(key);
        return value != null ? value : defaultValue;
    }

    public void putString(String key, String value) {
        open().write(key, value);
    }

    private synchronized T open() {
        if (!opened) {
            backend.open(version);
            opened = true;
        }
        return backend;
    }
}
