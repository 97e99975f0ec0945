package com.cyrario.netstart.interfaces;

/**
 * Interface for the callback handling of class load batches.
 */
public interface ILoadBatchCallback {

    /**
     * Add load batch.
     * 
     * @param loadBatch
     *            the load batch
     */
    void addLoadBatch(IClassLoadBatch loadBatch);

    /**
     * New batch data.
     * 
     * @param sequence
     *            the sequence
     * @param data
     *            the data
     */
    void newBatchData(int sequence, byte[] data);

    /**
     * End of data.
     * 
     * @param sequence
     *            the sequence
     */
    void endOfData(int sequence);

    /**
     * Batch error.
     * 
     * @param sequence
     *            the sequence
     */
    void batchError(int sequence);
}
