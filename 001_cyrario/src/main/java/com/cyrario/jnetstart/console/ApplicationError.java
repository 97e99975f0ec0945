/*
 * Unchecked exception for application failures; each of its four constructors hands message and
 * cause straight to RuntimeException, so callers need no throws clause.
 */
package com.cyrario.jnetstart.console;

public class ApplicationError extends RuntimeException {

    public ApplicationError() {
        super();
    }

    public ApplicationError(String message) {
        super(message);
    }

    public ApplicationError(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationError(Throwable cause) {
        super(cause);
    }
}
