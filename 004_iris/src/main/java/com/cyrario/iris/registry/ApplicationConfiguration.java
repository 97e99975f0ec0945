/*
 * Parses a line-based key=value application configuration into roles, grants, commands, command
 * factories, application listeners, session listeners and client interfaces, and exposes them
 * through getters. load trims each line and rejects malformed ones with ConfigurationException. It
 * routes each key by its prefix to a private add or set helper, and every set helper creates the
 * named entry if it is missing, so the keys for one name may appear in any order. After the last
 * line, buildFactoriesCollection moves each command flagged as a factory from the command map into
 * the factory set, so the getters give final results only after load returns.
 */
package com.cyrario.iris.registry;

import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 	Loads and holds the properties from the application configuration file.
 */
public class ApplicationConfiguration  {
	
	// Application.
	private static final String DESCRIPTION = "Application.description";
	private static final String VERSION = "Application.version";
	private static final String ROLE = "Application.role";
	private static final String APP_GRANT = "Application.grant";
	private static final String COMMAND = "Application.command";
	/**
	 * These prefix lengths let load tell the bare list key from a per-name key; the name starts
	 * one character past the prefix, which skips its dot.
	 */
	private static final int COMMAND_LEN = COMMAND.length();
	private static final String APPL_LISTENER = "Application.application_listener";
	private static final int APPL_LISTENER_LEN = APPL_LISTENER.length();
	private static final String SESSION_LISTENER = "Application.session_listener";
	private static final int SESSION_LISTENER_LEN = SESSION_LISTENER.length();
	private static final String CLIENT_INTERFACE = "Application.client_interface";
	private static final int CLIENT_INTERFACE_LEN = CLIENT_INTERFACE.length();
	
	private String description_ = null;
	private String version_ = null;
	/**
	 * Roles and grants are Vectors that keep first-seen order; their add helpers skip duplicates
	 * themselves.
	 */
	private Collection roles_ = new java.util.Vector();
	
	private Collection grants_ = new java.util.Vector();

	/**
	 * Keyed by name, so the values come back sorted by name; factories_ is a sorted set ordered by
	 * RegisteredObject.compareTo, that is by name, and it is filled only at the end of load.
	 */
	private java.util.SortedMap commands_ = new java.util.TreeMap();
	private java.util.SortedSet factories_ = new java.util.TreeSet();
	
	private java.util.SortedMap applicationListeners_ = new java.util.TreeMap();
	private java.util.SortedMap sessionListeners_ = new java.util.TreeMap();
	private java.util.SortedMap clientInterfaces_ = new java.util.TreeMap();
	
	/**
		Loads application properties from a stream.
	 */
	public void load(java.io.InputStream is) 
			throws java.io.IOException, ConfigurationException {
			
		String line;
			
		java.io.BufferedReader bf = new java.io.BufferedReader(
				new java.io.InputStreamReader(is));
				
		line = bf.readLine();
		while(line != null) {
			// Lines are trimmed first, so an indented '#' still marks a comment.
			line = line.trim();
			// Ignore comments and empty lines
			if(line.startsWith("#") || line.length() == 0) {
				line = bf.readLine();
				continue;
			}
			
			// Get the key-value pair
			int index = line.indexOf('=');
			// A non-empty line with no '=' aborts the whole load, and entries read before it stay
			// in this object.
			if(index < 0) {
				throw new ConfigurationException(
					"Illegal configuration statement: " + line);
			}
			// Only the first '=' splits the line, so a value may itself contain '='; for 'a = b=c'
			// the key is 'a' and the value is 'b=c'.
			String key = line.substring(0, index).trim();

			String value = line.substring(index + 1).trim();
			// An empty value, as in 'Application.role =', stops the load before the key is looked
			// at.
			if(value.length() == 0) {
				throw new ConfigurationException(
					"Illegal empty value for key: " + key);
			}
			
			// Process property values
			
			if(key.startsWith(ROLE)) {
				// "role
				addRoles(value);

			} else if(key.startsWith(APP_GRANT)) {
				// "grant
				addGrants(value);

			} else if(key.startsWith(COMMAND)) {
				// Prefixes are matched with startsWith, so any key beginning with a known prefix
				// lands in that branch; a key of exactly the prefix length holds a list of names.
				if(key.length() == COMMAND_LEN) {
					// "command
					addCommands(value);
				} else {
					// For 'Application.command.login.grant', COMMAND_LEN is 19, so the search
					// starts at 20 and finds the dot at 25, which gives cmdName 'login' and suffix
					// 'grant'; with no further dot, the rest of the key is the name and the value
					// is a class.
					int i = key.indexOf('.', COMMAND_LEN + 1);
					if(i < 0) {
						// "command.<command_name>
						setCommandClass(key.substring(COMMAND_LEN + 1), value);
					} else {
						String cmdName = key.substring(COMMAND_LEN + 1, i);
						String keySuffix = key.substring(i + 1);
						// Suffixes must match exactly, and any other suffix stops the load.
						if(keySuffix.equals("enabled")) {
							// ".command.<command_name>.enabled
							setCommandEnabledFlag(cmdName, value);
						} else
						if(keySuffix.equals("factory")) {
							// ".command.<command_name>.factory
							setCommandIsFactory(cmdName, value);
						} else
						if(keySuffix.equals("grant")) {
							// ".command.<command_name>.grant
							addCommandGrant(cmdName, value);
						} else {
							throw new ConfigurationException(
								"Illegal configuration key " + key);
						}
					}
				}
			} else if(key.startsWith(APPL_LISTENER)) {
				
				// Unlike commands, listener keys allow only a class name or an enabled suffix.
				if(key.length() == APPL_LISTENER_LEN) {
					// "application_listener.
					addApplicationListeners(value);
				} else {
					int i = key.indexOf('.', APPL_LISTENER_LEN + 1);
					if(i < 0) {
						// "application_listener.<name>=<object_class>
						setApplicationListenerClass(key.substring(APPL_LISTENER_LEN + 1), value);
					} else {
						String name = key.substring(APPL_LISTENER_LEN + 1, i);
						String keySuffix = key.substring(i + 1);
						if(keySuffix.equals("enabled")) {
							// "application_listener.<name>.enabled=true
							setApplicationListenerEnabledFlag(name, value);
						} else {
							throw new ConfigurationException(
								"Illegal configuration key " + key);
						}
					}
				}
			} else if(key.startsWith(SESSION_LISTENER)) {
				
				if(key.length() == SESSION_LISTENER_LEN) {
					// "session_listener.
					addSessionListeners(value);
				} else {
					int i = key.indexOf('.', SESSION_LISTENER_LEN + 1);
					if(i < 0) {
						// "session_listener.<name>=<object_class>
						setSessionListenerClass(key.substring(SESSION_LISTENER_LEN + 1), value);
					} else {
						String name = key.substring(SESSION_LISTENER_LEN + 1, i);
						String keySuffix = key.substring(i + 1);
						if(keySuffix.equals("enabled")) {
							// "session_listener.<name>.enabled=true
							setSessionListenerEnabledFlag(name, value);
						} else {
							throw new ConfigurationException(
								"Illegal configuration key " + key);
						}
					}
				}
				
			} else if(key.startsWith(CLIENT_INTERFACE)) {
				// Client interfaces accept no suffix at all; any second dot after the name throws.
				if(key.length() == CLIENT_INTERFACE_LEN) {
					addClientInterface(value);
				} else {
					int i = key.indexOf('.', CLIENT_INTERFACE_LEN + 1);
					if(i < 0) {
						setClientInterface(key.substring(CLIENT_INTERFACE_LEN + 1), value);
					} else {
						throw new ConfigurationException(
							"Illegal configuration key " + key);
					}
				}
			} else if(key.equals(DESCRIPTION)) {
				// "description
				description_ = value;
				
			} else if(key.equals(VERSION)) {
				// "version
				version_ = value;
				
			} else {
				// Description and version need an exact key match; a repeated key keeps its last
				// value.
				throw new ConfigurationException(
					"Illegal configuration key " + key);
			}				
				
			line = bf.readLine();
		}
		
		// This runs only after every line is read, because a factory flag may come after the
		// command's other keys.
		buildFactoriesCollection();

	}

	
	private void addRoles(String value) {
		// Tokens split on commas and spaces, so 'admin, user' and 'admin user' both add admin and
		// then user; repeats are skipped.
		StringTokenizer st = new StringTokenizer(value, ", ");
		while(st.hasMoreTokens()) {
			String role = st.nextToken();
			if(roles_.contains(role)) {
				continue;
			}
			roles_.add(role);
		}			
	}

	private void addGrants(String value) {
		StringTokenizer st = new StringTokenizer(value, ", ");
		while(st.hasMoreTokens()) {
			String grant = st.nextToken();
			if(grants_.contains(grant)) {
				continue;
			}
			grants_.add(grant);
		}			
	}
	
	private void addCommands(String value) {
		StringTokenizer st = new StringTokenizer(value, ", ");
		while(st.hasMoreTokens()) {
			String cmd = st.nextToken();
			// A command already created by an earlier per-name key is kept, not replaced, so its
			// class and flags survive.
			if(commands_.get(cmd) != null) {
				continue;
			}
			Object cmdObj = new RegisteredCommand(cmd);
			commands_.put(cmd, cmdObj);
		}			
	}
		
	private void addApplicationListeners(String value) {
		StringTokenizer st = new StringTokenizer(value, ", ");
		while(st.hasMoreTokens()) {
			String name = st.nextToken();
			if(applicationListeners_.get(name) != null) {
				continue;
			}
			Object listener = new RegisteredApplicationListener(name);
			applicationListeners_.put(name, listener);
		}		
	}
	
	private void setApplicationListenerClass(String name, String objectClass) {

		RegisteredApplicationListener listener = (RegisteredApplicationListener) 
			applicationListeners_.get(name);
		// Creating the entry here lets a per-name key come before the list key, or without it.
		if(listener == null) {
			listener = new RegisteredApplicationListener(name);
			applicationListeners_.put(name, listener);
		}
		listener.setObjectClass(objectClass);
	}	

	private void setApplicationListenerEnabledFlag(String name, String value) {
		
		RegisteredApplicationListener listener = (RegisteredApplicationListener) 
			applicationListeners_.get(name);
		if(listener == null) {
			listener = new RegisteredApplicationListener(name);
			applicationListeners_.put(name, listener);
		}
		// Only the exact text 'true' enables; 'TRUE' or 'yes' set false.
		listener.setEnabled(value.equals("true"));
	}
	
	private void addSessionListeners(String value) {
		StringTokenizer st = new StringTokenizer(value, ", ");
		while(st.hasMoreTokens()) {
			String name = st.nextToken();
			if(sessionListeners_.get(name) != null) {
				continue;
			}
			Object listener = new RegisteredSessionListener(name);
			sessionListeners_.put(name, listener);
		}		
	}
	
	private void setSessionListenerClass(String name, String objectClass) {

		RegisteredSessionListener listener = (RegisteredSessionListener) 
			sessionListeners_.get(name);
		if(listener == null) {
			listener = new RegisteredSessionListener(name);
			sessionListeners_.put(name, listener);
		}
		listener.setObjectClass(objectClass);
	}	

	private void setSessionListenerEnabledFlag(String name, String value) {
		
		RegisteredSessionListener listener = (RegisteredSessionListener) 
			sessionListeners_.get(name);
		if(listener == null) {
			listener = new RegisteredSessionListener(name);
			sessionListeners_.put(name, listener);
		}
		listener.setEnabled(value.equals("true"));
	}
	

	private void addClientInterface(String value) {
		StringTokenizer st = new StringTokenizer(value, ", ");
		while(st.hasMoreTokens()) {
			String name = st.nextToken();
			if(clientInterfaces_.get(name) != null) {
				continue;
			}
			Object clientInterface = new RegisteredClientInterface(name);
			clientInterfaces_.put(name, clientInterface);
		}		

	}


	private void setCommandClass(String cmdName, String cmdClass) {

		RegisteredCommand cmdObj = (RegisteredCommand) commands_.get(cmdName);
		if(cmdObj == null) {
			cmdObj = new RegisteredCommand(cmdName);
			commands_.put(cmdName, cmdObj);
		}
		cmdObj.setObjectClass(cmdClass);
	}

    private void setClientInterface(String name, String objectClass) {
		RegisteredClientInterface clientInterface = (RegisteredClientInterface) 
			clientInterfaces_.get(name);
		if(clientInterface == null) {
			clientInterface = new RegisteredClientInterface(name);
			clientInterfaces_.put(name, clientInterface);
		}
		clientInterface.setObjectClass(objectClass);
    }


	private void setCommandEnabledFlag(String cmdName, String enabled) {
		
		RegisteredCommand cmdObj = (RegisteredCommand) commands_.get(cmdName);
		if(cmdObj == null) {
			cmdObj = new RegisteredCommand(cmdName);
			commands_.put(cmdName, cmdObj);
		}
		cmdObj.setEnabled(enabled.equals("true"));
	}

	private void setCommandIsFactory(String cmdName, String isFactory) {
		RegisteredCommand cmdObj = (RegisteredCommand) commands_.get(cmdName);
		if(cmdObj == null) {
			cmdObj = new RegisteredCommand(cmdName);
			commands_.put(cmdName, cmdObj);
		}
		// The same exact 'true' rule applies; this flag decides whether buildFactoriesCollection
		// later moves the command into factories_.
		cmdObj.isFactory(isFactory.equals("true"));
			   
	}

	private void addCommandGrant(String cmdName, String grant) {

		RegisteredCommand cmdObj = (RegisteredCommand) commands_.get(cmdName);
		if(cmdObj == null) {
			cmdObj = new RegisteredCommand(cmdName);
			commands_.put(cmdName, cmdObj);
		}
		// Each grant line's value is added as one string without splitting, and repeated grants
		// are kept.
		cmdObj.addGrant(grant);
	}


	/**
		Returns the collection of roles of this application.
	 */
	public Collection getRoles() {
		// Returns the live Vector, so a caller's changes alter this configuration.
		return roles_;
	}

	/**
		Returns the collection of grants given to this application.
	*/
	public Collection getGrants() {
		return grants_;
	}
	
	/** 
		Return the collection of RegisteredClientInterface objects registered 
		with this application.
		Never returns null.
	 */
	public Collection getClientInterfaces() {
		// A view of the map's values, ordered by name.
		return clientInterfaces_.values();
	}

	/**
		Returns a Collection of RegisteredCommand objects registered with this application. 
		Never returns null.
	 */
	public Collection getRegisteredCommands() {
		// After load, this holds only non-factory commands.
		return commands_.values();
	}

	
	/**
		Returns a Collection of RegisteredCommand objects registered as command factories
		for this application. Never returns null.
	 */
	public Collection getRegisteredFactories() {
		return factories_;
	}
	
	/**
		Returns an Iterator with all RegisteredApplicationListener objects 
		for this application.
	*/
	public Iterator getRegisteredApplicationListeners() {
		return applicationListeners_.values().iterator();
	}
	
	/**
		Returns an Iterator with all RegisteredSessionListener objects 
		for this application.
	*/
	public Iterator getRegisteredSessionListeners() {
		return sessionListeners_.values().iterator();
	}
	
	
	public String getDescription() {
		return description_;
	}
	
	public String getVersion() {
		return version_;
	}
	
	/**
		Finds all factory commands.
	*/
	private void buildFactoriesCollection() {
		Collection commands = commands_.values();
		RegisteredCommand command;
		Iterator iterator = commands.iterator();
		while(iterator.hasNext()) {
			command = (RegisteredCommand)iterator.next();
			if(command.isFactory()) {
				factories_.add(command);
			}
		}
		// Remove the commands that are factories from the commands collection,
		// forming a disjoint collection of factories and commands
		iterator = factories_.iterator();
		// Removal runs in a second pass over factories_, because removing from commands_ while
		// iterating its values view would throw ConcurrentModificationException.
		while(iterator.hasNext()) {
			command = (RegisteredCommand)iterator.next();
			commands_.remove(command.getName());
		}

	}
}
