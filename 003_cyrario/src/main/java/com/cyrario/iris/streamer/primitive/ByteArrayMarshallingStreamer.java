/*
 * Writes a byte array as an int length followed by its bytes, with length -1 standing for a null
 * array.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class ByteArrayMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        if(obj == null)
        {
            buff.writeInt(-1);
            return;
        }
        byte[] value = (byte[])obj;
        buff.writeInt(value.length);
        buff.write(value);
    }
}
