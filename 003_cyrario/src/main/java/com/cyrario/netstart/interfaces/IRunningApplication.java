package com.cyrario.netstart.interfaces;

/**
 * This is a transport object that contains the application id for a running
 * application and a running sequence number. The running sequence number may be
 * used to handle identical instances of the same application.
 */
public interface IRunningApplication {

    /**
     * The application id of the running application.
     * 
     * @return the application id
     */
    public IHostedApplicationID getApplicationID();

    /**
     * A running sequence number - used to handle multiple instances of the same
     * applications.
     * 
     * @return the running sequence
     */
    public int getRunningSequence();
}
