/*
 * Chooses ascending index ranges for a scan that starts at a lower-bound key, both for inner node
 * keys and for leaf keys.
 */
package com.cyrario.db.data.iteration;

import com.cyrario.db.utils.Utils;

public class GreaterEqualVisitor implements IIterationVisitor {
	private byte[] key_;
	
	public GreaterEqualVisitor(byte[] key) {
		key_ = key;
	}
	
	public IIterationVisitor.IIndexIterator getNodeIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		// A negative search result is decoded as -i - 1. An exact hit in a node moves past that
		// key to the next child, so a hit at 2 starts at child 3.
		if(i >= 0)
			++i;
		else
			i = -i - 1;
		return new IncrementalIndexIterator(i, keys.length);
	}
	
	public IIterationVisitor.IIndexIterator getLeafIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		if(i < 0)
			i = -i - 1;
		return new IncrementalIndexIterator(i, keys.length - 1);
	}

	public interface IIndexIterator {
		int getNextIndex();
	}
}
