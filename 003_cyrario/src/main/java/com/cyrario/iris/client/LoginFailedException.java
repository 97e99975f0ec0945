/*
 * Checked exception signalling a failed login, optionally with a message.
 */
package com.cyrario.iris.client;

public class LoginFailedException extends Exception {
    public LoginFailedException() {
        super();
    }

    public LoginFailedException(String message) {
        super(message);
    }
}
