/*
 * Implements the internal node of a disk-backed B+-tree of int keys. Each node holds n sorted
 * separator keys and n+1 child block numbers, all serialized into one block. Lookups, counts and
 * inserts descend by recursion, loading a fresh HeapNode or HeapLeaf for each child; height counts
 * the levels left, so a value of 2 means the children are leaves. Inserts split full nodes on the
 * way back up and return the pushed-up key, while deletes of the smallest key repair underflow by
 * merging with or borrowing from the right sibling. Every change goes through store, which hands
 * the old and new images to the transaction.
 */
package com.cyrario.db.heap;

import com.cyrario.db.utils.Utils;

import java.io.IOException;
import java.util.Arrays;

class HeapNode
{
	/**
	 * Image of the block as last read or written; store passes it to the transaction as the undo
	 * copy before it is replaced.
	 */
	private byte [] oldBuffer_;
	private Heap heap_;
	private int block_;
	/**
	 * Sorted separators: find and insert send keys below keys_[i] to blocks_[i] and keys equal to
	 * or above it to blocks_[i+1].
	 */
	private int [] keys_;
	private int [] blocks_;
	/**
	 * Most keys a node keeps. At 63 keys, the count, the keys and 64 block numbers serialize to
	 * 512 bytes, and CAPACITY / 2 = 31 is the underflow threshold.
	 */
	private static int CAPACITY = 63;

	/**
	 * Creates a node in a newly allocated block and writes it straight through the persistor
	 * rather than the transaction, so no undo image is recorded for it.
	 */
	public HeapNode(Heap heap, int [] keys, int [] blocks) throws IOException
	{
		heap_ = heap;
		keys_ = keys;
		blocks_ = blocks;

		block_ = heap_.getHeapAllocator().alloc();
		oldBuffer_ = toBytes();
		heap_.getPersistor().write(oldBuffer_, block_);
	}

	public HeapNode(Heap heap, int block) throws IOException
	{
		heap_ = heap;
		block_ = block;
		load();
	}

	/**
	 * True at exactly 31 keys; such a sibling has no key to lend, so deleteFirstNode merges with
	 * it instead of borrowing.
	 */
	boolean isHalf()
	{
		return keys_.length == CAPACITY / 2;
	}

	/**
	 * Adds a key and a child at the front, e.g. keys [5] and blocks [a,b] with (3,x) become [3,5]
	 * and [x,a,b].
	 */
	void prepend(int key, int block, HeapTransaction transaction) throws IOException
	{
		int [] keys = new int[keys_.length + 1];
		keys[0] = key;
		System.arraycopy(keys_, 0, keys, 1, keys_.length);
		keys_ = keys;

		int [] blocks = new int[blocks_.length + 1];
		blocks[0] = block;
		System.arraycopy(blocks_, 0, blocks, 1, blocks_.length);
		blocks_ = blocks;

		store(transaction);
	}

	void append(int key, int block, HeapTransaction transaction) throws IOException
	{
		int [] keys = new int[keys_.length + 1];
		System.arraycopy(keys_, 0, keys, 0, keys_.length);
		keys[keys_.length] = key;
		keys_ = keys;

		int [] blocks = new int[blocks_.length + 1];
		System.arraycopy(blocks_, 0, blocks, 0, blocks_.length);
		blocks[blocks_.length] = block;
		blocks_ = blocks;

		store(transaction);
	}

	/**
	 * Places a left neighbour's keys, then the separator, then this node's keys, e.g. left
	 * [1]/[x,y], key 3, own [5]/[a,b] gives [1,3,5]/[x,y,a,b].
	 */
	void prepend(int key, int [] keys, int [] blocks, HeapTransaction transaction) throws IOException
	{
		int [] keys2 = new int[keys_.length + keys.length + 1];
		System.arraycopy(keys, 0, keys2, 0, keys.length);
		keys2[keys.length] = key;
		System.arraycopy(keys_, 0, keys2, keys.length + 1, keys_.length);
		keys_ = keys2;

		int [] blocks2 = new int[blocks_.length + blocks.length];
		System.arraycopy(blocks, 0, blocks2, 0, blocks.length);
		System.arraycopy(blocks_, 0, blocks2, blocks.length, blocks_.length);
		blocks_ = blocks2;

		store(transaction);
	}

	/**
	 * Mirror of the array prepend; deleteFirstNode uses it to merge the right sibling in, with the
	 * parent's separator pulled down between the two key lists.
	 */
	void append(int key, int [] keys, int [] blocks, HeapTransaction transaction) throws IOException
	{
		int [] keys2 = new int[keys_.length + keys.length + 1];
		System.arraycopy(keys_, 0, keys2, 0, keys_.length);
		keys2[keys_.length] = key;
		System.arraycopy(keys, 0, keys2, keys_.length + 1, keys.length);
		keys_ = keys2;

		int [] blocks2 = new int[blocks_.length + blocks.length];
		System.arraycopy(blocks_, 0, blocks2, 0, blocks_.length);
		System.arraycopy(blocks, 0, blocks2, blocks_.length, blocks.length);
		blocks_ = blocks2;
		store(transaction);
	}

	/**
	 * Takes off the last key together with the last child, which lies right of it; needs at least
	 * one key.
	 */
	NodeElement removeLast(HeapTransaction transaction) throws IOException
	{
		int length = keys_.length - 1;
		int[] keys = new int[length];
		int[] blocks = new int[length + 1];
		int key = keys_[length];
		int block = blocks_[length + 1];
		System.arraycopy(keys_, 0, keys, 0, length);
		System.arraycopy(blocks_, 0, blocks, 0, length + 1);
		keys_ = keys;
		blocks_ = blocks;
		store(transaction);
		return new NodeElement(key, block);
	}

	/**
	 * Takes off the first key together with the first child, which lies left of it;
	 * deleteFirstNode uses this to borrow from a right sibling.
	 */
	NodeElement removeFirst(HeapTransaction transaction) throws IOException
	{
		int length = keys_.length - 1;
		int[] keys = new int[length];
		int[] blocks = new int[length + 1];
		int key = keys_[0];
		int block = blocks_[0];
		System.arraycopy(keys_, 1, keys, 0, length);
		System.arraycopy(blocks_, 1, blocks, 0, length + 1);
		keys_ = keys;
		blocks_ = blocks;
		store(transaction);
		return new NodeElement(key, block);
	}

	int getBlock()
	{
		return block_;
	}

	/**
	 * Returns the live array, so edits by a caller reach this node but are not written until store
	 * runs.
	 */
	int [] getKeys()
	{
		return keys_;
	}

	int [] getBlocks()
	{
		return blocks_;
	}

	/**
	 * Follows the leftmost child down; height is decremented first, so a node called with 2 asks
	 * its leaf.
	 */
	int findFirst(int height) throws IOException
	{
		int block = blocks_[0];

		if (--height == 1)
		{
			HeapLeaf leaf = new HeapLeaf(heap_, block);
			return leaf.findFirst();
		}

		HeapNode node = new HeapNode(heap_, block);
		return node.findFirst(height);
	}

	/**
	 * Reads every block below this node and sums the leaf counts.
	 */
	int count(int height) throws IOException
	{
		int res = 0;

		if (--height == 1)
		{
			for (int ii = 0; ii < blocks_.length; ++ii)
			{
				HeapLeaf leaf = new HeapLeaf(heap_, blocks_[ii]);
				res += leaf.count();
			}
		}
		else
		{
			for (int ii = 0; ii < blocks_.length; ++ii)
			{
				HeapNode node = new HeapNode(heap_, blocks_[ii]);
				res += node.count(height);
			}
		}

		return res;
	}

	/**
	 * Counts blocks in the subtree, starting at 1 for this node itself.
	 */
	int blocks(int height) throws IOException
	{
		int res = 1;

		if (--height == 1)
		{
			for (int ii = 0; ii < blocks_.length; ++ii)
			{
				HeapLeaf leaf = new HeapLeaf(heap_, blocks_[ii]);
				res += leaf.blocks();
			}
		}
		else
		{
			for (int ii = 0; ii < blocks_.length; ++ii)
			{
				HeapNode node = new HeapNode(heap_, blocks_[ii]);
				res += node.blocks(height);
			}
		}

		return res;
	}

	/**
	 * E.g. keys [10,20]: key 20 is found at 1 and goes to blocks_[2]; key 15 gives -2, insertion
	 * point 1, so blocks_[1].
	 */
	int find(int height, int key) throws IOException
	{
		int position = Arrays.binarySearch(keys_, key);
		if (position >= 0)
		{
			++position;
		}
		else
		{
			position = -position - 1;
		}

		int block = blocks_[position];
		if (--height == 1)
		{
			HeapLeaf leaf = new HeapLeaf(heap_, block);
			return leaf.find(key);
		}

		HeapNode node = new HeapNode(heap_, block);
		return node.find(height, key);
	}

	/**
	 * Routes like find. Returns null unless this node split, in which case the NodeElement carries
	 * the separator and new block for the parent to add.
	 */
	NodeElement insert(int height, int key, HeapTransaction transaction) throws IOException
	{
		int position = Arrays.binarySearch(keys_, key);

		if (position >= 0)
		{
			++position;
		}
		else
		{
			position = -position - 1;
		}

		if (--height == 1)
		{
			return insertLeaf(key, position, transaction);
		}

		return insertNode(height, key, position, transaction);
	}

	/**
	 * Removes the smallest key along the leftmost path; the result's underflow flag tells the
	 * parent that this node fell below 31 keys.
	 */
	RemoveFirstResult deleteFirst(int height, HeapTransaction transaction) throws IOException
	{
		if (--height == 1)
		{
			return deleteFirstLeaf(transaction);
		}

		return deleteFirstNode(height, transaction);
	}

	/**
	 * A non-null leaf from HeapLeaf.insert is the new right half of a split, and its first key
	 * becomes the separator here.
	 */
	private NodeElement insertLeaf(int key, int position, HeapTransaction transaction) throws IOException
	{
		HeapLeaf leaf = new HeapLeaf(heap_, blocks_[position]);
		leaf = leaf.insert(key, transaction);

		if (leaf == null)
		{
			return null;
		}

		return insertChild(position, leaf.getFirstKey(), leaf.getBlock(), transaction);
	}

	private RemoveFirstResult deleteFirstLeaf(HeapTransaction transaction) throws IOException
	{
		HeapLeaf leaf = new HeapLeaf(heap_, blocks_[0]);
		RemoveFirstResult removeFirstResult = leaf.deleteFirst(transaction);

		// When the leftmost leaf underflows, the right sibling's keys are moved into it, and the
		// sibling's block is freed together with separator 0.
		if (removeFirstResult.underflow)
		{
			HeapLeaf rightChild = new HeapLeaf(heap_, blocks_[1]);
			leaf.replaceKeys(rightChild.getKeys(), transaction);
			heap_.getHeapAllocator().free(rightChild.getBlock());
			removeRightChild(0);
			// Below 31 keys the underflow is passed up, so the parent repairs this node.
			if (keys_.length < CAPACITY / 2) // underflow
			{
				return removeFirstResult;
			}

			removeFirstResult.underflow = false;
			store(transaction);
		}

		return removeFirstResult;
	}

	/**
	 * Drops keys_[position] and the child to its right, blocks_[position+1], in memory only; e.g.
	 * keys [10,20], blocks [a,b,c], position 0 give [20], [a,c].
	 */
	private void removeRightChild(int position)
	{
		int[] keys = new int[keys_.length - 1];
		System.arraycopy(keys_, 0, keys, 0, position);
		System.arraycopy(keys_, position + 1, keys, position, keys.length - position);
		keys_ = keys;

		int[] blocks = new int[blocks_.length - 1];
		System.arraycopy(blocks_, 0, blocks, 0, position + 1);
		System.arraycopy(blocks_, position + 1 + 1, blocks, position + 1, blocks.length - position - 1);
		blocks_ = blocks;
	}

	private RemoveFirstResult deleteFirstNode(int height, HeapTransaction transaction) throws IOException
	{
		HeapNode node = new HeapNode(heap_, blocks_[0]);
		RemoveFirstResult removeFirstResult = node.deleteFirst(height, transaction);

		if (removeFirstResult.underflow)
		{
			HeapNode rightChild = new HeapNode(heap_, blocks_[1]);

			if (rightChild.isHalf())
			{
				// Merge: e.g. a child at 30 keys, the separator and a 31-key sibling make 62,
				// under CAPACITY.
				node.append(keys_[0], rightChild.getKeys(), rightChild.getBlocks(), transaction);
				heap_.getHeapAllocator().free(rightChild.getBlock());
				removeRightChild(0);

				if (keys_.length < CAPACITY / 2) // underflow
				{
					return removeFirstResult;
				}
			}
			else
			{
				// Borrow: the sibling's first child moves to the end of the underflowed node under
				// the old separator, and the sibling's first key becomes the new separator.
				NodeElement nodeElement = rightChild.removeFirst(transaction);
				node.append(keys_[0], nodeElement.block, transaction);
				keys_[0] = nodeElement.key;
			}
			// The child is repaired, so the flag is cleared before this node's changed keys are
			// stored.
			removeFirstResult.underflow = false;
			store(transaction);
		}

		return removeFirstResult;
	}

	private NodeElement insertNode(int height, int key, int position, HeapTransaction transaction) throws IOException
	{
		HeapNode node = new HeapNode(heap_, blocks_[position]);
		NodeElement nodeElement = node.insert(height, key, transaction);

		if (nodeElement == null)
		{
			return null;
		}

		return insertChild(position, nodeElement.key, nodeElement.block, transaction);
	}

	/**
	 * Puts the key at position and its block at position+1, right of the child that split, e.g.
	 * keys [10,30], blocks [a,b,c], position 1 with (20,x) give [10,20,30], [a,b,x,c].
	 */
	private NodeElement insertChild(int position, int key, int block, HeapTransaction transaction) throws IOException
	{
		int s = keys_.length;

		int [] keys = new int[s + 1];
		int [] blocks = new int[s + 1 + 1];

		System.arraycopy(keys_, 0, keys, 0, position);
		keys[position] = key;
		System.arraycopy(keys_, position, keys, position+1, s - position);

		System.arraycopy(blocks_, 0, blocks, 0, position + 1);
		blocks[position + 1] = block;
		System.arraycopy(blocks_, position + 1, blocks, position + 2, s - position);

		// With 64 keys, pivot is 32: the left keeps keys 0..31 and 33 blocks, key 32 moves up, and
		// the right gets 31 keys and 32 blocks in a new block.
		if (keys.length > CAPACITY)
		{
			int pivot = keys.length / 2;
			int pivotKey = keys[pivot];

			int [] leftKeys = new int[pivot];
			System.arraycopy(keys, 0, leftKeys, 0, pivot);

			int [] rightKeys = new int[keys.length - pivot - 1];
			System.arraycopy(keys, pivot + 1, rightKeys, 0, rightKeys.length);

			int [] leftBlocks = new int[pivot + 1];
			System.arraycopy(blocks, 0, leftBlocks, 0, leftBlocks.length);

			int [] rightBlocks = new int[blocks.length - leftBlocks. length];
			System.arraycopy(blocks, leftBlocks.length, rightBlocks, 0, rightBlocks.length);

			// The left half stays in this node's block, so the parent's existing pointer to it
			// stays valid.
			keys_ = leftKeys;
			blocks_ = leftBlocks;
			store(transaction);

			HeapNode rightNode = new HeapNode(heap_, rightKeys, rightBlocks);
			return new NodeElement(pivotKey, rightNode.getBlock());
		}

		keys_ = keys;
		blocks_ = blocks;
		store(transaction);
		return null;
	}

	void print(int height) throws IOException
	{
		for (int ii = 0; ii < blocks_.length; ++ii)
		{
			// As elsewhere in this class, the children are leaves when height is 2.
			if(height > 2)
			{
				HeapNode child = new HeapNode(heap_, blocks_[ii]);
				child.print(height - 1);
			}
			else
			{
				HeapLeaf child = new HeapLeaf(heap_, blocks_[ii]);
				child.print();
			}
		}
	}

	/**
	 * Decodes the layout written by toBytes: the key count, the keys, then count + 1 block
	 * numbers.
	 */
	private void load() throws IOException
	{
		oldBuffer_ = heap_.getPersistor().read(block_);
		int sizeKeys = Utils.bytesToInt(oldBuffer_, 0);
		keys_ = new int[sizeKeys];
		for (int ii = 0; ii < sizeKeys; ++ii)
		{
			keys_[ii] = Utils.bytesToInt(oldBuffer_, Integer.BYTES + ii * Integer.BYTES);
		}
		blocks_ = new int[sizeKeys + 1];
		for (int ii = 0; ii < sizeKeys + 1; ++ii)
		{
			blocks_[ii] = Utils.bytesToInt(oldBuffer_, Integer.BYTES + (ii + sizeKeys) * Integer.BYTES);
		}
	}

	void store(HeapTransaction transaction) throws IOException 
	{
		byte[] newBuffer = toBytes();
		// The transaction saves oldBuffer_ for undo before writing newBuffer; replacing it
		// afterwards makes the next store save the image just written.
		transaction.updateBlock(block_, oldBuffer_, newBuffer);
		oldBuffer_ = newBuffer;
	}

	private byte [] toBytes()
	{
		int sizeKeys = keys_.length;
		// Takes 8n + 8 bytes for n keys, e.g. 512 for 63.
		byte [] buffer = new byte[Integer.BYTES + sizeKeys * Integer.BYTES + (sizeKeys + 1) * Integer.BYTES];
		Utils.intToBytes(sizeKeys, buffer, 0);

		for (int ii = 0; ii < sizeKeys; ++ii)
		{
			Utils.intToBytes(keys_[ii], buffer, Integer.BYTES + ii * Integer.BYTES);
		}

		for (int ii = 0; ii < sizeKeys + 1; ++ii)
		{
			Utils.intToBytes(blocks_[ii], buffer, Integer.BYTES + (ii + sizeKeys) * Integer.BYTES);
		}

		return buffer;
	}
}
