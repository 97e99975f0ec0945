/*
 * Serves one application directory's class bytes and resources through an ApplicationClassLoader,
 * keeping deflated class bytes by class name and small resources in memory. A resource gets cached
 * in three steps. The first request streams through ResourceSizeCheckInputStream, which marks the
 * name cacheable if it was read to the end at 8 KB or less. The next request streams through
 * CacheResourceInputStream, which stores a copy at end of stream. Later requests read that copy
 * until the cache totals 8 MB. getLoadBatch separately learns which class one session asks for
 * next within two seconds, and answers known chains with batches of names.
 */
package com.cyrario.netstart.server;

import com.cyrario.iris.server.IConnectionContext;
import com.cyrario.netstart.interfaces.ClassLoadBatch;
import com.cyrario.netstart.interfaces.IClassLoadBatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class ApplicationResourcesCache
{
	private static final int READ_BUFFER_SIZE = 2048;
	/**
	 * Upper bound on class names in one batch built by following learned links, which also stops a
	 * looping chain.
	 */
	private static final int MAX_LOAD_SEQ = 32;
	/**
	 * Gap in ms after the last recorded request beyond which the current statistics run ends.
	 */
	private static final int STATS_TIMEOUT = 2000; // In msec
	/**
	 * Once resCacheSize_ reaches this, resources that are not marked cacheable are read from the
	 * class loader, even ones already cached.
	 */
	private static final int MAX_CACHE_SIZE = 8 * 1024 * 1024; // 8MB
	/**
	 * Largest resource size in bytes that gets marked cacheable; 8192 qualifies, 8193 does not.
	 */
	private static final int MAX_CACHEABLE_SIZE = 8 * 1024; // 8KB

	private ApplicationClassLoader classLoader_;
	/**
	 * Filled lazily by getClassBytes and never cleared here; missing classes are not stored.
	 */
	private Hashtable nameToClassBytesMap_;
	/**
	 * Learned links from a class name to the name the same session requested next; the first link
	 * recorded for a name is kept.
	 */
	private HashMap classLoadSeqMap_;
	/**
	 * Start sequence of the next batch; each batch reserves as many numbers as it has names.
	 */
	private int loadSeq_;
	private HashMap resCache_ = new HashMap();
	/**
	 * Sum of the array lengths in resCache_; it and resCache_ are guarded by the
	 * cacheableResources_ monitor.
	 */
	private int resCacheSize_;
	private HashSet cacheableResources_ = new HashSet();
	/**
	 * This field and the next three hold the single live statistics run, guarded by the
	 * classLoadSeqMap_ monitor.
	 */
	private IConnectionContext session_;
	private String lastClassName_;
	private long lastTime_;
	private boolean doingStats_;

	public ApplicationResourcesCache(File appDir)
	{
		classLoader_ = new ApplicationClassLoader(appDir);
		nameToClassBytesMap_ = new Hashtable();
		classLoadSeqMap_ = new HashMap();
	}

	public InputStream getResourceStream(String resourceName)
	{
		synchronized(cacheableResources_)
		{
			// remove consumes the mark, so only one stream per mark copies the resource into the
			// cache.
			if(cacheableResources_.remove(resourceName))
			{
				if(existsResource(resourceName))
				{
					return new CacheResourceInputStream(resourceName);
				}
				return null;
			}
			// This check precedes the cache lookup, so a full cache stops serving even its
			// existing entries.
			if(resCacheSize_ >= MAX_CACHE_SIZE)
			{
				return classLoader_.getResourceAsStream(resourceName);
			}
			if(resCache_.containsKey(resourceName))
			{
				if(existsResource(resourceName))
				{
					return createCachedResourceInputStream(resourceName);
				}
				return null;
			}
			// Unseen resource: counting its bytes decides whether the next request caches it.
			if(existsResource(resourceName))
			{
				return new ResourceSizeCheckInputStream(resourceName);
			}
			return null;
		}
	}

	private boolean existsResource(String resourceName)
	{
		return classLoader_.getResource(resourceName) != null;
	}

	/**
	 * Two threads missing the same class at once may both load it, and the later put replaces the
	 * earlier; a null result is looked up again on every call.
	 */
	public byte[] getClassBytes(String className)
	{
		byte[] ret = (byte []) nameToClassBytesMap_.get(className);
		if(ret != null)
		{
			return ret;
		}
		ret = loadClassBytes(className);
		if(ret == null)
		{
			return null;
		}
		nameToClassBytesMap_.put(className, ret);
		return ret;
	}

	/**
	 * Returns the class file compressed with zlib wrapping (nowrap false), or null if the loader
	 * has no such file or reading fails.
	 */
	private byte[] loadClassBytes(String className)
	{
		String name = convertClassNameToPath(className);
		InputStream in = classLoader_.getResourceAsStream(name);
		if(in == null)
		{
			return null;
		}
		byte[] ret;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(READ_BUFFER_SIZE);
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
		// A DeflaterOutputStream given its own Deflater does not end it on close, hence
		// deflater.end() in the finally block.
		DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater, READ_BUFFER_SIZE / 2);
		try {
			byte[] buff = new byte[READ_BUFFER_SIZE];
			int read = in.read(buff);
			while(read > 0)
			{
				dos.write(buff, 0, read);
				read = in.read(buff);
			}
			// Closing finishes the deflate stream, so the last compressed block is in baos before
			// toByteArray.
			dos.close();
			ret = baos.toByteArray();
		} catch (IOException e) {
			ret = null;
		} finally {
			try {
				in.close();
			} catch (IOException e1) {
			}
			deflater.end();
		}
		return ret;
	}

	/**
	 * For example, "a.b.C" becomes "a/b/C.class" and "a.B$C" becomes "a/B$C.class".
	 */
	private String convertClassNameToPath(String className)
	{
		String ret = className.replace('.', '/');
		return ret + ".class";
	}

	/**
	 * With links A to B and B to C, a request for A returns [A, B, C] starting at loadSeq_ and
	 * advances loadSeq_ by 3. A class with no link gets a one-name batch and may be recorded as
	 * the next link of the live run.
	 */
	public IClassLoadBatch getLoadBatch(IConnectionContext session, String className)
	{
		byte[] classBytes = getClassBytes(className);
		if(classBytes == null)
		{
			return null;
		}
		synchronized(classLoadSeqMap_)
		{
			long time = System.currentTimeMillis();
			if(doingStats_)
			{
				// An expired run is ended here before any session comparison.
				doingStats_ = (time - lastTime_) <= STATS_TIMEOUT;
			}
			// doingStats_ is only true while session_ is set, so equals is never called on null
			// here.
			boolean sameSession = doingStats_ && session_.equals(session);
			if(!doingStats_)
			{
				session_ = null;
			}
			if(classLoadSeqMap_.containsKey(className))
			{
				ArrayList loadSeq = new ArrayList();
				String name = className;
				for(int i = 0; i < MAX_LOAD_SEQ; i++)
				{
					loadSeq.add(name);
					name = (String) classLoadSeqMap_.get(name);
					if(name == null)
					{
						break;
					}
				}
				// The tracking session reached a known chain, so its run ends and the batch is not
				// recorded as new links.
				if(sameSession)
				{
					doingStats_ = false;
				}
				String[] batch = (String []) loadSeq.toArray(new String[0]);
				IClassLoadBatch ret = new ClassLoadBatch(loadSeq_, batch);
				loadSeq_ += batch.length;
				return ret;
			}
			//Compile Stats
			if(sameSession)
			{
				// Links the previous class to this one only if the previous class has no link yet.
				if(!classLoadSeqMap_.containsKey(lastClassName_))
				{
					classLoadSeqMap_.put(lastClassName_, className);
				}
				lastClassName_ = className;
				lastTime_ = time;
			}
			else
			{
				// A live run owned by another session is left alone; a new run starts only when
				// none is live.
				if(!doingStats_)
				{
					doingStats_ = true;
					session_ = session;
					lastClassName_ = className;
					lastTime_ = time;
				}
			}
			String[] loadSeq = new String[] {className};
			// The post-increment gives this single-name batch the current sequence number.
			return new ClassLoadBatch(loadSeq_++, loadSeq);
		}
	}

	/**
	 * Called with the monitor already held by getResourceStream; the reentrant lock makes the
	 * nested synchronized block harmless.
	 */
	private InputStream createCachedResourceInputStream(String resourceName)
	{
		synchronized(cacheableResources_)
		{
			byte[] bytes = (byte []) resCache_.get(resourceName);
			return new ByteArrayInputStream(bytes);
		}
	}

	/**
	 * Copies every byte read into memory and stores the copy in resCache_ at end of stream; a
	 * stream closed before the end stores nothing.
	 */
	private class CacheResourceInputStream extends InputStream
	{
		private String resourceName_;
		private InputStream input_;
		private ByteArrayOutputStream bufferOutputStream_;

		public CacheResourceInputStream(String resourceName)
		{
			resourceName_ = resourceName;
			input_ = classLoader_.getResourceAsStream(resourceName);
			bufferOutputStream_ = new ByteArrayOutputStream();
		}

		public int read() throws IOException {
			int ret = input_.read();
			if(ret >= 0)
			{
				bufferOutputStream_.write(ret);
			}
			else
			{
				cacheResource();
			}
			return ret;
		}

		public int read(byte[] buffer) throws IOException {
			int ret = input_.read(buffer);
			if(ret > 0)
			{
				bufferOutputStream_.write(buffer, 0, ret);
			}
			else
			{
				cacheResource();
			}
			return ret;
		}

		public int read(byte[] buffer, int off, int len) throws IOException {
			int ret = input_.read(buffer, off, len);
			if(ret > 0)
			{
				bufferOutputStream_.write(buffer, off, ret);
			}
			else
			{
				cacheResource();
			}
			return ret;
		}

		public void close() throws IOException {
			input_.close();
		}

		private void cacheResource()
		{
			synchronized(cacheableResources_)
			{
				byte[] buffer = bufferOutputStream_.toByteArray();
				resCacheSize_ += buffer.length;
				// An entry cached before, by a repeated end of stream, counts once
				byte[] previous = (byte[]) resCache_.put(resourceName_, buffer);
				if(previous != null)
				{
					resCacheSize_ -= previous.length;
				}
			}
		}
	}

	/**
	 * Counts the bytes read and marks the resource cacheable at end of stream if the total is
	 * within MAX_CACHEABLE_SIZE; a stream closed early never marks it.
	 */
	private class ResourceSizeCheckInputStream extends InputStream
	{
		private String resourceName_;
		private InputStream input_;
		private long size_;

		public ResourceSizeCheckInputStream(String resourceName)
		{
			resourceName_ = resourceName;
			input_ = classLoader_.getResourceAsStream(resourceName);
		}

		public int read() throws IOException {
			int ret = input_.read();
			if(ret >= 0)
			{
				size_++;
			}
			else
			{
				registerCacheable();
			}
			return ret;
		}

		public int read(byte[] buffer) throws IOException {
			int ret = input_.read(buffer);
			if(ret > 0)
			{
				size_ += ret;
			}
			else
			{
				registerCacheable();
			}
			return ret;
		}

		public int read(byte[] buffer, int off, int len) throws IOException {
			int ret = input_.read(buffer, off, len);
			if(ret > 0)
			{
				size_ += ret;
			}
			else
			{
				registerCacheable();
			}
			return ret;
		}

		public void close() throws IOException {
			input_.close();
		}

		/**
		 * Reaching end of stream again only re-adds the same name, which the set ignores.
		 */
		private void registerCacheable()
		{
			if(size_ <= MAX_CACHEABLE_SIZE)
			{
				synchronized(cacheableResources_)
				{
					cacheableResources_.add(resourceName_);
				}
			}
		}
	}
}
