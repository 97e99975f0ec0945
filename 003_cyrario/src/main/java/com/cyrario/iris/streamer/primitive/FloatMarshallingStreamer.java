/*
 * Writes one Float as a primitive float; obj must be a non-null Float or floatValue fails.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class FloatMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Float value = (Float)obj;
        buff.writeFloat(value.floatValue());
    }
}
