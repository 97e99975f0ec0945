package com.cyrario.netstart.interfaces;

/**
 * The interface that identifies a hosted application.
 * 
 * All implementations should override the hashCode and equals methods.
 */
public interface IHostedApplicationID {

    /**
     * Gives the application name in human readable form.
     * 
     * @return the name - this should be unique for the application.
     */
    public String getName();

    /**
     * The timestamp that uniquely identifies the application to the Application
     * Server.
     * 
     * @return a long being the timestamp.
     */
    public long getTimestamp();

}
