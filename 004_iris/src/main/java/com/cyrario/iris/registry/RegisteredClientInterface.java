package com.cyrario.iris.registry;

/**
	An instance of this class represents a Client Interface registered with the application.
 */
public class RegisteredClientInterface extends RegisteredObject {
	
	/**
	 * The name is the key in the application's interface map.
	 */
	public RegisteredClientInterface(String name) {
		super(name);		
	}
}
