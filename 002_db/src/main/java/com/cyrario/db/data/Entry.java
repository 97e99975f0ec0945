package com.cyrario.db.data;

/**
 * An entry in a tree's leaf.
 *
 * Entries contain a key and "data".
 */
class Entry {
    /**
     * Both arrays are held as passed, without being copied.
     */
    byte[] key;
    byte[] data;

    Entry(byte[] key, byte[] data)
    {
        this.key = key;
        this.data = data;
    }
}
