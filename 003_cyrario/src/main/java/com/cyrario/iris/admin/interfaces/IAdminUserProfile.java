package com.cyrario.iris.admin.interfaces;

import java.io.IOException;

/**
 * Provides user profiles administrative operations to auth. users.
 *  
 * The only reason administrative user can login is the membership in 
 * 'Administrative' role. For each particular application administrative user 
 * can operate with access directives for all users (except the administrative 
 * one). All these operations guarded by corresponding granted commands.
 */
public interface IAdminUserProfile {
    /**
     * Reports whether a user with the given name exists.
     *
     * @param userName the name of a user;
     * @return         user's existence (true/false).
     */
    boolean userExists(String userName) throws IOException;

    /**
     * Creates an user to be assigned to roles later.
     *
     * @param userName the name of a user;
     * @param password the password for the user.
     * @return         operation status (see IUserOperationReturnCodes).
     */
    int createUser(String userName, char[] password) throws IOException;

    /** 
     * Deletes a user and all his rights (roles). Fails if user's not found.
     *
     * @param userName the name of a user;
     * @return         operation status (see IUserOperationReturnCodes).
     */
    int deleteUser(String userName) throws IOException;

    /**
     * Resets a user's password to a new value.
     *
     * @param userName    the user's name;
     * @param newPassword new password for the user.
     * @return            operation status (see IUserOperationReturnCodes).
     */
    int resetPassword(String userName, char[] newPassword) throws IOException;
}
