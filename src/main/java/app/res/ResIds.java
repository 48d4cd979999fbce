/*
 * Holds one resource identifier as a compile-time integer constant.
 */
package app.res;

public final class ResIds {
  public static final int activity_horizontal_margin = 2131165295;
}
