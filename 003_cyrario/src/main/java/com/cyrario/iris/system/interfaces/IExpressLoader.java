package com.cyrario.iris.system.interfaces;

import java.io.IOException;

/**
 * Server loader interface.
 */
public interface IExpressLoader {

    /**
     * Logs in and returns the login result with server information.
     */
    IExpressLoginResult expressLogin(String login, char[] password) throws IOException;

    /**
     * Requests loading of the objects of application app.
     */
    void loadApplicationObjects(int app);

}
