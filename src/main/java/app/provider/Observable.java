package app.provider;

// The other supertype of Provider; Provider is unreferenced and nothing calls a member of this.
public interface Observable<V> {
}
