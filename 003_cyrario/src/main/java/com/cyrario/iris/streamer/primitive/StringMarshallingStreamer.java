/*
 * Writes a String through writeString; the method is synchronized, so calls on one streamer
 * instance run one at a time.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class StringMarshallingStreamer implements IMarshallingStreamer
{
    public synchronized void write(DataBuffer buff, Object obj)
    {
        String value = (String)obj;
        buff.writeString(value);
    }
}
