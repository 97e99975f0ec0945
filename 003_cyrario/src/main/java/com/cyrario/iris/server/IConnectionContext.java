package com.cyrario.iris.server;

import java.net.InetAddress;

/** Context of a connection to a client. */

public interface IConnectionContext {
    
    /** Return the user name of the connection. */
    public String getUser();
    
    /** Return remote machine InetAddress. */
    public InetAddress getInetAddress();
    
    /** Close the connection. */
    public void disconnect();
}
