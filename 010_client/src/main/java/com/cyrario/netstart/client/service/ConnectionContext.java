/*
 * Process-wide singleton that forwards server-context requests to the remote class loader
 * JNSApplet places in remoteLoader_ by reflection. Until then, getServerContext returns null and
 * releaseServerContext does nothing.
 */
package com.cyrario.netstart.client.service;

import com.cyrario.iris.client.ServerContext;
import com.cyrario.netstart.client.RemoteClassLoader;

import java.io.IOException;

public class ConnectionContext {
    private static final ConnectionContext instance_ =
        new ConnectionContext();

    // set by reflection once the remote class loader is connected
    private RemoteClassLoader remoteLoader_;

    private ConnectionContext() {
    }
    
    public static ConnectionContext getConnectionContext() {
        return instance_;
    }
    
    public ServerContext getServerContext() throws IOException {
        ServerContext svcContext = null;
        
        if (remoteLoader_ != null) {
          svcContext = remoteLoader_.getServerContext();
        }
        
        return svcContext;
    }
    
    public void releaseServerContext() {
        if (remoteLoader_ != null) {
            remoteLoader_.releaseServerContext();
        }
    }
}
