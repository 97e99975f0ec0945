package com.cyrario.iris.server;

/** An instance of this interface is informed when a client
 *  opens or closes a session.
 */

public interface ISessionListener {
    
    /** Initialize this session listener object.
     */
    public void init() throws InitSessionListenerException;
    
    /** A new client connection has been opened.
     */
    public void sessionOpened(IConnectionContext connection);
    
    /** The client connection has been closed. 
     */
    public void sessionClosed(IConnectionContext connection);
}
