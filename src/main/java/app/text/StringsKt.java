/*
 * Public static entry points; every method passes its arguments unchanged to StringRegionKt,
 * StringTransformsKt or LongParsingKt and returns that result.
 */
package app.text;

public final class StringsKt extends StringsBase {

   /**
    * Go by position, not name: prefix is the string tested, filter the prefix sought, includeFirst
    * the ignore-case flag and the int ignoreCase the defaults mask, where bit 2 forces
    * case-sensitive matching.
    */
   public static boolean startsWith(String prefix, String filter, boolean includeFirst, int ignoreCase, Object marker) {
        return StringRegionKt.startsWith$default(prefix, filter, includeFirst, ignoreCase, marker);
    }

    public static int indexOf(CharSequence text, char keyword, int ignoreCase, boolean bol, int str, Object marker) {
        return StringTransformsKt.indexOf(text, keyword, ignoreCase, bol, str, marker);
    }

    public static String replace(String str, String oldValue, String newValue,  int ignoreCase,  Object marker) {
        return StringTransformsKt.replace(str, oldValue, newValue, ignoreCase, marker);
    }

    public static String replace(String str, char oldValue, String newValue, int ignoreCase, Object marker) {
        return StringTransformsKt.replace(str, oldValue, newValue, ignoreCase, marker);
    }

    public static String replaceIgnoreCase(String str, char from, String to,  int mask, Object marker)
    {
        return StringTransformsKt.replaceIgnoreCase(str,from,to,mask,marker);
    }

    public static String replaceIgnoreCase(String str, String from, String to, int mask, Object marker)
    {
        return StringTransformsKt.replaceIgnoreCase(str,from,to,mask,marker);
    }

    public static CharSequence trim(CharSequence value)
    {
        return StringTransformsKt.trim(value);
    }

    /**
     * Decimal only; gives null rather than throwing for empty text, a bad digit or a value outside
     * the long range.
     */
    public static Long parseLong(String str)
    {
        return LongParsingKt.parseLong(str);
    }

}
