package app.db;

// Only ever constructed by some screens; no member of it is used.
public class DataHelper {
}
