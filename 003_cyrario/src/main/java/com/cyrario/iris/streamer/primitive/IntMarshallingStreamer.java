/*
 * Writes one Integer as a primitive int; obj must be a non-null Integer or intValue fails.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class IntMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Integer value = (Integer)obj;
        buff.writeInt(value.intValue());
    }
}
