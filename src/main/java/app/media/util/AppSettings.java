/*
 * Wraps the default SharedPreferences in a lazily created singleton that reads typed values with
 * built-in fallbacks and writes strings and ints with commit. The private constructor also loads
 * the default theme and accent colors from resources into static fields, so those statics hold the
 * Color constants only until the first getInstance call. The color and base-theme getters also
 * push the resolved value into the ThemeColors singleton. Every accessor checks for null
 * preferences, which is the state the protected no-argument constructor leaves.
 */
package app.media.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import us.syvitro.musictagger.R;

public class AppSettings extends PlaceholderStub {
    protected SharedPreferences preferences;
    private static AppSettings instance;
    public static int defaultThemeColor = Color.BLUE;
    public static int defaultAccentColor = Color.CYAN;

    static {
        SettingsDefaults defaults = SettingsDefaults.DEFAULT;
    }

    private AppSettings(Context context)
    {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        defaultThemeColor = ContextCompat.getColor(context, R.color.default_theme_color);
        defaultAccentColor = ContextCompat.getColor(context, R.color.default_accent_color);
    }

    protected AppSettings() {
    }

    /**
     * The context passed on the first call fixes the preferences; contexts passed on later calls
     * are ignored.
     */
    public static AppSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AppSettings(context);
        }
        return instance;
    }

    public boolean getBoolean(String name, Boolean defaultValue) {
        if (preferences == null) {
            return defaultValue;
        }
        return preferences.getBoolean(name, defaultValue);
    }


    public void putString(String key, String value) {
        if (preferences == null) {
            return;
        }
        preferences.edit().putString(key, value).commit();
    }
    public void putInt(String key, int value){
        if (preferences == null) {
            return;
        }
        preferences.edit().putInt(key, value).commit();
    }
    public int getAccentColor() {
        ThemeColors themeColors = ThemeColors.getInstance();
        int fallback = defaultAccentColor;
        if (preferences != null) {
            fallback = preferences.getInt("accent_color", fallback);
        }
        themeColors.setAccentColor(fallback);
        return fallback;
    }
    /**
     * Defaults to 5 when the key is unset or there are no preferences.
     */
    public int getAccentColorPosition()
    {
        if (preferences != null) {
            return preferences.getInt("accent_color_position",5);
        }
        return 5;
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    // true: falls back to the default drawable resource instead of the default theme color
    public int getThemeColor(boolean defaultDrawableColor) {
        if (defaultDrawableColor) {
            ThemeColors themeColors = ThemeColors.getInstance();
            // In this branch the fallback is a drawable resource id rather than a color value, and
            // it is returned when nothing is stored.
            int fallback = R.drawable.insta;
            if (preferences != null) {
                fallback = preferences.getInt("theme_color_new", fallback);
            }
            themeColors.setPrimaryColor(fallback);
            return fallback;
        }
        ThemeColors themeColors = ThemeColors.getInstance();
        int fallback = defaultThemeColor;
        if (preferences != null) {
            fallback = preferences.getInt("theme_color_new", fallback);
        }
        themeColors.setPrimaryColor(fallback);
        return fallback;
    }
    /**
     * Defaults to 2 when the key is unset or there are no preferences.
     */
    public int getThemeColorPosition()
    {
        if (preferences != null) {
            return preferences.getInt("theme_color_position", 2);
        }
        return 2;
    }
    /**
     * Parses the stored "base_theme" string, or defaultTheme when there are no preferences. If that
     * does not parse, defaultTheme is parsed instead, and if defaultTheme fails too the result is 1.
     * Example: stored "abc" with defaultTheme "2" returns 2.
     */
    public int getBaseTheme(String defaultTheme) {
        int theme;
        try {
            String stored = preferences == null ? defaultTheme : preferences.getString("base_theme", defaultTheme);
            theme = Integer.parseInt(stored);
            Log.e("theme", "" + theme);
        } catch (NumberFormatException e) {
            theme = 1;
            try {
                theme = Integer.parseInt(defaultTheme);
                Log.e("dur", "" + theme);
            } catch (NumberFormatException ignored) {
            }
            // ThemeColors.dirty is set to true exactly when the resolved theme is 1, on both the
            // failure path and the normal path.
            ThemeColors.getInstance().dirty = theme == 1;
            return theme;
        }
        ThemeColors.getInstance().dirty = theme == 1;
        return theme;
    }

    /**
     * False when the key is absent or there are no preferences.
     */
    public boolean isProVersion() {
        return getBoolean("proversion", false);
    }

    /** The pro version shows no ads. */
    public boolean isAdFree() {
        return isProVersion();
    }
}
