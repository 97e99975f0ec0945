/*
 * Yields indexes from a start value down to an inclusive minimum, then -1 on every later call.
 */
package com.cyrario.db.data.iteration;

public class DecrementalIndexIterator implements IIterationVisitor.IIndexIterator {
	private int value_;
	private int minValue_;

	DecrementalIndexIterator(int v, int min) {
		value_ = v;
		minValue_ = min;
	}

	@Override
	public int getNextIndex() {
		if(value_ < minValue_)
			return -1;
		return value_--;
	}
}
