package com.cyrario.db.data.iteration;

import com.cyrario.db.utils.Utils;

public class LessEqualVisitor implements IIterationVisitor {
	private byte[] key_;

	public LessEqualVisitor(byte[] key) {
		key_ = key;
	}

	public IIterationVisitor.IIndexIterator getNodeIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		// A node keeps the insertion point as its child index; the scan runs down to child 0.
		if(i < 0)
			i = -i - 1;
		return new DecrementalIndexIterator(i, 0);
	}

	public IIterationVisitor.IIndexIterator getLeafIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		if(i < 0)
			i = (-i - 1) - 1;
		return new DecrementalIndexIterator(i, 0);
	}

	public interface IIndexIterator {
		int getNextIndex();
	}
}
