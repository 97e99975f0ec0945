package com.cyrario.iris.admin.server;

import com.cyrario.iris.admin.interfaces.IClientConnectionsBrowser;
import com.cyrario.iris.admin.interfaces.IClientConnectionsBrowserFactory;

/**
 * <p>Factory creating instances of the clients connections browser.</p>
 * 
 */
public class ClientConnectionsBrowserFactory 
							implements IClientConnectionsBrowserFactory {
	/**
	 * Creates new instance of the clients connections browser acting as an 
	 * adapter for internal channel descriptors.</p>
	 * 
	 * @param user name of the user to collect connections for.
	 */
	public IClientConnectionsBrowser getClientConnectionsBrowser(
																String user) {
		// Each call returns a new browser with its own paging state. A null user lists connections
		// of all users.
		return new ClientConnectionsBrowser(user);
	}
}
