/*
 * Reads a double array back from the buffer by delegating to readDoubleArray.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class DoubleArrayUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        return buff.readDoubleArray();
    }
}
