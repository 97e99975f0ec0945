package com.cyrario.iris.server;

import com.cyrario.iris.interfaces.IChecksumInterfaces;

/** Provides client proxies for a remote client. */

public interface IClientProxyFactory {
    
    /** Return context of the current connection. */
    public IConnectionContext getConnectionContext();
    
    /** Get a typed reference to a client interface. */
    public Object getClientProxy();
    
    /** Describes the interfaces used to communicate with a remote client. */
    public IChecksumInterfaces getInterfaces();
}
