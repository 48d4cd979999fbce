package api;

// Only ever constructed by the report adapters; no member of it is used.
public class ItemState {
}
