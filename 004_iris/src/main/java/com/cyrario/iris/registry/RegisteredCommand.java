package com.cyrario.iris.registry;

/**
	An instance of this class represents a Command registered with the application. 
 */
public class RegisteredCommand extends RegisteredObject {
	
	private boolean isFactory_;

	private java.util.Vector grants_ = new java.util.Vector();

	public RegisteredCommand(String name) {
		super(name);
		isFactory_ = false;
	}

	/**
	 * This setter shares its name with the boolean getter below.
	 */
	public void isFactory(boolean isFactory) {
		isFactory_ = isFactory;
	}

	public boolean isFactory() {
		return isFactory_;
	}


	/**
	 * Grants keep file order; duplicates are not removed.
	 */
	public void addGrant(String grant) {
		grants_.add(grant);
	}
	
	public java.util.Collection getGrants() {
		return grants_;
	}

}
