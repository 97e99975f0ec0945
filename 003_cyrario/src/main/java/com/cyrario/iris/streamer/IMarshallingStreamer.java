package com.cyrario.iris.streamer;

import com.cyrario.iris.util.DataBuffer;

/** 
 * An object that serializes instances when marshalling.
 */
public interface IMarshallingStreamer {
    
    /**
     * Serialize an object into the buffer.
     * @param buffer Buffer where bytes should be appended.
     * @param object Object to be written.
     */
    public void write(DataBuffer buffer, Object object);
}
