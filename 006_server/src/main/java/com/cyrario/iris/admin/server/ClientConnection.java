package com.cyrario.iris.admin.server;

import com.cyrario.iris.admin.interfaces.IClientConnection;

import java.net.Socket;

/**
 * <p>Clients connection description class.</p>
 * 
 */
public class ClientConnection implements IClientConnection {
	
	/**
	 * Name of the user associated with the connection.
	 */
	private String user_;
	
	/**
	 * IP address of the client host.
	 */
	private String address_;
	
	/**
	 * Connection order identifier.
	 */
	private long sequence_;
	
	/**
	 * Connection channel.
	 */
	private Socket socket_;
		
	/**
	 * Creates new client connection descriptor.
	 * 
	 * @param user name of the user associated with connection.
	 * @param address IP address of the client host.
	 * @param sequence unique connection identifier.
	 * @param socket channel for the connection.
	 */
	public ClientConnection(String user, String address, long sequence,
													Socket socket) {
		// Values are stored unchecked. The socket is the object that
		// ClientConnectionsBrowser.remove closes, so closing it ends the live connection it was
		// read from.
		super();
		
		user_ = user;
		address_ = address;		
		sequence_ = sequence;
		socket_ = socket;
	}

	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnection#getUser()
	 */
	public String getUser() {
		return user_;
	}

	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnection#getAddress()
	 */
	public String getAddress() {
		return address_;
	}
	
	/* (non-Javadoc)
	 * @see com.cyrario.iris.admin.interfaces.IClientConnection#getID()
	 */
	public long getID() {
		// The sequence is what the browser filters, sorts and pages by, so it has to stay the same
		// for the life of the connection.
		return sequence_;
	}
	
	/**
	 * Retrieves connection channel.
	 * 
	 * @return connection channel.
	 */
	public Socket getSocket() {
		return socket_;
	}
}
