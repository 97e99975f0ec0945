/*
 * Requests a collection and blocks until a new, unreferenced object's finalizer has run,
 * allocating garbage while waiting. The synchronized accessors let the waiting thread see the flag
 * the finalizer thread sets.
 */
package com.cyrario.netstart.server;

public class GarbageCollectorRunner
{
	private boolean gcPerformed_;

	public void runGC()
	{
		new FinalizedObject();
		System.gc();
		while(!isGCPerformed())
		{
			byte[] buffer = new byte[1024]; //To make sure that the finalizer gets executed.
		}
	}

	private synchronized void setGCPerformed()
	{
		gcPerformed_ = true;
	}

	private synchronized boolean isGCPerformed()
	{
		return gcPerformed_;
	}

	private class FinalizedObject
	{
		public void finalize()
		{
			setGCPerformed();
		}
	}
}
