package com.cyrario.netstart.server;

import com.cyrario.netstart.interfaces.IApplicationDetails;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IHostedApplicationID;
import com.cyrario.netstart.interfaces.IHostedApplicationRegister;

import java.io.IOException;

/**
 * Remote command entry point for application administration. Every method forwards its arguments
 * unchanged to the ApplicationManager singleton. Return codes, results and IOExceptions are passed
 * back exactly as ApplicationManager gives them, and this class keeps no state of its own.
 */
public class ApplicationsManagerCommand implements IApplicationsManager
{
	public IHostedApplicationRegister[] getApplicationRegistry() throws IOException
	{
		return ApplicationManager.getInstance().getApplicationRegistry();
	}

	public IHostedApplicationID createApplication(String appName, String appDescription) throws IOException
	{
		return ApplicationManager.getInstance().createApplication(appName, appDescription);
	}

	public int deleteApplication(IHostedApplicationID appName) throws IOException
	{
		return ApplicationManager.getInstance().deleteApplication(appName);
	}

	public int unregisterApplication(IHostedApplicationID appName) throws IOException
	{
		return ApplicationManager.getInstance().unregisterApplication(appName);
	}

	public int startApplication(IHostedApplicationID appName) throws IOException
	{
		return ApplicationManager.getInstance().startApplication(appName);
	}

	public int stopApplication(IHostedApplicationID appName) throws IOException
	{
		return ApplicationManager.getInstance().stopApplication(appName);
	}

	public int publishApplication(IHostedApplicationID appName) throws IOException
	{
		return ApplicationManager.getInstance().publishApplication(appName);
	}

	public int unpublishApplication(IHostedApplicationID appName) throws IOException
	{
		return ApplicationManager.getInstance().unpublishApplication(appName);
	}

	public IApplicationDetails getApplicationDetails(IHostedApplicationID appName) throws IOException
	{
		return ApplicationManager.getInstance().getApplicationDetails(appName);
	}

	public int setApplicationDetails(IHostedApplicationID appName, IApplicationDetails appDetails) throws IOException
	{
		return ApplicationManager.getInstance().setApplicationDetails(appName, appDetails);
	}

	public int removeApplicationJarFile(IHostedApplicationID appName, String jarfileName) throws IOException
	{
		return ApplicationManager.getInstance().removeApplicationJarFile(appName, jarfileName);
	}

}
