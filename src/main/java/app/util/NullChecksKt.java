/*
 * Argument checks fail fast with the parameter's name in the NullPointerException message, and int
 * comparison delegates to Integer.compare.
 */
package app.util;

// Argument checks and comparison used by the string helpers in app.text.
public final class NullChecksKt {

    private NullChecksKt() {
    }

    // Throws NullPointerException naming the parameter when value is null.
    public static void checkNotNullParameter(Object value, String paramName) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + paramName);
        }
    }

    // Negative, zero or positive as thisVal is less than, equal to or greater than anotherVal.
    public static int compare(int thisVal, int anotherVal) {
        // Integer.compare never overflows: compare(Integer.MIN_VALUE, 1) is negative, whereas
        // MIN_VALUE - 1 would wrap around to a positive value.
        return Integer.compare(thisVal, anotherVal);
    }
}
