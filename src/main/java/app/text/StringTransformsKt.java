/*
 * Character search, substring replacement and trimming over CharSequence and String, each checking
 * its arguments through NullChecksKt. The public entry points decode the default mask and then
 * funnel into a private replace. That replace scans with indexOfString and copies the gaps between
 * matches into a StringBuilder. Case-insensitive char matching compares by upper case and then by
 * lower case. The case-insensitive substring search hands each candidate position to
 * StringRegionKt.regionMatchesImpl.
 */
package app.text;

import app.util.NullChecksKt;

/**
 * Search, replace and trim helpers behind StringsKt. The int mask and Object marker arguments
 * follow the default-argument convention of the copies: a set bit means "use the default" for that
 * parameter (bit 2 the start index, bit 4 ignoreCase; both default to 0 / false).
 */
final class StringTransformsKt {

    private StringTransformsKt() {
    }

    /**
     * Example: mask 6 resets startIndex to 0 and ignoreCase to false whatever was passed, so a
     * String argument takes the String.indexOf path.
     */
    static int indexOf(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) {
            startIndex = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        NullChecksKt.checkNotNullParameter(text, "<this>");
        // Only a case-sensitive search on a String can use String.indexOf; other CharSequence
        // types, or ignoreCase, go through the loop below.
        if (!ignoreCase && text instanceof String) {
            return ((String) text).indexOf(ch, startIndex);
        }
        // A negative startIndex is clamped to 0, and a start at or past the end returns -1 without
        // reading any character.
        for (int i = Math.max(startIndex, 0); i < text.length(); i++) {
            if (charEquals(text.charAt(i), ch, ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    // Case-sensitive replace of every occurrence.
    static String replace(String str, String oldValue, String newValue, int mask, Object marker) {
        return replace(str, oldValue, newValue, false);
    }

    static String replace(String str, char oldValue, String newValue, int mask, Object marker) {
        return replace(str, String.valueOf(oldValue), newValue, false);
    }

    // Replace ignoring case, unless bit 4 of mask asks for the default (case-sensitive).
    static String replaceIgnoreCase(String str, char from, String to, int mask, Object marker) {
        return replace(str, String.valueOf(from), to, (mask & 4) == 0);
    }

    static String replaceIgnoreCase(String str, String from, String to, int mask, Object marker) {
        return replace(str, from, to, (mask & 4) == 0);
    }

    // Removes leading and trailing whitespace (Character.isWhitespace or isSpaceChar).
    static CharSequence trim(CharSequence value) {
        NullChecksKt.checkNotNullParameter(value, "<this>");
        int start = 0;
        int end = value.length();
        while (start < end && isWhitespace(value.charAt(start))) {
            start++;
        }
        // The second scan stops at start, so an all-whitespace value yields an empty sequence; for
        // "  ab " the scans end with start 2 and end 4, returning "ab".
        while (end > start && isWhitespace(value.charAt(end - 1))) {
            end--;
        }
        return value.subSequence(start, end);
    }

    // An empty oldValue inserts newValue before every character and at the end.
    private static String replace(String str, String oldValue, String newValue, boolean ignoreCase) {
        NullChecksKt.checkNotNullParameter(str, "<this>");
        NullChecksKt.checkNotNullParameter(oldValue, "oldValue");
        NullChecksKt.checkNotNullParameter(newValue, "newValue");
        int occurrence = indexOfString(str, oldValue, 0, ignoreCase);
        if (occurrence < 0) {
            return str;
        }
        int oldLength = oldValue.length();
        // An empty oldValue matches with length 0, so each later search must begin at least one
        // character further or it would find the same index forever.
        int searchStep = Math.max(oldLength, 1);
        // The capacity fits a single replacement; the builder grows by itself when more matches
        // follow.
        StringBuilder builder = new StringBuilder(str.length() - oldLength + newValue.length());
        int i = 0;
        do {
            // Worked example: replace("a-b-c", "-", "+") finds 1, copies "a+" and sets i to 2,
            // finds 3, copies "b+" and sets i to 4, then gets -1; appending the tail "c" gives
            // "a+b+c".
            builder.append(str, i, occurrence).append(newValue);
            i = occurrence + oldLength;
            // An empty oldValue also matches at str.length(); breaking here stops after that final
            // insert, so "ab" with "x" gives "xaxbx".
            if (occurrence >= str.length()) {
                break;
            }
            occurrence = indexOfString(str, oldValue, occurrence + searchStep, ignoreCase);
        } while (occurrence > 0);
        return builder.append(str, i, str.length()).toString();
    }

    private static int indexOfString(String str, String other, int startIndex, boolean ignoreCase) {
        if (!ignoreCase) {
            return str.indexOf(other, startIndex);
        }
        // The last start tried is str.length() - other.length(), the last position where other
        // still fits.
        for (int i = Math.max(startIndex, 0); i <= str.length() - other.length(); i++) {
            if (StringRegionKt.regionMatchesImpl(str, i, other, 0, other.length(), true)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean charEquals(char a, char b, boolean ignoreCase) {
        if (a == b) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        char upperA = Character.toUpperCase(a);
        char upperB = Character.toUpperCase(b);
        // The lower-case comparison of the upper-cased chars catches letters whose upper-case
        // forms differ but whose lower-case forms agree.
        return upperA == upperB || Character.toLowerCase(upperA) == Character.toLowerCase(upperB);
    }

    private static boolean isWhitespace(char ch) {
        // Both tests are needed: isWhitespace rejects no-break spaces, which isSpaceChar accepts.
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }
}
