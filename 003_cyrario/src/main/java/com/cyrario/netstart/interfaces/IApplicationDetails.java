package com.cyrario.netstart.interfaces;

/**
 * Provides the ability to pass the details of a application from the server to
 * the client.
 */
public interface IApplicationDetails {

    /**
     * Getter for description.
     * 
     * @return the description
     */
    public String getDescription();

    /**
     * Getter for jarFiles.
     * 
     * @return the jarFiles
     */
    public String[] getJarFiles();

}
