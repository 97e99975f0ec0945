/*
 * A checked exception with no fields or behavior of its own.
 */
package com.cyrario.db.database;

public class DataException extends Exception {
}
