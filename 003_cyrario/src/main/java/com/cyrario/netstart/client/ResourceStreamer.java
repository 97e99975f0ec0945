/*
 * Turns pushed chunks (newData, endOfStream, streamError) into a blocking InputStream for one
 * remote resource. PipedStream queues the incoming byte arrays: writers block while more than
 * MAX_SIZE unread bytes are held, and readers block while the queue is empty until the output is
 * closed. An error or a closed reader makes reads throw and later writes be discarded. Mark and
 * reset work by recording every byte consumed after mark and putting those bytes back in front on
 * reset.
 */
package com.cyrario.netstart.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
* Handle remote resource reading if stream is available. If there is an error reading the stream (for any reason) the read methods will throw IOException.
*/
class ResourceStreamer implements IResourceStream
{
	private RemoteResourceInputStream inputStream_;
	private PipedStream pipedStream_;
	
	public ResourceStreamer()
	{
		pipedStream_ = new PipedStream();
		inputStream_ = new RemoteResourceInputStream(pipedStream_);	
	}
	
	/**
	 * Returns the input stream for this remote resource.
	 * @return the input stream for the remote resource
	 */
	public InputStream getInputStream()
	{
		return inputStream_;
	}
	
	public void newData(byte [] data)
	{
		pipedStream_.write(data);
	}
	
	public void endOfStream()
	{
		pipedStream_.closeOutput();
	}
	
	/**
	 * Indicates an error while fetching the stream from remote server.
	 */
	public void streamError()
	{
		pipedStream_.setError();
	}
	
	private static class PipedStream
	{
		/**
		 * Writes block only while size already exceeds this, so one chunk can go past it: size
		 * 8000 plus a 5000-byte chunk is accepted as 13000.
		 */
		private static final int MAX_SIZE = 8*1024;
		/**
		 * Queue of byte arrays as received; crtBuffer_ is the one being read, at index readPos_.
		 */
		private LinkedList buffers_;
		private int readPos_;
		private byte[] crtBuffer_;
		private ByteArrayOutputStream markBuffer_;
		/**
		 * Unread bytes held: the queued arrays plus the rest of crtBuffer_.
		 */
		private int size;
		private boolean error_;
		private boolean inputClosed_, outputClosed_;
		
		public PipedStream()
		{
			buffers_ = new LinkedList();
		}
		
		public synchronized void write(byte[] buf)
		{
			if(inputClosed_ || error_) return;
			while(size > MAX_SIZE)
			{
				try
				{
					wait();
					// Checked again after each wake so a blocked writer stops once the reader
					// closes or an error is set; interrupts are swallowed and the wait continues.
					if(inputClosed_ || error_) return;
				}
				catch(InterruptedException e){}
			}
			
			buffers_.add(buf);
			size += buf.length;
			// Wakes a reader blocked in getNextBuffer.
			notifyAll();
		}
		
		public synchronized int read() throws IOException
		{
			if(error_ || inputClosed_) throw new IOException();
			if(crtBuffer_ != null)
			{
				byte data = crtBuffer_[readPos_++];
				--size;
				if(readPos_ == crtBuffer_.length) crtBuffer_ = null;
				// Lets a writer blocked on size re-check it.
				notifyAll();
				if(markBuffer_ != null) markBuffer_.write(data);
				// Masked to 0..255 so a 0xFF byte returns 255, not -1.
				return 0xFF & data;
			}
			
			byte[] buffer = getNextBuffer();
			if(buffer == null) return -1;
			byte data = buffer[0];
			if(buffer.length != 1)
			{
				// A one-byte array is used up at once, so it is not kept as crtBuffer_.
				crtBuffer_ = buffer;
				readPos_ =1;
			}
			--size;
			notifyAll();
			if(markBuffer_ != null) markBuffer_.write(data);
			return 0xFF & data;
		}
		
		public synchronized int read(byte[]buf) throws IOException
		{
			return read(buf, 0, buf.length);
		}
		
		/**
		 * Reads only from the current buffer: with 10 bytes left and len 50, it copies and returns
		 * 10.
		 */
		public synchronized int read( byte[] buf, int off, int len) throws IOException
		{
			if(error_ || inputClosed_) throw new IOException();
			if(crtBuffer_ == null)
			{
				crtBuffer_ = getNextBuffer();
				// -1 only when the output is closed and the queue is empty.
				if(crtBuffer_ == null) return -1;
				readPos_ = 0;
			}
			
			int avail = crtBuffer_.length - readPos_;
			if(len < avail)
			{
				System.arraycopy(crtBuffer_, readPos_, buf, off, len);
				
				readPos_ += len;
				size -= len;
				notifyAll();
				if(markBuffer_ != null) markBuffer_.write(buf, off, len);
				return len;		
			}
			
			System.arraycopy(crtBuffer_, readPos_, buf, off, avail);
			crtBuffer_ = null;
			size -= avail;
			notifyAll();
			if(markBuffer_ != null) markBuffer_.write(buf, off, avail);
			return avail;
		}
		
		public synchronized int available() throws IOException
		{
			return size;
		}
		
		public synchronized long skip(long bytes) throws IOException
		{
			if(error_ || inputClosed_) throw new IOException();
			// Skips at most the rest of the current buffer.
			if(bytes <= 0) return 0;
			if(crtBuffer_ == null)
			{
				crtBuffer_ = getNextBuffer();
				if(crtBuffer_ == null) return 0;
				readPos_ = 0;
			}
			
			int avail = (int)Math.min(bytes, crtBuffer_.length - readPos_);
			size -= avail;
			
			// Skipped bytes are recorded too, so reset restores them.
			if(markBuffer_ != null) markBuffer_.write(crtBuffer_, readPos_, avail);
			readPos_ += avail;
			if(readPos_ == crtBuffer_.length) crtBuffer_ = null;
			notifyAll();
			return avail;
		}
		
		public synchronized void mark(int readLimit)
		{
			// Every mark starts a fresh recording whatever readLimit is, dropping any earlier
			// mark.
			if(readLimit <= 0) markBuffer_ = new ByteArrayOutputStream();
			else markBuffer_ = new ByteArrayOutputStream();
		}
		
		public synchronized void reset()
		{
			// bytes read since mark become readable again
			size += markBuffer_.size();
			if(crtBuffer_ != null)
			{
				// The unread rest of the current buffer follows the marked bytes: 3 marked bytes
				// plus 6 unread gives a 9-byte buffer, and size grows by just the 3.
				markBuffer_.write(crtBuffer_, readPos_, crtBuffer_.length - readPos_);
				crtBuffer_ = null;
			}
			
			crtBuffer_ = markBuffer_.toByteArray();
			// Reset again needs a new mark first.
			markBuffer_ = null;
			if(crtBuffer_.length == 0) crtBuffer_ = null;
			else readPos_ = 0;
			
			notifyAll();
		}
		
		/**
		 * Called with the lock held, and wait releases it; queued data is still returned after
		 * closeOutput, and null comes only once the queue is empty.
		 */
		private byte[] getNextBuffer() throws IOException
		{
			while(buffers_.isEmpty())
			{
				if (outputClosed_) return null;
				try
				{
					wait();
				}
				catch(InterruptedException e){}
				if(error_ || inputClosed_) throw new IOException();
			}
			return (byte[])buffers_.remove(0);
		}
		
		public synchronized void closeOutput()
		{
			// Marks end of data; readers drain what is queued, then get -1.
			outputClosed_ = true;
			notifyAll();
		}
		
		public synchronized void closeInput()
		{
			// Wakes a blocked writer so it returns; later reads throw.
			inputClosed_ = true;
			notifyAll();
		}
		
		synchronized void setError()
		{
			error_ = true;
			notifyAll();
		}
	}
	
	/**
	 * Passes every call to the shared PipedStream and reports mark as supported.
	 */
	private class RemoteResourceInputStream extends InputStream
	{	
		private PipedStream pipedStream_;
		
		public RemoteResourceInputStream(PipedStream pipedStream)
		{
			pipedStream_ = pipedStream;
		}
		
		public int read() throws IOException
		{
			return pipedStream_.read();
		}
		
		public int read(byte[] b) throws IOException
		{
			return pipedStream_.read( b );
		}
		
		public int read(byte[] b, int off, int len) throws IOException
		{
			return pipedStream_.read( b, off, len );
		}
		
		public void close() throws IOException
		{
			pipedStream_.closeInput();
		}
		
		public int available() throws IOException
		{
			return pipedStream_.available();
		}
		
		public void mark (int readLimit)
		{
			pipedStream_.mark(readLimit);
		}
		
		public boolean markSupported()
		{
			return true;
		}
		
		public void reset() throws IOException
		{
			pipedStream_.reset();
		}
		
		public long skip(long n) throws IOException
		{
			return pipedStream_.skip(n);	
		}
	}
}
