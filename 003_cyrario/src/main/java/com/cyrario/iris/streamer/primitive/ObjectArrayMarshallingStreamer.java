/*
 * Writes an object array as an int length followed by each element, every element going through
 * the one streamer chosen for the component class; a null array is written as length -1.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.util.DataBuffer;

public class ObjectArrayMarshallingStreamer implements IMarshallingStreamer
{
    /**
     * The component streamer is looked up once here, so every write reuses it for all elements.
     */
    public ObjectArrayMarshallingStreamer(Class cls, MarshallingStreamerFactory factory)
    {
        componentStreamer_ = factory.getStreamer(cls);
        componentType_ = cls;
    }
    
    public void write(DataBuffer buff, Object obj)
    {
        if(obj == null)
        {
            buff.writeInt(-1);
            return;
        }
        Object[] array = (Object[])(obj);
        int len = array.length;
        buff.writeInt(len);
        for(int i = 0; i < len; ++i)
        {
            componentStreamer_.write(buff, array[i]);
        }
    }
    
    private IMarshallingStreamer componentStreamer_;
    private Class componentType_;
}
