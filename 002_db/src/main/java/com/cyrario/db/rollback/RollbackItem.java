/*
 * Out-parameter that getRollbackItem fills with one popped block pair.
 */
package com.cyrario.db.rollback;

public class RollbackItem
{
	public int oldBlock_;
	public int newBlock_;
}
