package com.cyrario.db.data.iteration;

import com.cyrario.db.utils.Utils;

public class LessEqualVisitor implements IIterationVisitor {
	private byte[] key_;

	public LessEqualVisitor(byte[] key) {
		key_ = key;
	}

	public IIterationVisitor.IIndexIterator getNodeIndexIterator(byte[][] keys) {
		int i = Utils.keySearch(keys, key_);
		// An exact match in a node starts with the child after that key, which holds the equal
		// key; otherwise at the insertion point. The scan runs down to child 0.
		if(i >= 0)
			++i;
		else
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
