package app.text;

// Base of the public StringsKt facade; StringsKt calls nothing through it.
class StringsBase {
}
