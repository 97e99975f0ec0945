package com.cyrario.netstart.client;

import com.cyrario.netstart.interfaces.ILoadBatchCallback;

/**
 * Extends ILoadBatchCallback interface for the client.  This keeps track of
 * batches loading for a connection.
 *  
 */
interface IClientLoadBatchCallback extends ILoadBatchCallback {
	/**
	 * Called when the connection drops, so pending class loads can be abandoned.
	 */
	public void disconnected();
	public boolean isLoading();
}
