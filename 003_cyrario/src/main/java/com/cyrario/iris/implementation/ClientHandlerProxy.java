/*
 * Keeps one client-side handler per interface slot and dispatches server requests to it.
 * addHandler fills every slot whose interface the handler implements, while removeHandler and
 * removeAllHandlers clear slots. makeCall reads an interface index, a method index and then each
 * parameter from the buffer, and invokes the method reflectively on that slot's handler.
 */
package com.cyrario.iris.implementation;

import com.cyrario.iris.invocation.ImplementationProxy;
import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Represents a client end proxy to handle requests from server in clients.
 */
public class ClientHandlerProxy extends ImplementationProxy {

    private Object[] clientHandlers_;

    public ClientHandlerProxy(Class[] interfaces, MarshallingStreamerFactory mfactory,
            UnmarshallingStreamerFactory ufactory) {
        super(interfaces, mfactory, ufactory);
        // Slots align by index with interfaces_ and start empty, so calls are dropped until a
        // handler is added.
        clientHandlers_ = new Object[interfaces_.length];
    }

    public void addHandler(Object handler) {
        // A handler implementing several interfaces fills each matching slot, replacing any
        // earlier handler there.
        for(int i = 0; i < interfaces_.length; i++) {
            Class type = interfaces_[i];
            if(type != null && type.isInstance(handler)) {
                synchronized(clientHandlers_) {
                    clientHandlers_[i] = handler;
                }
            }
        }
    }

    public void removeHandler(Object handler) {
        synchronized(clientHandlers_) {
            for(int i = 0; i < interfaces_.length; i++) {
                // Identity comparison: only slots holding this exact instance are cleared.
                if(clientHandlers_[i] == handler) {
                    clientHandlers_[i] = null;
                }
            }
        }
    }

    public void removeAllHandlers() {
        synchronized(clientHandlers_) {
            for(int i = 0; i < interfaces_.length; i++) {
                clientHandlers_[i] = null;
            }
        }
    }

    public void makeCall(DataBuffer buffer) {
        int interfaceIndex = buffer.readInt();
        // Unknown interface indices end the call; with three interfaces, index 3 or -1 returns
        // here.
        if(interfaceIndex < 0 || interfaceIndex >= clientHandlers_.length ||
            interfaces_[interfaceIndex] == null) return;

        Object handler = clientHandlers_[interfaceIndex];
        if(handler == null) {
            return;
        }

        int methodIndex = buffer.readInt();
        // The index must fit both the method table and the unmarshaller table of that interface.
        if(methodIndex < 0 ||
            methodIndex >= interfacesMethods_[interfaceIndex].length ||
            methodIndex >= parameterUnmarshallers[interfaceIndex].length) return;
        Method method = interfacesMethods_[interfaceIndex][methodIndex];
        // now read parameters
        IUnmarshallingStreamer[] streamers = parameterUnmarshallers[interfaceIndex][methodIndex];
        int plen = streamers.length;
        Object[] parameters = new Object[plen];
        // Streamers read in parameter order, each consuming its value from the buffer.
        for(int p = 0; p < plen; p++) {
            parameters[p] = streamers[p].read(buffer);
        }

        try {
            method.invoke(handler, parameters);
        } catch(IllegalAccessException | InvocationTargetException e) {
            // ignore the exception since this
            // handling code cannot handle it
        }
    }
}
