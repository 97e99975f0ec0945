package com.cyrario.iris.admin.interfaces;

import java.io.IOException;

/**
 * Creates a new immutable instance of IClientConnectionsBrowser interface 
 * per every request on the server. Access to the browser defined by granted 
 * command.
 */
public interface IClientConnectionsBrowserFactory {
    /**
     * The application name selects whose connections are browsed; the returned browser pages
     * through them by count.
     */
    IClientConnectionsBrowser getClientConnectionsBrowser(String applicationName) 
                                                          throws IOException;
}
