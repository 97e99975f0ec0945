/*
 * Reads a String through readString; the method is synchronized, so reads on one streamer instance
 * run one at a time.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class StringUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public synchronized Object read(DataBuffer buff)
    {
        return buff.readString();
    }
}
