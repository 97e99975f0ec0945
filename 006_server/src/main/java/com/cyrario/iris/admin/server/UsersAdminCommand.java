/*
 * Manages user accounts in the realm's password database: checks whether a name exists, creates
 * accounts, deletes them, and changes or resets passwords. Every stored or compared password goes
 * through the realm's passwordDigest first, so the database holds digests only. Database
 * exceptions become codes from IUserOperationReturnCodes, and I/O failures are logged to the
 * "SocketSrv" logger; only userExists rethrows the IOException it catches. Deletion first clears
 * the user's roles in each application listed by the Dispatcher, and refuses the account named
 * "administrator". All methods share the realm fetched once in the constructor.
 */
package com.cyrario.iris.admin.server;

import com.cyrario.db.data.DuplicateIndexException;
import com.cyrario.db.data.NotFoundException;
import com.cyrario.db.iris.UserNameTooLongException;
import com.cyrario.db.iris.UserPswd;
import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
import com.cyrario.iris.admin.interfaces.IUserOperationReturnCodes;
import com.cyrario.iris.admin.interfaces.IUserProfile;
import com.cyrario.iris.appsrv.ConnectionContext;
import com.cyrario.iris.appsrv.processor.application.ApplicationDispatcher;
import com.cyrario.iris.appsrv.processor.application.Dispatcher;
import com.cyrario.iris.appsrv.security.UserRealm;
import com.cyrario.iris.server.ClientContext;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This is an implementation of a remote application user profile and
 * server administrator profile using access methods provided by the
 * standard user realm object, which also uses depository classes directly.</p>
 *
 */
public class UsersAdminCommand implements IUserProfile, IAdminUserProfile {
    /**
     * deleteUser compares names with this value and refuses a match with WRONG_USER before any
     * roles are cleared.
     */
    private static final String adminUser_ = "administrator";

    /**
     * An instance of the user realm the object works with, taken from the
     * UserRealm class itself.
     */
    private UserRealm userRealm_;

    /**
     * Creates new instance of the administrator user profile command.
     * 
     * @throws IOException in case of problem accessing users database
     */
    public UsersAdminCommand() throws IOException, NoSuchAlgorithmException {
        // Failures of UserRealm.instance reach the caller as IOException or
        // NoSuchAlgorithmException, so no command exists without a realm.
        userRealm_ = UserRealm.instance();
    }

    /* (non-Javadoc)
     * @see com.cyrario.iris.admin.interfaces.IUserProfile#userExists(java.lang.String)
     */
    public boolean userExists(String userName) throws IOException {
        try {
            // The returned digest is discarded; the lookup serves only for its exceptions: a
            // missing or too-long name gives false, and an I/O failure is logged and rethrown.
            userRealm_.getDatabase().get(userName);
        } catch (IOException e) {
            Logger serverLogger = Logger.getLogger("SocketSrv");

            serverLogger.log(
							Level.SEVERE, 
							"Unable to access user database, " +
							"failed to login user: " +
							userName);
							
            throw e;
        } catch (UserNameTooLongException e) {
            return false;
        } catch (NotFoundException e) {
            return false;
        }

        return true;
    }

    /* (non-Javadoc)
     * @see com.cyrario.iris.admin.interfaces.IUserProfile#createUser(java.lang.String, char[])
     */
    public int createUser(String name, char[] password) {
        try {
            UserPswd database = userRealm_.getDatabase();
            // A second add under an existing name raises DuplicateIndexException, reported as
            // USER_EXISTS.
            database.add(name, userRealm_.passwordDigest(password));
        } catch (IOException e) {
            Logger serverLogger = Logger.getLogger("SocketSrv");

            serverLogger.log(Level.SEVERE, 
							"Unable to access user database, " +
							"failed to create user: " +
							name);

            return IUserOperationReturnCodes.SERVER_ERROR;
        } catch (UserNameTooLongException e) {
            return IUserOperationReturnCodes.USER_NAME_TOO_LONG;
        } catch (DuplicateIndexException e) {
            return IUserOperationReturnCodes.USER_EXISTS;
        }

        return IUserOperationReturnCodes.SUCCESS;
    }

    /* (non-Javadoc)
     * @see com.cyrario.iris.admin.interfaces.IUserProfile#deleteUser(java.lang.String)
     */
    public int deleteUser(String name) throws IOException {
        // we don't allow to remove administrator's user name
        if(name.equals(adminUser_)) {
            return IUserOperationReturnCodes.WRONG_USER;
        }

        try {
			// Once the user is about to be deleted, all application
			// roles and grants are removed for the specified user.
			
			Dispatcher dispatcher = Dispatcher.instance();
			String[] applications = dispatcher.getApplications();
			
			// Roles are cleared in each application by setRoles(name, null) before the account row
			// goes, so an I/O failure partway returns SERVER_ERROR with the account still present
			// and some applications already cleared.
			for (int i = 0; i < applications.length; i++) {
				ApplicationDispatcher applicationDispatcher;
				
				applicationDispatcher = (ApplicationDispatcher) dispatcher
												.getApplication(applications[i]);
				
				applicationDispatcher.getPolicy().getGrantsDatabase()
														.setRoles(name, null);
			}
			
            // A NotFoundException here comes after the roles loop has already run, yet is still
            // reported as WRONG_USER.
            userRealm_.getDatabase().delete(name);
        } catch (IOException e) {
            Logger serverLogger = Logger.getLogger("SocketSrv");

            serverLogger.log(Level.SEVERE, 
							"Unable to access user database, failed " +
							"to delete user: " +
							name);

            return IUserOperationReturnCodes.SERVER_ERROR;
        } catch (UserNameTooLongException e) {
            return IUserOperationReturnCodes.WRONG_USER;
        } catch (NotFoundException e) {
            return IUserOperationReturnCodes.WRONG_USER;
        }

        return IUserOperationReturnCodes.SUCCESS;
    }

    /* (non-Javadoc)
     * @see com.cyrario.iris.admin.interfaces.IUserProfile#changePassword(char[], char[])
     */
    public int changePassword(char[] oldPassword, char[] newPassword) 
															throws IOException {
        String user;
        // The password changed is always that of the user on the calling connection, never a name
        // given by the caller; a connection with no user gets SERVER_ERROR.
        user = ((ConnectionContext)ClientContext.getConnectionContext())
												.getUser();
        if (user == null) {
            return IUserOperationReturnCodes.SERVER_ERROR;
        }
        try {
            UserPswd database = userRealm_.getDatabase();

            byte[] storedDigest = database.get(user);
            byte[] digest = userRealm_.passwordDigest(oldPassword);

            // Compares byte by byte over the stored digest's length and returns WRONG_PASSWORD at
            // the first mismatch, before any update; for example stored {1,2,3} against computed
            // {1,2,4} stops at index 2.
            for (int i = 0; i < storedDigest.length; i++) {
                if (storedDigest[i] != digest[i]) {
                    return IUserOperationReturnCodes.WRONG_PASSWORD;
                }
            }

            // else -> password OK
            database.update(user, userRealm_.passwordDigest(
																newPassword));

        } catch (IOException e) {
            Logger serverLogger = Logger.getLogger("SocketSrv");

            serverLogger.log(Level.SEVERE, 
							"Unable to access user database, failed " +
							"to delete user: " +
							user);

            return IUserOperationReturnCodes.SERVER_ERROR;
        } catch (UserNameTooLongException e) {
            // A too-long name for the connection's own user counts as a server error here, while
            // resetPassword reports it as WRONG_USER.
            return IUserOperationReturnCodes.SERVER_ERROR;
        } catch (NotFoundException e) {
            return IUserOperationReturnCodes.WRONG_USER;
        }

        return IUserOperationReturnCodes.SUCCESS;
    }

    /* (non-Javadoc)
     * @see com.cyrario.iris.admin.interfaces.IAdminUserProfile#resetPassword(java.lang.String, char[])
     */
    public int resetPassword(String userName, char[] password)
            throws IOException {
        try {
            UserPswd database = userRealm_.getDatabase();

            // Unlike changePassword, no old password is checked and the target name comes from the
            // caller; an unknown name raises NotFoundException and returns WRONG_USER.
            database.update(userName,
                userRealm_.passwordDigest(password));
        } catch (IOException e) {
            Logger serverLogger = Logger.getLogger("SocketSrv");

            serverLogger.log(Level.SEVERE, 
									"Unable to access user database, failed "
									+ "to delete user: " + userName);

            return IUserOperationReturnCodes.SERVER_ERROR;
        } catch (UserNameTooLongException e) {
            return IUserOperationReturnCodes.WRONG_USER;
        } catch (NotFoundException e) {
            return IUserOperationReturnCodes.WRONG_USER;
        }

        return IUserOperationReturnCodes.SUCCESS;
    }
}
