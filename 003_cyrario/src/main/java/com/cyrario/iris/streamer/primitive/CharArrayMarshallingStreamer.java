/*
 * Writes a char array with a single writeCharArray call; any object other than a char[] or null
 * fails the cast.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class CharArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        char[] array = (char[])(obj);
        buff.writeCharArray(array);
    }
}
