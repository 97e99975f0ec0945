/*
 * Contract for a byte-array key store with insert, update, delete and find. The three mutating
 * calls run inside a Transaction, and each call can fail with a checked exception.
 */
package com.cyrario.db.data;

import com.cyrario.db.transaction.Transaction;

import java.io.IOException;

public interface Index
{
	void insert(byte[] key, byte[] data, Transaction transaction) throws DuplicateIndexException, IOException;
	void update(byte[] key, byte[] data, Transaction transaction) throws NotFoundException, IOException;
	void delete(byte[] key, Transaction transaction) throws NotFoundException, IOException;
	byte[] find(byte[] key) throws NotFoundException, IOException;
}
