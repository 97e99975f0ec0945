package com.cyrario.iris.registry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
	Instances of this class represent everything that extists in the configuration file. 
	It is loaded, saved and is a store for information.
 */
public class DispatcherConfiguration {
	
	// Header line written at the top of the stored file
	private static final String FILE_TYPE_DESCRIPTION = 
		"# Iris Server Registry File";

	/**
	 * Keys are matched without trimming, so surrounding spaces make a key unrecognized.
	 */
	private static final String APPLICATION = "Dispatcher.application";
	private static final int APPLICATION_LEN = APPLICATION.length();
	private static final String VERSION = "Server.version";
	private static final int VERSION_LEN = VERSION.length();
	
	private TreeMap applications_ = new TreeMap();
	private String version_;

	/** 
		Loads the contents of the configuration file from a java.io.InputStream.
		
		@param inStream to read configuration information from
		
		@exception java.io.IOException generated while reading the configuration file
	*/
	public void load(InputStream inStream) throws IOException {

		BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
		
		// Loading is lenient: lines without '=', unknown keys and unknown suffixes are skipped
		// silently.
		String line = br.readLine();		
		while(line != null) {
			// Comments are recognized only in the first column, since lines are not trimmed.
			if(line.startsWith("#")) {
				line = br.readLine();
				continue;
			}

			int index = line.indexOf('=');
			if(index < 0) {
				line = br.readLine();
				continue;
			}
			String key = line.substring(0, index);
			String value = line.substring(index + 1);

			if(key.startsWith(APPLICATION)) {
				if(key.length() == APPLICATION_LEN) {
					// Dispatcher.application=
					addApplications(value);
				} else {
					int i = key.indexOf('.', APPLICATION_LEN + 1);
					// A key with a name but no suffix is ignored.
					if(i > 0) {
						String appName = key.substring(APPLICATION_LEN + 1, i);
						String keySuffix = key.substring(i + 1);
						if(keySuffix.equals("enabled")) {
							// .application.<app_name>.enabled
							setApplicationEnabledFlag(appName, value);
						} else if(keySuffix.equals("directory")) {
							// .application.<app_name>.directory
							setApplicationDirectory(appName, value);
						}
					}
				}
			} else if(key.startsWith(VERSION) && key.length() == VERSION_LEN) {
				// Server.version=
				appendVersion(value);
			}
			
			line = br.readLine();
		}
	}
	
	/**
		Stores the contents of the configuration file to a java.io.OutputStream.
		
		@param os to write the configuration information to 
		
		@exception java.io.IOException generated while writing the configuration file
	 */
	public void store(OutputStream os) throws IOException {
		
		// The output mirrors what load reads. The version is not written, so a store and load
		// round trip loses it.
		PrintWriter pw = new PrintWriter(os);
		
		String lineSeparator = 
			System.getProperty("line.separator");

		// println after the separator leaves a blank line after the header.
		pw.println(FILE_TYPE_DESCRIPTION + lineSeparator);

		Collection applications = applications_.values();
		Iterator iterator = applications.iterator();
		while(iterator.hasNext()) {
			RegisteredApplication registeredApplication  =
				(RegisteredApplication)iterator.next();
			
			// Each application gets its own list line, and load merges repeated list lines.
			pw.println(APPLICATION + "=" + registeredApplication.name);
			pw.println(APPLICATION + "." + registeredApplication.name + ".directory" +  
				"=" + registeredApplication.directory);
			pw.println(APPLICATION + "." + registeredApplication.name + ".enabled" +  
				"=" + (registeredApplication.enabled ? "true" : "false") + lineSeparator);
		}
		// The stream is flushed but not closed; the caller owns it.
		pw.flush();
	}

	private void appendVersion(String version) {
		// Repeated version lines are joined, for example "1.0" then "1.1" gives "1.0,1.1".
		if(version_ == null) {
			version_ = version;
		} else {
			version_ += ("," + version);
		}
	}

	private void addApplications(String value) {
		StringTokenizer st = new StringTokenizer(value, ", ");
		while(st.hasMoreTokens()) {
			String appName = st.nextToken();
			if(applications_.get(appName) != null) {
				continue;
			}
			Object app = new RegisteredApplication(appName);
			applications_.put(appName, app);
		}
	}
		
	private void setApplicationDirectory(String appName, String directory) {
		RegisteredApplication app = 
			(RegisteredApplication)applications_.get(appName);
		if(app == null) {
			app = new RegisteredApplication(appName);
			applications_.put(appName, app);
		}
		app.directory = directory;
	}

	private void setApplicationEnabledFlag(String appName, String enabled) {
		RegisteredApplication app = 
			(RegisteredApplication)applications_.get(appName);
		if(app == null) {
			app = new RegisteredApplication(appName);
			applications_.put(appName, app);
		}
		app.enabled = enabled.equals("true");
	}

	/**
		Returns the RegisteredApplication by the given name or null if the
		application is not registered in the configuration.
		
		@param applicationName identifies the application in the registry.
	 */
	public RegisteredApplication getRegisteredApplication(String 
			applicationName) {
		return (RegisteredApplication) applications_.get(applicationName);
	}
	
	/**
		The version of the configuration.
	*/
	public String getVersion() {
		return version_;
	}
	
	/**
		Returns an Iterator with the registered applications. 
	*/
	public Iterator getRegisteredApplications() {
		return applications_.values().iterator();
	}
	
	/**
		Registers an application in the server's registery of applications.
	*/
	public void registerApplication(RegisteredApplication ra) 
			throws ConfigurationException {

		if(applications_.get(ra.name) != null) {
			throw new ConfigurationException("Failed to " +
				"register application, the registration name is in use");
		}
		applications_.put(ra.name, ra);
	}
	
	/** 
		Updates a registered application.
		
		@param oldName the previous name of the application
		@param ra the registered application
	*/
	public void updateApplication(String oldName, RegisteredApplication ra) 
			throws ConfigurationException {

		if(applications_.get(oldName) == null) {
			throw new ConfigurationException("Failed to " + 
				"update application, the application was removed " +
				" by a previous operation");
		}

		// Keeping the same name is allowed. Removing before putting keeps the entry when the name
		// is unchanged.
		if(!oldName.equals(ra.name) && applications_.get(ra.name) != null) {
			throw new ConfigurationException("Failed to " +
				"update application, the new registration name is in use");
		}
		applications_.remove(oldName);
		applications_.put(ra.name, ra);
	}
	
	
	/**
		Removes an application from the registry.
	 */
	public void removeApplication(String applicationName) {
		// Removing a name that is not registered does nothing.
		applications_.remove(applicationName);
	}

}
