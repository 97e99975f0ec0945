package com.cyrario.db.data;

import com.cyrario.db.database.Database;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.transaction.Transaction;
import com.cyrario.db.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores a byte array across 512-byte blocks. Each block starts with a 4-byte int: the next block
 * number, or minus the data length in the last block.
 */
class BlockChain
{
	private IPersistor persistor_;
	/**
	 * Space left after the 4-byte header. For example, 1200 bytes take 508 + 508 + 184, so three
	 * blocks.
	 */
	private static int MAX_CHAINED_BLOCK_DATA_LEN = Database.BLOCK_SIZE - 4;
	private Transaction tx_;

	BlockChain(IPersistor persistor, Transaction tx)
	{
		persistor_ = persistor;
		tx_ = tx;
	}

	public void updateBlocks(int block, byte[] data, Transaction tx) throws IOException
	{
		int offset = 0;
		int dataLeft = data.length;

		for (;;)
		{
			byte[] oldBlockContents = persistor_.read(block);
			int nextChainedBlock = Utils.bytesToInt(oldBlockContents, 0);
			byte[] newBlockContents;

			// The rest fits in this block, so the header becomes its negated length and the chain
			// ends here.
			if (dataLeft <= MAX_CHAINED_BLOCK_DATA_LEN)
			{
				newBlockContents = new byte[4 + dataLeft];
				System.arraycopy(data, offset, newBlockContents, 4, dataLeft);
				Utils.intToBytes(-dataLeft, newBlockContents, 0);
				tx.updateBlock(block, oldBlockContents, newBlockContents);
				// any dangling chained blocks are freed up.
				if (nextChainedBlock > 0)
				{
					deleteChain(nextChainedBlock, tx);
				}
				break;
			}

			newBlockContents = new byte[Database.BLOCK_SIZE];
			System.arraycopy(data, offset, newBlockContents, 4, MAX_CHAINED_BLOCK_DATA_LEN);

			offset += MAX_CHAINED_BLOCK_DATA_LEN;
			dataLeft -= MAX_CHAINED_BLOCK_DATA_LEN;

			// more data to go, is there a chain already setup?
			if (nextChainedBlock > 0)
			{
				// there is a chain
				// make sure the old block refers to the new block
				Utils.intToBytes(nextChainedBlock, newBlockContents, 0);
				tx.updateBlock(block, oldBlockContents, newBlockContents);
				block = nextChainedBlock;
			}
			else
			{
				// No old chain is left, so the remaining data goes into new blocks that are linked
				// from here. The loop ends.
				Utils.intToBytes(insertChain(data, offset, tx), newBlockContents, 0);
				tx.updateBlock(block, oldBlockContents, newBlockContents);
				break;
			}
		}
	}

	public void deleteChain(int block, Transaction tx) throws IOException
	{
		byte[] data;
		int next;

		do
		{
			data = persistor_.read(block);
			next = Utils.bytesToInt(data, 0);
			tx.deleteBlock(block);
			block = next;
		}
		while (block > 0);
	}

	/**
	 * Inserts the tail first, so each block can carry its successor's number. Returns the head
	 * block. There is one recursive call per 508 bytes.
	 */
	public int insertChain(byte[] data, int offset, Transaction tx) throws IOException
	{
		byte[] block;
		int len = data.length - offset;

		if (len <= MAX_CHAINED_BLOCK_DATA_LEN)
		{
// last one, just insert data
			block = new byte[4 + len];
			Utils.intToBytes(-len, block, 0);
			System.arraycopy(data, offset, block, 4, len);
		}
		else
		{
// address of this block must be put at the beginning of the buffer for the last chained block
			int nextBlock = insertChain(data, offset + MAX_CHAINED_BLOCK_DATA_LEN, tx);
			block = new byte[Database.BLOCK_SIZE];
			Utils.intToBytes(nextBlock, block, 0);
			System.arraycopy(data, offset, block, 4, MAX_CHAINED_BLOCK_DATA_LEN);
		}

		return tx.insertBlock(block);
	}

	public byte[] read(int block) throws IOException
	{
		byte[] b;
		int next;
		int dataLen = 0;
		List<byte[]> list = new ArrayList<byte[]>();
		int offset = 0;
		byte[] data;


	// don't know how much data is in chain, therefore loop until we know we have all blocks
	// then build a temp buffer to consolidate them, and then
	// build the final buffer.
		for (;;)
		{
			b = persistor_.read(block);
			list.add(b);
			next = Utils.bytesToInt(b, 0);
			// A negative or zero header marks the last block and gives its data length; block 0
			// is the control block and never part of a chain.
			if (next <= 0)
			{
				dataLen += -next;
				break;
			}
			dataLen += MAX_CHAINED_BLOCK_DATA_LEN;
			block = next;
		}

		// Full blocks add 508 each. For example, two full blocks and a last header of -184 give
		// 1200.
		data = new byte[dataLen];
		for (int n = 0, max = list.size(); n < max - 1; ++n)
		{
			b = list.get(n);
			System.arraycopy(b, 4, data, offset, MAX_CHAINED_BLOCK_DATA_LEN);
			offset += MAX_CHAINED_BLOCK_DATA_LEN;
		}

		b = list.get(list.size() - 1);
		System.arraycopy(b, 4, data, offset, dataLen - offset);

		return data;
	}

}
