/*
 * Reads one boolean from the buffer and returns it boxed in a newly allocated Boolean object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class BooleanUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        boolean value = buff.readBoolean();
        return new Boolean(value);
    }
}
