package com.cyrario.netstart.interfaces;

/**
 * A transport object that contains a batch of classes to be loaded onto the
 * client. The classes are listed sequentially and can be loaded sequentially.
 */
public interface IClassLoadBatch {

    /**
     * Gets the sequence number that triggers the loading of this batch.
     * 
     * @return the sequence number that triggers the loading of this batch
     */

    public int getStartSequence();

    /**
     * Gets the names of the classes on this batch.
     * 
     * @return the names of the classes on this batch
     */
    public String[] getLoadBatch();

}
