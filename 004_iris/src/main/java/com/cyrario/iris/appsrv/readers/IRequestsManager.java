/*
 * Declares the receive, fetch and commit steps by which channel requests are read, handed to
 * processing and then released.
 */
package com.cyrario.iris.appsrv.readers;

import com.cyrario.iris.appsrv.ChannelStatus;

import java.io.IOException;

public interface IRequestsManager {

	void receiveRequest(ChannelStatus status) throws IOException, InterruptedException;
	/**
	 * Nothing is returned; the result goes into the passed holder.
	 */
	void getRequest(ChannelRequest request) throws InterruptedException;
	void commitRequest(ChannelStatus status) throws InterruptedException;
	
}
