/*
 * Writes a short array with a single writeShortArray call; any object other than a short[] or null
 * fails the cast.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class ShortArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        short[] array = (short[])(obj);
        buff.writeShortArray(array);
    }
}
