/*
 * Registers each RemoteClassLoader under an integer id drawn from a counter, so loaders can be
 * found by id and dropped by RemoteClassLoader.destroy.
 */
package com.cyrario.netstart.client;

import com.cyrario.iris.client.LoginFailedException;

import java.io.IOException;
import java.security.AccessController;
import java.security.AllPermission;
import java.util.Hashtable;

public class RemoteClassLoaderManager {

	private static RemoteClassLoaderManager instance_ = new RemoteClassLoaderManager();

	public static RemoteClassLoaderManager instance() {
		// Throws AccessControlException unless every caller on the stack holds AllPermission.
		AccessController.checkPermission(new AllPermission());
		return instance_;
	}

	private int loaderIdSeq_;
	/**
	 * Hashtable synchronizes each put, get and remove.
	 */
	private Hashtable idToLoaderMap_;

	private RemoteClassLoaderManager() {
		idToLoaderMap_ = new Hashtable();
	}

	public RemoteClassLoader createRemoteClassLoader(ClassLoader parent) 
	       throws LauncherInitializationException, IOException,
	              LoginFailedException {
		int loaderId = getLoaderId();
		// The loader is only constructed here; its connect must be called before it can load
		// classes.
		RemoteClassLoader rcl = new RemoteClassLoader(loaderId, parent);
		idToLoaderMap_.put(new Integer(loaderId), rcl);
		return rcl;
	}

	public RemoteClassLoader getClassLoader(int loaderId) {
		return (RemoteClassLoader) idToLoaderMap_.get(new Integer(loaderId));
	}

	RemoteClassLoader removeClassLoader(int id) {
		return (RemoteClassLoader) idToLoaderMap_.remove(new Integer(id));
	}

	/**
	 * Synchronized so concurrent callers get distinct ids: 0, then 1, 2 and so on.
	 */
	private synchronized int getLoaderId() {
		return loaderIdSeq_++;
	}
}
