/*
 * Reads one short from the buffer and returns it wrapped in a newly allocated Short object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class ShortUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        short value = buff.readShort();
        return new Short(value);
    }
}
