/*
 * Counts each opened session with LicenseManager and disconnects it when the count is refused;
 * each closed session lowers the count.
 */
package com.cyrario.netstart.server;

import com.cyrario.iris.server.IConnectionContext;
import com.cyrario.iris.server.ISessionListener;
import com.cyrario.iris.server.InitSessionListenerException;

public class ConnectionManagementListener implements ISessionListener
{

	public void init() throws InitSessionListenerException
	{
	}

	public void sessionOpened(IConnectionContext context)
	{
		if(LicenseManager.getInstance().addConnection() == false)
		{
			context.disconnect();
		}
	}

	public void sessionClosed(IConnectionContext context)
	{
		LicenseManager.getInstance().removeConnection();
	}

}
