package com.garlemex.util;

/**
 * General null and emptiness helpers.
 */
public class Utils {

    /** Returns true for null, or for a string holding nothing but white space. */
    public static boolean isEmpty(String input) {
        // A string of only spaces or tabs counts as empty.
        return input == null || input.trim().length() == 0;
    }

    /** Returns true for a null or zero-length array. */
    public static boolean isEmpty(Object[] input) {
        return input == null || input.length == 0;
    }

    /** Returns "" in place of null. */
    public static String noNulls(String input) {
        // Chosen for String arguments, so the result stays a String.
        return input == null ? "" : input;
    }

    /** Returns "" in place of null, otherwise the object itself. */
    public static Object noNulls(Object input) {
        // A non-null object comes back as itself, not as text.
        return input == null ? "" : input;
    }
}
