package com.cyrario.iris.registry;

/**
	Instances of this class represent session listeners that are 
	registered with the application.
 */
public class RegisteredSessionListener extends RegisteredObject {


	/**
	 * The name is the key in the application's session listener map.
	 */
	public RegisteredSessionListener(String name) {
		super(name);
	}
}
