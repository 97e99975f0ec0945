package com.cyrario.iris.invocation;

// Constants for codes for command types
public class InvocationCodes {
	// Standard call
	public static final byte COMMAND = 0;
	// Command factory - call to object, which will return session oriented proxy
	public static final byte FACTORY = 1;
	// Session scope method call over returned command factory 
	public static final byte DYN_COMMAND = 2;
	// Special code for removal of command instances
	public static final byte DELETE_DYN_COMMAND = 3;
}
