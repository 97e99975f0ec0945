package com.cyrario.iris.admin.interfaces;

/**
 * An abstract proxy for browsing server connected clients.
 */
public interface IClientConnection {
    /** The username of the user. */
    String getUser();

    /** 
     * The address of client connection (usually IP address or devID). 
     * Contains port number as well. e.g. '172.16.0.55:2800'
     */
    String getAddress();

    /** Current connection ID. */
    long getID();
}
