/*
 * Reads one byte from the buffer and returns it wrapped in a newly allocated Byte object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class ByteUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        byte value = buff.readByte();
        return new Byte(value);
    }
}
