package com.cyrario.iris.admin.server;

import com.cyrario.iris.admin.interfaces.IUsersBrowser;
import com.cyrario.iris.admin.interfaces.IUsersBrowserFactory;

/**
 * Creates instance of the users browser providing access to local realm db
 * using function specific to the local environment.
 * 
 */
public class UsersBrowserFactory implements IUsersBrowserFactory {

	public IUsersBrowser getUsersBrowser(String user) {
		// Each call returns a new browser with its own position; a null user starts from "".
		return new UsersBrowser(user);
	}

}
