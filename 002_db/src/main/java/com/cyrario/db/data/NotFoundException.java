/*
 * Exception with no state of its own, declared by Node's delete methods.
 */
package com.cyrario.db.data;

import com.cyrario.db.database.DataException;

public class NotFoundException extends DataException
{
}
