package com.garlemex.login;

/**
 * Thrown when an action needs a signed-in user and there is none.
 */
public class LoginException extends Exception {

    /**
     * Checked, so every action that needs a user must declare or handle it.
     */
    public LoginException(String message) {
        super(message);
    }
}
