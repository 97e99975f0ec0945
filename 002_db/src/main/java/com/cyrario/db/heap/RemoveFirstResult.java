/*
 * Carries an underflow flag up from deleteFirst, plus a blocks array.
 */
package com.cyrario.db.heap;

class RemoveFirstResult
{
	boolean underflow;
	int [] blocks;

	RemoveFirstResult(boolean underflow, int [] blocks)
	{
		this.underflow = underflow;
		this.blocks = blocks;
	}
}
