package com.cyrario.netstart.client;

/**
 * Receives the data and end or error notifications of a resource stream.
 * 
 */
interface IResourceStream {
	/**
	 * Called once per chunk. endOfStream or streamError finishes the stream.
	 */
	public void newData(byte[] bytes);
	public void endOfStream();
	public void streamError();
}
