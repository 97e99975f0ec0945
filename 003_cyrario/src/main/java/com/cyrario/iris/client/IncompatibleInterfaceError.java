package com.cyrario.iris.client;

/**
 * Reported when an interface objects are passed to or returned from commands 
 * doesn't matching any that are known by the application. 
 */
public class IncompatibleInterfaceError extends Error {
    /**
     * Extends Error, so handlers that catch Exception will not intercept it.
     */
    public IncompatibleInterfaceError(String message) {
        super(message);
    }
}
