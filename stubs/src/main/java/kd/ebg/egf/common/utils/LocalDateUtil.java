/*
 * Stand-in for the host's date helper.
 */
package kd.ebg.egf.common.utils;

import java.time.LocalDate;

public class LocalDateUtil {

    public static String formatDate(LocalDate date) {
        return date.toString();
    }
}
