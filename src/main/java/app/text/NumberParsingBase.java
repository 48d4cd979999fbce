package app.text;

// Base of the number-parsing part of the string helpers (LongParsingKt extends it); the copies
// call nothing through it.
class NumberParsingBase {
}
