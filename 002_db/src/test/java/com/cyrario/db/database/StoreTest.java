/*
 * Exercises the block store through Database and its data transaction: inserts, updates, deletes,
 * commits and rollbacks, some checked after closing and reopening the same file, plus the
 * empty-range case of Utils.binarySearch. Each test works on a file in a fresh temporary folder.
 */
package com.cyrario.db.database;

import static org.junit.Assert.*;

import com.cyrario.db.data.IndexedBlockChain;
import com.cyrario.db.transaction.Transaction;
import com.cyrario.db.utils.Utils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StoreTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Returns the same path on every call within a test, so a new Database on it reopens what the
     * last one wrote.
     */
    private String file() {
        return new File(dir.getRoot(), "store.db").getPath();
    }

    @Test
    public void aBlockFreedByACommitIsReusedAfterReopen() throws Exception {
        Database db = new Database(file());
        Transaction tx = db.getDataTx();
        int block = tx.insertBlock(new byte[] { 1 });
        tx.commit();
        // The block is freed in a second commit, after its insert was committed; the reopened
        // store is expected to give that same number to the next insert.
        tx.deleteBlock(block);
        tx.commit();
        db.close();

        db = new Database(file());
        assertEquals(block, db.getDataTx().insertBlock(new byte[] { 2 }));
        db.close();
    }

    @Test
    public void aRollbackToASavePointKeepsTheChangesBeforeIt() throws Exception {
        Database db = new Database(file());
        Transaction tx = db.getDataTx();
        int block = tx.insertBlock(new byte[] { 1 });
        tx.commit();
        // db.read sees the transaction's uncommitted value. The save point is taken after the
        // update to 2, so rolling back to it undoes only the update to 3, and the plain rollback
        // then returns to the committed 1.
        tx.updateBlock(block, db.read(block), new byte[] { 2 });
        long savePoint = tx.getSavePoint();
        tx.updateBlock(block, db.read(block), new byte[] { 3 });
        tx.rollback(savePoint);
        assertEquals(2, db.read(block)[0]);
        tx.rollback();
        assertEquals(1, db.read(block)[0]);
        db.close();
    }

    @Test(timeout = 10000)
    public void emptyDataIsStoredReadAndDeleted() throws Exception {
        Database db = new Database(file());
        new IndexedBlockChain(db, 4, true);
        db.close();
        // reopened, so the index's blocks count as used
        db = new Database(file());
        IndexedBlockChain data = new IndexedBlockChain(db, 4, false);
        Transaction tx = db.getDataTx();
        byte[] key = { 0, 0, 0, 1 };
        // An empty value must be stored, found as a zero-length array and deleted, and its key
        // then reused for a two-byte value that survives a reopen.
        data.insert(key, new byte[0], tx);
        tx.commit();
        assertEquals(0, data.find(key).length);
        data.delete(key, tx);
        tx.commit();
        data.insert(key, new byte[] { 5, 6 }, tx);
        tx.commit();
        db.close();
        db = new Database(file());
        assertArrayEquals(new byte[] { 5, 6 }, new IndexedBlockChain(db, 4, false).find(key));
        db.close();
    }

    @Test(timeout = 5000)
    public void anEmptySearchRangeGivesItsStart() {
        // With the empty range from 2 to 2 the expected -3 is -(2)-1, the start given as a
        // negative insertion point; a start of 0 gives -1.
        assertEquals(-3, Utils.binarySearch(new int[] { 1, 2, 3 }, 2, 2, 5));
        assertEquals(-1, Utils.binarySearch(new int[] { 1, 2, 3 }, 0, 0, 5));
    }
}
