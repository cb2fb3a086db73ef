package com.garlemex.util;

/**
 * String helpers that pass null through instead of failing.
 */
public class StringUtils {

    /** Replaces every occurrence of find in input; a null input gives null. */
    public static String replace(String input, String find, String replacement) {
        // An empty find would match everywhere, so the input is returned unchanged; a null
        // replacement deletes each match.
        if (input == null || find == null || find.length() == 0) return input;
        return input.replace(find, Utils.noNulls(replacement));
    }

    /** Trims white space from both ends; a null input gives null. */
    public static String trim(String input) {
        return input == null ? null : input.trim();
    }

    /** Removes HTML tags, leaving the text between them. */
    public static String stripHtml(String input) {
        // Unlike the other helpers, null gives "". An unclosed < is kept: a<b stays a<b.
        if (input == null) return "";
        return input.replaceAll("<[^>]*>", "");
    }

    /** Pads input on the left with padChar up to the given length. */
    public static String pad(String input, int length, char padChar) {
        StringBuffer output = new StringBuffer(Utils.noNulls(input));
        // Input at or over length is returned as is, never cut.
        while (output.length() < length) {
            output.insert(0, padChar);
        }
        return output.toString();
    }
}
