package com.cyrario.iris.registry;

/**
	Instances of this class represent application listeners that are 
	registered with the application.
 */
public class RegisteredApplicationListener extends RegisteredObject {

	/**
	 * The name is the key in the application's listener map.
	 */
	public RegisteredApplicationListener(String name) {
		super(name);
	}
}
