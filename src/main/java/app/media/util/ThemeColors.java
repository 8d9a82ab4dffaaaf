/*
 * Keeps primary and accent colors in a shared instance that is created lazily and not
 * synchronized. Each new instance starts from AppSettings' default colors. The setters store and
 * return the given value, and the public dirty flag is only declared here.
 */
package app.media.util;

public class ThemeColors {
  private static ThemeColors instance;
  private int primaryColor;
  private int accentColor;
  public boolean dirty = false;

  public static ThemeColors getInstance() {
    if (instance == null) {
      instance = new ThemeColors();
    }
    return instance;
  }

  public ThemeColors() {
    primaryColor = AppSettings.defaultThemeColor;
    accentColor = AppSettings.defaultAccentColor;
  }

  public int getAccentColor() {
    return accentColor;
  }

  public int getPrimaryColor() {
    return primaryColor;
  }

  public int setAccentColor(int color) {
    this.accentColor = color;
    return color;
  }

  public int setPrimaryColor(int color) {
    this.primaryColor = color;
    return color;
  }
}
