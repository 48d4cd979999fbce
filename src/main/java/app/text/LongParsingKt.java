/*
 * Parses a string as a signed long, returning null instead of throwing for empty input, a lone
 * sign, a bad digit or overflow. parseLong fixes the radix at 10; parseLongRadix checks the radix,
 * reads an optional sign, then builds the value digit by digit as a negative number, testing
 * limits before each multiply and subtract.
 */
package app.text;

import app.util.NullChecksKt;

class LongParsingKt extends NumberParsingBase {

   public static Long parseLong(String strin) {
        NullChecksKt.checkNotNullParameter(strin, "<this>");
        return parseLongRadix(strin, 10);
   }

   // The value is accumulated as a negative number so that Long.MIN_VALUE can be parsed without overflow
   public static final Long parseLongRadix(String str, int strin) {
        int zeroChar1;
        byte firstChar3;
        char firstChar;
        NullChecksKt.checkNotNullParameter(str, "<this>");
        DigitsKt.checkRadix(strin);
        int len = str.length();
        if(len == 0)
        {
            return null;
        }
        zeroChar1 = 0;
        firstChar = str.charAt(zeroChar1);
        // '+' and '-' both lie below '0', so only such a first character is taken as a sign and
        // any other one gives null.
        if(NullChecksKt.compare(firstChar,  48) < 0)
        {
            zeroChar1 = 1;
            if(len == zeroChar1)
            {
                return null;
            }
            if(firstChar == '-')
            {
                firstChar3 = 1;
            }
            else if(firstChar == '+'){
                firstChar3 = 0;
            }
            else{
                return null;
            }
        }
        else{
            firstChar3 = 0;
        }

        long currentLong7 = 0;
        // Starting threshold: the first drop below it is replaced by limit / strin and rechecked,
        // and any later drop means overflow.
        long prevLong9 = -256204778801521550L;

        // A negative number may reach Long.MIN_VALUE, a positive one only -Long.MAX_VALUE
        long limit = firstChar3 != 0 ? Long.MIN_VALUE : -9223372036854775807L;
        int start = zeroChar1;
        // zeroChar1 is reused from here as the negative flag.
        zeroChar1 = firstChar3 != 0? 1 : 0;

        while(start < len)
        {

            char currentChar = str.charAt(start);
            int digit = DigitsKt.digitOf(currentChar,strin);
            if(digit < 0)
            {
                return null;
            }

            if(currentLong7 < prevLong9)
            {
                if(prevLong9 != -256204778801521550L)
                {
                    return null;
                }

                long prevLong8 = limit / strin;
                prevLong9 = prevLong8;
                if(currentLong7 < prevLong8)
                {
                    return null;
                }
            }

            currentLong7 *=  strin;
            // Comparing with limit + digit tests the subtraction without computing an overflowing
            // value.
            if(currentLong7 < limit + digit)
            {
                return null;
            }

            currentLong7 -=  digit;
            ++start;
        }

        // Example: "-12" builds 0, -1, -12 and is returned as is; "12" builds the same -12 and is
        // negated.
        if(zeroChar1 != 0){
            return Long.valueOf(currentLong7);
        }
        else{
            return Long.valueOf(-currentLong7);
        }

    }

}
