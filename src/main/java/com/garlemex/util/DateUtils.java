package com.garlemex.util;

import java.util.Date;

/**
 * Date comparisons.
 */
public class DateUtils {

    /** Returns true when both dates are set and the first is later than the second. */
    public static boolean isGreater(Date first, Date second) {
        // Equal dates, or either one null, give false.
        return first != null && second != null && first.after(second);
    }
}
