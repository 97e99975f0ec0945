/*
 * Implements IApplicationsManager by forwarding each call unchanged to the ApplicationManager
 * singleton, returning its result and letting its IOException propagate. It holds no state, so
 * every instance behaves the same.
 */
package com.cyrario.netstart.server;

import com.cyrario.netstart.interfaces.IApplicationDetails;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IHostedApplicationID;
import com.cyrario.netstart.interfaces.IHostedApplicationRegister;

import java.io.IOException;

public class ApplicationsManagerCommand implements IApplicationsManager
{
	/**
	 * The getInstance lookup is repeated on every call rather than cached in a field, so each call
	 * reaches whatever instance ApplicationManager currently returns.
	 */
	public IHostedApplicationRegister[] getApplicationRegistry() throws IOException
	{
		return ApplicationManager.getInstance().getApplicationRegistry();
	}

	public IHostedApplicationID createApplication(String appName, String appDescription) throws IOException
	{
		return ApplicationManager.getInstance().createApplication(appName, appDescription);
	}

	public int deleteApplication(IHostedApplicationID appId) throws IOException
	{
		return ApplicationManager.getInstance().deleteApplication(appId);
	}

	public int unregisterApplication(IHostedApplicationID appId) throws IOException
	{
		return ApplicationManager.getInstance().unregisterApplication(appId);
	}

	public int startApplication(IHostedApplicationID appId) throws IOException
	{
		return ApplicationManager.getInstance().startApplication(appId);
	}

	public int stopApplication(IHostedApplicationID appId) throws IOException
	{
		return ApplicationManager.getInstance().stopApplication(appId);
	}

	public int publishApplication(IHostedApplicationID appId) throws IOException
	{
		return ApplicationManager.getInstance().publishApplication(appId);
	}

	public int unpublishApplication(IHostedApplicationID appId) throws IOException
	{
		return ApplicationManager.getInstance().unpublishApplication(appId);
	}

	public IApplicationDetails getApplicationDetails(IHostedApplicationID appId) throws IOException
	{
		return ApplicationManager.getInstance().getApplicationDetails(appId);
	}

	public int setApplicationDetails(IHostedApplicationID appId, IApplicationDetails appDetails) throws IOException
	{
		return ApplicationManager.getInstance().setApplicationDetails(appId, appDetails);
	}

	public int removeApplicationJarFile(IHostedApplicationID appId, String jarfileName) throws IOException
	{
		return ApplicationManager.getInstance().removeApplicationJarFile(appId, jarfileName);
	}

}
