package com.garlemex.util;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    /** Joins the items with ", "; a null array gives "". */
    public static String commaDelimit(Object[] items) {
        if (items == null) return "";
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) output.append(", ");
            // A null element is appended as the text null: {a, null} gives "a, null".
            output.append(items[i]);
        }
        return output.toString();
    }
}
