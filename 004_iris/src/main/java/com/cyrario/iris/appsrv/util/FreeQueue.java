package com.cyrario.iris.appsrv.util;

/**
 * Ring buffer with one empty slot between tail and head, so size 5 holds 4 objects. A single
 * monitor is used; the waits sit in loops and notifyAll wakes every producer and consumer to
 * recheck its condition.
 */
public class FreeQueue implements IQueue
{
	private Object[] data_;
	private int readIdx_ = 0;		// points to the element that has to be read
	private int writeIdx_ = 0;		// free element

	public FreeQueue( int size )
	{
		data_ = new Object[ size ];
	}

	public Object get() throws InterruptedException
	{
		synchronized ( this )
		{
			while ( readIdx_ == writeIdx_ ) // == c'est l'attente "libre"
				wait();

			Object obj = data_[readIdx_];

			readIdx_ = ( readIdx_ + 1 ) % data_.length;
			notifyAll ();
			return obj;
		}
	}

	public void put( Object obj ) throws InterruptedException
	{
		synchronized ( this )
		{
			int newIdx = ( writeIdx_ + 1 ) % data_.length;

			while ( newIdx == readIdx_ )	// le tableau est plein (rappel il y a un element de vide entre la fin et le debut)
			{
				wait ();
				// Another put may have moved writeIdx_ while this thread waited, so the index is
				// computed again.
				newIdx = ( writeIdx_ + 1 ) % data_.length;
			}

			data_[writeIdx_] = obj;
			writeIdx_ = newIdx;
			notifyAll ();	// notifyAll car il peut avoir plusieurs threads en attente (synchronized seulement au niveau objet)
		}
	}
}
