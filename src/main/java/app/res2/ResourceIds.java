/*
 * Holds three fixed integer resource ids as compile-time constants, which are inlined into their
 * callers.
 */
package app.res2;

/**
 * Resource ids.
 */
public final class ResourceIds {

    public static final int ICON_RES_ID =
        2130968627;

    public static final int LAYOUT_RES_ID =
        2130969172;

    public static final int STYLE_RES_ID =
        2130969442;

}
