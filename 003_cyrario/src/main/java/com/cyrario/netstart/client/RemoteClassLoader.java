package com.cyrario.netstart.client;

import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.netstart.interfaces.IClassLoadBatch;

import java.awt.AWTPermission;
import java.io.ByteArrayOutputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketPermission;
import java.net.URL;
import java.net.URLConnection;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.SecureClassLoader;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.PropertyPermission;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * A secure class loader for a JNLP application that uses the Iris protocol to
 * load the classes.  It implements the ILoadBatchCallback interface so that
 * batches of class load requests are dispatched here.
 * 
 */
public class RemoteClassLoader extends SecureClassLoader implements	IClientLoadBatchCallback
{

	private static final int INFLATE_BUFFER_SIZE = 2048;

	/**
	 * Entries alternate extension and MIME type, so the array length must stay even.
	 */
	private static final String[] mimeTypes_ = {
			"html",	"text/html", 
			"js",	"text/plain",
			"htm",	"text/html",
			"txt",	"text/plain",
			"css",	"text/css",
			"gif",	"image/gif",
			"jpg",	"image/jpeg",
	        "jpeg",	"image/jpeg",
			"png",	"image/png",
			"class","application/x-java-vm",
			"jar",	"application/x-java-archive",
			"zip",	"application/zip",
	        "jnlp", "application/x-java-jnlp-file", 
	        "xpi",	"application/x-xpinstall" }; 

	private static HashMap extToMimeMap_ = new HashMap();
	
	static {
	    // Reads pairs, so an odd array length would overrun at i+1.
	    for (int i = 0; i < mimeTypes_.length; i+=2) {
	        extToMimeMap_.put(mimeTypes_[i], mimeTypes_[i+1]);
	    }
	}
	
	/**
	 * Provides a URL connection using the Iris protocol
	 */
	private class ServerContextURLConnection extends URLConnection {

		public ServerContextURLConnection(URL url) {
			super(url);
		}

		public void connect() throws IOException {
		}

		public InputStream getInputStream() {
			String file = getURL().getPath();
			// findResource builds paths as "<loaderId>::<name>". The prefix is stripped here, but
			// only when "::" is not at position 0.
			int index = file.indexOf("::");
			if (index > 0) {
				file = file.substring(index + 2);
			}
			ResourceStreamer rs = streamFactory_.createResourceStream(file);
			if (rs == null) {
				return null;
			}
			return rs.getInputStream();
		}

		public Permission getPermission() throws IOException {
			// The connect SocketPermission for the server, set in createPermissions. It is null
			// until connect() has run.
			return connPerm_;
		}

		public String getContentType() {
			String file = url.getFile();
			// The lookup is case-sensitive, so "A.JPG" yields null.
			int i = file.lastIndexOf('.');
			if (i < 0) {
				return null;
			}
			String ext = file.substring(i + 1);
			return (String) extToMimeMap_.get(ext);
		}
	}

	private int loaderId_;
	private ResourceStreamFactory streamFactory_;
	private ProtectionDomain protectionDomain_;
	private Permission connPerm_;
	private int numClassesLoading_;
	private HashMap classNameToBytesMap_;
	private HashMap seqToBytesMap_;
	private HashMap seqToNameMap_;

	public RemoteClassLoader(int loaderId, ClassLoader parent) {
		super(parent);
		loaderId_ = loaderId;
		classNameToBytesMap_ = new HashMap();
		seqToBytesMap_       = new HashMap();
		seqToNameMap_        = new HashMap();
	}

	public void connect(InetAddress serverAddr, int serverPort, InetAddress
			localAddr, int localPort, String token, char[] key, boolean useSsl,
			                String language, boolean allowExit)
			                throws LauncherInitializationException, IOException,
			                LoginFailedException
	{
		// Must run before findClass or getResourceAsStream, which use streamFactory_ directly.
		streamFactory_ = new ResourceStreamFactory(serverAddr, serverPort, localAddr,
				localPort, token, key, useSsl, language, this);
		streamFactory_.connect();

		// Classes loaded from the server are defined in a protection domain
		// with a restricted permission set.

		URL codeSource = null;
		try {
			// new URL throws MalformedURLException unless a handler for the "netstart" protocol is
			// available.
			codeSource = new URL("netstart", "", -1, "");
		} catch (MalformedURLException mue) {
			streamFactory_.close();
			throw new LauncherInitializationException(mue);
		}
		CodeSource cs = new CodeSource(codeSource, new Certificate[0]);
		PermissionCollection permissions = createPermissions(serverAddr, allowExit);

		protectionDomain_ = new ProtectionDomain(cs, permissions);
	}

	/**
	 * Remote code may exit only when allowExit is set. It may read properties and files under
	 * java.home, and may connect only to the server's address.
	 */
	private PermissionCollection createPermissions(InetAddress serverAddr, boolean allowExit) {
		Permissions permissions = new Permissions();
		if (allowExit) {
		    permissions.add(new RuntimePermission("exitVM"));
		}
		permissions.add(new PropertyPermission("*", "read"));
		permissions.add(new FilePermission(System.getProperty(
				"java.home") + "/-", "read"));
		permissions.add(new AWTPermission("showWindowWithoutWarningBanner"));

		connPerm_ = new SocketPermission(serverAddr.getHostAddress(), "connect");
		permissions.add(connPerm_);

		return permissions;
	}

	protected Class findClass(String name) throws ClassNotFoundException {
		boolean requestClass = false;

		// We use classNameToBytesMap_ to keep track of classes that are loaded
		// and classes that are in the process of being loaded. If a key for
		// this HashMap is not found, it means that no one has requested this
		// class before and the requestClass flag will be set signalling that a
		// class load request should be made to the server. The HashMap is also
		// used to hold class bytes. If a key is found but the HashMap entry is
		// null, we are in the middle of loading this class and the thread will
		// be suspended waiting for it. If a key is found but the HashMap entry
		// contains the class bytes, then this class can be instantiated through
		// defineClass() and removed from the HashMap.

		synchronized (classNameToBytesMap_) {
			if (classNameToBytesMap_.containsKey(name)) {
				requestClass = false;
			} else {
				requestClass = true;
				classNameToBytesMap_.put(name, null);
			}
			// Counts findClass calls in progress. Every exit path below decrements it exactly
			// once.
			numClassesLoading_++;
		}

		if (requestClass) {
			// Don't synchronize around this or entire class loading could halt
			// because of a stalled connection.
			if (!streamFactory_.loadClassBatch(name)) {
				// The load request failed - remove the entry for this class.
				synchronized (classNameToBytesMap_) {
					classNameToBytesMap_.remove(name);
					numClassesLoading_--;
				}
				throw new ClassNotFoundException(name);
			}
		}

		// Define the class once its bytes have arrived, waiting for them if
		// needed; the class is not found if its entry is removed meanwhile.
		synchronized (classNameToBytesMap_) {
			// Checks under the lock before waiting, so bytes that arrived before wait() are not
			// missed.
			Class clazz = defineBatchClass(name);
			if (clazz != null) {
				numClassesLoading_--;
				return clazz;
			}
			do {
				try {
					// Interrupts are ignored. The thread keeps waiting until bytes arrive or the
					// entry is removed.
					classNameToBytesMap_.wait();
				} catch (InterruptedException ie) {
					// Just continue
				}
				// The entry is removed by batchError, by a decompression failure, or by
				// disconnected().
				if (!classNameToBytesMap_.containsKey(name)) {
					numClassesLoading_--;
					throw new ClassNotFoundException(name);
				}
				clazz = defineBatchClass(name);
				if (clazz != null) {
					numClassesLoading_--;
					return clazz;
				}
			} while(true);
		}
	}

	private Class defineBatchClass(String name) {
		byte[] bytes = (byte[]) classNameToBytesMap_.get(name);
		if (bytes == null) {
			return null;
		}
		// Dropping the entry means a later findClass for the same name sends a new request.
		classNameToBytesMap_.remove(name);
		return defineClass(name, bytes, 0, bytes.length, protectionDomain_);
	}

	public InputStream getResourceAsStream(String name) {
		ResourceStreamer rs = streamFactory_.createResourceStream(name);
		if (rs == null) {
			return null;
		}
		return rs.getInputStream();
	}

	protected URL findResource(String name) {
		try {
			// With loader 3 and "img/a.gif" the path is "3::img/a.gif", which
			// ServerContextURLConnection splits again.
			return new URL("netstart", "", -1, loaderId_ + "::" + name);
		} catch (MalformedURLException mue) {
		}
		return null;
	}

	protected PermissionCollection getPermissions(CodeSource codesource) {
		// Classes get their permissions from protectionDomain_, passed to defineClass, not from
		// here.
		return new Permissions();
	}

	public URLConnection openConnection(URL url) {
		return new ServerContextURLConnection(url);
	}

	public void destroy() {
	    if (streamFactory_ != null) {
	        streamFactory_.close();
	    }
		RemoteClassLoaderManager.instance().removeClassLoader(loaderId_);
		removeContextRemoteClassLoader();
	}

	private void removeContextRemoteClassLoader() {
		// This will call com.cyrario.netstart.client.service.ConnectionContext.getConnectionContext();
		try {
			// Any failure, including a missing class or field, is printed and swallowed so
			// destroy() completes.
			Class c = loadClass("com.cyrario.netstart.client.service.ConnectionContext");
			Field f = c.getDeclaredField("remoteLoader_");
			f.setAccessible(true);
			Method m = c.getMethod("getConnectionContext", new Class[] {});
			Object cc = m.invoke(null, new Object[0]);
			f.set(cc, null);
			f.setAccessible(false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public ServerContext getServerContext() throws IOException {
		return streamFactory_.getServerContext();
	}

	public void releaseServerContext() {
		streamFactory_.releaseServerContext();
	}

	// *****************************************************************
	// Implementation of ILoadBatchCallback
	// *****************************************************************

	public void addLoadBatch(IClassLoadBatch clb) {
		// A "sequence number" was assigned to each class in the batch. The
		// message includes a starting seq number. We need to keep track of
		// each class along with its associated seq number.

		synchronized (classNameToBytesMap_) {
			// A start sequence of 10 with batch [A, B, C] maps A to 10, B to 11 and C to 12.
			int seq = clb.getStartSequence();
			String[] batch = clb.getLoadBatch();
			for (int i = 0; i < batch.length; i++) {
				String name = batch[i];
				Integer seqNumber = new Integer(seq++);
				seqToBytesMap_.put(seqNumber, new ByteArrayOutputStream());
				seqToNameMap_.put(seqNumber, name);
				// An existing entry is not overwritten, so bytes that have already arrived are
				// kept.
				if (!classNameToBytesMap_.containsKey(name)) {
					classNameToBytesMap_.put(name, null);
				}
			}
		}
	}

	public void newBatchData(int seq, byte[] data) {
		synchronized (classNameToBytesMap_) {
			// If we don't find the buffer for this sequence number, then we
			// don't care about this data.
			Integer key = new Integer(seq);
			ByteArrayOutputStream baos = (ByteArrayOutputStream)
				seqToBytesMap_.get(key);
			if (baos == null) {
				return;
			}
			// ByteArrayOutputStream never actually throws here. The catch only satisfies the
			// OutputStream signature.
			try { baos.write(data); } catch (IOException ioe) { }
		}
	}

	public void endOfData(int seq) {
		synchronized (classNameToBytesMap_) {
			Integer key = new Integer(seq);
			ByteArrayOutputStream baos = (ByteArrayOutputStream)
					seqToBytesMap_.remove(key);
			if (baos == null) {
				return;
			}

			// Data for classes that are no longer tracked, or already defined, is dropped.
			String className = (String) seqToNameMap_.remove(key);
			if (!classNameToBytesMap_.containsKey(className)) {
				return;
			}

			Class cls = findLoadedClass(className);
			if (cls != null) {
				return;
			}

			// Entering here means that we have received all the data pertaining
			// to a particular class and we are ready to instantiate it. First,
			// we'll inflate the byte array and replace it in classNameToBytesMap_.

			byte[] compressedBuf = baos.toByteArray();
			// nowrap=false means the input must carry a zlib header.
			Inflater inf = new Inflater(false);
			inf.setInput(compressedBuf);

			try {
				byte[] buf = new byte[INFLATE_BUFFER_SIZE];
				ByteArrayOutputStream baosout = new ByteArrayOutputStream();
				// inflate returns 0 at the end or when input runs out, so truncated data yields
				// partial bytes.
				int len = inf.inflate(buf);
				while (len > 0) {
					baosout.write(buf, 0, len);
					len = inf.inflate(buf);
				}
				// Non-null bytes are the signal that waiting findClass calls look for.
				classNameToBytesMap_.put(className, baosout.toByteArray());
			} catch (DataFormatException dfe) {
				// The decompression failed
				classNameToBytesMap_.remove(className);
			} finally {
				inf.end();
			}

			// We want to notify anyone waiting for other classes to come on
			// over in a batch. Send them a notifyAll() - they'll iterate
			// through classNameToBytesMap_ looking for and defining their class.
			// If they don't find it, they should go right back into wait()
			// mode.

			classNameToBytesMap_.notifyAll();
		}
	}

	public void batchError(int seq) {
		synchronized (classNameToBytesMap_) {
			Integer key = new Integer(seq);
			seqToBytesMap_.remove(key);
			String className = (String) seqToNameMap_.remove(key);
			// Removing the entry makes waiters for this class throw ClassNotFoundException.
			classNameToBytesMap_.remove(className);
			classNameToBytesMap_.notifyAll();
		}
	}

	public void disconnected() {
		synchronized (classNameToBytesMap_) {
			seqToBytesMap_.clear();
			seqToNameMap_.clear();
			// Clearing everything makes every waiting findClass throw ClassNotFoundException.
			classNameToBytesMap_.clear();
			classNameToBytesMap_.notifyAll();
		}
	}

	public boolean isLoading() {
		synchronized (classNameToBytesMap_) {
			// Also true while batch data is still due, even for classes nobody requested.
			return numClassesLoading_ > 0 || seqToNameMap_.size() > 0;
		}
	}
}
