/*
 * Chooses descending index ranges, down to index 0, for a scan over keys strictly below a bound.
 */
package com.cyrario.db.data.iteration;

import com.cyrario.db.utils.Utils;

public class LessVisitor implements IIterationVisitor {

	private byte[] key_;
	
	public LessVisitor(byte[] key) {
		key_ = key;
	}
	
	public IIterationVisitor.IIndexIterator getNodeIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		if(i < 0)
			i = -i - 1;
		return new DecrementalIndexIterator(i, 0);
	}
	
	public IIterationVisitor.IIndexIterator getLeafIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		// In a leaf the start is the last key below the bound, one before an exact match or before
		// the insertion point. A start of -1 yields nothing at once, because the iterator's
		// minimum is 0.
		if(i >= 0)
			--i;
		else
			i = (-i - 1) - 1;
		return new DecrementalIndexIterator(i, 0);
	}

	public interface IIndexIterator {
		int getNextIndex();
	}
}
