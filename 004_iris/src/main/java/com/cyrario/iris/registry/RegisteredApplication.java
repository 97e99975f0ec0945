package com.cyrario.iris.registry;

/**
	A RegisteredApplication represents an application that has been registered 
	in order to run in this server.
 */
public class RegisteredApplication  {

	/**
		The name of the application. This name identifies the application
		in the registry.
	 */
	public String name;

	/**  
		The directory of this application.
	 */
	public String directory;

	/**
		Whether the application is enabled.
	 */
	public boolean enabled;
	
	/**
		Constructs a <code>RegisteredApplication</code> object given the application's
		registration name. 
		
		@param applicationName an application's registration name.
	*/
	public RegisteredApplication(String applicationName) {
		// directory stays null and enabled false until they are set.
		name = applicationName;
	}

	/**
	 * All three fields must match. directory on this object must not be null or the comparison
	 * throws.
	 */
	public boolean equals(Object that) {
		if(that instanceof RegisteredApplication) {
			RegisteredApplication ra = (RegisteredApplication)that;
			return name.equals(ra.name) && directory.equals(ra.directory) && 
				enabled == ra.enabled;
		}
		return false;
	}
}
