/*
 * Writes a double array with a single writeDoubleArray call; any object other than a double[] or
 * null fails the cast.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class DoubleArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        double[] array = (double[])(obj);
        buff.writeDoubleArray(array);
    }
}
