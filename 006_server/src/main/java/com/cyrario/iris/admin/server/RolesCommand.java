package com.cyrario.iris.admin.server;

import com.cyrario.db.iris.UserRoles;
import com.cyrario.iris.admin.interfaces.IAdminRoles;
import com.cyrario.iris.admin.interfaces.IRoles;
import com.cyrario.iris.appsrv.processor.application.ApplicationDispatcher;
import com.cyrario.iris.appsrv.processor.application.Dispatcher;
import com.cyrario.iris.client.InvocationException;
import com.cyrario.iris.server.ClientContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>This is a class for administrator role, which is redirected
 * from a grants database, or from the Dispatcher class itself
 * for the case of roles. </p>
 *
 */
public class RolesCommand implements IRoles, IAdminRoles {
    /**
     * Compared exactly and case-sensitively in setGrants.
     */
    private static final String adminUser_ = "administrator";

    /**
     * Retrieves a set of grants for a roles defined by the current user
     * for the specified application. Method returns null if application
     * specified could not be successfully identified.
     * 
     * @param application application name
     * @return a set of grants for the current user.
     * @throws com.cyrario.iris.client.InvocationException
     */
    public String[] getGrants(String application) throws InvocationException {
        ApplicationDispatcher dispatcher = getApplication(application);

        if (dispatcher == null) {
            return null;
        }

        // The user comes from the current connection context, so the result depends on which
        // connection makes the call.
        String user = ClientContext.getConnectionContext().getUser();
        UserRoles database = dispatcher.getPolicy().getGrantsDatabase();

        try {
            return database.getRoles(user);
        } catch (Exception e) {
            Logger serverLogger = Logger.getLogger("SocketSrv");

            serverLogger.log(Level.SEVERE, "Failed to retrieve roles for user " 
								+ user + " for the application at "
								+ dispatcher.getApplicationDirectory());

            // Database failures are logged with the user and the application directory, then
            // surface as an unchecked RuntimeException rather than InvocationException.
            throw new RuntimeException();
        }
    }

    /**
     * Sets a set of grants for the user, passed by a parameter
     * for the scope of the specified application.
     *
     * @param application name of the application to set grants for
     * @param userName name of the user to set grants
     * @param roles to set to the user
     * @return status code
     * @throws com.cyrario.iris.client.InvocationException
     */
    public int setGrants(String application, String userName, String[] roles)
                            throws InvocationException {

        // Server administrator must not loose his roles under 
        // any circumstances.
        
        if (userName.equals(adminUser_)) {
            // Return codes: 3 for the administrator, 1 for an unknown application, 0 on success.
            // The administrator check comes first, so 3 is returned even for an unknown
            // application. A null userName throws NullPointerException.
            return 3;
        }
        
        ApplicationDispatcher dispatcher = getApplication(application);
        if (dispatcher == null) {
            return 1;
        }
        
        UserRoles policy = dispatcher.getPolicy().getGrantsDatabase();
        try {
            // roles is passed as given; deleteUser passes null here for every application.
            policy.setRoles(userName, roles);
        } catch (Exception e) {
            Logger serverLogger = Logger.getLogger("SocketSrv");
            serverLogger.log(Level.SEVERE, "Failed to set roles for user " +
				userName + " for the application at " +
				dispatcher.getApplicationDirectory());
            throw new RuntimeException();
        }

        return 0;
    }

    /**
     * Gets a set of grants for the specified user for the
     * specified application.
     *
     * @param application name of the application to get grants for
     * @param userName Name of the user to get grants
     * @return grants of the user, or null if the application is not found
     * @throws com.cyrario.iris.client.InvocationException
     */
    public String[] getGrants(String application, String userName)
							throws InvocationException {
		ApplicationDispatcher dispatcher = getApplication(application);
		
		if (dispatcher == null) {
			return null;
		}
		
		UserRoles database = dispatcher.getPolicy().getGrantsDatabase();
		
		try {
			// Same failure handling as getGrants(String): log, then RuntimeException.
			return database.getRoles(userName);
		} catch (Exception e) {
			Logger serverLogger = Logger.getLogger("SocketSrv");
			
			serverLogger.log(Level.SEVERE, "Failed to retrieve roles for " +
							"user " + userName + " for the application at "
							+ dispatcher.getApplicationDirectory());
			
			throw new RuntimeException();
		}
    }

    /**
     * Gets the array of all application roles from the role policy
     * which is implemented by the application itself.
     *
     * @param application name of the application to get roles for
     * @return A set of all application roles, or null if the application is
     * not found.
     * @throws com.cyrario.iris.client.InvocationException
     */
    public String[] getRoles(String application) throws InvocationException {
		ApplicationDispatcher dispatcher = getApplication(application);
		if (dispatcher == null) {
			return null;
		}
		
		// Unlike the grant methods, failures from the policy here propagate without logging.
		return dispatcher.getPolicy().getRoles();
    }

    /**
     * Gets the dispatcher reference for the specified application, using Dispatcher
     * as the actual reference repository.
     *
     * @param name name of the application to locate a dispatcher for.
     * @return application dispatcher
     */
    private ApplicationDispatcher getApplication(String name) {
        Dispatcher dispatcher = Dispatcher.instance();
        // A null lookup passes through the cast and callers treat it as an unknown application. A
        // dispatcher of another type would throw ClassCastException.
        return (ApplicationDispatcher)dispatcher.getApplication(name);
    }
}
