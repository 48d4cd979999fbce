/*
 * Holds one resource id, assigned once in a static initializer.
 */
package app.database;

public final class ResIds {

    public static final int nameResId;

    static {
        nameResId = 2131886511;
    }
}
