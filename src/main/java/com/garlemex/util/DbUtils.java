package com.garlemex.util;

/**
 * Database helpers.
 */
public class DbUtils {

    /** Escapes a value for use inside a single-quoted SQL string literal. */
    public static String escape(String input) {
        // Doubles every quote: it's becomes it''s; a null input gives null.
        return StringUtils.replace(input, "'", "''");
    }
}
