/*
 * Answers client requests for an application's classes and resources. Each method looks up the
 * HostedApplication by id on the calling thread and fetches the client proxy, and where applicable
 * the connection context, from ClientContext there. It then hands the data and callback to a new
 * thread that pushes chunks to the client, so the request returns before any data is sent.
 */
package com.cyrario.netstart.server;

import com.cyrario.iris.server.ClientContext;
import com.cyrario.netstart.interfaces.IClassLoadBatch;
import com.cyrario.netstart.interfaces.IClassLoader;
import com.cyrario.netstart.interfaces.ILoadBatchCallback;
import com.cyrario.netstart.interfaces.IRunningApplication;
import com.cyrario.netstart.interfaces.IStreamHandler;

import java.io.IOException;
import java.io.InputStream;

public class ClassLoaderCommand implements IClassLoader
{
	/**
	 * Chunk size in bytes for the class and resource senders.
	 */
	private static final int SEND_BUFFER_SIZE = 4*1024;

	public IRunningApplication getRunningApplication(String shortName) throws IOException
	{
		return ApplicationManager.getInstance().getRunningApplication(shortName);
	}

	/**
	 * Returns false if the application is unknown, not started or lacks the class; true only means
	 * sending has begun on another thread.
	 */
	public boolean loadClassBatch(int applicationID, String className) throws IOException
	{
		HostedApplication app = ApplicationManager.getInstance().getHostedApplication(applicationID);
		if(app == null)
		{
			return false;
		}
		IClassLoadBatch loadBatch = app.getClassLoadBatch(ClientContext.getConnectionContext(), className);
		if(loadBatch == null)
		{
			return false;
		}
		ILoadBatchCallback callback = (ILoadBatchCallback) ClientContext.getClientProxy();
		LoadBatchStreamer loadBatchStreamer = new LoadBatchStreamer(loadBatch, callback, app);
		// Unnamed thread with a requested stack size of 1024 bytes, which the JVM may treat as a
		// hint.
		new Thread(null, loadBatchStreamer, "", 1024).start();
		return true;
	}

	/**
	 * Failures are reported through streamError with the given number, not by a return value.
	 */
	public void streamClass(int applicationID, int seqOrErrorCode, String className)
	{
		IStreamHandler streamCallback = (IStreamHandler) ClientContext.getClientProxy();
		HostedApplication app = ApplicationManager.getInstance().getHostedApplication(applicationID);
		if(app == null)
		{
			streamCallback.streamError(seqOrErrorCode);
			return;
		}
		byte[] bytes = app.getClassBytes(className);
		if(bytes == null)
		{
			streamCallback.streamError(seqOrErrorCode);
			return;
		}
		ClassStreamer streamer = new ClassStreamer(seqOrErrorCode, bytes, streamCallback);
		new Thread(null, streamer, "", 1024).start();
	}

	/**
	 * Unlike streamClass, a missing application or resource is reported by returning false.
	 */
	public boolean streamResource(int applicationID, int seqOrErrorCode, String resourceId)
	{
		HostedApplication app = ApplicationManager.getInstance().getHostedApplication(applicationID);
		if(app == null)
		{
			return false;
		}
		InputStream inputStream = app.getResourceStream(resourceId);
		if(inputStream == null)
		{
			return false;
		}
		IStreamHandler callback = (IStreamHandler) ClientContext.getClientProxy();
		ResourceStreamer resourceStreamer = new ResourceStreamer(seqOrErrorCode, inputStream, callback);
		new Thread(null, resourceStreamer, "", 1024).start();
		return true;
	}

	/**
	 * Sends the class bytes in 4096-byte chunks, then endOfStream: 10000 bytes go out as 4096,
	 * 4096 and 1808. An empty array sends only endOfStream.
	 */
	private class ClassStreamer implements Runnable
	{
		private int requestId_;
		private byte[] classBytes_;
		private IStreamHandler callback_;

		ClassStreamer(int requestId, byte[] bytes, IStreamHandler callback)
		{
			requestId_ = requestId;
			classBytes_ = bytes;
			callback_ = callback;
		}

		public void run()
		{
			int totalSize = classBytes_.length;
			byte[] buffer = new byte[0];
			int position = 0;
			while(position < totalSize)
			{
				int bytesToCopy = Math.min(totalSize - position, SEND_BUFFER_SIZE);
				// A new array is allocated only when the chunk length changes, so the final short
				// chunk is exactly sized.
				if(bytesToCopy != buffer.length)
				{
					buffer = new byte[bytesToCopy];
				}
				System.arraycopy(classBytes_, position, buffer, 0, bytesToCopy);
				position += bytesToCopy;
				callback_.newData(requestId_, buffer);
			}
			callback_.endOfStream(requestId_);
		}
	}

	private class ResourceStreamer implements Runnable
	{
		private int requestId_;
		private InputStream inputStream_;
		private IStreamHandler callback_;

		public ResourceStreamer(int requestId, InputStream inputStream, IStreamHandler callback)
		{
			requestId_ = requestId;
			inputStream_ = inputStream;
			callback_ = callback;
		}

		/**
		 * Fills the buffer over as many reads as needed and sends only full 4096-byte chunks, then
		 * the remainder. An IOException sends streamError, possibly after some chunks, and the
		 * stream is closed in every case.
		 */
		public void run()
		{
			try
			{
				byte[] buffer = new byte[SEND_BUFFER_SIZE];
				int offset = 0;
				int lenToRead = SEND_BUFFER_SIZE - offset;
				int read = inputStream_.read(buffer, offset, lenToRead);
				while(read > 0)
				{
					offset += read;
					if(offset == SEND_BUFFER_SIZE)
					{
						callback_.newData(requestId_, buffer);
						offset = 0;
					}
					lenToRead = SEND_BUFFER_SIZE - offset;
					read = inputStream_.read(buffer, offset, lenToRead);
				}
				if(offset != 0)
				{
					byte[] lastBuffer = new byte[offset];
					System.arraycopy(buffer, 0, lastBuffer, 0, offset);
					callback_.newData(requestId_, lastBuffer);
				}
				callback_.endOfStream(requestId_);
			} catch (IOException e)
			{
				callback_.streamError(requestId_);
			} finally {
				try {
					inputStream_.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Announces the batch, then sends each class with consecutive sequence numbers from
	 * getStartSequence, matching the range getLoadBatch reserved.
	 */
	private class LoadBatchStreamer implements Runnable
	{
		private IClassLoadBatch classLoadBatch_;
		private ILoadBatchCallback callback_;
		private HostedApplication app_;

		public LoadBatchStreamer(IClassLoadBatch classLoadBatch, ILoadBatchCallback callback, HostedApplication app)
		{
			classLoadBatch_ = classLoadBatch;
			callback_ = callback;
			app_ = app;
		}

		public void run()
		{
			callback_.addLoadBatch(classLoadBatch_);
			int sequence = classLoadBatch_.getStartSequence();
			String[] batch = classLoadBatch_.getLoadBatch();
			for(int i = 0; i < batch.length; i++)
			{
				byte[] bytes = app_.getClassBytes(batch[i]);
				callback_.newBatchData(sequence, bytes);
				callback_.endOfData(sequence++);
			}
		}
	}
}
