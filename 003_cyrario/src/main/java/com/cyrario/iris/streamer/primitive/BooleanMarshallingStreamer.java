/*
 * Writes one Boolean as a primitive boolean; obj must be a non-null Boolean, since null fails the
 * booleanValue call.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class BooleanMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Boolean value = (Boolean)obj;
        buff.writeBoolean(value.booleanValue());
    }
}
