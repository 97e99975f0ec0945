package com.cyrario.netstart.interfaces;

import java.io.IOException;

/**
 * The API the Application Manager can use to control the running of
 * applications.
 */
public interface IApplicationLauncher {

    /**
     * Get a list of the currently running applications.
     * 
     * @return a list of the currently running applications
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    IRunningApplication[] getRunningApplications() throws IOException;

    /**
     * Return the running application for a specific application name.
     * 
     * @param name
     *            the name
     * @return a running application
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    IRunningApplication getRunningApplication(String name) throws IOException;
}
