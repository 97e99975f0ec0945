/*
 * Serializes an object by calling its getter methods and writing each returned value with a
 * streamer matched to the getter's return type. buildStreamer must run once before write: it picks
 * the getters, sorts them by name and resolves a streamer for each into parallel arrays. write
 * then emits a presence byte followed by the getter values in that sorted order, which is the
 * order the reading side expects.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.TreeMap;

public class ObjectMarshallingStreamer implements IMarshallingStreamer
{
    public ObjectMarshallingStreamer(Class objCls)
    {
        objectClass_ = objCls;
    }
    
    /**
     * Keeps public (via getMethods), non-static, no-argument, non-void methods whose names begin
     * with "get"; the TreeMap orders them by name, so getName and getAge are written as getAge,
     * then getName.
     */
    public void buildStreamer(MarshallingStreamerFactory factory)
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
        // Keys and values leave the TreeMap in the same sorted order, so index i of
        // getMethodNames_, getMethods_ and streamers_ always refers to one getter.
        getMethodNames_ = (String[])getMethods.keySet().toArray(new String[0]);
        getMethods_ = (Method[])getMethods.values().toArray(new Method[0]);
        
        int fieldsCount = getMethodNames_.length;
        streamers_ = new IMarshallingStreamer[fieldsCount];
        
        MarshallingStreamerFactory localFactory = factory;
        for(int i = 0; i < fieldsCount; ++i)
        {
            streamers_[i] = localFactory.getStreamer(getMethods_[i].getReturnType());
        }
    }
    
    public void write(DataBuffer buff, Object obj)
    {
        // The leading byte marks null (0) or present (1); after a 0 no getter values follow.
        if(obj == null)
        {
            buff.writeByte((byte)0);
            return;
        }
        buff.writeByte((byte)1);
        for(int i = 0, l = getMethodNames_.length; i < l; ++i)
        {
            Method method = getMethods_[i];
            Object value = null;
            try
            {
                value = method.invoke(obj, (Object[])null);
            }
            catch(Exception exc)
            {
                // Fails the whole write rather than leave the object partly written
                throw new RuntimeException(exc);
            }
            streamers_[i].write(buff, value);
        }
    }
    
    private Class objectClass_;
    private String[] getMethodNames_;
    private Method[] getMethods_;
    private IMarshallingStreamer[] streamers_;
    private static final String GET_PREFIX = "get";
    private static final int GET_PREFIX_LEN = GET_PREFIX.length();
}
