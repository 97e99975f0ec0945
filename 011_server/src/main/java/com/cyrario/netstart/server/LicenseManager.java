/*
 * Singleton that reads ../license.key, relative to the working directory, once when the class
 * initializes. With a valid key every connection is accepted; otherwise addConnection accepts only
 * while the count, including the new one, is at most 2, so a third concurrent connection is
 * refused.
 */
package com.cyrario.netstart.server;

public class LicenseManager
{
	private static final String LICENSE_FILE = "../license.key";
	private static LicenseManager instance_ = new LicenseManager();
	private boolean licensed_;
	private int connectionCount_;

	public static LicenseManager getInstance()
	{
		return instance_;
	}

	private LicenseManager()
	{
		LicenseKey licenseKey = LicenseKey.loadLicense(LICENSE_FILE);
		if(licenseKey == null)
		{
			return;
		}
		licensed_ = licenseKey.isValid();
	}

	public synchronized void removeConnection()
	{
		--connectionCount_;
	}

	/**
	 * The count grows even when refusing, so each call must be matched by removeConnection.
	 */
	public synchronized boolean addConnection()
	{
		++connectionCount_;
		if(licensed_)
		{
			return true;
		}
		if(connectionCount_ <= 2)
		{
			return true;
		}
		return false;
	}
}
