/*
 * Reads a length-prefixed byte array: any negative length yields null, zero yields an empty array,
 * and length 3 reads three bytes.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class ByteArrayUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        int len = buff.readInt();
        if(len < 0)
        {
            return null;
        }
        byte[] value = new byte[len];
        buff.read(value);
        return value;
    }
}
