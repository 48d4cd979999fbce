/*
 * Declares a final class with no members in app.recharge.
 */
package app.recharge;

public final class HomeTabConstants {
}
