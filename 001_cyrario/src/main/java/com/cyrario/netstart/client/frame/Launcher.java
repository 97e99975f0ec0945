/*
 * Connects a remote class loader to a server with the user's credentials, then loads a named class
 * through that loader and runs its static main. The constructor sets the URL handler property,
 * gets a loader from the manager with the system class loader as parent, connects it and stores it
 * reflectively in the shared connection context. startFrame relies on that connected loader, and
 * on every failure it shows an error dialog and destroys the loader.
 */
package com.cyrario.netstart.client.frame;

import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.netstart.client.LauncherInitializationException;
import com.cyrario.netstart.client.RemoteClassLoader;
import com.cyrario.netstart.client.RemoteClassLoaderManager;
import com.cyrario.netstart.client.service.ConnectionContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;

import javax.swing.JOptionPane;

/**
 * Invoked by {@link NetStart} and does the main work
 */
public class Launcher {

	private RemoteClassLoader remoteClassLoader_;

	private static final String PROTOCOL_PKGS_VAR = "java.protocol.handler.pkgs";
	
	public Launcher(InetAddress address, int port, InetAddress proxyAddress, int proxyPort, String application, 
			String userName, char[] password, boolean ssl) throws LauncherInitializationException, IOException, LoginFailedException {
		
		// The JDK reads this property to look for URL protocol handlers as prefix.protocol.Handler
		// classes; this call replaces any value already set.
		System.setProperty(PROTOCOL_PKGS_VAR, "com.cyrario");

		RemoteClassLoaderManager m = RemoteClassLoaderManager.instance();
		remoteClassLoader_ = m.createRemoteClassLoader( ClassLoader.getSystemClassLoader() );
		remoteClassLoader_.connect(address, port, proxyAddress, proxyPort, userName, password, ssl, application, true);
		
		// Inject the remote loader into the connection context's private field
		try {
			Field f = ConnectionContext.class.getDeclaredField("remoteLoader_");
			f.setAccessible(true);
			f.set(ConnectionContext.getConnectionContext(), remoteClassLoader_);
			f.setAccessible(false);
		} catch( Throwable e ) {
			// A failed injection is only printed, so the constructor still returns normally and
			// the context is left without this loader.
			e.printStackTrace();
		}
	}
	
	public void startFrame(String clsName, String args[]) {

		Class cls = null;
		try {
			cls = remoteClassLoader_.loadClass(clsName);
		} catch( ClassNotFoundException e ) {
			JOptionPane.showMessageDialog(null, "Main class no found: "+ clsName, "Error", JOptionPane.ERROR_MESSAGE);
			destroy();
			return;
		}
		
		Method m;
		try {
			// getMethod finds public methods only and does not check for static; an instance main
			// fails at invoke with a null target and is reported by the handler below.
			m = cls.getMethod("main", String[].class );
		} catch( NoSuchMethodException e ) {
			JOptionPane.showMessageDialog(null,
					  "Class "+ clsName +" does not have a main() static method.",
					  "Error", JOptionPane.ERROR_MESSAGE);
			destroy();
			return;
		}
		
		try {
			// The args array is wrapped in an Object[] so it reaches main as its single String[]
			// parameter instead of being spread as separate arguments; an exception thrown inside
			// main arrives wrapped in InvocationTargetException, so the dialog shows that
			// wrapper's text.
			m.invoke(null, new Object[] { args });
		} catch ( Throwable e ) {
			JOptionPane.showMessageDialog(null,
					  "Class invocation failed.\n"+ e.toString(), 
					  "Error", JOptionPane.ERROR_MESSAGE);
			destroy();
			return;
		}
	}
	
	private void destroy() {
		remoteClassLoader_.destroy();
	}
	
}
