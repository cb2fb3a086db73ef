/*
 * Checked exception that carries only a message, with no cause.
 */
package com.garlemex.servlets;

public class SecureException extends Exception {

	public SecureException(String message) {
		super(message);
	}

}
