package com.cyrario.db.data;

import com.cyrario.db.data.iteration.IIterationVisitor;
import com.cyrario.db.data.iteration.IKeyIterator;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.transaction.Transaction;
import com.cyrario.db.utils.Utils;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Class Node represents one indexed node.
 */

class Node
{
    /**
     * Constructor for loading node from the storage.
     * @param btree reference to the persistent storage
     * @param block block where node is stored
     * @param keySize index key size stored in the node
     * @param dataSize data key size stored in the node
     * @throws IOException
     */

    Node(IPersistor btree, int block, int keySize, int dataSize)
            throws IOException
    {
        btree_ = btree;
        block_ = block;
        keySize_ = keySize;
        dataSize_ = dataSize;
        // Capacity bounds the serialized node. toBytes writes 4 + n*keySize + (n+1)*4 = 8 +
        // n*(keySize+4) bytes for n keys, so at capacity the buffer is at most 8 + 504 = 512
        // bytes. With 8-byte keys, 504/12 gives 42 keys.
        capacity_ = 504 / (keySize_ + Integer.SIZE / 8);
        load();
    }

    /**
     * Constructor for creating new node.
     * @param btree reference to the persistent storage
     * @param keys keys inside created node
     * @param blocks blocks pointed from the keys inside created node
     * @param transaction current transaction
     * @param keySize index key size stored in the node
     * @param dataSize data key size stored in the node
     * @throws IOException
     */

    Node(IPersistor btree, byte[][] keys, int[] blocks,
         Transaction transaction, int keySize, int dataSize)
            throws IOException
    {
        btree_ = btree;
        keys_ = keys;
        blocks_ = blocks;
        keySize_ = keySize;
        dataSize_ = dataSize;
        // Must match the loading constructor, or split and merge thresholds would differ between
        // loaded and newly created nodes.
        capacity_ = 504 / (keySize_ + Integer.SIZE / 8);
        // oldBuffer_ must hold the bytes last handed to the transaction, because store passes it
        // as the previous image.
        oldBuffer_ = toBytes();
        // The block number comes from the transaction, so block_ is known only after the content
        // has been serialized.
        block_ = transaction.insertBlock(oldBuffer_);
    }

    /**
     * Walk through the tree and call the visitor for each leaf.
     * @param level node level
     * @param visitor visitor being called
     * @throws IOException
     */

    void walk(int level, IVisitor visitor) throws IOException
    {
        // Levels count up from the leaves at level 1, so a Node is at level 2 or higher. After the
        // decrement, level is the children's level.
        if (--level == 1)
        {
            for (int i = 0; i < blocks_.length; i++)
                new Leaf(btree_, blocks_[i], keySize_, dataSize_).walk(visitor);
        }
        else
        {
            for (int i = 0; i < blocks_.length; i++)
                new Node(btree_, blocks_[i], keySize_, dataSize_)
                        .walk(level, visitor);
        }
    }

    /**
     * Returns true when node is exactly half filled.
     */

    boolean isHalf()
    {
        // A sibling that is exactly half full is merged instead of borrowed from, since giving up
        // an entry would drop it below half.
        return (keys_.length == capacity_ / 2);
    }

    /**
     * Removes the first key/block pair from the list of the node keys/blocks.
     * @param transaction current transaction
     * @return the first key/block pair from the list
     * @throws IOException
     */

    NodeElement removeFirst(Transaction transaction) throws IOException
    {
        // Drops keys_[0] and blocks_[0], keeping blocks one longer than keys: keys [a,b] and
        // blocks [p,q,r] become [b] and [q,r]. The node is stored at once.
        int count = keys_.length - 1, countTail = count + 1;
        byte[][] keys = new byte[count][];
        int[] blocks = new int[countTail];
        byte[] key = keys_[0];
        int block = blocks_[0];
        System.arraycopy(keys_, 1, keys, 0, count);
        System.arraycopy(blocks_, 1, blocks, 0, countTail);
        keys_ = keys;
        blocks_ = blocks;
        store(transaction);
        return new NodeElement(key, block);
    }

    /**
     * Removes last key/block pair from the list of the node keys/blocks.
     * @param transaction current transaction
     * @return last key/block pair from the list
     * @throws IOException
     */

    NodeElement removeLast(Transaction transaction) throws IOException
    {
        // Drops the last key and the last block: keys [a,b] and blocks [p,q,r] become [a] and
        // [p,q].
        int count = keys_.length - 1, countTail = count + 1;
        byte[][] keys = new byte[count][];
        int[] blocks = new int[countTail];
        byte[] key = keys_[count];
        int block = blocks_[countTail];
        System.arraycopy(keys_, 0, keys, 0, count);
        System.arraycopy(blocks_, 0, blocks, 0, countTail);
        keys_ = keys;
        blocks_ = blocks;
        store(transaction);
        return new NodeElement(key, block);
    }

    /**
     * Prepend the current list of the keys/blocks with the parameters
     * key and following lists of keys and blocks.
     * @param key the key prepended to the list of the keys
     * @param keys the list of the keys used for the current list expansion
     * @param blocks the list of the blocks used for the current list expansion
     * @param transaction current transaction
     * @throws IOException
     */

    void prepend(byte[] key, byte[][] keys, int[] blocks,
                 Transaction transaction) throws IOException
    {
        // The result is keys, then the separator pulled down from the parent, then keys_. Blocks
        // are only concatenated, so the extra key keeps blocks one longer than keys.
        byte[][] keysNew = new byte[keys_.length + keys.length + 1][];
        System.arraycopy(keys, 0, keysNew, 0, keys.length);
        keysNew[keys.length] = key;
        System.arraycopy(keys_, 0, keysNew, keys.length + 1, keys_.length);
        keys_ = keysNew;

        int[] blocksNew = new int[blocks_.length + blocks.length];
        System.arraycopy(blocks, 0, blocksNew, 0, blocks.length);
        System.arraycopy(blocks_, 0, blocksNew, blocks.length, blocks_.length);
        blocks_ = blocksNew;
        store(transaction);
    }

    /**
     * Appends the current list of the keys/blocks with the parameters
     * key and following lists of keys and blocks.
     * @param key the key appended to the current list of the keys
     * @param keys the list of the keys used for the current list expansion
     * @param blocks the list of the blocks used for the current list expansion
     * @param transaction current transaction
     * @throws IOException
     */

    void append(byte[] key, byte[][] keys, int[] blocks,
                Transaction transaction) throws IOException
    {
        // The result is keys_, then the separator, then keys; blocks are concatenated in the same
        // order.
        byte[][] keysNew = new byte[keys_.length + keys.length + 1][];
        System.arraycopy(keys_, 0, keysNew, 0, keys_.length);
        keysNew[keys_.length] = key;
        System.arraycopy(keys, 0, keysNew, keys_.length + 1, keys.length);
        keys_ = keysNew;

        int[] blocksNew = new int[blocks_.length + blocks.length];
        System.arraycopy(blocks_, 0, blocksNew, 0, blocks_.length);
        System.arraycopy(blocks, 0, blocksNew, blocks_.length, blocks.length);
        blocks_ = blocksNew;
        store(transaction);
    }

    /**
     * Prepend block list by block and key list by key.
     * @param key new first key of the key list
     * @param block new first block of the block list
     * @param transaction current transaction
     * @throws IOException
     */

    void prepend(byte[] key, int block, Transaction transaction)
            throws IOException
    {
        // The new block becomes the first child and the new key separates it from the old first
        // child.
        byte[][] keysNew = new byte[keys_.length + 1][];
        keysNew[0] = key;
        System.arraycopy(keys_, 0, keysNew, 1, keys_.length);
        keys_ = keysNew;

        int[] blocksNew = new int[blocks_.length + 1];
        blocksNew[0] = block;
        System.arraycopy(blocks_, 0, blocksNew, 1, blocks_.length);
        blocks_ = blocksNew;
        store(transaction);
    }

    /**
     * Append block list by block and key list by key.
     * @param key new last key of the key list
     * @param block new last block of the block list
     * @param transaction current transaction
     */

    void append(byte[] key, int block, Transaction transaction)
            throws IOException
    {
        // The new block becomes the last child, to the right of the new last key.
        byte[][] keysNew = new byte[keys_.length + 1][];
        System.arraycopy(keys_, 0, keysNew, 0, keys_.length);
        keysNew[keys_.length] = key;
        keys_ = keysNew;

        int[] blocksNew = new int[blocks_.length + 1];
        System.arraycopy(blocks_, 0, blocksNew, 0, blocks_.length);
        blocksNew[blocks_.length] = block;
        blocks_ = blocksNew;
        store(transaction);
    }

    /**
     * Returns the block where this node is stored.
     */

    int getBlock()
    {
        return block_;
    }

    /**
     * Returns a reference to the list of the node keys.
     */

    byte[][] getKeys()
    {
        return keys_;
    }

    /**
     * Returns a reference to the list of the node block references.
     */

    int[] getBlocks()
    {
        return blocks_;
    }

    /**
     * Returns a key list iterator used to iterate over all the node keys.
     * @param visitor visitor object to create index iterator
     * @param level level the node is located at
     * @return the iterator used to iterate over all the node keys
     * @throws IOException
     */

    IKeyIterator getKeyIterator(IIterationVisitor visitor, int level)
            throws IOException
    {
        // The iterator keeps the level of the children, not of this node.
        return new NodeIterator(visitor, level - 1);
    }

    /**
     * Descend on through the tree until the key is found in some leaf.
     * @param level level this node is located at in the tree structure
     * @param key key to be found
     * @return the leaf where the key can be found
     * @throws IOException
     */

    Leaf findLeaf(int level, byte[] key) throws IOException
    {
        // A non-negative result is an exact match and routes to the child right of that key,
        // because a separator equals the first key of its right subtree. A negative result is
        // decoded as -(point)-1. With keys [10,20], key 20 gives 1 and child 2, while key 15 gives
        // -2 and child 1.
        int index = Utils.keySearch(keys_, key);
        index = index >= 0 ? ++index : -index - 1;
        int block = blocks_[index];
        if (--level == 1)
            return new Leaf(btree_, block, keySize_, dataSize_);
        return (new Node(btree_, block, keySize_, dataSize_).
                findLeaf(level, key));
    }

    /**
     * Returns the sum of the counts of all the leafs below this node.
     * @param level level this node is located at in the tree structure
     * @return the sum of the counts of all the leafs below this node
     * @throws IOException
     */

    int count(int level) throws IOException
    {
        int count = 0;
        if (--level == 1)
        {
            for (int i = 0; i < blocks_.length; i++)
                count +=
                        new Leaf(btree_, blocks_[i], keySize_, dataSize_).count();
        }
        else
        {
            for (int i = 0; i < blocks_.length; i++)
                count += new Node(btree_, blocks_[i], keySize_, dataSize_).
                        count(level);
        }
        return count;
    }

    /**
     * Returns number of blocks belonging to the the current node.
     * @param level level this node is located at in the tree structure
     * @return number of blocks belonging to the the current node
     * @throws IOException
     */

    int blocks(int level) throws IOException
    {
        // Counts this node's own block plus every block below it. At the level above the leaves,
        // each child is one leaf block.
        int count = 1;
        if (--level == 1)
            count += blocks_.length;
        else
        {
            for (int i = 0; i < blocks_.length; i++)
                count += new Node(btree_, blocks_[i], keySize_, dataSize_).
                        blocks(level);
        }
        return count;
    }

    /**
     * Insert element into the tree.
     * @param level level this node is located at in the tree structure
     * @param key key to be inserted into the tree
     * @param data data to be inserted into the tree
     * @param transaction current transaction
     * @return when this node was split return not null reference to the
     * split result else return null
     * @throws DuplicateIndexException
     * @throws IOException
     */

    NodeElement insert(int level, byte[] key, byte[] data,
                       Transaction transaction)
            throws DuplicateIndexException, IOException
    {
        // Same routing as findLeaf.
        int index = Utils.keySearch(keys_, key);
        index = index >= 0 ? ++index : -index - 1;
        if (--level == 1)
            return insertLeaf(key, data, index, transaction);
        return insertNode(level, key, data, index, transaction);
    }


    /**
     * Delete element from the tree.
     * @param level level this node is located at in the tree structure
     * @param key key to be deleted from the tree
     * @param transaction current transaction
     * @return true when this node became less than half filled else false
     * @throws NotFoundException
     * @throws IOException
     */

    boolean delete(int level, byte[] key, Transaction transaction)
            throws NotFoundException, IOException
    {
        // Same routing as findLeaf.
        int index = Utils.keySearch(keys_, key);
        index = index >= 0 ? ++index : -index - 1;
        if (--level == 1)
            return deleteLeaf(key, index, transaction);
        return deleteNode(level, key, index, transaction);
    }

    /**
     * Method inserts the index/data pair into the one of the node leafs.
     * @param key index key
     * @param data data key
     * @param index index of the leaf where the key/data pair has to be stored
     * @param transaction current transaction
     * @return key/data alias to be stored in the parent node
     * @throws DuplicateIndexException
     * @throws IOException
     */

    private NodeElement insertLeaf(byte[] key, byte[] data, int index,
                                   Transaction transaction)
            throws DuplicateIndexException, IOException
    {
        // A non-null leaf means the child split. It is the new right half, and its first key
        // becomes the separator inserted at index.
        Leaf leaf = new Leaf(btree_, blocks_[index], keySize_, dataSize_).
                insert(key, data, transaction);
        if (leaf == null)
            return null;
        return insertChild(index, leaf.getFirstKey(), leaf.getBlock(),
                transaction);
    }


    /**
     * Method deletes the index/data pair from the one of the node leafs.
     * @param key index key
     * @param index index of the leaf where the key/data pair has to be removed
     * @param transaction current transaction
     * @return true when this node became less than half filled else false
     * @throws NotFoundException
     * @throws IOException
     */

    private boolean deleteLeaf(byte[] key, int index, Transaction transaction)
            throws NotFoundException, IOException
    {
        Leaf leaf = new Leaf(btree_, blocks_[index], keySize_, dataSize_);
        if (leaf.delete(key, transaction))
        {
            // Rebalancing uses the left sibling when one exists, otherwise the right one. The
            // right branch needs this node to have at least two children.
            if (index > 0)
            {
                Leaf prev = new Leaf(btree_, blocks_[index - 1], keySize_,
                        dataSize_);
                if (prev.isHalf())
                {
                    // Merge: the half-full left sibling's entries go in front of the child, its
                    // block is freed, and its pointer and separator keys_[index-1] are removed
                    // here.
                    leaf.prepend(prev.getKeys(), prev.getData(), transaction);
                    transaction.deleteBlock(prev.getBlock());
                    removeLeftChild(index - 1);
                    // Below half, this returns true without storing, and the caller must write the
                    // node. deleteNode does so through prepend or append.
                    if (keys_.length < capacity_ / 2)
                        return true;
                }
                else
                {
                    // Borrow: the left sibling's last entry becomes the child's first, and its key
                    // becomes the separator.
                    Entry e = prev.removeLast(transaction);
                    keys_[index - 1] = e.key;
                    leaf.prepend(e.key, e.data, transaction);
                }
            }
            else
            {
                Leaf next = new Leaf(btree_, blocks_[index + 1], keySize_,
                        dataSize_);
                if (next.isHalf())
                {
                    leaf.append(next.getKeys(), next.getData(), transaction);
                    transaction.deleteBlock(next.getBlock());
                    removeRightChild(index);
                    if (keys_.length < capacity_ / 2)
                        return true;
                }
                else
                {
                    // After next gives up its first entry, the separator must become next's new
                    // first key.
                    Entry e = next.removeFirst(transaction);
                    keys_[index] = next.getFirstKey();
                    leaf.append(e.key, e.data, transaction);
                }
            }
            // Persists the separator or child-list change made above.
            store(transaction);
        }
        return false;
    }

    /**
     * Remove previous child from the current node.
     * @param index the index of the previous child to be removed
     */

    private void removeLeftChild(int index)
    {
        // Removes keys_[index] and blocks_[index], the separator and left child of a merged pair
        // whose content now sits in the child to its right.
        byte[][] keys = new byte[keys_.length - 1][];
        System.arraycopy(keys_, 0, keys, 0, index);
        System.arraycopy(keys_, index + 1, keys, index, keys.length - index);
        keys_ = keys;
        int[] blocks = new int[blocks_.length - 1];
        System.arraycopy(blocks_, 0, blocks, 0, index);
        System.arraycopy(blocks_, index + 1, blocks, index,
                blocks.length - index);
        blocks_ = blocks;
    }

    /**
     * Remove next child from the current node.
     * @param index the index of the child to be removed
     */

    private void removeRightChild(int index)
    {
        // Removes keys_[index] and blocks_[index + 1]. Keys [k0,k1] and blocks [b0,b1,b2] with
        // index 0 become [k1] and [b0,b2].
        byte[][] keys = new byte[keys_.length - 1][];
        System.arraycopy(keys_, 0, keys, 0, index);
        System.arraycopy(keys_, index + 1, keys, index, keys.length - index);
        keys_ = keys;
        int[] blocks = new int[blocks_.length - 1];
        System.arraycopy(blocks_, 0, blocks, 0, index + 1);
        System.arraycopy(blocks_, index + 2, blocks, index + 1,
                blocks.length - index - 1);
        blocks_ = blocks;
    }

    /**
     * Method deletes the index/data pair from the one of the current node keys.
     * @param level level of the child node
     * @param key index key
     * @param index index of the node where the key/data pair has to be removed
     * @param transaction current transaction
     * @return true when this node became less than half filled else false
     * @throws NotFoundException
     * @throws IOException
     */

    private boolean deleteNode(int level, byte[] key, int index,
                               Transaction transaction)
            throws NotFoundException, IOException
    {
        Node node = new Node(btree_, blocks_[index], keySize_, dataSize_);
        if (node.delete(level, key, transaction))
        {
            if (index > 0)
            {
                Node prev = new Node(btree_, blocks_[index - 1], keySize_,
                        dataSize_);
                if (prev.isHalf())
                {
                    // Inner-node merge: separator keys_[index-1] comes down between prev's keys
                    // and the child's, so keys stay one fewer than blocks.
                    node.prepend(keys_[index - 1], prev.getKeys(),
                            prev.getBlocks(), transaction);
                    transaction.deleteBlock(prev.getBlock());
                    removeLeftChild(index - 1);
                    if (keys_.length < capacity_ / 2)
                        return true;
                }
                else
                {
                    // Rotation: the child gets the old separator and prev's last block in front,
                    // and prev's last key goes up as the separator.
                    NodeElement e = prev.removeLast(transaction);
                    node.prepend(keys_[index - 1], e.block, transaction);
                    keys_[index - 1] = e.key;
                }
            }
            else
            {
                Node next = new Node(btree_, blocks_[index + 1], keySize_,
                        dataSize_);
                if (next.isHalf())
                {
                    // The separator keys_[index] comes down between the child's keys and next's
                    // keys.
                    node.append(keys_[index], next.getKeys(), next.getBlocks(),
                            transaction);
                    transaction.deleteBlock(next.getBlock());
                    removeRightChild(index);
                    if (keys_.length < capacity_ / 2)
                        return true;
                }
                else
                {
                    // Rotation: the child gets the old separator and next's first block at its
                    // end, and next's first key goes up.
                    NodeElement e = next.removeFirst(transaction);
                    node.append(keys_[index], e.block, transaction);
                    keys_[index] = e.key;
                }
            }
            store(transaction);
        }
        return false;
    }

    /**
     * Insert a key by the key_'s index into the child with the index
     * given as a parameter.
     * @param level level the node is located at
     * @param key key to be inserted
     * @param data optional data key (used only for leafs)
     * @param index index of the child
     * @param transaction current transaction
     * @return split alias key/block or null
     * @throws DuplicateIndexException
     * @throws IOException
     */

    private NodeElement insertNode(int level, byte[] key, byte[] data,
                                   int index, Transaction transaction)
            throws DuplicateIndexException, IOException
    {
        // A non-null alias means the child split; its key and new block are inserted here beside
        // that child.
        NodeElement alias = new Node(btree_, blocks_[index], keySize_, dataSize_).
                insert(level, key, data, transaction);
        if (alias == null)
            return null;
        return insertChild(index, alias.key, alias.block, transaction);
    }

    /**
     * Insert index/block pair (child node referenced by the block).
     * @param index index of the new index/block pair to be stored
     * @param key key of the key/block pair.
     * @param block block of the key/block pair
     * @param transaction current transaction
     * @return split alias key/block or null
     * @throws IOException
     */

    private NodeElement insertChild(int index, byte[] key, int block,
                                    Transaction transaction)
            throws IOException
    {
        // The key goes in at index and the block at index + 1, right of the child that split. Keys
        // [a,c] and blocks [p,q,r] with index 1, key b and block s give [a,b,c] and [p,q,s,r].
        int count = keys_.length;
        byte[][] keys = new byte[count + 1][];
        int[] blocks = new int[count + 2];
        System.arraycopy(keys_, 0, keys, 0, index);
        keys[index] = key;
        System.arraycopy(keys_, index, keys, index + 1, count - index);
        System.arraycopy(blocks_, 0, blocks, 0, index + 1);
        blocks[index + 1] = block;
        System.arraycopy(blocks_, index + 1, blocks, index + 2, count - index);
        // Over capacity, the middle key moves up as alias and stays in neither half. With capacity
        // 42 and 43 keys, m = 21, so 21 keys stay, 21 go to a new node, and the 44 blocks split
        // 22/22.
        if (keys.length > capacity_)
        {
            int m = keys.length / 2;
            byte[] alias = keys[m];
            byte[][] keys1 = new byte[m][];
            byte[][] keys2 = new byte[keys.length - m - 1][];
            System.arraycopy(keys, 0, keys1, 0, keys1.length);
            System.arraycopy(keys, keys1.length + 1, keys2, 0, keys2.length);
            int[] blocks1 = new int[keys1.length + 1];
            int[] blocks2 = new int[blocks.length - blocks1.length];
            System.arraycopy(blocks, 0, blocks1, 0, blocks1.length);
            System.arraycopy(blocks, blocks1.length, blocks2, 0, blocks2.length);
            // The left half keeps this block, so the parent's pointer to it stays valid. Only the
            // right half needs a new block.
            keys_ = keys1;
            blocks_ = blocks1;
            store(transaction);
            block = new Node(btree_, keys2, blocks2, transaction, keySize_,
                    dataSize_).getBlock();
            return new NodeElement(alias, block);
        }
        keys_ = keys;
        blocks_ = blocks;
        store(transaction);
        return null;
    }

    /**
     * Loads node's content from the storage.
     */

    private void load() throws IOException
    {
        // Layout: an int key count, then count keys of keySize_ bytes, then count + 1 block ints.
        oldBuffer_ = btree_.read(block_);
        int size = Utils.bytesToInt(oldBuffer_, 0);
        keys_ = Utils.allocByteArray(size, keySize_);
        for (int i = 0; i < size; i++)
            System.arraycopy(oldBuffer_, Integer.SIZE/8 + i * keySize_,
                    keys_[i], 0, keySize_);
        blocks_ = new int[size + 1];
        for (int i = 0; i < size + 1; i++)
            blocks_[i] = Utils.bytesToInt(oldBuffer_, Integer.SIZE/8 +
                    size * keySize_ + i * Integer.SIZE / 8);
    }

    /**
     * Stores changed configuration of the node into current transaction.
     * @param transaction current transaction
     * @throws IOException
     */

    void store(Transaction transaction) throws IOException
    {
        byte[] newBuffer = toBytes();
        // The transaction gets both old and new images. oldBuffer_ then advances so the next
        // update starts from what was just stored.
        transaction.updateBlock(block_, oldBuffer_, newBuffer);
        oldBuffer_ = newBuffer;
    }

    /**
     * Creates new bytes array with all the keys/blocks list.
     */

    private byte[] toBytes()
    {
        int size = keys_.length;
        byte[] buffer =
                new byte[Integer.SIZE / 8 + keySize_ * size + (size + 1) * Integer.SIZE / 8];
        Utils.intToBytes(size, buffer, 0);
        for (int i = 0; i < size; i++)
            System.arraycopy(keys_[i], 0, buffer, Integer.SIZE / 8 + keySize_ * i,
                    keySize_);
        for (int i = 0; i < size + 1; i++)
            Utils.intToBytes(blocks_[i], buffer, Integer.SIZE / 8 + i *
                    Integer.SIZE / 8 + size * keySize_);
        return buffer;
    }

    private IPersistor btree_;
    private int block_;
    private int keySize_;
    private int dataSize_;
    private int capacity_;
    /**
     * The bytes last given to the transaction for block_; it must change only through store or
     * creation.
     */
    private byte[] oldBuffer_;
    /**
     * Invariant: blocks_ holds keys_.length + 1 children. blocks_[i+1] holds keys from keys_[i]
     * up, and blocks_[i] holds keys below it.
     */
    private byte[][] keys_;
    private int[] blocks_;

    /**
     * Iterates keys over the children chosen by the visitor's index iterator, skipping children
     * that yield no keys.
     */
    private class NodeIterator implements IKeyIterator
    {
        NodeIterator(IIterationVisitor visitor, int level) throws IOException
        {
            visitor_ = visitor;
            // The visitor picks child indexes from this node's keys, and a negative index ends the
            // iteration.
            indexIter_ = visitor_.getNodeIndexIterator(keys_);
            level_ = level;
            // Fetched ahead so that hasNext only has to test for null.
            iter_ = getNextIterator();
        }

        public boolean hasNext()
        {
            return iter_ != null;
        }

        public byte[] next() throws IOException
        {
            if (iter_ == null)
                throw new NoSuchElementException();
            byte[] key = iter_.next();
            // Moves to the next non-empty child as soon as the current one is used up, which keeps
            // hasNext exact.
            if (!iter_.hasNext())
                iter_ = getNextIterator();
            return key;
        }

        private IKeyIterator getNextIterator() throws IOException
        {
            IKeyIterator iter = null;
            do
            {
                int index = indexIter_.getNextIndex();
                if (index < 0)
                    return null;
                int block = blocks_[index];
                // level_ is already the children's level, so 1 means the children are leaves.
                if (level_ == 1)
                    iter = new Leaf(btree_, block, keySize_, dataSize_).
                            getKeyIterator(visitor_);
                else
                    iter = new Node(btree_, block, keySize_, dataSize_).
                            getKeyIterator(visitor_, level_);
            }
            while (!iter.hasNext());
            return iter;
        }

        private IIterationVisitor visitor_;
        private IIterationVisitor.IIndexIterator indexIter_;
        private int level_;
        private int nextIndex_;
        private IKeyIterator iter_;
    }
}
