/*
 * Writes one Byte as a single primitive byte; obj must be a non-null Byte or the byteValue call
 * fails.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class ByteMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Byte value = (Byte)obj;
        buff.writeByte(value.byteValue());
    }
}
