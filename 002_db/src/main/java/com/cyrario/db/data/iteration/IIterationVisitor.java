/*
 * Lets a range condition pick which child or key indexes a scan visits.
 */
package com.cyrario.db.data.iteration;

public interface IIterationVisitor {

	interface IIndexIterator {
		int getNextIndex();
	}
	
	IIndexIterator getNodeIndexIterator(byte[][] keys);
	IIndexIterator getLeafIndexIterator(byte[][] keys);
}
