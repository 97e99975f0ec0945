package com.cyrario.iris.client;

/**
 * A single callback covers both an explicit close and a connection error; the cause is not passed.
 */
public interface IConnectionListener {
    /**
     * This method is called to notify connection listeners that the underlying 
     * connection has been closed either by invocation of its close()
     * method or due to a connection error.
     */
    void disconnected();
}
