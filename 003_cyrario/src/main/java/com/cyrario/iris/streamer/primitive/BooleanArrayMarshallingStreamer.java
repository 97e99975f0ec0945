/*
 * Writes a boolean array with a single writeBooleanArray call; any object other than a boolean[]
 * or null fails the cast.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class BooleanArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        boolean[] array = (boolean[])(obj);
        buff.writeBooleanArray(array);
    }
}
