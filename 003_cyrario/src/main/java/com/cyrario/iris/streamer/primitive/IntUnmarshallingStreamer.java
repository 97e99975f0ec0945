/*
 * Reads one int from the buffer and returns it wrapped in a newly allocated Integer object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class IntUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        int value = buff.readInt();
        return new Integer(value);
    }
}
