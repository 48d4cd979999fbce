/*
 * Radix checking and digit lookup are thin wrappers over java.lang.Character, so the accepted
 * radix range and the digit letters are exactly the JDK's.
 */
package app.text;

// Digit helpers used by LongParsingKt: radix check and the value of one digit character.
final class DigitsKt {

    private DigitsKt() {
    }

    // Returns the radix when it is within Character.MIN_RADIX..Character.MAX_RADIX, else throws.
    static int checkRadix(int radix) {
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range "
                    + Character.MIN_RADIX + ".." + Character.MAX_RADIX);
        }
        return radix;
    }

    // The digit's value in the radix, or -1 when the character is no digit of it.
    static int digitOf(char ch, int radix) {
        // Letters count in either case, so 'f' and 'F' both give 15 in radix 16, while '9' in
        // radix 8 gives -1.
        return Character.digit(ch, radix);
    }
}
