package com.cyrario.db.data;

/**
 * Class that represents key/block pair.
 */

class NodeElement
{
	/**
	 * Constructor for creating key/block pair.
	 * @param key key of the pair
	 * @param block block of the pair
	 */
	
	NodeElement(byte[] key, int block)
	{
		// After a split, key moves up to the parent and block is the new right node.
		this.key = key;
		this.block = block;
	}
	
	byte[] key;
	int block;
}
