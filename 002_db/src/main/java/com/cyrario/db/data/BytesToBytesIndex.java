/*
 * Implements a B-tree over fixed-size byte keys and fixed-size data. The data control block holds
 * the depth as an int at offset 0 and the root block number as an int at offset 4. Every public
 * operation calls load first, so depth and root are reread each time rather than cached. A depth
 * of 1 means the root is a Leaf; a greater depth means it is a Node. Root splits raise the depth
 * through addRootBlock, and root collapses lower it, each change going through the Transaction.
 */
package com.cyrario.db.data;

import com.cyrario.db.data.iteration.IIterationVisitor;
import com.cyrario.db.data.iteration.IKeyIterator;
import com.cyrario.db.database.Database;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.transaction.Transaction;
import com.cyrario.db.utils.Utils;

import java.io.IOException;

public class BytesToBytesIndex
{
	private int controlBlock_, rootBlock_, depth_;
	private IPersistor btree_;
	private int keySize_, dataSize_;
	/**
	 * Holds the last control-block bytes read or written, which persist hands to the transaction
	 * as the old contents.
	 */
	private byte[] oldBuffer_;

	public BytesToBytesIndex(IPersistor btree, int keySize, int dataSize, boolean create) throws IOException
	{
		if (create)
		{
			// initialize control block
			byte[] block = new byte[8];
			// depth = 1 (initially)
			Utils.intToBytes(1, block, 0);
			// root block = 10
			Utils.intToBytes(Database.DATA_ROOT_BLOCK, block, 4);
			// Control block layout is depth first and then root block.
			btree.write(block, Database.DATA_CONTROL_BLOCK);
			// initialize root block
			block = new byte[4];
			// contains the num of entries = 0 initially
			Utils.intToBytes(0, block, 0);
			// The first root is an empty leaf whose header is an entry count of zero.
			btree.write(block, Database.DATA_ROOT_BLOCK);
		}

		btree_ = btree;
		controlBlock_ = Database.DATA_CONTROL_BLOCK;
		keySize_ = keySize;
		dataSize_ = dataSize;
	}

	public IKeyIterator getKeyIterator(IIterationVisitor visitor) throws IOException
	{
		load();

		if (depth_ == 1)
		{
			return new Leaf(btree_, rootBlock_, keySize_, dataSize_).getKeyIterator(visitor);
		}
		else
		{
			return new Node(btree_, rootBlock_, keySize_, dataSize_).getKeyIterator(visitor, depth_);
		}
	}

	public byte[] find(byte[] key) throws NotFoundException, IOException
	{
		return findLeaf(key).find(key);
	}

	public void update(byte[] key, byte[] data, Transaction tx) throws NotFoundException, IOException
	{
		findLeaf(key).update(key,  data, tx);
	}

	public void insert(byte[] key, byte[] data, Transaction tx) throws DuplicateIndexException, IOException
	{
		load();
		if (depth_ == 1)
		{
			Leaf leaf = new Leaf(btree_, rootBlock_, keySize_, dataSize_);
			Leaf newLeaf = leaf.insert(key, data, tx);
			// A non-null result means the root leaf split. The new leaf's first key separates the
			// two leaves under a new root, so the depth goes from 1 to 2.
			if (newLeaf != null)
			{
				// new root
				addRootBlock(newLeaf.getFirstKey(), leaf.getBlock(), newLeaf.getBlock(), tx);
			}
		}
		else
		{
			Node node = new Node(btree_, rootBlock_, keySize_, dataSize_);
			NodeElement newNodeElement = node.insert(depth_, key, data, tx);
			if (newNodeElement != null)
			{
				addRootBlock(newNodeElement.key, node.getBlock(), newNodeElement.block, tx);
			}
		}
	}

	public void delete(byte[] key, Transaction tx) throws NotFoundException, IOException
	{
		load();
		if (depth_ == 1)
		{
			Leaf leaf = new Leaf(btree_, rootBlock_, keySize_, dataSize_);
			if (leaf.delete(key, tx))
			{
				// store the leaf back
				leaf.store(tx);
			}
		}
		else
		{
			Node node = new Node(btree_, rootBlock_, keySize_, dataSize_);
			if (node.delete(depth_, key, tx))
			{
				// check for depth change
				if (node.getKeys().length == 0)
				{
					depth_--;
					// root block must point to the node's
					// only block
					rootBlock_ = node.getBlocks()[0];
					persist(tx);
					// free up the old root block
					tx.deleteBlock(node.getBlock());
				}
				else
				{
					// store node to disk
					node.store(tx);
				}
			}
		}
	}

	public void walk(IVisitor visitor) throws IOException
	{
		load();

		if (depth_ == 1)
		{
			new Leaf(btree_, rootBlock_, keySize_, dataSize_).walk(visitor);
		}
		else
		{
			new Node(btree_, rootBlock_, keySize_, dataSize_).walk(depth_, visitor);
		}
	}

	public int count() throws IOException
	{
		load();

		if (depth_ == 1)
		{
			return new Leaf(btree_, rootBlock_, keySize_, dataSize_).count();
		}
		else
		{
			return new Node(btree_, rootBlock_, keySize_, dataSize_).count(depth_);
		}
	}

	/**
	 * Builds a one-key, two-child root. For example, key K with left 10 and right 25 gives the
	 * node [10] K [25]. The depth then rises by one and is persisted.
	 */
	private void addRootBlock(byte[] key, int leftBlock, int rightBlock, Transaction tx) throws IOException
	{
		byte[][] keys = Utils.allocByteArray(1, keySize_);
		keys[0] = key;

		int[] blocks = new int[2];
		blocks[0] = leftBlock;
		blocks[1] = rightBlock;

		Node node = new Node(btree_, keys, blocks, tx, keySize_, dataSize_);
		depth_++;
		rootBlock_ = node.getBlock();

		persist(tx);
	}

	private void load() throws IOException
	{
		byte[] data = btree_.read(controlBlock_);
		depth_ = Utils.bytesToInt(data, 0);
		rootBlock_ = Utils.bytesToInt(data, 4);
		oldBuffer_ = data;
	}

	/**
	 * Relies on a prior load having set oldBuffer_, which every caller does.
	 */
	private void persist(Transaction tx) throws IOException
	{
		byte[] data = new byte[8];
		Utils.intToBytes(depth_, data, 0);
		Utils.intToBytes(rootBlock_, data, 4);
		tx.updateBlock(controlBlock_, oldBuffer_, data);
		oldBuffer_ = data;
	}

	public int blocks() throws IOException
	{
		load();
		// Starts at one to count the data control block itself.
		int blocks = 1;

		if (depth_ == 1)
		{
			blocks += new Leaf(btree_, rootBlock_, keySize_, dataSize_).blocks();
		}
		else
		{
			blocks += new Node(btree_, rootBlock_, keySize_, dataSize_).blocks(depth_);
		}

		return blocks;
	}

	/**
	 * For depth greater than 1, Node.findLeaf descends depth levels to reach the leaf that should
	 * hold the key.
	 */
	private Leaf findLeaf(byte[] key) throws IOException
	{
		load();
		Leaf leaf;
		if (depth_ == 1) {
			leaf = new Leaf(btree_, rootBlock_, keySize_, dataSize_);
		} else {
			Node node = new Node(btree_, rootBlock_, keySize_, dataSize_);
			leaf = node.findLeaf(depth_, key);
		}

		return leaf;
	}
}
