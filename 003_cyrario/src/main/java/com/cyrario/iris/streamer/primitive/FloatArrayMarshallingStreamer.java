/*
 * Writes a float array with a single writeFloatArray call; any object other than a float[] or null
 * fails the cast.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class FloatArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        float[] array = (float[])(obj);
        buff.writeFloatArray(array);
    }
}
