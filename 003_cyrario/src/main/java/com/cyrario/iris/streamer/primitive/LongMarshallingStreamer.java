/*
 * Writes one Long as a primitive long; obj must be a non-null Long or longValue fails.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class LongMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Long value = (Long)obj;
        buff.writeLong(value.longValue());
    }
}
