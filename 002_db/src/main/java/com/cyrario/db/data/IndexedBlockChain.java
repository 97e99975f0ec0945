/*
 * Stores data of any length per key. The data is written as a chain of blocks, and a
 * BytesToBytesIndex maps each key to the chain's 4-byte head block number. On insert the chain is
 * written before the index entry. Update and delete first look up the head, so a missing key
 * throws NotFoundException before any block is touched.
 */
package com.cyrario.db.data;

import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.transaction.Transaction;
import com.cyrario.db.utils.Utils;

import java.io.IOException;

public class IndexedBlockChain
{
	private BytesToBytesIndex blocksIndex_;
	private IPersistor persistor_;

	public IndexedBlockChain(IPersistor persistor, int keySize, boolean create) throws IOException
	{
		/*
		 * data size is 4, since it stores the block #
		 */
		blocksIndex_ = new BytesToBytesIndex(persistor, keySize, 4, create);
		persistor_ = persistor;
	}

	public void insert(byte[] key, byte[] data, Transaction transaction) throws DuplicateIndexException, IOException
	{
		// The save point is taken before the chain is written, so a duplicate key rolls back the
		// chain blocks just inserted.
		long savePoint = transaction.getSavePoint();
		int block = new BlockChain(persistor_, transaction).insertChain(data, 0, transaction);
		byte[] blockBuffer = new byte[4];
		Utils.intToBytes(block, blockBuffer, 0);

		try
		{
			blocksIndex_.insert(key, blockBuffer, transaction);
		}
		catch (DuplicateIndexException e)
		{
			transaction.rollback(savePoint);
			throw e;
		}
	}

	public void update(byte[] key, byte[] data, Transaction transaction) throws NotFoundException, IOException
	{
		int block = findChainHead(key);
		// Rewrites the existing chain starting at its head, so the head block number and the index
		// entry stay the same.
		new BlockChain(persistor_, transaction).updateBlocks(block, data, transaction);
	}

	public void delete(byte[] key, Transaction transaction) throws NotFoundException, IOException
	{
		int block = findChainHead(key);
		new BlockChain(persistor_,transaction).deleteChain(block, transaction);
		// The chain is freed first, while the key still maps to its head.
		blocksIndex_.delete(key, transaction);
	}

	public byte[] find(byte[] key) throws NotFoundException, IOException
	{
		int block = findChainHead(key);
		// Reading changes no blocks, so no transaction is given.
		return new BlockChain(persistor_, null).read(block);
	}

	private int findChainHead(byte[] key) throws NotFoundException, IOException
	{
		byte[] dataBuffer = blocksIndex_.find(key);
		// The index data is the head block number stored as an int at offset 0.
		return Utils.bytesToInt(dataBuffer, 0);
	}
}
