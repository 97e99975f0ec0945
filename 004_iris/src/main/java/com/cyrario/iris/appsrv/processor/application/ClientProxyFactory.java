package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.writers.ResponsesManager;
import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.server.IClientProxyFactory;
import com.cyrario.iris.server.IConnectionContext;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.ChecksumInterfaces;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

/**
 * Factory for client proxies. This class also implements
 * <code>IClientProxyFactory</code>.
 */
public class ClientProxyFactory implements IClientProxyFactory {
    
    private ClientRequestStreamer clientRequestStreamer_;
    private ResponsesManager responsesManager_;
    private Class[] interfaces_;
    private IChecksumInterfaces checksums_;
    private int applicationIdx_;
    private ClassLoader appClassLoader_;
    private Hashtable threadToChannel_;

    /**
     * Constructor. 
     */
    public ClientProxyFactory(int applicationIdx,
                              String[] interfaceNames, 
                              ClassLoader appClassLoader,
                              MarshallingStreamerFactory marFactory,
                              UnmarshallingStreamerFactory unFactory) 
        throws ClassNotFoundException {
        
        responsesManager_ = ResponsesManager.instance();
        threadToChannel_ = new Hashtable();
        interfaces_ = new Class[interfaceNames.length];
        for (int i = 0; i < interfaceNames.length; i++) {
            interfaces_[i] = 
                Class.forName(interfaceNames[i], true, appClassLoader);
        }
        checksums_ = new ChecksumInterfaces(interfaceNames, appClassLoader);
        appClassLoader_ = appClassLoader;
        clientRequestStreamer_ = 
            new ClientRequestStreamer(
                    interfaces_,
                    marFactory,
                    unFactory);
        applicationIdx_ = applicationIdx;
    }
    
    /**
     * Get a client proxy for the current thread.
     */
    public Object getClientProxy() {
        return Proxy.newProxyInstance(
                appClassLoader_, 
                interfaces_, 
                new ClientProxy((ChannelStatus)threadToChannel_.get(
                                            Thread.currentThread())));
    }
    
    /**
     * Get connection context for the current thread.
     */
    public IConnectionContext getConnectionContext() {
        return ((ChannelStatus)threadToChannel_.get(
                                    Thread.currentThread())).context;
    }
    
    /**
     * Get static information about client interfaces.
     */
    public IChecksumInterfaces getInterfaces() {
        return checksums_;
    }
    
    /**
     * Set the <code>ChannelStatus</code> being used by the current thread.
     * @param status The new <code>ChannelStatus</code>.
     */
    public void setThreadChannel(ChannelStatus status) {
        threadToChannel_.put(Thread.currentThread(), status);
    }
    
    /**
     * Remove the <code>ChannelStatus</code> used by the current thread.
     */
    public void removeThreadChannel() {
        threadToChannel_.remove(Thread.currentThread());
    }
   
    /**
     * Invocation Handler that generates client callbacks.
     */
    private class ClientProxy implements InvocationHandler {
        
        private ChannelStatus status_;
        
        /**
         * Constructor.
         * @param status The Channel status associated with the client.
         */
        public ClientProxy(ChannelStatus status) {
            status_ = status;
        }
        
        /**
         * Invoke method to generate a callback to the client.
         */
        public Object invoke(Object proxy, 
                             Method method, 
                             Object[] args) 
            throws Throwable {
            
            /*
             * Methods declared by Object are handled by this handler itself.
             */
            Class cls = method.getDeclaringClass();
            if (cls.equals(Object.class)) {
                return method.invoke(this, args);
            }
            
            /*
             * Reserve room for the size, then write the application index
             * and the call.
             */
            DataBuffer buf = new DataBuffer();
            buf.position(4);
            buf.writeInt(applicationIdx_);
            clientRequestStreamer_.streamCall(buf, method, args);
            
            /*
             * Write buffer size, negated.
             */
            int size = 0 - (buf.position() - 4);
            buf.writeInt(0, size);
            
            /*
             * Finally write the data to the client.
             */
            responsesManager_.putResponse(status_, buf.toByteArray());
            
            /*
             * Client callbacks return no value.
             */
            return null;
        }
        
        /**
         * Return the hash code for a client proxy.
         */
        public int hashCode() {
            return status_.hashCode();
        }
        
        /**
         * Check if an object is equal to a client proxy.
         * Two client proxies are equal if they share the same
         * <code>ChannelStatus</code>.
         */
        public boolean equals(Object obj) {
            if (!(obj instanceof Proxy)) return false;
            InvocationHandler handler = Proxy.getInvocationHandler(obj);
            if (!(handler instanceof ClientProxy)) return false;
            return (((ClientProxy)handler).status_ == status_); 
        }
        
        /**
         * Return a string representation of the client proxy.
         */
        public String toString() {
            return status_.toString();
        }
    }
    
}
