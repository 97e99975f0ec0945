package com.cyrario.netstart.interfaces;

/**
 * This interface provides a transport object that is used to communicate the
 * applications known to the Application Server to its connected clients.
 * 
 * Each application is uniquely identified by its application id object.
 */
public interface IHostedApplicationRegister {

    /**
     * The unique identifier of this application.
     * 
     * @return the application id.
     */
    public IHostedApplicationID getApplicationID();

    /**
     * A flag to indicate whether the application is running.
     * 
     * @return true if the application is running.
     */
    public boolean getRunning();

    /**
     * A flag to indicate whether the application is active. An application may
     * be active and not running.
     * 
     * @return true if the application is active.
     */
    public boolean getActive();

    /**
     * Description of the application.
     * 
     * @return the description of the application
     */
    public String getDescription();
}
