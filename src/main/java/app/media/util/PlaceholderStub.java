/*
 * Declares an empty public class with no members.
 */
package app.media.util;

public class PlaceholderStub {
}
