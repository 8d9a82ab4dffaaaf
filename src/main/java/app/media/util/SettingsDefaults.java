/*
 * Declares a package-private enum whose only constant, DEFAULT, has no fields or behaviour.
 */
package app.media.util;

/** The settings' defaults live in the getters; loading this class does nothing. */
enum SettingsDefaults {
    DEFAULT
}
