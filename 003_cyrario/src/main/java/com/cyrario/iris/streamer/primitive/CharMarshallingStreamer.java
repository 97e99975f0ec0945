/*
 * Writes one Character as a primitive char; obj must be a non-null Character or charValue fails.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IMarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class CharMarshallingStreamer implements IMarshallingStreamer
{
    public void write(DataBuffer buff, Object obj)
    {
        Character value = (Character)obj;
        buff.writeChar(value.charValue());
    }
}
