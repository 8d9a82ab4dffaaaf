/*
 * Formats millisecond durations as minutes and zero-padded seconds; the date formatters and the
 * current year are fixed from the default locale and clock when the class loads.
 */
package app.media.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class TimeFormatter {

    private static DateFormat songDateFormatter = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
    private static DateFormat dateTakenFormatter = new SimpleDateFormat("MMM dd yyyy | KK:mm a", Locale.getDefault());
    private static String cur_Year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
    private static NumberFormat secondFormat = new DecimalFormat("00");


    /**
     * Minutes are not capped at 60 and seconds are truncated, e.g. 125999 gives "2:05" and 3725000
     * gives "62:05".
     */
    public static String formatDuration(int duration) {
        return duration / 60000 + ":" + secondFormat.format((duration % 60000) / 1000);
    }
}
