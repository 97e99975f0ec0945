/*
 * Keeps the database in one file of 512-byte blocks, gives each part fixed block numbers, and
 * serves raw block reads and writes through IPersistor. The constructor opens or creates the file.
 * It rebuilds every part when the file is empty or its control block reports dirty, and otherwise
 * loads the existing parts. The control block, transaction pool, heap and data transaction are
 * built in that order, and all of them use this object to store their blocks.
 */
package com.cyrario.db.database;

import com.cyrario.db.control.ControlBlock;
import com.cyrario.db.control.TransactionPool;
import com.cyrario.db.heap.Heap;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.transaction.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Database implements IPersistor {

	public static final int BLOCK_SIZE = 512;

	// fixed blocks
	public static final int CONTROL_BLOCK = 0;
	public static final int TRANSACTION_BLOCK = 1;
	public static final int ROLLBACK_BLOCK_OFFSET = 2;

	// heap blocks
	public static final int HEAP_CONTROL_BLOCK = 6;
	/**
	 * With the heap control at 6, its root is 7 and its allocator is 8, so data control falls at 9
	 * and data root at 10.
	 */
	public static final int HEAP_ROOT_BLOCK = HEAP_CONTROL_BLOCK + 1;
	public static final int HEAP_ALLOCATOR_BLOCK = HEAP_CONTROL_BLOCK + 2;

	// data blocks
	public static final int DATA_CONTROL_BLOCK = 1 + HEAP_ALLOCATOR_BLOCK;
	public static final int DATA_ROOT_BLOCK = DATA_CONTROL_BLOCK + 1;

	private RandomAccessFile raf_;
	private int numBlocks_;


	// database parts
	private ControlBlock control_;
	private TransactionPool transactionPool_;
	private Heap heap_;
	protected Transaction dataTx_;

	private boolean simulateFailure_;

	public Database(String name) throws IOException {
		new File(name);

		raf_ = new RandomAccessFile(name, "rw");
		// Rounds the file length up to whole blocks, so 1025 bytes gives 3.
		numBlocks_ = (int)((raf_.length() + BLOCK_SIZE - 1) / BLOCK_SIZE);

		// check if database is valid
		if(numBlocks_ == 0 || new ControlBlock(this, false).isDirty()) {
			// A fresh or dirty file is rebuilt, and it is marked clean only after every part has
			// been created.
			initialize(true);
			control_.setClean();
		}
		else
			initialize(false);

		// Recounted because initialization may have written new blocks past the old end of the
		// file.
		numBlocks_ = (int)((raf_.length() + BLOCK_SIZE - 1) / BLOCK_SIZE);
	}

	ControlBlock getControl() {
		return control_;
	}

	public Heap getHeap() {
		return heap_;
	}

	public TransactionPool getTxPool() {
		return transactionPool_;
	}

	public Transaction getDataTx() {
		return dataTx_;
	}

	public byte[] read(int block) throws IOException {
		byte[] buffer = new byte[BLOCK_SIZE];

		raf_.seek(block * BLOCK_SIZE);
		raf_.read(buffer);
		return buffer;
	}

	public void write(byte[] buffer, int block) throws IOException {

		raf_.seek(block * BLOCK_SIZE);
		raf_.write(buffer);
		// With failure simulation on, about one write in ten thousand throws, and the data has
		// already been written when it does.
		if(simulateFailure_ && Math.random() < 0.0001) {
			throw new IOException();
		}
	}

	public int extend() {
		// Returns the current block count as the new block number, then grows the count.
		return numBlocks_++;
	}

	@Override
	public void close() throws IOException {
		raf_.close();
	}

	@Override
	public int getBlocks() {
		return numBlocks_;
	}

	public int blocks() throws IOException {
		// Sums the two fixed blocks before the rollback area with the blocks the heap and the data
		// transaction report.
		return ROLLBACK_BLOCK_OFFSET + heap_.blocks() + dataTx_.blocks();
	}

	public void setSimulateFailure(boolean v) {
		simulateFailure_ = v;
	}

	protected void initialize(boolean create) throws IOException {
		control_ = new ControlBlock(this, create);
		transactionPool_ = new TransactionPool(this, create);
		heap_ = new Heap(this, create);
		dataTx_ = new Transaction(this, 1, create);
	}
}
