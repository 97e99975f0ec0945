/*
 * Counts up from a start index to an inclusive maximum, and returns -1 once past it.
 */
package com.cyrario.db.data.iteration;

class IncrementalIndexIterator implements IIterationVisitor.IIndexIterator {
	private int value_;
	private int maxValue_;

	IncrementalIndexIterator(int v, int max) {
		value_ = v;
		maxValue_ = max;
	}

	@Override
	public int getNextIndex() {
		if(value_ > maxValue_)
			return -1;
		return value_++;
	}
}
