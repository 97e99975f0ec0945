/*
 * Pairs a separator key with a child or new sibling block.
 */
package com.cyrario.db.heap;

class NodeElement
{
	int key;
	int block;

	NodeElement(int key, int block)
	{
		this.key = key;
		this.block = block;
	}

}
