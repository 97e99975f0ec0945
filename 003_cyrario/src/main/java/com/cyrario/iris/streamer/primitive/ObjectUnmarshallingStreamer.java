/*
 * Rebuilds an object written by the getter-based writer as a dynamic proxy of objectClass_, which
 * therefore has to be an interface. buildStreamer, which must run before read, selects and sorts
 * the getters exactly as the writer does, so the i-th value in the buffer belongs to the i-th
 * sorted getter name. read checks the presence byte; the proxy's handler then reads every value at
 * once and answers each later getter call from that stored array.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.IllegalMethodCallException;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.TreeMap;

public class ObjectUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public ObjectUnmarshallingStreamer(Class objCls)
    {
        objectClass_ = objCls;
    }
    
    /**
     * Selection and name ordering must match the writer's exactly; any difference would shift
     * every value read after it.
     */
    public void buildStreamer(UnmarshallingStreamerFactory factory)
    {
        Method[] methods = objectClass_.getMethods();
        TreeMap getMethods = new TreeMap();
        for(int i = 0, c = methods.length; i < c; ++i)
        {
            Method method = methods[i];
            String name = method.getName();
            if(!name.startsWith(GET_PREFIX))
            {
                continue;
            }
            
            Class returnType = method.getReturnType();
            if(returnType.equals(Void.TYPE))
            {
                continue;
            }
            
            Class[] argTypes = method.getParameterTypes();
            if(argTypes.length != 0)
            {
                continue;
            }
            
            int flags = method.getModifiers();
            if((flags & Modifier.STATIC) != 0)
            {
                continue;
            }
            
            getMethods.put(name, method);
        }
        getMethodNames_ = (String[])getMethods.keySet().toArray(new String[0]);
        getMethods_ = (Method[])getMethods.values().toArray(new Method[0]);
        
        int fieldsCount = getMethodNames_.length;
        streamers_ = new IUnmarshallingStreamer[fieldsCount];
        
        UnmarshallingStreamerFactory localFactory = factory;
        for(int i = 0; i < fieldsCount; ++i)
        {
            streamers_[i] = localFactory.getStreamer(getMethods_[i].getReturnType());
        }
    }
    
    public Object read(DataBuffer buff)
    {
        // Any nonzero byte counts as present, not only the 1 the writer emits.
        byte isNull = buff.readByte();
        if(isNull == 0)
        {
            return null;
        }
        // The handler's constructor consumes all getter values before the proxy is returned, so
        // the buffer is left at the next item.
        return Proxy.newProxyInstance(objectClass_.getClassLoader(), new Class[]{objectClass_}
                                    , new StreamedClassInvocationHandler(buff));
    }
    
    private class StreamedClassInvocationHandler implements InvocationHandler
    {
        /**
         * Reads values eagerly, in sorted-name order, using the enclosing instance's streamers_,
         * so buildStreamer must already have been called.
         */
        public StreamedClassInvocationHandler(DataBuffer buff)
        {
            int c = getMethodNames_.length;
            values_ = new Object[c];
            for(int i = 0; i < c; ++i)
            {
                values_[i] = streamers_[i].read(buff);
            }
        }
        
        public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
        {
            String name = method.getName();
            // Object's methods reach the handler as well; without this branch, toString on the
            // proxy would end in IllegalMethodCallException.
            if(method.getDeclaringClass() == Object.class)
            {
                // equals, hashCode and toString answer for the proxy itself
                if(name.equals("equals")) return Boolean.valueOf(proxy == args[0]);
                if(name.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
                return objectClass_.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
            }
            // The lookup depends on getMethodNames_ being sorted, which the TreeMap guarantees;
            // with names getAge and getName, a call to getName finds index 1. It matches by name
            // alone and ignores args.
            int ndx = Arrays.binarySearch(getMethodNames_, name); //retrieve with binary search
            // Any method that is not a selected getter, such as a setter on the interface, has no
            // stored value.
            if(ndx < 0)
            {
                throw new IllegalMethodCallException();
            }
            return values_[ndx];
        }
        
        private Object[] values_; //in the order of getMethodNames_
    }
    
    private Class objectClass_;
    private String[] getMethodNames_;
    private Method[] getMethods_;
    private IUnmarshallingStreamer[] streamers_;
    private static final String GET_PREFIX = "get";
    private static final int GET_PREFIX_LEN = GET_PREFIX.length();
}
