/*
 * Declares an empty final class with no members or constants.
 */
package app.recharge;

public final class UiConstants {
}
