package com.cyrario.iris.appsrv.writers;

import com.cyrario.iris.appsrv.ChannelStatus;

import java.io.IOException;

/**
 * Putting a response queues its bytes on the channel, and sending drains them to the socket.
 */
public interface IResponsesManager {

	/**
	  Write a response message. 
	*/
    public abstract void sendResponse(ChannelStatus status) throws IOException;
    
    /**
     	Put a response message in the channel's output buffer.
    */
    public abstract void putResponse(ChannelStatus status, byte[] message);

}
