/*
 * Reads one float from the buffer and returns it wrapped in a newly allocated Float object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class FloatUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        float value = buff.readFloat();
        return new Float(value);
    }
}
