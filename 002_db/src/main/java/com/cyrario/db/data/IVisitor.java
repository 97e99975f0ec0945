/*
 * Callback that receives one byte array per visit, used by BytesToBytesIndex.walk.
 */
package com.cyrario.db.data;

public interface IVisitor
{
	void visit(byte[] data);
}
