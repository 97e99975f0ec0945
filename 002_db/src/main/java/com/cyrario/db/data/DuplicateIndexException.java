/*
 * Checked DataException subtype thrown by the insert methods of BytesToBytesIndex and
 * IndexedBlockChain.
 */
package com.cyrario.db.data;

import com.cyrario.db.database.DataException;

public class DuplicateIndexException extends DataException
{
}
