package com.cyrario.db.heap;

import com.cyrario.db.database.Database;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.utils.Utils;

import java.io.IOException;

/**
 * Free-block tree of int block numbers, with a small allocator stack kept in front of it.
 */
public class Heap {
	private IPersistor btree_;
	private HeapNode node_;
	private HeapLeaf leaf_;
	private HeapAllocator heapAllocator_;
	private HeapTransaction heapTx_;
	private int controlBlock_;
	private byte[] oldBuffer_;
	private int depth_;
	private int rootBlock_;

	public Heap(Database database, boolean create) throws IOException {
		leaf_ = null;
		node_ = null;

		btree_ = database;
		if(create) {
			// initialize control block with depth and root block
			byte[] controlBuffer = new byte[8];
			// New heap has depth 1 with the root at block 7, an empty leaf.
			Utils.intToBytes(1, controlBuffer, 0);
			Utils.intToBytes(Database.HEAP_ROOT_BLOCK, controlBuffer, 4);
			btree_.write(controlBuffer, Database.HEAP_CONTROL_BLOCK);

			// initialize root block as leaf
			byte[] rootBuffer = new byte[4];
			Utils.intToBytes(0, rootBuffer, 0);
			btree_.write(rootBuffer, Database.HEAP_ROOT_BLOCK);
		}
		// read control and root pointer
		controlBlock_ = Database.HEAP_CONTROL_BLOCK;
		load();
		// Depth 1 means the root is a leaf; exactly one of leaf_ and node_ is non-null.
		if(depth_ == 1)
			leaf_ = new HeapLeaf(this, rootBlock_);
		else
			node_ = new HeapNode(this, rootBlock_);

		heapTx_ = new HeapTransaction(database, create);
		heapAllocator_ = new HeapAllocator(btree_, create);
	}

	/**
	 * Returns a free block without removing it, since tryAlloc only peeks, or 0 when none exists.
	 */
	public int reserveBlock() throws IOException {

		// try to alloc block from available ones
		int block = heapAllocator_.tryAlloc();
		if(block != 0)
			return block;

		// fetch and store
		HeapTransaction htx = heapTx_;
		// Moves a batch from the front of the tree into the allocator, then peeks again.
		int[] blocks = deleteFirst(htx);

		if(blocks == null)
			return 0;

		// update heap allocator
		heapAllocator_.free(blocks);
		heapAllocator_.store(htx);
		htx.commit();

		return heapAllocator_.tryAlloc();
	}

	public void alloc() throws IOException {
		HeapAllocator alloc = heapAllocator_;
		HeapTransaction htx = heapTx_;

		alloc.alloc();
		alloc.store(htx);
		htx.commit();
	}

	public void free(int block) throws IOException {
		HeapAllocator alloc = heapAllocator_;
		HeapTransaction htx = heapTx_;

		// The allocator takes the block while it has room; once full, the block goes into the
		// tree. Either way the allocator is stored before the commit.
		if(!alloc.tryFree(block)) {
			insert(block, htx);
		}
		alloc.store(htx);
		htx.commit();
	}

	public void repairFree(int block) throws IOException {
		// if block is already referenced as free one, do nothing
		// else free it

		HeapAllocator alloc = heapAllocator_;

		// A block already in the tree needs nothing more.
		if(find(block) != 0)
			return;

		HeapTransaction htx = heapTx_;

		// A false result means the allocator is full and the block goes into the tree.
		if(!alloc.repairFree(block))
			insert(block, htx);
		alloc.store(htx);
		htx.commit();
	}

	IPersistor getPersistor() {
		return btree_;
	}

	HeapAllocator getHeapAllocator() {
		return heapAllocator_;
	}

	private int find(int key) throws IOException {
		if(leaf_ != null)
			return leaf_.find(key);
		else
			return node_.find(depth_, key);
	}

	private void insert(int key, HeapTransaction tx) throws IOException {
		if(leaf_ != null) {
			HeapLeaf leaf = leaf_.insert(key, tx);
			// A split leaf becomes the right child of a new root node; clearing leaf_ switches to
			// node_.
			if(leaf != null) {
				addRootBlock(leaf.getFirstKey(), leaf_.getBlock(), leaf
						.getBlock(), tx);
				leaf_ = null;
			}
		}
		else {
			NodeElement element = node_.insert(depth_, key, tx);
			if(element != null)
				addRootBlock(element.key, node_.getBlock(), element.block, tx);
		}
	}

	private int[] deleteFirst(HeapTransaction tx) throws IOException {
		RemoveFirstResult result;
		if(leaf_ != null) {
			result = leaf_.deleteFirst(tx);
			if(result.underflow) {
				leaf_.store(tx);
			}
		}
		else {
			result = node_.deleteFirst(depth_, tx);
			if(result.underflow) {
				// A root node without keys has one child left, so the tree loses one level.
				if(node_.getKeys().length == 0) {
					// delete one depth
					int block = node_.getBlocks()[0];
					--depth_;
					// the only child becomes the new root
					if(depth_ == 1) {
						// load child leaf
						leaf_ = new HeapLeaf(this, block);
						// free old root block
						heapAllocator_.free(node_.getBlock());
						node_ = null;
						rootBlock_ = leaf_.getBlock();
					}
					else {
						// free old root block and load child node
						heapAllocator_.free(node_.getBlock());
						node_ = new HeapNode(this, block);
						rootBlock_ = node_.getBlock();
					}
					persist(tx);
				}
				else
					node_.store(tx);
			}
		}
		return result.blocks;
	}

	public void print() throws IOException {
		heapAllocator_.print();
		if(leaf_ != null)
			leaf_.print();
		else
			node_.print(depth_);
	}

	public int count() throws IOException {
		int result = heapAllocator_.count();
		if(leaf_ != null) {
			result += leaf_.count();
		}
		else {
			result += node_.count(depth_);
		}
		return result;
	}

	public int blocks() throws IOException {
		// The 1 counts the heap control block.
		int result = 1 + heapTx_.blocks() + heapAllocator_.blocks();
		if(leaf_ != null) {
			result += leaf_.blocks();
		}
		else {
			result += node_.blocks(depth_);
		}
		return result;
	}

	private void addRootBlock(int key, int block1, int block2,
			HeapTransaction heapTx) throws IOException {
		int[] keys = new int[1];
		keys[0] = key;
		int[] blocks = new int[2];
		blocks[0] = block1;
		blocks[1] = block2;
		node_ = new HeapNode(this, keys, blocks);

		// persist depth and root block
		++depth_;
		rootBlock_ = node_.getBlock();
		
		persist(heapTx);
	}

	private void load() throws IOException {
		oldBuffer_ = btree_.read(controlBlock_);
		depth_ = Utils.bytesToInt(oldBuffer_, 0);
		rootBlock_ = Utils.bytesToInt(oldBuffer_, 4);
	}

	/**
	 * Writes through the transaction with the previous buffer as the before-image.
	 */
	private void persist(HeapTransaction tx) throws IOException {
		// persist depth and root block
		byte[] buffer = new byte[8];
		Utils.intToBytes(depth_, buffer, 0);
		Utils.intToBytes(rootBlock_, buffer, 4);
		tx.updateBlock(controlBlock_, oldBuffer_, buffer);
		oldBuffer_ = buffer;
	}
}
