/*
 * Reads one char from the buffer and returns it wrapped in a newly allocated Character object.
 */
package com.cyrario.iris.streamer.primitive;

import com.cyrario.iris.streamer.IUnmarshallingStreamer;
import com.cyrario.iris.util.DataBuffer;

public class CharUnmarshallingStreamer implements IUnmarshallingStreamer
{
    public Object read(DataBuffer buff)
    {
        char value = buff.readChar();
        return new Character(value);
    }
}
