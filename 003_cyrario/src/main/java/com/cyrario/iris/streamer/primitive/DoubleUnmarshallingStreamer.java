/*
 * Reads one double from the buffer and returns it wrapped in a newly allocated Double object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class DoubleUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        double value = buff.readDouble();
        return new Double(value);
    }
}
