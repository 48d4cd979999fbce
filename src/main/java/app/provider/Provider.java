package app.provider;

import o7.a_2;

public interface Provider<V> extends Observable<V>, a_2<V> {

    public V get();

}
