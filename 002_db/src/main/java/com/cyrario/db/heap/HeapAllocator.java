/*
 * Keeps a stack of free heap block numbers in one block and hands out the most recently freed
 * number first. Changes stay in memory until store writes the whole list through the heap
 * transaction together with the previous image. For that reason a tryFree, free or alloc must be
 * followed by store for the change to last.
 */
package com.cyrario.db.heap;

import com.cyrario.db.database.Database;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.utils.Utils;

import java.io.IOException;

class HeapAllocator {
	/**
	 * With 127 entries, a 4-byte count plus 127 four-byte numbers fills exactly 512 bytes.
	 */
	private static final int CAPACITY = 0x7F;
	public static final int THRESHOLD_INSERT = 16;
	/**
	 * Evaluates to 111, which is 889 / 8 rounded down.
	 */
	public static final int THRESHOLD_DELETE = (CAPACITY * 7) / 8;

	private int[] blocks_ = new int[CAPACITY];
	private int size_;
	private byte[] oldBuffer_;
	private boolean dirty_;

	HeapAllocator(IPersistor btree, boolean create) throws IOException {
		if(create) {
			byte[] buffer = new byte[4];
			Utils.intToBytes(0, buffer, 0);
			btree.write(buffer, Database.HEAP_ALLOCATOR_BLOCK);
			oldBuffer_ = new byte[Database.BLOCK_SIZE];
			size_ = 0;
		}
		else {
			oldBuffer_ = btree.read(Database.HEAP_ALLOCATOR_BLOCK);
			size_ = Utils.bytesToInt(oldBuffer_, 0);
			for(int i = 0; i < size_; ++i)
				blocks_[i] = Utils.bytesToInt(oldBuffer_, 4 + i * 4);
		}
		dirty_ = false;
	}

	int tryAlloc() {
		// Peeks at the top entry without removing it, and 0 means the stack is empty.
		if(size_ > 0)
			return blocks_[size_ - 1];
		return 0;
	}

	boolean tryFree(int block) {
		if(size_ < CAPACITY) {
			blocks_[size_] = block;
			++size_;
			dirty_ = true;
			return true;
		}
		// wait for heap
		return false;
	}

	int alloc() {
		dirty_ = true;
		return blocks_[--size_];
	}

	void free(int block) {
		dirty_ = true;
		blocks_[size_++] = block;
	}

	void free(int[] blocks) {
		dirty_ = true;
		System.arraycopy(blocks, 0, blocks_, size_, blocks.length);
		size_ += blocks.length;
	}

	/**
	 * Returns true without a change if the block is already listed. It returns false only when the
	 * block is absent and the stack is full.
	 */
	boolean repairFree(int block) {
		for(int i = 0; i < size_; ++i) {
			if(blocks_[i] == block)
				return true;
		}
		if(size_ < CAPACITY) {
			blocks_[size_] = block;
			++size_;
			dirty_ = true;
			return true;
		}
		// wait for heap
		return false;
	}

	int count() {
		return size_;
	}

	int blocks() {
		return 1 + size_;
	}

	void print() {
		for(int i = 0; i < size_; ++i)
			System.out.print(blocks_[i] + " ");
		System.out.print(": ");
	}

	void store(HeapTransaction tx) throws IOException {
		// Writes nothing until the first change since the allocator was created or loaded.
		if(!dirty_)
			return;

		byte[] buffer = new byte[4 + 4 * size_];
		Utils.intToBytes(size_, buffer, 0);
		for(int i = 0; i < size_; ++i)
			Utils.intToBytes(blocks_[i], buffer, 4 + i * 4);
		tx.updateBlock(Database.HEAP_ALLOCATOR_BLOCK, oldBuffer_, buffer);
		oldBuffer_ = buffer;
	}
}
