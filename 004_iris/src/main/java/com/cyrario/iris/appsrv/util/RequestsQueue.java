/*
 * Bounded circular buffer of objects with blocking get and put. One slot stays empty to tell full
 * from empty, so size 8 holds at most 7 items.
 */
package com.cyrario.iris.appsrv.util;

public class RequestsQueue implements IQueue
{
	private Object[] data_;
	private int readIdx_ = 0;		// points to the element that has to be read
	private int writeIdx_ = 0;		// free element
	private Object readLock_ = new Object();
	private Object writeLock_ = new Object();

	public RequestsQueue( int size )
	{
		data_ = new Object[ size ];
	}

	public Object get() throws InterruptedException
	{
		// Readers queue on readLock_ and writers on writeLock_, so only one thread per side can
		// wait on this monitor, and notify reaches the opposite side.
		synchronized ( readLock_ )
		{
			synchronized ( this )
			{
				while ( readIdx_ == writeIdx_ )
					wait();

				Object obj = data_[readIdx_];

				readIdx_ = ( readIdx_ + 1 ) % data_.length;
				notify ();
				return obj;
			}
		}
	}

	public void put( Object obj ) throws InterruptedException
	{
		synchronized ( writeLock_ )
		{
			synchronized ( this )
			{
				int newIdx = ( writeIdx_ + 1 ) % data_.length;

				while ( newIdx == readIdx_ )
					wait ();

				data_[writeIdx_] = obj;
				writeIdx_ = newIdx;
				notify ();
			}
		}
	}
}
