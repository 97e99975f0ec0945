package com.cyrario.netstart.interfaces;

import java.io.IOException;

/**
 * This interface defines the methods required for clients to upload a Jar file
 * to the Application Launcher.
 */
public interface IUpload {

    /**
     * Upload block.
     * 
     * @param block
     *            the block
     * 
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void upload(byte[] block) throws IOException;

    /**
     * Cancel upload.
     * 
     * @return true if the upload was cancelled.
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public boolean cancelUpload() throws IOException;

    /**
     * Finish upload.
     * 
     * @param block
     *            the block
     * @return true, if successful
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public boolean finishUpload(byte[] block) throws IOException;
}
