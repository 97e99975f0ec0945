/*
 * Keeps a one-byte flag in the store's control block that tells whether the store is dirty. A
 * newly created store starts dirty, and it stays dirty until setClean writes a zero byte.
 */
package com.cyrario.db.control;

import com.cyrario.db.database.Database;
import com.cyrario.db.persist.IPersistor;

import java.io.IOException;

public class ControlBlock
{
	private IPersistor btree_;
	private boolean notValid_;

	public ControlBlock(IPersistor btree, boolean create) throws IOException
	{
		btree_ = btree;
		if (create) {
			byte[] data = new byte[1];
			data[0] = 1;
			notValid_ = true;
			btree_.write(data, Database.CONTROL_BLOCK);
		} else {
			byte[] data = btree_.read(Database.CONTROL_BLOCK);
			// Only the first byte is read, and any nonzero value counts as dirty.
			notValid_ = data[0] != 0;
		}
	}

	public boolean isDirty()
	{
		return notValid_;
	}

	public void setClean() throws IOException
	{
		byte[] data = new byte[1];
		notValid_ = false;
		data[0] = 0;
		btree_.write(data, Database.CONTROL_BLOCK);
	}
}
