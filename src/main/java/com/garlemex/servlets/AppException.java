package com.garlemex.servlets;

/**
 * Checked exception whose message is shown to the user.
 */
public class AppException extends Exception {

    /**
     * The message is put on the page as error_message, so it must read as text for the user.
     */
    public AppException(String message) {
        super(message);
    }
}
