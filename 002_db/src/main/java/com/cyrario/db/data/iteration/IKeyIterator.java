/*
 * Steps through keys one at a time, and next may fail with IOException.
 */
package com.cyrario.db.data.iteration;

import java.io.IOException;

public interface IKeyIterator {
	boolean hasNext();
	byte[] next() throws IOException;
}
