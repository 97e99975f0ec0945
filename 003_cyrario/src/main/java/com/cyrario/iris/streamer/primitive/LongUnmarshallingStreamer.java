/*
 * Reads one long from the buffer and returns it wrapped in a newly allocated Long object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class LongUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        long value = buff.readLong();
        return new Long(value);
    }
}
