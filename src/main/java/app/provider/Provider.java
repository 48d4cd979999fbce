/*
 * Joins Observable and javax.inject.Provider under a single get method returning V.
 */
package app.provider;


public interface Provider<V> extends Observable<V>, javax.inject.Provider<V> {

    public V get();

}
