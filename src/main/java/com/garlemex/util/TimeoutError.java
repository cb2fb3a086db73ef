package com.garlemex.util;

/**
 * Thrown when a Timer runs out.
 */
public class TimeoutError extends Error {

    /**
     * An Error, so catch (Exception) blocks do not stop it.
     */
    public TimeoutError(String message) {
        super(message);
    }
}
