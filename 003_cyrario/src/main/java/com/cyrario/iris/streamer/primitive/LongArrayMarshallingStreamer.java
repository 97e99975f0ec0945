/*
 * Writes a long array with a single writeLongArray call; any object other than a long[] or null
 * fails the cast.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class LongArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        long[] array = (long[])(obj);
        buff.writeLongArray(array);
    }
}
