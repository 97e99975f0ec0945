/*
 * Hands out store blocks through alloc, reusing the block numbers recorded in a chain of list
 * blocks before it extends the store. Each list block holds a next link, a count and up to 126
 * block numbers. alloc walks the list with crtPos_ and appends newly extended blocks to it. reset
 * rewinds to the first entry, so later allocations return the same blocks in the same order.
 */
package com.cyrario.db.rollback;

import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.utils.Utils;

import java.io.IOException;

public class RollbackHeap
{
	/**
	 * 8 header bytes plus 126 four-byte numbers make a 512-byte list block.
	 */
	private static final int CAPACITY = 126;

	private IPersistor btree_;
	private int firstBlock_;
	private int currentBlock_;
	private int nextBlock_;
	private int size_;
	private int crtPos_;
	private int[] blocks_;

	/**
	 * Writes an empty list, with no link and zero entries, at offset.
	 */
	public static void initialize(IPersistor persistor, int offset) throws IOException
	{
		byte bytes[] = new byte[8];

		Utils.intToBytes(0, bytes, 0);
		Utils.intToBytes(0, bytes, 4);

		persistor.write(bytes, offset);
	}

	public RollbackHeap(IPersistor btree, int offset, boolean empty) throws IOException
	{
		btree_ = btree;

		blocks_ = new int[CAPACITY];

		firstBlock_ = offset;
		currentBlock_ = offset;

		load();

		if (empty)
		{
			int blocks = btree_.getBlocks();

			// Follows the links to the last list block, clearing and persisting a link equal to
			// the store's block count and stopping there.
			if (nextBlock_ != 0)
			{
				while (true)
				{
					if (nextBlock_ == blocks)
					{
						nextBlock_ = 0;

						persist();

						break;
					}

					currentBlock_ = nextBlock_;

					load();

					if (nextBlock_ == 0)
						break;
				}
			}

			// Drops a final entry equal to the store's block count.
			if (size_ != 0 && blocks_[size_-1] == blocks)
			{
				size_ --;
				persist();
			}

			reset();
		}
	}

	public int alloc() throws IOException
	{
		if (crtPos_ < size_)
			return blocks_[crtPos_++];

		if (size_ == CAPACITY)
		{
			if (nextBlock_ != 0)
			{
				currentBlock_ = nextBlock_;

				load();

				// Entry 0 is returned now, so reuse resumes at index 1.
				crtPos_ = 1;

				return blocks_[0];
			}

			nextBlock_ = btree_.extend();

			persist();

			currentBlock_ = nextBlock_;
			nextBlock_ = 0;

			int newBlock = btree_.extend();

			crtPos_ = 1;
			size_ = 1;
			blocks_[0] = newBlock;

			persist();

			return newBlock;
		}

		int newBlock = btree_.extend();

		size_ ++;
		blocks_[crtPos_++] = newBlock;

		persist();

		return newBlock;
	}

	public void reset() throws IOException
	{
		if (currentBlock_ != firstBlock_)
		{
			currentBlock_ = firstBlock_;
			load();
		}
		else
			crtPos_ = 0;
	}

	private void load() throws IOException
	{
		byte[] buf = btree_.read(currentBlock_);

		nextBlock_ = Utils.bytesToInt(buf, 0);
		size_ = Utils.bytesToInt(buf, 4);

		for (int i=0; i<size_; i++)
			blocks_[i] = Utils.bytesToInt(buf, 8 + i*4);

		crtPos_ = 0;
	}

	private void persist() throws IOException
	{
		byte buf[] = new byte[8 + 4*size_];

		Utils.intToBytes(nextBlock_, buf, 0);
		Utils.intToBytes(size_, buf, 4);

		for (int i=0; i<size_; i++)
			Utils.intToBytes(blocks_[i], buf, 8 + i*4);

		btree_.write(buf, currentBlock_);
	}

	public int blocks() throws IOException
	{
		int res = size_ + 1;

		if (nextBlock_ != 0)
		{
			while (true)
			{
				currentBlock_ = nextBlock_;
	
				load();

				res += size_ + 1;
	
				if (nextBlock_ == 0)
					break;
			}
		}

		reset();

		return res;
	}

}
