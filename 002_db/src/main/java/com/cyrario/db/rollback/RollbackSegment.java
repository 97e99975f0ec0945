/*
 * Keeps a persistent stack of (old block, new block) pairs in a doubly linked chain of blocks,
 * each holding a next link, a prev link, a count and up to 62 pairs. pushRollbackItem appends a
 * pair and persists the current block, moving to the next block, or extending the store, when one
 * fills. getRollbackItem pops from the end and steps back through prev links, and can stop at a
 * mark taken from getPosition. reset empties the chain back to its first block.
 */
package com.cyrario.db.rollback;

import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.utils.Utils;

import java.io.IOException;

public class RollbackSegment
{
	/**
	 * 12 header bytes plus 62 eight-byte pairs make 508 bytes.
	 */
	private static final int CAPACITY = 62;

	private IPersistor btree_;
	private int firstBlock_;
	private int currentBlock_;
	private int nextBlock_;
	private int prevBlock_;
	private int size_;
	private int[] oldData_;
	private int[] newData_;

	public static void initialize(IPersistor persistor, int offset) throws IOException
	{
		byte bytes[] = new byte[12];

		Utils.intToBytes(0, bytes, 0);
		Utils.intToBytes(0, bytes, 4);
		Utils.intToBytes(0, bytes, 8);

		persistor.write(bytes, offset);
	}

	public RollbackSegment(IPersistor btree, int offset) throws IOException
	{
		btree_ = btree;

		oldData_ = new int[CAPACITY];
		newData_ = new int[CAPACITY];

		firstBlock_ = offset;
		currentBlock_ = offset;

		load();

		int blocks = btree_.getBlocks();

		// Moves forward to the first block that is empty or has no link, clearing a link equal to
		// the store's block count.
		while (nextBlock_ != 0  &&  size_ != 0)
		{
			if (nextBlock_ == blocks)
			{
				nextBlock_ = 0;

				persist();

				break;
			}

			currentBlock_ = nextBlock_;

			load();
		}

		// Steps back from an empty block to its predecessor, so pops start there.
		if (size_ == 0  &&  prevBlock_ != 0)
		{
			currentBlock_ = prevBlock_;
			load();
		}
	}

	public void pushRollbackItem(int oldBlock, int newBlock) throws IOException
	{
		if (size_ < CAPACITY)
		{
			oldData_[size_] = oldBlock;
			newData_[size_] = newBlock;

			size_ ++;
		}
		else
		{
			if (nextBlock_ == 0)
			{
				nextBlock_ = btree_.extend();

				// The old block is written with its new link before the switch, and the new block
				// takes it as prev.
				persist();

				prevBlock_ = currentBlock_;

				currentBlock_ = nextBlock_;
				nextBlock_ = 0;
			}
			else
			{
				currentBlock_ = nextBlock_;

				load();
			}

			oldData_[0] = oldBlock;
			newData_[0] = newBlock;

			size_ = 1;
		}

		persist();
	}

	public boolean getRollbackItem(RollbackItem item) throws IOException
	{
		if (size_ == 0)
		{
			persist();

			if (prevBlock_ == 0)
				return false;

			currentBlock_ = prevBlock_;

			load();
		}

		// The lowered count stays in memory until a later persist.
		size_ --;

		item.newBlock_ = newData_[size_];
		item.oldBlock_ = oldData_[size_];

		return true;
	}

	/**
	 * With mark 773 and block 3 holding 7 pairs, two calls pop items and the third returns false.
	 */
	public boolean getRollbackItem(RollbackItem item, long position) throws IOException
	{
		if (size_ == 0)
		{
			persist();

			if (prevBlock_ == 0)
				return false;

			if (getPosition() <= position)
				return false;

			currentBlock_ = prevBlock_;

			load();
		}

		// Items at or before the given mark are kept.
		if (getPosition() <= position)
			return false;

		size_ --;

		item.newBlock_ = newData_[size_];
		item.oldBlock_ = oldData_[size_];

		return true;
	}

	public long getPosition()
	{
		// Block number times 256 plus count; block 3 with 5 pairs gives 773.
		return ((long) currentBlock_ << 8) + size_;
	}

	public void reset() throws IOException
	{
		if (size_ != 0)
		{
			size_ = 0;

			persist();
		}

		while (prevBlock_ != 0)
		{
			currentBlock_ = prevBlock_;

			load();

			size_ = 0;

			persist();
		}
	}

	private void load() throws IOException
	{
		byte[] buf = btree_.read(currentBlock_);

		nextBlock_ = Utils.bytesToInt(buf, 0);
		prevBlock_ = Utils.bytesToInt(buf, 4);
		size_ = Utils.bytesToInt(buf, 8);

		for (int i=0; i<size_; i++)
		{
			oldData_[i] = Utils.bytesToInt(buf, 12 + i*8);
			newData_[i] = Utils.bytesToInt(buf, 12 + i*8 + 4);
		}
	}

	private void persist() throws IOException
	{
		byte buf[] = new byte[12 + 8*size_];

		Utils.intToBytes(nextBlock_, buf, 0);
		Utils.intToBytes(prevBlock_, buf, 4);
		Utils.intToBytes(size_, buf, 8);

		for (int i=0; i<size_; i++)
		{
			Utils.intToBytes(oldData_[i], buf, 12 + i*8);
			Utils.intToBytes(newData_[i], buf, 12 + i*8 + 4);
		}

		btree_.write(buf, currentBlock_);
	}

	public int blocks() throws IOException
	{
		int res = 1;

		while (nextBlock_ != 0)
		{
			currentBlock_ = nextBlock_;

			load();

			res ++;
		}

		// Ends on the first block, whatever block was current before.
		currentBlock_ = firstBlock_;
		load();

		return res;
	}
}
