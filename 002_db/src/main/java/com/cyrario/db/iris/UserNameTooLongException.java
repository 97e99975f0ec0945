/*
 * Thrown by the user stores when a name exceeds the fixed key length.
 */
package com.cyrario.db.iris;

import com.cyrario.db.database.DataException;

public class UserNameTooLongException extends DataException
{
}
