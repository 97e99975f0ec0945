package com.cyrario.netstart.interfaces;

import java.io.IOException;

/**
 * Interface for an object that stores a list of hosted applications, whether
 * each is active/running, and may be remotely controlled to alter the
 * application list or to start and stop the applications.
 */
public interface IApplicationsManager {

    /**
     * This method is used by a client to interrogate the Application's list.
     * 
     * @return an array of application register entries
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    IHostedApplicationRegister[] getApplicationRegistry() throws IOException;

    /**
     * Create a new application on the Application server.
     * 
     * @param applicationName
     *            the application name entered by the client
     * @param description
     *            the application description
     * 
     * @return an {@link IHostedApplicationID} representing the application name
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    IHostedApplicationID createApplication(String applicationName, String description) throws IOException;

    /**
     * Delete an application.
     * 
     * @param appId
     *            the application id
     * @return an enumerated return code
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    int deleteApplication(IHostedApplicationID appId) throws IOException;

    /**
     * This method operates on the Application's list created explicitly by the
     * user - not the applications currently running.
     * 
     * @param appId
     *            the application id
     * @return an enumerated return code
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    int startApplication(IHostedApplicationID appId) throws IOException;

    /**
     * This method operates on the Application's list created explicitly by the
     * user - not the applications currently running.
     * 
     * @param appId
     *            the application id
     * @return an enumerated return code
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    int stopApplication(IHostedApplicationID appId) throws IOException;

    /**
     * Make an application visible to other systems by publishing it.
     * 
     * @param appId
     *            the application id
     * @return an enumerated return code
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    int publishApplication(IHostedApplicationID appId) throws IOException;

    /**
     * Withdraw a published application.
     * 
     * @param appId
     *            the application id
     * @return an enumerated return code
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    int unpublishApplication(IHostedApplicationID appId) throws IOException;

    /**
     * A method to present the details of a specific application to a client.
     * 
     * @param appId
     *            the application id
     * @return an {@link IApplicationDetails} object that describes the
     *         application
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    IApplicationDetails getApplicationDetails(IHostedApplicationID appId) throws IOException;

    /**
     * A method to allow a client to change the details of a specific
     * application.
     * 
     * @param appId
     *            the application id
     * @param details
     *            the {@link IApplicationDetails} object that describes the
     *            application and its required behaviour
     * @return an enumerated return value
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    int setApplicationDetails(IHostedApplicationID appId, IApplicationDetails details) throws IOException;

    /**
     * This method allows a Jar file to be removed from the application.
     * 
     * @param appId
     *            the application id
     * @param jarFileName
     *            the name of the jar to be removed.
     * @return an enumerated return value
     * @throws IOException
     *             an I/O problem is reported to the caller for handling
     */
    int removeApplicationJarFile(IHostedApplicationID appId, String jarFileName) throws IOException;
}
