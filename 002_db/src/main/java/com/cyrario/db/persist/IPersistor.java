/*
 * Block store addressed by number: read and write take a block index, and extend grows the store.
 */
package com.cyrario.db.persist;

import java.io.IOException;

public interface IPersistor
{
	public int getBlocks();
	
	public byte[] read(int blk) throws IOException;
	
	public void write(byte[] data, int blk) throws IOException;
	
	public int extend();

	public void close() throws IOException;
}
