/*
 * String prefix and region comparisons with an optional case-insensitive mode, built on
 * String.regionMatches and String.startsWith.
 */
package app.text;

import app.util.NullChecksKt;

class StringRegionKt extends LongParsingKt {

   public static final boolean regionMatchesImpl(String str, int thisOffset, String other, int otherOffset, int length, boolean ignoreCase) {
      NullChecksKt.checkNotNullParameter(str, "<this>");
      NullChecksKt.checkNotNullParameter(other, "other");
      // With ignoreCase false the plain overload is used; the other also matches characters that
      // differ only in case.
      return !ignoreCase?str.regionMatches(thisOffset, other, otherOffset, length):str.regionMatches(ignoreCase, thisOffset, other, otherOffset, length);
   }

   public static final boolean startsWith(String str, String prefix, boolean ignoreCase) {
      NullChecksKt.checkNotNullParameter(str, "<this>");
      NullChecksKt.checkNotNullParameter(prefix, "prefix");
      return !ignoreCase?str.startsWith(prefix):regionMatchesImpl(str, 0, prefix, 0, prefix.length(), ignoreCase);
   }

   /**
    * Bit 2 of mask marks ignoreCase as omitted, so with mask 2 even a true argument becomes false.
    */
   public static boolean startsWith$default(String str, String prefix, boolean ignoreCase, int mask, Object marker) {
      if((mask & 2) != 0) {
         ignoreCase = false;
      }

      return startsWith(str, prefix, ignoreCase);
   }
}
