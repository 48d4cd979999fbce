/*
 * Wraps one private SharedPreferences file that holds two string keys, the chosen colour and an
 * enabled flag. setThemeColor writes both keys together. Every getter reads one of those two keys,
 * most of them under alias names.
 */
package theme;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the theme colour chosen in the settings screen. The colour is kept as the list label
 * (for example "SkyBlue"); readers lower-case it to pick the colour array of the same name.
 * The enabled flag reads "true" once a colour has been chosen.
 */
public class ThemePreferences {

    private static final String PREF_NAME = "theme_settings";
    private static final String KEY_COLOR = "theme_color";
    private static final String KEY_ENABLED = "theme_enabled";
    // Not a label of the settings list, so the theme spinner still starts on its placeholder.
    private static final String DEFAULT_COLOR = "blue";

    /**
     * The editor is created once in the constructor and reused by every setThemeColor call.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;

    /**
     * Opens the preference file when the object is built. Separate instances share the same file,
     * so each one reads whatever was last committed.
     */
    public ThemePreferences(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        this.editor = prefs.edit();
    }

    public void setThemeColor(String color) {
        editor.putString(KEY_COLOR, color);
        // The flag is written together with the colour, so it becomes "true" on the first call. No
        // method here sets it back to "false".
        editor.putString(KEY_ENABLED, "true");
        // commit writes synchronously, so a ThemePreferences created right after this call already
        // reads the new colour.
        editor.commit();
    }

    // Colour name

    public String getThemeColor() {
        // Until a colour is saved this returns "blue", and the enabled flag still reads "false".
        return prefs.getString(KEY_COLOR, DEFAULT_COLOR);
    }

    public String getThemeName() {
        return getThemeColor();
    }

    public String getThemeColorName() {
        return getThemeColor();
    }

    public String getColorName() {
        return getThemeColor();
    }

    public String getTabColor() {
        return getThemeColor();
    }

    public String getCardColorName() {
        return getThemeColor();
    }

    public String getSelectedTheme() {
        return getThemeColor();
    }

    public String getSubTheme() {
        return getThemeColor();
    }

    public String getTheme() {
        return getThemeColor();
    }

    // Enabled flag: "true" or "false"

    public String getThemeEnabled() {
        // The flag is a string, not a boolean, so compare it with "true". It returns "false" until
        // a colour has been saved.
        return prefs.getString(KEY_ENABLED, "false");
    }

    public String isThemeEnabled() {
        return getThemeEnabled();
    }

    public String getThemeStatus() {
        return getThemeEnabled();
    }

    public String getTabEnabled() {
        return getThemeEnabled();
    }

    public String getThemeActive() {
        return getThemeEnabled();
    }

    public String getThemeFlag() {
        return getThemeEnabled();
    }

    public String getThemeSwitch() {
        return getThemeEnabled();
    }

    public String getApplyTheme() {
        return getThemeEnabled();
    }

    /**
     * Returns the enabled flag string, like the aliases around it, not a colour name.
     */
    public String getBarColor() {
        return getThemeEnabled();
    }

    public String isCardThemeEnabled() {
        return getThemeEnabled();
    }

    public String getStatus() {
        return getThemeEnabled();
    }

    public String getCustomThemeEnabled() {
        return getThemeEnabled();
    }

    public String getCustomThemeFlag() {
        return getThemeEnabled();
    }

    public String getUseThemeColor() {
        return getThemeEnabled();
    }

    public String getColorEnabled() {
        return getThemeEnabled();
    }

    public String getEnabledFlag() {
        return getThemeEnabled();
    }

    public String getColorChangeEnabled() {
        return getThemeEnabled();
    }

}
