package com.cyrario.netstart.interfaces;

/**
 * Interface that allows clients to provide callbacks to handle data streaming
 * towards the client.
 */
public interface IStreamHandler {

    /**
     * New data.
     * 
     * @param seqNo
     *            the sequence no
     * @param data
     *            the data
     */
    void newData(int seqNo, byte[] data);

    /**
     * End of stream.
     * 
     * @param seqNo
     *            the sequence no
     */
    void endOfStream(int seqNo);

    /**
     * Stream error.
     * 
     * @param seqNo
     *            the sequence no
     */
    void streamError(int seqNo);
}
