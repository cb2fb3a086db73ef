package com.garlemex.util;

import java.util.UUID;

/**
 * Generates unique, hard to guess identifiers, safe for use in file paths and URLs.
 */
public class UIDGenerator {

    public static String getUID() {
        // Removing the dashes leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
