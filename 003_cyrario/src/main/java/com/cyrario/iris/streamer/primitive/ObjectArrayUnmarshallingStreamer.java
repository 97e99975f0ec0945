/*
 * Reads an object array written as a length followed by its elements, creating an array of the
 * component class and filling it with values from the component streamer; a negative length yields
 * null.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

import java.lang.reflect.Array;

public class ObjectArrayUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public ObjectArrayUnmarshallingStreamer(Class cls, UnmarshallingStreamerFactory factory)
    {
        componentStreamer_ = factory.getStreamer(cls);
        componentType_ = cls;
    }
    
    public Object read(DataBuffer buff)
    {
        int len = buff.readInt();
        if(len < 0)
        {
            return null;
        }
        // Array.newInstance gives the array the runtime type componentType_[] rather than plain
        // Object[]; with length 3 the loop then reads three elements in order.
        Object[] array = (Object[])Array.newInstance(componentType_, len);
        for(int i = 0; i < len; ++i)
        {
            array[i] = componentStreamer_.read(buff);
        }
        return array;
    }
    
    private IUnmarshallingStreamer componentStreamer_;
    private Class componentType_;
}
