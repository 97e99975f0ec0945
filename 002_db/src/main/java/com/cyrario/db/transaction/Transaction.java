/*
 * Records block-level changes to a Database in an undo log so they can be committed, rolled back
 * fully or to a save point, and finished after an interruption. Each change first pushes a pair
 * into the rollback segment; for updates, the prior contents are first copied into the rollback
 * heap. Commit and rollback walk those pairs, freeing or restoring blocks. They set the pool
 * status before the walk and set it back to clean after, so the constructor can finish an
 * interrupted walk through repairRollback or repairCommit.
 */
package com.cyrario.db.transaction;

import com.cyrario.db.database.Database;
import com.cyrario.db.heap.Heap;
import com.cyrario.db.rollback.RollbackHeap;
import com.cyrario.db.rollback.RollbackItem;
import com.cyrario.db.rollback.RollbackSegment;

import java.io.IOException;

public class Transaction {
	
	public static final byte TRANSACTION_CLEAN = 0;
	public static final byte TRANSACTION_OPEN = 1;
	public static final byte TRANSACTION_ROLLEDBACK = 2;
	public static final byte TRANSACTION_COMMITTED = 3;
	
	/**
	 * True when no change has been recorded since construction, commit or full rollback;
	 * beginTransaction clears it.
	 */
	private boolean clean_;
	private Database btree_;
	private int id_;
	private RollbackHeap rollbackHeap_;
	private RollbackSegment rollbackSegment_;
	
	/**
	 * Each id owns two blocks, id * 2 + ROLLBACK_BLOCK_OFFSET for the rollback heap and the next
	 * one for the segment, so id 3 uses offset + 6 and offset + 7.
	 */
	public Transaction(Database btree, int id, boolean create) throws IOException {
		if(create) {
			RollbackHeap.initialize(btree, id * 2 + Database.ROLLBACK_BLOCK_OFFSET);
			RollbackSegment.initialize(btree, id * 2 + Database.ROLLBACK_BLOCK_OFFSET + 1);
		}
		btree_ = btree;
		id_ = id;
		byte status = btree_.getTxPool().getStatus(id_);
		rollbackHeap_ = new RollbackHeap(btree, id * 2 + Database.ROLLBACK_BLOCK_OFFSET, status == TRANSACTION_OPEN);
		rollbackSegment_ = new RollbackSegment(btree, id * 2 + Database.ROLLBACK_BLOCK_OFFSET + 1);
		// An open or rolled-back status means its changes must be undone; a committed status means
		// its frees are replayed.
		switch(status) {
			case TRANSACTION_CLEAN:
				break;
			case TRANSACTION_OPEN:
			case TRANSACTION_ROLLEDBACK:
				repairRollback();
				break;
			case TRANSACTION_COMMITTED:
				repairCommit();
				break;
		}
		clean_ = true;
	}
	
	public int insertBlock(byte [] data) throws IOException {
		beginTransaction();
		Heap heap = btree_.getHeap();
		int block = btree_.getHeap().reserveBlock();
		// Zero means no free block can be reused, so the file is extended instead; the pair (0,
		// block) tells rollback to free it.
		if(block != 0) {
			rollbackSegment_.pushRollbackItem(0, block);
			heap.alloc();
		} else {
			block = btree_.extend();
			rollbackSegment_.pushRollbackItem(0, block);
		}
		btree_.write(data, block);
		return block;
	}
	
	public void updateBlock(int block, byte [] old_data, byte [] new_data) throws IOException {
		beginTransaction();
		// The prior contents are kept as the pair (copy, block), so rollback can write them back.
		int rollbackBlock = rollbackHeap_.alloc();
		btree_.write(old_data, rollbackBlock);
		rollbackSegment_.pushRollbackItem(rollbackBlock, block);
		btree_.write(new_data, block);
	}
	
	public void deleteBlock(int block) throws IOException {
		beginTransaction();
		// The pair (block, 0) makes commit free the block, while rollback leaves it in place.
		rollbackSegment_.pushRollbackItem(block, 0);
	}
	
	public void commit() throws IOException {		
		if(clean_) {
			return;
		}
		// The status is marked committed before any block is freed, so if this loop stops partway,
		// repairCommit can replay the frees.
		btree_.getTxPool().markCommitted(id_);
		RollbackItem rit = new RollbackItem();
		while(rollbackSegment_.getRollbackItem(rit)) {
			int rollbackBlock = rit.oldBlock_;
			int block = rit.newBlock_;
			if((rollbackBlock != 0) && (block == 0)) {
				btree_.getHeap().free(rollbackBlock);
			}
		}
		rollbackHeap_.reset();
		btree_.getTxPool().markClean(id_);
		clean_ = true;
	}
	
	public void repairCommit() throws IOException {
		RollbackItem rit = new RollbackItem();
		while(rollbackSegment_.getRollbackItem(rit)) {
			int rollbackBlock = rit.oldBlock_;
			int block = rit.newBlock_;
			if(block == 0) {
				btree_.getHeap().repairFree(rollbackBlock);
			}
		}
		rollbackHeap_.reset();
		btree_.getTxPool().markClean(id_);
	}
	
	public void rollback() throws IOException {		
		if(clean_) {
			return;
		}
		btree_.getTxPool().markRolledback(id_);
		RollbackItem rit = new RollbackItem();
		// The block count is read before the loop; an inserted block whose number equals it is not
		// freed.
		int blocks = btree_.getBlocks();
		while(rollbackSegment_.getRollbackItem(rit)) {
			int rollbackBlock = rit.oldBlock_;
			int block = rit.newBlock_;
			if(rollbackBlock == 0) {
				if(blocks != block) {
					btree_.getHeap().free(block);
				}
			} else {
				if(block != 0) {
					byte [] oldData = btree_.read(rollbackBlock);
					btree_.write(oldData, block);
				}
			}
		}
		rollbackHeap_.reset();
		btree_.getTxPool().markClean(id_);
		clean_ = true;
	}
	
	public void rollback(long savePoint) throws IOException {		
		if(clean_) {
			return;
		}
		btree_.getTxPool().markRolledback(id_);
		RollbackItem rit = new RollbackItem();
		int blocks = btree_.getBlocks();
		// Only items recorded after savePoint, a value from getSavePoint, are undone, and the
		// rollback heap is not reset.
		while(rollbackSegment_.getRollbackItem(rit, savePoint)) {
			int rollbackBlock = rit.oldBlock_;
			int block = rit.newBlock_;
			if(rollbackBlock == 0) {
				if(blocks != block) {
					btree_.getHeap().free(block);
				}
			} else {
				if(block != 0) {
					byte [] oldData = btree_.read(rollbackBlock);
					btree_.write(oldData, block);
				}
			}
		}
		// The changes made before the save point stay open for commit or rollback.
		btree_.getTxPool().markOpen(id_);
	}

	public void repairRollback() throws IOException {		
		RollbackItem rit = new RollbackItem();
		int blocks = btree_.getBlocks();
		while(rollbackSegment_.getRollbackItem(rit)) {
			int rollbackBlock = rit.oldBlock_;
			int block = rit.newBlock_;
			if(rollbackBlock == 0) {
				if(blocks != block) {
					btree_.getHeap().repairFree(block);
				}
			} else {
				if(block != 0) {
					byte [] oldData = btree_.read(rollbackBlock);
					btree_.write(oldData, block);
				}
			}
		}
		rollbackHeap_.reset();
		btree_.getTxPool().markClean(id_);
	}
	
	public int blocks() throws IOException {
		return rollbackHeap_.blocks() + rollbackSegment_.blocks();
	}

	public long getSavePoint() {
		return rollbackSegment_.getPosition();
	}
	
	/**
	 * Only the first change after a clean state marks the transaction open in the pool.
	 */
	private void beginTransaction() throws IOException {
		if(clean_) {
			clean_ = false;
			btree_.getTxPool().markOpen(id_);
		}
	}
	
}
