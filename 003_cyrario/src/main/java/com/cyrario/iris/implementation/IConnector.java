package com.cyrario.iris.implementation;

import com.cyrario.iris.client.IConnectionListener;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Transport for the proxies. Calls with return values use request, while void calls and removals
 * use send. Each frame already carries its 4-byte length prefix.
 */
public interface IConnector {
	// Sends data and waits for reply
	byte[] request(byte[] bytes) throws IOException;
	// Sends data without waiting for reply
	void send(byte[] bytes) throws IOException;
	// Receive client-directed callback 
	byte[] receiveCallback() throws IOException;
	// Sets secret key from server as data encryption key
	void setSecretKey(SecretKey secretKey) throws GeneralSecurityException, IOException;
	// Returns remote server name
	String getServerName(); 
	// Adds new connection listener
	void addConnectionListener(IConnectionListener listener);
	// Removes added connection listener
	void removeConnectionListener(IConnectionListener listener);
	// Closes connection
	void close();
	// Returns information about client state
	boolean isClosed();
}
