package com.cyrario.iris.server;

/**
 * Context of the client whose request is being executed. The server sets
 * factory_ through each application's own class loader.
 */
public class ClientContext {

    private static IClientProxyFactory factory_;

    /** Return context of the current connection. */
    public static IConnectionContext getConnectionContext() {
        return factory_.getConnectionContext();
    }

    /** Get a typed reference to the client interface of the current connection. */
    public static Object getClientProxy() {
        return factory_.getClientProxy();
    }
}
