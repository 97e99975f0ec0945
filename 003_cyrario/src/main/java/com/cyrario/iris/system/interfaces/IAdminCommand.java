package com.cyrario.iris.system.interfaces;

import com.cyrario.iris.interfaces.IChecksumInterfaces;

import java.io.IOException;

/**
 * Implements administrator commands used in secure connection.
 */
public interface IAdminCommand {

    /**
     * Indicates successful request.
     */
    public static final int SUCCESS = 0;
    /**
     * Indicates that an unexpected error occurred on server.
     */
    public static final int SERVER_ERROR = 1;
    /**
     * Indicates a wrong password.
     */
    public static final int WRONG_PASSWORD = 2;
    /**
     * Indicates a wrong user.
     */
    public static final int WRONG_USER = 3;

    /**
     * Activates the secure mode of the interface.
     * @param clientKey Client public Diffie-Hellman key for exchange of final key.
     * @return Object containing current Diffie-Hellman server key, X509 server certificate chain,
     * and signature of addressee verification object.
     * @throws java.io.IOException Request protocol error.
     */
    IServerAuthInfo setupSecureMode(byte[] clientKey) throws IOException;

    /**
     * Logs the user in.
     * @return One of the result codes defined in this interface.
     * @throws java.io.IOException Request protocol error.
     */
    int login(String userName, char[] password) throws IOException;




    /**
     * Returns installed applications.
     */
    String[] getApplications() throws IOException;

    /**
     * Returns objects of the application. The first application is indexed with zero.
     * @param index Application index.
     * @throws java.io.IOException Wrong data interface.
     */
    IApplicationObjects getApplicationObjects(int index) throws IOException;

    /**
     * Returns command interfaces for the application. The first application is indexed with zero.
     * @param index Application index.
     * @throws java.io.IOException Wrong data interface.
     */
    IChecksumInterfaces getCommandInterfaces(int index, int client) throws IOException;

    /**
     * Returns interfaces of static factories for the application. The first application is indexed with zero.
     * @throws java.io.IOException Wrong data interface.
     */
    IChecksumInterfaces getFactoryInterfaces(int index, int client) throws IOException;

}
