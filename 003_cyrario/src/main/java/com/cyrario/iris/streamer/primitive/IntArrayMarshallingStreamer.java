/*
 * Writes an int array with a single writeIntArray call; any object other than an int[] or null
 * fails the cast.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class IntArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        int[] array = (int[])(obj);
        buff.writeIntArray(array);
    }
}
