package com.cyrario.iris.admin.server;

import com.cyrario.iris.admin.interfaces.IClientConnection;
import com.cyrario.iris.server.IConnectionContext;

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
	 * Context of the connection.
	 */
	private IConnectionContext context_;
		
	/**
	 * Creates new client connection descriptor.
	 * 
	 * @param user name of the user associated with connection.
	 * @param address IP address of the client host.
	 * @param sequence unique connection identifier.
	 * @param context context of the connection.
	 */
	public ClientConnection(String user, String address, long sequence,
													IConnectionContext context) {
		// Values are stored unchecked. The context is the object that
		// ClientConnectionsBrowser.remove disconnects, which ends the live connection it was
		// read from.
		super();
		
		user_ = user;
		address_ = address;		
		sequence_ = sequence;
		context_ = context;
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
	 * Retrieves the context of the connection.
	 * 
	 * @return connection context.
	 */
	public IConnectionContext getContext() {
		return context_;
	}
}
