/*
 * Holds fixed status-line texts as interface constants, giving panels one shared wording for
 * communication, unexpected, server, application lookup and password verification failures.
 */
package com.cyrario.jnetstart.console;

/**
 * Message texts for the status line
 */
public interface Messages {

    public static final String COMMUNICATION_ERROR 
        = "Communication error";

    public static final String UNEXPECTED_ERROR 
        = "Unexpected error";

    public static final String SERVER_ERROR 
        = "Internal server error";

    public static final String APPLICATION_NOT_FOUND 
        = "Application not found";

    public static final String VERIFY_PASSWORD_ERROR
        = "The verification password is different from password";
}
