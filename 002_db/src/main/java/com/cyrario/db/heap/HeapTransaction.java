/*
 * Keeps an undo log for heap block writes, with its status in slot 0 of the database's transaction
 * pool. The constructor recovers from the stored status: OPEN or ROLLEDBACK copies saved images
 * back, and COMMITTED only drains the log. updateBlock marks the status open on the first write,
 * saves each old image before overwriting, and commit or rollback clears the log and returns the
 * status to clean.
 */
package com.cyrario.db.heap;

import com.cyrario.db.database.Database;
import com.cyrario.db.rollback.RollbackHeap;
import com.cyrario.db.rollback.RollbackItem;
import com.cyrario.db.rollback.RollbackSegment;

import java.io.IOException;

class HeapTransaction
{
	/**
	 * Status values stored in slot 0 of the transaction pool.
	 */
	public static final byte TRANSACTION_CLEAN = 0;
	public static final byte TRANSACTION_OPEN = 1;
	public static final byte TRANSACTION_ROLLEDBACK = 2;
	public static final byte TRANSACTION_COMMITTED = 3;

	private Database btree_;
	private RollbackHeap rollbackHeap_;
	private RollbackSegment rollbackSegment_;
	private boolean clean_;

	HeapTransaction(Database btree, boolean create) throws IOException
	{
		if (create)
		{
			// Formats the rollback heap and segment at their fixed block offsets before they are
			// opened below.
			RollbackHeap.initialize(btree, Database.ROLLBACK_BLOCK_OFFSET);
			RollbackSegment.initialize(btree, Database.ROLLBACK_BLOCK_OFFSET + 1);
		}

		btree_ = btree;
		// clean_ stays false during recovery so that commit and rollback do not return early.
		clean_ = false;
		int transactionStatus = btree_.getTxPool().getStatus(0);
		boolean openedByReader = (transactionStatus == TRANSACTION_OPEN);
		rollbackHeap_ = new RollbackHeap(btree, Database.ROLLBACK_BLOCK_OFFSET, openedByReader);
		rollbackSegment_ = new RollbackSegment(btree, Database.ROLLBACK_BLOCK_OFFSET + 1);

		switch (transactionStatus)
		{
			case TRANSACTION_CLEAN:
				// Do nothing.
				break;

			case TRANSACTION_OPEN:
				// fall through: an unfinished transaction is rolled back
			case TRANSACTION_ROLLEDBACK:
				rollback();
				break;

			// A crash after markCommitted only needs the rollback items discarded.
			case TRANSACTION_COMMITTED:
				commit();
				break;
		}

		clean_ = true;
	}

	void updateBlock(int block, byte [] oldBuffer, byte [] newBuffer) throws IOException
	{
		// The status reads OPEN before any block is overwritten.
		beginTransaction();

		// Save a copy of oldBuffer into a rollback block and record the association for undo.
		int undoBlock = rollbackHeap_.alloc();
		btree_.write(oldBuffer, undoBlock);
		rollbackSegment_.pushRollbackItem(undoBlock, block);

		// Block already saved for undo, modify its contents right now.
		btree_.write(newBuffer, block);
	}

	private void beginTransaction() throws IOException
	{
		if (clean_)
		{
			clean_ = false;
			btree_.getTxPool().markOpen(0);
		}
	}

	void commit() throws IOException
	{
		if (clean_)
		{
			return;
		}

		// The status is marked COMMITTED before the log is drained, so the constructor finishes a
		// crash midway as a commit rather than undoing it.
		btree_.getTxPool().markCommitted(0);

		RollbackItem item = new RollbackItem();

		for (; rollbackSegment_.getRollbackItem(item);)
		{
			// discard pending rollback items
		}

		rollbackHeap_.reset();
		btree_.getTxPool().markClean(0);
		clean_ = true;
	}

	private void rollback() throws IOException
	{
		if (clean_)
		{
			return;
		}

		btree_.getTxPool().markRolledback(0);
		RollbackItem item = new RollbackItem();

		// Copies each saved image from its undo block (oldBlock_) back over the block it was taken
		// from (newBlock_).
		for (; rollbackSegment_.getRollbackItem(item); )
		{
			byte[] undoBuffer = btree_.read(item.oldBlock_);
			btree_.write(undoBuffer, item.newBlock_);
		}

		rollbackHeap_.reset();
		btree_.getTxPool().markClean(0);
		clean_ = true;
	}

	int blocks() throws IOException
	{
		return rollbackHeap_.blocks() + rollbackSegment_.blocks();
	}
}
