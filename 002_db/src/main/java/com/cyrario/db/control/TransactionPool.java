/*
 * Holds the status bytes of two transaction slots in memory and mirrors them in the transaction
 * block. Each mark method changes one slot and then rewrites the whole two-byte array, so the
 * block on disk always matches the array.
 */
package com.cyrario.db.control;

import com.cyrario.db.database.Database;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.transaction.Transaction;

import java.io.IOException;
import java.util.Arrays;

public class TransactionPool
{
	private byte[] status_;
	private IPersistor btree_;

	public TransactionPool(IPersistor btree, boolean create) throws IOException
	{
		btree_ = btree;
		// The slot count is fixed at two, so any index other than 0 or 1 throws
		// ArrayIndexOutOfBoundsException.
		status_ = new byte[2];
		if (create) {
			Arrays.fill(status_, Transaction.TRANSACTION_CLEAN);
			btree_.write(status_, Database.TRANSACTION_BLOCK);
		} else {
			byte[] data = btree_.read(Database.TRANSACTION_BLOCK);
			// Only the first two bytes of the stored block are copied, so the block must hold at
			// least that many.
			System.arraycopy(data, 0, status_, 0, status_.length);
		}
	}

	public void markOpen(int index) throws IOException
	{
		status_[index] = Transaction.TRANSACTION_OPEN;
		persist();
	}

	public void markCommitted(int index) throws IOException
	{
		status_[index] = Transaction.TRANSACTION_COMMITTED;
		persist();
	}

	public void markRolledback(int index) throws IOException
	{
		status_[index] = Transaction.TRANSACTION_ROLLEDBACK;
		persist();
	}

	public void markClean(int index) throws IOException
	{
		status_[index] = Transaction.TRANSACTION_CLEAN;
		persist();
	}

	public byte getStatus(int index)
	{
		return status_[index];
	}
	
	/**
	 * Writes the full array rather than just the changed slot.
	 */
	private void persist() throws IOException
	{
		btree_.write(status_, Database.TRANSACTION_BLOCK);
	}
}
