package com.cyrario.iris.client;

/**
 * Indicates that the server does not provide the objects that was tried to be 
 * acquired.
 */
public class RemoteObjectNotFoundException extends Exception {

    /**
     * Without a message, getMessage() returns null; the other constructor supplies a description.
     */
    public RemoteObjectNotFoundException() {
        super();
    }

    public RemoteObjectNotFoundException(String message) {
        super(message);
    }
}
