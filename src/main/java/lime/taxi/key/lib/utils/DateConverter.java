/*
 * Rounds dates down to the whole minute before they are sent to the server.
 */
package lime.taxi.key.lib.utils;

import java.util.Date;

/** Dates as the server takes them. */
public class DateConverter {

    /**
     * The pre-order time to the whole minute the server plans by (so two requests for the same
     * minute are equal); null (as soon as possible) stays null.
     */
    public static Date toServerTime(Date date) {
        if (date == null) {
            return null;
        }
        // Drops the seconds and milliseconds of the epoch time, so 125000 ms becomes 120000 ms.
        // For a date before 1970 the remainder is negative, so it moves toward the epoch instead.
        return new Date(date.getTime() - date.getTime() % 60000);
    }
}
