package com.cyrario.iris.admin.interfaces;

import java.io.IOException;

/**
 * A browser for navigating through connections to the server.
 */
public interface IClientConnectionsBrowser {
    /** Gets first count connection proxy objects. */
    IClientConnection[] getFirst(int count) throws IOException;

    /** 
     * Gets previous count connection proxy objects relative to the end of the 
     * last returned set. 
     */
    IClientConnection[] getPrevious(int count) throws IOException;

    /** Gets next count connection proxy objects from the end of the last
     * returned set. 
     */
    IClientConnection[] getNext(int count) throws IOException;

    /** Gets last count connection proxy objects. */
    IClientConnection[] getLast(int count) throws IOException;

    /** Disconnects specified client. */
    boolean remove(int clientID) throws IOException;
}
