/*
 * Checked exception that wraps the cause of a launcher setup failure, optionally with a message.
 */
package com.cyrario.netstart.client;

public class LauncherInitializationException extends Exception {
	public LauncherInitializationException(Throwable e) {
		super(e);
	}

	public LauncherInitializationException(String message, Throwable e) {
		super(message, e);
	}
}
