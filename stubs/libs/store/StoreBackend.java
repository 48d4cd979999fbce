// Stand-in for the key-value store library that app.database builds on (packages store and sqlstore; not served by
// Maven): what a VersionedStore needs from the backend that keeps its values.
package store;

public interface StoreBackend {

    /**
     * Opens the backend at the store's version; called once, before the first read or write.
     */
    void open(int version);

    /**
     * @return the value stored under key, or null when there is none
     */
    String read(String key);

    /**
     * Stores value under key, replacing an older value; a null value removes the key.
     */
    void write(String key, String value);
}
