/*
 * Sequence of user names, fetched one by one while hasNext holds.
 */
package com.cyrario.db.iris;

import java.io.IOException;

public interface IUsersIterator
{
	boolean hasNext();

	String getNextUser() throws IOException;
}
