/*
 * Chooses ascending index ranges for a scan over keys strictly above a bound, both in inner nodes
 * and in leaves.
 */
package com.cyrario.db.data.iteration;

import com.cyrario.db.utils.Utils;

public class GreaterVisitor implements IIterationVisitor {

	private byte[] key_;
	
	public GreaterVisitor(byte[] key) {
		key_ = key;
	}
	
	public IIterationVisitor.IIndexIterator getNodeIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		if(i >= 0)
			++i;
		else
			i = -i - 1;
		return new IncrementalIndexIterator(i, keys.length);
	}
	
	public IIterationVisitor.IIndexIterator getLeafIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		// In a leaf an exact match is skipped by starting one past it. A miss with insertion point
		// 2 (result -3) starts at 2.
		if(i >= 0)
			++i;
		else
			i = -i - 1;
		return new IncrementalIndexIterator(i, keys.length - 1);
	}

	public interface IIndexIterator {
		int getNextIndex();
	}
}
