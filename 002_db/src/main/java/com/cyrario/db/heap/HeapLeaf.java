/*
 * Holds one heap tree leaf: a sorted array of free block numbers stored in a single block as a
 * 4-byte count followed by the numbers. Each change builds a new array and calls store, which
 * passes the old and new block images to the heap transaction. The new image then becomes the
 * baseline for the next update. A leaf splits when an insert pushes it past 127 keys, and the new
 * half takes its block from the heap allocator.
 */
package com.cyrario.db.heap;

import com.cyrario.db.utils.Utils;

import java.io.IOException;
import java.util.Arrays;

class HeapLeaf {
	/**
	 * 127 keys keep the image at 4 + 4 * 127 = 512 bytes, and half of that capacity is 63.
	 */
	private static int CAPACITY = 0x7f;
	private static int HALF_CAPACITY = CAPACITY / 2;

	private Heap heap_;
	private int block_;
	private int[] keys_;
	private byte[] oldBuffer_;

	HeapLeaf(Heap heap, int[] blocks) throws IOException {
		heap_ = heap;
		keys_ = blocks;

		// The new leaf's block is popped from the allocator and written straight to the persistor,
		// not through a transaction, so oldBuffer_ starts as that written image.
		block_ = heap_.getHeapAllocator().alloc();

		oldBuffer_ = toBytes();
		heap_.getPersistor().write(oldBuffer_, block_);
	}

	HeapLeaf(Heap heap, int block) throws IOException {
		heap_ = heap;
		block_ = block;
		load();
	}

	boolean isHalf() {
		return keys_.length == CAPACITY / 2;
	}

	int removeFirst(HeapTransaction tx) throws IOException {
		int result = keys_[0];
		int[] newBlocks = new int[keys_.length - 1];
		System.arraycopy(keys_, 1, newBlocks, 0, newBlocks.length);
		keys_ = newBlocks;
		store(tx);
		return result;
	}

	int removeLast(HeapTransaction tx) throws IOException {
		int result = keys_[keys_.length - 1];
		int[] newKeys = new int[keys_.length - 1];
		System.arraycopy(keys_, 0, newKeys, 0, newKeys.length);
		keys_ = newKeys;
		store(tx);
		return result;
	}

	void replaceKeys(int[] blocks, HeapTransaction tx) throws IOException {
		keys_ = blocks;
		store(tx);
	}

	void prepend(int key, HeapTransaction tx) throws IOException {
		int[] newKeys = new int[keys_.length + 1];
		newKeys[0] = key;
		System.arraycopy(keys_, 0, newKeys, 1, keys_.length);
		keys_ = newKeys;
		store(tx);
	}

	int getBlock() {
		return block_;
	}

	int[] getKeys() {
		return keys_;
	}

	int getFirstKey() {
		return keys_[0];
	}

	/**
	 * Returns 0 for an empty leaf.
	 */
	int findFirst() {
		if(keys_.length > 0)
			return keys_[0];
		return 0;
	}

	/**
	 * Returns the key itself when it is present, otherwise 0.
	 */
	int find(int key) {
		if(Arrays.binarySearch(keys_, key) >= 0)
			return key;
		return 0;
	}

	HeapLeaf insert(int key, HeapTransaction tx) throws IOException {
		int index = Arrays.binarySearch(keys_, key);

		// A key that is already present leaves the leaf unchanged and reports no split.
		if(index >= 0)
			return null;
		index = -index - 1;
		int[] newKeys = new int[keys_.length + 1];
		System.arraycopy(keys_, 0, newKeys, 0, index);
		newKeys[index] = key;
		System.arraycopy(keys_, index, newKeys, index + 1, keys_.length - index);

		// leaf is full, split it
		if(newKeys.length > CAPACITY) {
			int[] keys1 = new int[newKeys.length / 2];
			int[] keys2 = new int[newKeys.length - keys1.length];
			System.arraycopy(newKeys, 0, keys1, 0, keys1.length);
			System.arraycopy(newKeys, keys1.length, keys2, 0, keys2.length);
			keys_ = keys1;
			store(tx);
			return new HeapLeaf(heap_, keys2);
		}
		keys_ = newKeys;
		store(tx);
		return null;
	}

	RemoveFirstResult deleteFirst(HeapTransaction tx) throws IOException {

		if(keys_.length == 0)
			return new RemoveFirstResult(false, null);

		// With 63 or fewer keys, all of them go out as an underflow and the leaf is emptied
		// without being stored, so the caller must store it.
		if(keys_.length - 1 < HALF_CAPACITY) {
			RemoveFirstResult result = new RemoveFirstResult(true, keys_);
			keys_ = new int[0];
			return result;
		}
		// cut blocks from the front, keeping HALF_CAPACITY at the end
		int count = keys_.length - HALF_CAPACITY;
		// For example, 100 keys cut 37 from the front and keep the last 63.
		int[] cut = new int[count];
		System.arraycopy(keys_, 0, cut, 0, count);
		int[] newBlocks = new int[HALF_CAPACITY];
		System.arraycopy(keys_, count, newBlocks, 0, HALF_CAPACITY);
		keys_ = newBlocks;
		store(tx);
		return new RemoveFirstResult(false, cut);
	}

	int count() {
		return keys_.length;
	}

	int blocks() {
		return keys_.length + 1;
	}

	void print() throws IOException {
		for(int i = 0; i < keys_.length; ++i)
			System.out.print(keys_[i] + " ");
	}

	private void load() throws IOException {
		oldBuffer_ = heap_.getPersistor().read(block_);
		// The count at offset 0 decides how many 4-byte numbers are read after it.
		int len = Utils.bytesToInt(oldBuffer_, 0);
		keys_ = new int[len];
		for(int i = 0; i < len; ++i) {
			keys_[i] = Utils.bytesToInt(oldBuffer_, 4 + i * 4);
		}
	}

	void store(HeapTransaction tx) throws IOException {
		byte[] buffer = toBytes();
		tx.updateBlock(block_, oldBuffer_, buffer);
		oldBuffer_ = buffer;
	}

	private byte[] toBytes() {
		int len = keys_.length;
		byte[] buffer = new byte[4 + 4 * len];
		Utils.intToBytes(len, buffer, 0);
		for(int i = 0; i < len; ++i) {
			Utils.intToBytes(keys_[i], buffer, 4 + i * 4);
		}
		return buffer;
	}
}
