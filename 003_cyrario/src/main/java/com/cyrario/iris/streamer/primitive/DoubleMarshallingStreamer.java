/*
 * Writes one Double as a primitive double; obj must be a non-null Double or doubleValue fails.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class DoubleMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Double value = (Double)obj;
        buff.writeDouble(value.doubleValue());
    }
}
