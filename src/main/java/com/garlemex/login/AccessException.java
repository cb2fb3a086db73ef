package com.garlemex.login;

/**
 * Thrown when a signed-in user lacks the rights for an action.
 */
public class AccessException extends Exception {

    public AccessException() {
        super();
    }

    /**
     * The message may be empty; UploadController passes an empty one.
     */
    public AccessException(String message) {
        super(message);
    }
}
