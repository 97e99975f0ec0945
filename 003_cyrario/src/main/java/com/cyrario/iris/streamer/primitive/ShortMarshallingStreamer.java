/*
 * Writes one Short as a primitive short; obj must be a non-null Short or shortValue fails.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class ShortMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Short value = (Short)obj;
        buff.writeShort(value.shortValue());
    }
}
