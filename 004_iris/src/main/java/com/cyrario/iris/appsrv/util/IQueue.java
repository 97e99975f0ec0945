/*
 * Object queue whose get and put can throw InterruptedException.
 */
package com.cyrario.iris.appsrv.util;

public interface IQueue
{
	public Object get() throws InterruptedException;
	public void put( Object obj ) throws InterruptedException;
}
