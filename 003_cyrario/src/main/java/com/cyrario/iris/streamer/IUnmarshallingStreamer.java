package com.cyrario.iris.streamer;

import com.cyrario.iris.util.DataBuffer;

/** 
 * A streamer rebuilds an instance of data from a buffer.
 */
public interface IUnmarshallingStreamer {
    
    /**
     * Deserialize an object from the buffer.
     *
     * @param buffer Buffer to read from.
     * @return Read and unmarshalled object.
     */
    public Object read(DataBuffer buffer);  
}
