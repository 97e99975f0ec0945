package com.cyrario.iris.appsrv.processor.application.security;

import com.cyrario.db.iris.UserNameTooLongException;
import com.cyrario.db.iris.UserRoles;
import com.cyrario.iris.registry.ApplicationConfiguration;
import com.cyrario.iris.registry.ConfigurationException;
import com.cyrario.iris.registry.RegisteredCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A class representing security policy for a given
 * application.
 *
 */
public class ApplicationPolicy
{

	// Represents the "guest" role that all users contains.
    private static final String GUEST_ROLE_NAME = "guest";
    
    // A sorted list of all role-names, except the "guest" role
	private String[] roles_;

	// An array containing all roles that are granted access
	// to the application as a whole.
	private int[] appGrants_;
	
	// An array index on the registered commands containing
	// arrays of roles that are granted class execution access.
	private int[][] commandGrants_;
	
	// An array index on the registered commands containing
	// an array index on the interfaces implemented, containing
	// arrays of roles that are granted access to the interface
	// implementation of the commands.
	private int[][][] commandInterfaceGrants_;
	
	// An array index on the registered factories containing
	// arrays of roles that are granted class execution access.
	private int[][] factoryGrants_;
	
	// An array index on the registered factories containing
	// an array index on the interfaces implemented, containing
	// arrays of roles that are granted access to the interface
	// implementation of the factory.
	private int[][][] factoryInterfaceGrants_;
	
	// The grants database to use for user grants
	private UserRoles grantsDatabase_;


	/**
	 * Set the grants database to use.
	 *
	 */
	public void setGrantsDatabase(UserRoles grantsDatabase)
	{
		grantsDatabase_ = grantsDatabase;
	}
	
	/**
	 * Get the grants database to use.
	 *
	 */
	public UserRoles getGrantsDatabase()
	{
		return grantsDatabase_;
	}

	/**
	 * Get all role names as an array.
	 *
	 * @return All roles as a string array.
	 */
	public String[] getRoles()
	{
		return roles_;
	}

	/**
	 * Get the indexes to grants for the roles which the user
	 * has been granted.
	 *
	 * @param userId The user to get granted roles for.
	 *
	 * @return The indexes to the roles which the user has been granted.
	 */
	public int[] getUserGrantsIndexes(String userId) throws UserNameTooLongException,
															IOException
	{
		String[] userRoles;

		// The administrator is given every role in roles_, so it gets indexes 1..n but never the
		// guest index 0.
		if (userId.equals("administrator"))
			userRoles = roles_;
		else
			userRoles = grantsDatabase_.getRoles(userId);

		int[] grantIndexes = new int[userRoles.length];

		for (int ix = 0; ix < grantIndexes.length; ix ++)
		{
			// Roles unknown to the policy map to Integer.MAX_VALUE. Stored grants never hold that
			// value, because loading rejects unknown roles, so such a role never matches.
			grantIndexes[ix] = getRoleIndex(userRoles[ix]);
		}

		// verifyGrant walks both arrays in ascending order, so the user's indexes must be sorted.
		Arrays.sort(grantIndexes);

		return grantIndexes;
	}

	/**
	 * Access is granted if the user holds any role granted to the class, to interface cdix of that
	 * class, or to the whole application. cix follows the iteration order of the registered
	 * commands, and cdix follows Class.getInterfaces() order. addApplicationGrants must have run
	 * first.
	 */
	public boolean isCommandExecGranted(
		int[] userGrantIndexes, int cix, int cdix)
	{
		if (verifyGrant(userGrantIndexes, commandGrants_[cix])) return true;
		if (verifyGrant(userGrantIndexes, commandInterfaceGrants_[cix][cdix])) return true;
		if (verifyGrant(userGrantIndexes, appGrants_)) return true;
		return false;
	}

	public boolean isFactoryExecGranted(
		int[] userGrantIndexes, int cix, int cdix)
	{
		if (verifyGrant(userGrantIndexes, factoryGrants_[cix])) return true;
		if (verifyGrant(userGrantIndexes, factoryInterfaceGrants_[cix][cdix])) return true;
		if (verifyGrant(userGrantIndexes, appGrants_)) return true;
		return false;
	}

	/**
	 * Add grants for all registered commands and factories from
	 * an application configuration.
	 *
	 * @param appCfg The application configuration to use.
	 */
    public void addApplicationGrants(
    	ApplicationConfiguration appCfg, ClassLoader loader)
    	throws ConfigurationException
	{
		// Roles must be loaded first, because every later step resolves names through
		// getRoleIndex, which reads roles_.
		loadRoles(appCfg);
		loadApplicationGrants(appCfg);
		loadStaticCommandGrants(appCfg, loader);
		loadFactoryGrants(appCfg, loader);
    }

	/**
	 * Verify that a user with the given set of granted roles has
	 * been granted access to execute a method that requires a specified
	 * set of roles to access the method.
	 *
	 * @param userGrantIndexes Sorted array of indexes to the roles which
	 * 		the user has been granted access to.
	 * @param requestedGrants Sorted array of indexes to the roles which
	 * 		access to request method requires.
	 *
	 * @return true if the user has been granted access to the method, false
	 * 		otherwise.
	 */
	private boolean verifyGrant(
		int[] userGrantIndexes,
		int[] requestedGrants)
	{
		// Trivial case - method does not grant any access
		if (requestedGrants.length == 0) return false;
		
		// Method grants "guest" user access, all cominations
		// will inherit that grant
		if (requestedGrants[0] == 0) return true;
		
		// User is granted no roles and method requires at least one - not granted
		if (userGrantIndexes.length == 0) return false;

		// This is a merge over two sorted arrays that stops at the first common index. For
		// example, user {1,4} and required {2,4}: 1<2 advances the user index, 4>2 advances the
		// required index, and 4==4 grants access. Each pass either returns or advances one index,
		// so the loop ends.
		int ix1 = 0, ix2 = 0;

		for (;;)
		{
			if (userGrantIndexes[ix1] == requestedGrants[ix2])
				return true;	// grant found

			if (userGrantIndexes[ix1] < requestedGrants[ix2])
			{
				if (++ix1 == userGrantIndexes.length)
					return false;	// end of list reached
				continue;
			}

			if (userGrantIndexes[ix1] > requestedGrants[ix2])
			{
				if (++ix2 == requestedGrants.length)
					return false;	// end of list reached
				continue;
			}
		}
	}
    
	// Load the complete set of roles used in the application in a sorted
	// array.
	private void loadRoles(ApplicationConfiguration appCfg)
    {
		// Sorting makes a role's index its alphabetical position plus one, so indexes change
		// whenever the role set changes.
		roles_ = (String[])appCfg.getRoles().toArray(new String[0]);
		Arrays.sort(roles_);
    }

	// Load the application grants for the application configuration and store
	// them as a sorted array of role indexes.
	private void loadApplicationGrants(ApplicationConfiguration appCfg)
    	throws ConfigurationException
    {
		Collection grants = appCfg.getGrants();

		appGrants_ = new int[grants.size()];

		int aix = 0;

		for (Iterator itr = grants.iterator(); itr.hasNext();)
		{
			String grant = (String)itr.next();
			int roleIndex = getRoleIndex(grant);
			// Integer.MAX_VALUE is the "role does not exist" result of getRoleIndex.
			if (roleIndex == Integer.MAX_VALUE)
			{
				throw new ConfigurationException(
					"Illegal application grant, role does not exist: " + grant);
			}
			appGrants_[aix ++] = roleIndex;
		}

		Arrays.sort(appGrants_);
    }
    
	// Load the grants for all commands registered for the application and
	// store the grants in sorted arrays of the role indexes.
	private void loadStaticCommandGrants(
		ApplicationConfiguration appCfg, ClassLoader loader)
    	throws ConfigurationException
    {
		Collection commands = appCfg.getRegisteredCommands();
		// Slot cix holds the cix-th command in collection order, which callers must use as the
		// command index.
		commandGrants_ = new int[commands.size()][];
		commandInterfaceGrants_ = new int[commands.size()][][];

		loadCommandGrants(
			commands, commandGrants_, commandInterfaceGrants_, loader);
    }
    
	// Load the grants for all factories registered for the application and
	// store the grants in sorted arrays of the role indexes.
	private void loadFactoryGrants(
		ApplicationConfiguration appCfg, ClassLoader loader)
    	throws ConfigurationException
    {
		Collection factories = appCfg.getRegisteredFactories();
		factoryGrants_ = new int[factories.size()][];
		factoryInterfaceGrants_ = new int[factories.size()][][];

		loadCommandGrants(
			factories, factoryGrants_, factoryInterfaceGrants_, loader);
    }

	// Internal utility method to process the grants for a given collection
	// of registered objects. The provided arrays of command-grants and
    // interface-grants are instatiated and stored in here.
	// This method is used both for registered commands and registered
	// factories.
	private void loadCommandGrants(
		Collection registered,
		int[][] grants,
		int[][][] interfaceGrants,
		ClassLoader loader)
    	throws ConfigurationException
    {
    	int cix = 0;

		// cix advances in the loop header, so it stays equal to the element's position in the
		// collection.
		for (Iterator itr = registered.iterator(); itr.hasNext(); ++ cix)
		{
			RegisteredCommand rc = (RegisteredCommand)itr.next();
			String className = rc.getObjectClass();
			Class classObj;

			try
			{
				// The class is initialized, so its static initializers run here, while the policy
				// is being loaded.
				classObj = Class.forName(className, true, loader);
			}
			catch (ClassNotFoundException e)
			{
				throw new ConfigurationException(
					"Class not found for command: " + rc.getName());
			}

			Class[] interfaces = classObj.getInterfaces();
			// The interface slot order is getInterfaces() order, and isCommandExecGranted's cdix
			// must use the same order.
			interfaceGrants[cix] = new int[interfaces.length][];

			Vector common = new Vector();
			SortedMap interfaceRoles = new TreeMap();

			for (int ix = 0; ix < interfaces.length; ix ++)
			{
				// Every implemented interface gets an entry, so the lookup further down always
				// finds a list, possibly empty.
				interfaceRoles.put(
					interfaces[ix].getName(),
					new Vector());
			}


			Collection grantColl = rc.getGrants();

			for (Iterator gitr = grantColl.iterator(); gitr.hasNext();)
			{
				String grant = (String)gitr.next();
				// Tokens are split on commas and spaces. If the first token names an implemented
				// interface, the remaining tokens are that interface's roles. Otherwise every
				// token, including the first, is a class-wide role. For example, "a.IFoo admin,
				// user" grants IFoo to admin and user, while "admin user" grants the class to
				// both. A blank grant is ignored.
				StringTokenizer toks = new StringTokenizer(grant, ", ");
				Vector roles = null;

				if (toks.hasMoreTokens())
				{
					String token = toks.nextToken();
					roles = (Vector)interfaceRoles.get(token);

					if (roles == null)
					{
						roles = common;
						// A role named more than once is stored once.
						if (!roles.contains(token))
							roles.add(token);
					}

					while (toks.hasMoreTokens())
					{
						String v = toks.nextToken();
						if (!roles.contains(v))
							roles.add(v);
					}
				}
			}

			grants[cix] = new int[common.size()];

			for (int rix = 0; rix < grants[cix].length; rix ++)
			{
				String grant = (String)common.get(rix);
				int roleIndex = getRoleIndex(grant);
				if (roleIndex == Integer.MAX_VALUE)
				{
					throw new ConfigurationException(
						"Illegal grant for command " + rc.getName() +
							", role does not exist: " + grant);
				}

				grants[cix][rix] = roleIndex;
			}

			Arrays.sort(grants[cix]);

			for (int iix = 0; iix < interfaceGrants[cix].length; iix ++)
			{
				String interfaceName = interfaces[iix].getName();
				Vector ivec = (Vector)interfaceRoles.get(interfaceName);
				int size = ivec.size();
				interfaceGrants[cix][iix] = new int[size];

				for (int gix = 0; gix < size; gix ++)
				{
					String grant = (String)ivec.get(gix);
					int roleIndex = getRoleIndex(grant);
					if (roleIndex == Integer.MAX_VALUE)
					{
						throw new ConfigurationException(
							"Illegal grant for interface " + interfaceName +
								", role does not exist: " + grant);
					}
					interfaceGrants[cix][iix][gix] = roleIndex;
				}

				// Sorted order is required by verifyGrant.
				Arrays.sort(interfaceGrants[cix][iix]);
			}
		}
    }

	// Get the index for the role identified by the provided role name.
	// The guest role has index 0, all other roles have indexes according
	// to the index of the string array of all role names, so the role
	// "supervisor" would have the index 3, if there are two roles that
	// are alphapetically before that one (and no guest role.)
	private int getRoleIndex(String roleName)
	{
		// Guest is tested before roles_, so it always gets index 0 and sorts first in every grant
		// array. verifyGrant relies on this.
		if (roleName.equals(GUEST_ROLE_NAME))
			return 0;
		for (int ix = 0; ix < roles_.length; ix ++)
		{
			if (roles_[ix].equals(roleName))
				return ix + 1;	// +1 for guest excluded from roles_
		}
		return Integer.MAX_VALUE;
	}


}
