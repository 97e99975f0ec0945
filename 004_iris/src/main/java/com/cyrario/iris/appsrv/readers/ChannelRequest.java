/*
 * Holds a received request's bytes and the channel status it came from.
 */
package com.cyrario.iris.appsrv.readers;

import com.cyrario.iris.appsrv.ChannelStatus;

public class ChannelRequest {

	public ChannelStatus status = null;
	public byte[] request = null;
	
}
