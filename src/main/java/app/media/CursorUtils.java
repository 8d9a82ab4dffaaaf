/*
 * Reads a cursor column as a string, and returns null instead of throwing when the cursor, the
 * column index or the stored value is missing.
 */
package app.media;

import android.database.Cursor;

public class CursorUtils {

    /** Returns null for a null cursor, a column out of range or a null value. */
    public static String getString(Cursor cursor, int column) {
        // The checks short-circuit in order, so getColumnCount never runs on a null cursor and
        // isNull never sees an index out of range.
        if (cursor == null || column < 0 || column >= cursor.getColumnCount() || cursor.isNull(column)) {
            return null;
        }
        return cursor.getString(column);
    }
}
