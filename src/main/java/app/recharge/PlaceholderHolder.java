/*
 * Declares an empty final class with no members or behaviour.
 */
package app.recharge;

public final class PlaceholderHolder {

}
