/*
 * On application start, initializes the ApplicationManager and rethrows an IOException as
 * ApplicationInitializationException so startup fails; stop does nothing.
 */
package com.cyrario.netstart.server;

import com.cyrario.iris.server.ApplicationInitializationException;
import com.cyrario.iris.server.IApplicationListener;

import java.io.IOException;

public class JNetStartServerInitializer implements IApplicationListener
{

	public void start() throws ApplicationInitializationException
	{
		try {
			ApplicationManager.initialize();
		} catch (IOException e) {
			throw new ApplicationInitializationException("Failed to initialize the ApplicationManager", e);
		}
	}

	public void stop()
	{
	}

}
