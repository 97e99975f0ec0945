package com.cyrario.iris.system.interfaces;

/**
 * Result of an express login.
 */
public interface IExpressLoginResult {

    /**
     * Returns server version.
     */
    String getServerVersion();
    /**
     *      Returns the login result code.
     */
    int getLoginCode();

    /**
     * Returns the names of applications installed on the server.
     */
    String[] getInstalledApplications();

}
