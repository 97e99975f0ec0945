package com.cyrario.iris.admin.interfaces;

import java.io.IOException;

/**
 * Creates a new immutable instance of IUsersBrowser interface per every 
 * request on the server. Access to the browser defined by the command 
 * corresponding to this method.
 */
public interface IUsersBrowserFactory {
    /**
     * The application name selects whose users the returned browser pages through.
     */
    IUsersBrowser getUsersBrowser(String applicationName) throws IOException;
}
