package com.cyrario.netstart.interfaces;

/**
 * A transport object that contains a batch of classes to be loaded onto the
 * client. The classes are listed sequentially and can be loaded sequentially.
 */
public class ClassLoadBatch implements IClassLoadBatch {

    /** The sequence number that triggers the loading of this batch. */
    private int startSequence;

    /** The names of the classes on this batch. */
    private String[] classNames;

    /**
     * Instantiates a new class load batch.
     * 
     * @param startSequence
     *            the sequence number that triggers the loading of this batch.
     * @param classNames
     *            the names of the classes on this batch.
     */
    public ClassLoadBatch(final int startSequence, final String[] classNames) {
        this.startSequence = startSequence;
        this.classNames = classNames;
    }

    /**
     * Gets the sequence number that triggers the loading of this batch.
     * 
     * @return the sequence number that triggers the loading of this batch
     */
    @Override
    public int getStartSequence() {
        return startSequence;
    }

    /**
     * Gets the names of the classes on this batch.
     * 
     * @return the names of the classes on this batch
     */
    @Override
    public String[] getLoadBatch() {
        return classNames;
    }
}
