package com.cyrario.db.data;

import com.cyrario.db.data.iteration.IIterationVisitor;
import com.cyrario.db.data.iteration.IKeyIterator;
import com.cyrario.db.persist.IPersistor;
import com.cyrario.db.transaction.Transaction;
import com.cyrario.db.utils.Utils;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * A leaf node.
 * Also see {@link Node}
 *
 */
class Leaf {

    private IPersistor btree_;
    private int block_;

    private int keySize_;
    private int dataSize_;
    private int capacity_;

    private byte[] oldBuffer_;
    private byte[][] keys_;
    private byte[][] data_;

    /**
     * Constructs a new Leaf and stores it in the given transaction.
     * @param keys the initial keys
     * @param data the initial data
     * @param transaction the transaction
     * @throws java.io.IOException
     */
    Leaf(IPersistor btree, byte[][] keys, byte[][] data, 
            Transaction transaction, int keySize, int dataSize)
        throws IOException
    {
        btree_ = btree;
        keys_ = keys;
        data_ = data;
        keySize_ = keySize;
        dataSize_ = dataSize;
        // Entries are fixed-size records of keySize+dataSize bytes packed into 508 bytes, and the
        // division truncates. For example, keys of 8 and data of 4 give 508/12 = 42 entries.
        capacity_ = 508/(keySize + dataSize);
        // The first image must be kept before the block is inserted, because every later store()
        // passes it to updateBlock as the previous contents.
        oldBuffer_ = toBytes();
        block_ = transaction.insertBlock(oldBuffer_);
    }

    /**
     * Loads a leaf incore.
     * @param btree the btree to read from
     * @param block the block to read from
     * @throws java.io.IOException
     */
    Leaf(IPersistor btree, int block, int keySize, int dataSize)
        throws IOException
    {
        btree_ = btree;
        block_ = block;
        keySize_ = keySize;
        dataSize_ = dataSize;
        capacity_ = 508/(keySize + dataSize);
        load();
    }

    /**
     * true if exactly half capacity
     * @return true if exactly half capacity
     */
    boolean isHalf() {
        // This is exact equality, so with capacity 42 only a count of 21 is true.
        return keys_.length == capacity_/2;
    }

    /**
     * Remove and return the first element.
     * @return the removed element
     * @throws java.io.IOException
     */
    Entry removeFirst(Transaction transaction)
        throws IOException
    {
        // The leaf must hold at least one entry, or keys_[0] throws.
        int newLen = keys_.length - 1;
        byte[] firstKey = keys_[0];
        byte[][] newKeys = new byte[newLen][];
        System.arraycopy(keys_, 1, newKeys, 0, newLen);
        keys_ = newKeys;

        byte[] firstVal = data_[0];
        byte[][] newData = new byte[newLen][];
        System.arraycopy(data_, 1, newData, 0, newLen);
        data_ = newData;

        store(transaction);
        return new Entry(firstKey, firstVal);
    }

    /**
     * Remove and return the last entry.
     * @return the removed entry
     * @throws java.io.IOException
     */
    Entry removeLast(Transaction transaction)
        throws IOException
    {
        // The leaf must hold at least one entry, or keys_[newLen] throws.
        int newLen = keys_.length - 1;
        byte[] lastKey = keys_[newLen];
        byte[][] newKeys = new byte[newLen][];
        System.arraycopy(keys_, 0, newKeys, 0, newLen);
        keys_ = newKeys;

        byte[] lastVal = data_[newLen];
        byte[][] newData = new byte[newLen][];
        System.arraycopy(data_, 0, newData, 0, newLen);
        data_ = newData;

        store(transaction);
        return new Entry(lastKey, lastVal);
    }

    /**
     * Prepend entries.
     * @param keys the keys
     * @param data the data
     * @param transaction the transaction
     * @throws java.io.IOException
     */
    void prepend(byte[][] keys, byte[][] data, Transaction transaction)
        throws IOException
    {
        // No capacity check is made here, so the caller must keep the total within capacity_ and
        // the given keys sorted and smaller than the existing ones.
        byte[][] newKeys = new byte[keys_.length + keys.length][];
        System.arraycopy(keys, 0, newKeys, 0, keys.length);
        System.arraycopy(keys_, 0, newKeys, keys.length, keys_.length);
        keys_ = newKeys;

        byte[][] newData = new byte[data_.length + data.length][];
        System.arraycopy(data, 0, newData, 0, data.length);
        System.arraycopy(data_, 0, newData, data.length, data_.length);
        data_ = newData;
        store(transaction);
    }

    /**
     * Append entries.
     * @param keys the keys
     * @param data the data
     * @param transaction the transaction to use
     * @throws java.io.IOException
     */
    void append(byte[][] keys, byte[][] data, Transaction transaction)
        throws IOException
    {
        // No capacity check is made here, so the caller must keep the total within capacity_ and
        // the given keys sorted and larger than the existing ones.
        byte[][] newKeys = new byte[keys_.length + keys.length][];
        System.arraycopy(keys_, 0, newKeys, 0, keys_.length);
        System.arraycopy(keys, 0, newKeys, keys_.length, keys.length);
        keys_ = newKeys;

        byte[][] newData = new byte[data_.length + data.length][];
        System.arraycopy(data_, 0, newData, 0, data_.length);
        System.arraycopy(data, 0, newData, data_.length, data.length);
        data_ = newData;
        store(transaction);
    }

    /**
     * Insert entry as first.
     * @param key the key
     * @param data the data
     * @param transaction the transaction
     * @throws java.io.IOException
     */
    void prepend(byte[] key, byte[] data, Transaction transaction)
        throws IOException 
    {
        byte[][] newKeys = new byte[keys_.length + 1][];
        newKeys[0] = key;
        System.arraycopy(keys_, 0, newKeys, 1, keys_.length);
        keys_ = newKeys;

        byte[][] newData = new byte[data_.length + 1][];
        newData[0] = data;
        System.arraycopy(data_, 0, newData, 1, data_.length);
        data_ = newData;
        
        store(transaction);
    }

    /**
     * Insert entry as last.
     * @param key the key
     * @param data the data
     * @param transaction the transaction
     * @throws java.io.IOException
     */
    void append(byte[] key, byte[] data, Transaction transaction)
        throws IOException
    {
        byte[][] newKeys = new byte[keys_.length+1][];
        System.arraycopy(keys_, 0, newKeys, 0, keys_.length);
        newKeys[keys_.length] = key;
        keys_ = newKeys;

        byte[][] newData = new byte[data_.length+1][];
        System.arraycopy(data_, 0, newData, 0, data_.length);
        newData[data_.length] = data;
        data_ = newData;
        
        store(transaction);
    }

    /**
     * Return the block number of this leaf.
     * @return the block number
     */
    int getBlock() {
        return block_;
    }

    /**
     * Return all keys.
     * @return the keys
     */
    byte[][] getKeys() {
        // This returns the live array, so changes made through it reach this leaf without being
        // stored.
        return keys_;
    }

    /**
     * Return all data.
     * @return the data
     */
    byte[][] getData() {
        // This returns the live array, so changes made through it reach this leaf without being
        // stored.
        return data_;
    }

    /**
     * Return the first key.
     * @return the first key
     */
    byte[] getFirstKey() {
        // This copies only keySize_ bytes, so the caller cannot change the stored key. An empty
        // leaf throws.
        byte[] key = new byte[keySize_];
        System.arraycopy(keys_[0], 0, key, 0, keySize_);
        return key;
    }
    
    IKeyIterator getKeyIterator(IIterationVisitor iterator) {
        return new LeafIterator(iterator);
    }

    /**
     * Find data for a given key.
     * @param key the key
     * @return the data
     * @throws com.cyrario.db.data.NotFoundException
     */
    byte[] find(byte[] key)
        throws NotFoundException
    {
        int idx = Utils.keySearch(keys_, key);
        if (idx >= 0) {
            return data_[idx];
        }
        throw new NotFoundException();
    }

    /**
     * Update stored info for a given key.
     * @param key the key
     * @param data the new value
     * @throws NotFoundException 
     */
    void update(byte[] key, byte[] data, Transaction transaction)
        throws NotFoundException, IOException
    {
        int offset = Utils.keySearch(keys_, key);
        if (offset < 0) {
            throw new NotFoundException();
        }
        // The reference is replaced as given, and only its first dataSize_ bytes are written by
        // store().
        data_[offset] = data;
        store(transaction);
    }

    /**
     * Updates an out of incore data block for the given key.
     * @param key the key to update
     * @param data the data
     * @throws NotFoundException 
     */
    void updateChain(byte[] key, byte[] data, Transaction transaction)
        throws NotFoundException, IOException
    {
        int offset = Utils.keySearch(keys_, key);
        if (offset < 0) {
            throw new NotFoundException();
        }
        // The stored data holds an int block pointer at offset 0. The chain is rewritten in place,
        // so this leaf is not stored again because its pointer does not change.
        int ptr = Utils.bytesToInt(data_[offset], 0);
        BlockChain blockChain = new BlockChain(btree_, transaction);
        blockChain.updateBlocks(ptr, data, transaction);
    }
    
    /**
     * Insert element into this leaf. Splits the leaf if needed.
     * @param key the key
     * @param data the userdata
     * @param transaction the transaction
     * @return the new leaf if the leaf was split, null otherwise
     * @throws com.cyrario.db.data.DuplicateIndexException
     * @throws java.io.IOException
     */
    Leaf insert(byte[] key, byte[] data, Transaction transaction)
        throws DuplicateIndexException, IOException
    {
        int offset = Utils.keySearch(keys_, key);
        if (offset >= 0) {
            throw new DuplicateIndexException();
        }
        // A negative search result encodes the insertion point as -(point)-1. For example, -3
        // means insert at index 2.
        int newOffset = -offset - 1;

        int len = keys_.length;
        byte[][] newKeys = new byte[len+1][];
        System.arraycopy(keys_, 0, newKeys, 0, newOffset);
        newKeys[newOffset] = key;
        System.arraycopy(keys_, newOffset, newKeys, newOffset+1, len - newOffset);

        byte[][] newData = new byte[len+1][];
        System.arraycopy(data_, 0, newData, 0, newOffset);
        newData[newOffset] = data;
        System.arraycopy(data_, newOffset, newData, newOffset+1, len - newOffset);

        // Splitting keeps the lower half here and moves the rest to a new leaf. For example, with
        // capacity 42 and 43 entries, 21 stay and 22 move, so the new leaf gets the extra entry
        // when the count is odd.
        if (newKeys.length > capacity_) {
            len = newKeys.length/2;
            byte[][] splitKeys1 = new byte[len][];
            byte[][] splitKeys2 = new byte[newKeys.length - len][];
            System.arraycopy(newKeys, 0, splitKeys1, 0, splitKeys1.length);
            System.arraycopy(newKeys, splitKeys1.length, splitKeys2, 0, splitKeys2.length);
            keys_ = splitKeys1;

            byte[][] splitData1 = new byte[len][];
            byte[][] splitData2 = new byte[newData.length - len][];
            System.arraycopy(newData, 0, splitData1, 0, splitData1.length);
            System.arraycopy(newData, splitData1.length, splitData2, 0, splitData2.length);
            data_ = splitData1;

            store(transaction);
            // The new leaf gets its own block through transaction.insertBlock, and the caller must
            // link it into the parent.
            return new Leaf(btree_, splitKeys2, splitData2, transaction, keySize_, dataSize_);
        }
        keys_ = newKeys;
        data_ = newData;

        store(transaction);
        return null;
    }

    /**
     * Delete element from this leaf.
     * @param key the key to delete
     * @param transaction the transaction
     * @return true if after the delete the leaf is less than half full
     * @throws NotFoundException 
     */
    boolean delete(byte[] key, Transaction transaction)
        throws NotFoundException, IOException
    {
        int pos = Utils.keySearch(keys_, key);
        if (pos < 0) {
            throw new NotFoundException();
        }

        int len = keys_.length;
        byte[][] newKeys = new byte[len-1][];
        System.arraycopy(keys_, 0, newKeys, 0, pos);
        System.arraycopy(keys_, pos+1, newKeys, pos, newKeys.length - pos);
        keys_ = newKeys;

        byte[][] newData = new byte[len-1][];
        System.arraycopy(data_, 0, newData, 0, pos);
        System.arraycopy(data_, pos+1, newData, pos, newData.length - pos);
        data_ = newData;

        // Below half capacity this returns before store(), so the block still holds the pre-delete
        // image while the in-memory arrays are already shortened. The caller has to store or merge
        // this leaf.
        if (keys_.length < capacity_/2) {
            return true;
        }
        store(transaction);
        return false;
    }

    /**
     * Walk through all keys in this leaf and call visitor
     * @param visitor the visitor to call
     */
    void walk(IVisitor visitor) {
        for (int i = 0; i < keys_.length; ++i) {
            visitor.visit(keys_[i]);
        }
    }

    /**
     * Return the number of elements in this leaf.
     * @return the number of elements
     */
    int count() {
        return keys_.length;
    }
    
    /**
     * A leaf always occupies exactly one block.
     */
    int blocks() {
        return 1;
    }

    /**
     * The block layout is a 4-byte count followed by cnt records, each a key and then its data.
     * With key 8 and data 4, record i starts at 4+12i and its data at 4+12i+8.
     */
    private void load()
        throws IOException
    {
        oldBuffer_ = btree_.read(block_);
        int cnt = Utils.bytesToInt(oldBuffer_, 0);
        keys_ = Utils.allocByteArray(cnt, keySize_);
        data_ = Utils.allocByteArray(cnt, dataSize_);
        for (int i = 0; i < cnt; ++i) {
            System.arraycopy(oldBuffer_, 4 + (keySize_ + dataSize_)*i,
                    keys_[i], 0, keySize_);
            System.arraycopy(oldBuffer_, 4 + (keySize_ + dataSize_)*i + keySize_,
                    data_[i], 0, dataSize_);
        }
    }

    void store(Transaction transaction) 
        throws IOException 
    { 
        byte[] buffer = toBytes();
        transaction.updateBlock(block_, oldBuffer_, buffer);
        // The next store() sends this image as the previous contents.
        oldBuffer_ = buffer;
    }
    
    private byte[] toBytes() {
        int cnt = keys_.length;
        // Every key must be at least keySize_ bytes and every data at least dataSize_ bytes, or
        // the copy below throws.
        byte[] buffer = new byte[4 + cnt*(keySize_ + dataSize_)];
        Utils.intToBytes(cnt, buffer, 0);
        for (int i = 0; i < cnt; ++i) {
            System.arraycopy(keys_[i], 0, buffer, 4 + (keySize_ + dataSize_)*i, 
                    keySize_);
            System.arraycopy(data_[i], 0, buffer, 4 + (keySize_ + dataSize_)*i + keySize_,
                    dataSize_);
        }
        return buffer;
    }

    /**
     * An iterator over a leaf.
     */
    private class LeafIterator implements IKeyIterator {

        private IIterationVisitor.IIndexIterator indexIter_;
        private int nextIndex_;
        
        LeafIterator(IIterationVisitor iterator) {
            // Indices are chosen from the array current at construction, but next() reads the
            // current keys_. The leaf must not change during iteration.
            indexIter_ = iterator.getLeafIndexIterator(keys_);
            nextIndex_ = indexIter_.getNextIndex();
        }

        public boolean hasNext() {
            // A negative index from the index iterator marks the end.
            return nextIndex_ >= 0;
        }

        public byte[] next() {
            if (nextIndex_ < 0) {
                throw new NoSuchElementException();
            }
            byte[] ret = keys_[nextIndex_];
            nextIndex_ = indexIter_.getNextIndex();
            return ret;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
