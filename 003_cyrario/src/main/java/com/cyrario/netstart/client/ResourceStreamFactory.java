/*
 * Opens a logged-in session to a remote server, obtains its "loader" command proxy, and registers
 * itself to receive pushed stream data; connect() must be called first, since it sets the running
 * sequence and starts the idle thread. Each resource request gets a new integer id, and a
 * ResourceStreamer is registered under that id before the remote call. Incoming newData,
 * endOfStream and streamError calls are routed to that streamer by id. A background TimeoutHandler
 * drops the connection after five idle minutes. Later requests reconnect lazily through
 * verifyConnection, which also wakes that thread.
 */
package com.cyrario.netstart.client;

import com.cyrario.iris.client.ApplicationDescriptor;
import com.cyrario.iris.client.IConnectionListener;
import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.iris.client.ServerContext;
import com.cyrario.netstart.interfaces.IClassLoader;
import com.cyrario.netstart.interfaces.IRunningApplication;
import com.cyrario.netstart.interfaces.IStreamHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
* Creates and manages resource streams over the netstart connection.
*/
class ResourceStreamFactory implements IStreamHandler
{
	private static final String NETSTART_NAME = "netstart";
	/**
	 * 300000 ms is five minutes of idle time before the connection is dropped.
	 */
	private static final long CONNECTION_TIMEOUT = 300000L;
	private boolean closed_;
	/**
	 * The counter behind stream ids starts at 0 and only grows under the object lock, so ids are
	 * never reused within this factory.
	 */
	private int resourceId_;
	/**
	 * Maps Integer stream id to IResourceStream; initConnection replaces it with a new map on
	 * every reconnect.
	 */
	private Map openedStreams_;
	private int port_;
	private InetAddress hostAddr_;
	private InetAddress proxyAddr_;
	private int proxyport_;
	private String user_;
	private char[] password_;
	private IClassLoader streamerCommand_;
	private Thread timeoutThread_;
	private String hostedAppName_;
	private long lastAccess_;
	private IClientLoadBatchCallback loadBatchCallback_;
	/**
	 * The running sequence of the remote application, sent with every loader call.
	 */
	private int seq_;
	private boolean secure_;
	/**
	 * True between getServerContext and releaseServerContext; while set, the timeout thread will
	 * not drop the connection.
	 */
	private boolean contextInUse_;
	private ServerContext serverCtx_;
	
	public ResourceStreamFactory(InetAddress hostAddr, int port,
			InetAddress proxyAddr, int proxyport,
			String user, char[] password, boolean secure, String hostedAppName,
			IClientLoadBatchCallback loadBatchCallback)
	{
		hostAddr_ = hostAddr;
		port_ = port;
		proxyAddr_ = proxyAddr;
		proxyport_ = proxyport;
		user_ = user;
		password_ = password;
		secure_ = secure;
		hostedAppName_ = hostedAppName;
		loadBatchCallback_ = loadBatchCallback;
	}
	
	void connect() throws LauncherInitializationException, IOException, LoginFailedException
	{
		initConnection();
		IRunningApplication runningApplication = null;
		try
		{
			runningApplication = streamerCommand_.getRunningApplication(hostedAppName_);	
		}
		catch(IOException ioe)
		{
			destroyConnection();
			throw ioe;
		}
		if(runningApplication == null)
		{
			destroyConnection();
			throw new LauncherInitializationException("Remote application not running.", null);
		}
		// Only reached with a live connection, since every failure path above closes it first.
		seq_ = runningApplication.getRunningSequence();
	
		TimeoutHandler handler = new TimeoutHandler();
		// The 1024 passed to the Thread constructor is a requested stack size, which the JVM may
		// ignore.
		timeoutThread_ = new Thread(null,handler,"",1024);
		timeoutThread_.start();	
	}
	
	//throws if invalid user/password
	private synchronized void initConnection() throws IOException, LoginFailedException, LauncherInitializationException
	{
		try
		{
			serverCtx_ = new ServerContext();
			// Address, proxy and secure flag are all set on the fresh context before login.
			serverCtx_.setServerAddress(hostAddr_,port_);
			if(proxyAddr_ != null) serverCtx_.setProxyAddress(proxyAddr_,proxyport_);
			serverCtx_.setSecure(secure_);
			serverCtx_.login(user_,password_);
			addApplicationDescriptors();
			// The proxy is fetched only after the descriptors are set, so it sees the server's
			// protocol descriptor.
			streamerCommand_ = (IClassLoader)serverCtx_.getCommandProxy(NETSTART_NAME, "loader");
			openedStreams_ = Collections.synchronizedMap(new HashMap());
			serverCtx_.addHandler(NETSTART_NAME, this);
			// Both this factory and the batch callback are registered under the same "netstart"
			// name.
			serverCtx_.addHandler(NETSTART_NAME, loadBatchCallback_);
			CloseStreamsListener lst = new CloseStreamsListener();
			serverCtx_.addConnectionListener(lst);
			// Starts the idle clock at connect time so a fresh connection gets a full timeout
			// period.
			lastAccess_ = System.currentTimeMillis();
		}
		catch(IOException ioe)
		{
			// IOException and LoginFailedException keep their own types; every other failure is
			// wrapped. A failed context is closed and dropped.
			destroyConnection();
			throw ioe;
		}
		catch(LoginFailedException lfe)
		{
			destroyConnection();
			throw lfe;
		}
        catch (Throwable e)
        {
            destroyConnection();
            throw new LauncherInitializationException("Unexpected error - "+e.getMessage(), e);
        }
	}
	
	//Add the iris application descriptor supported by this server
	private void addApplicationDescriptors()
	{
		//server version tells you what descriptors we support
		String appVersion = serverCtx_.getServerVersion();
		if(appVersion == null) return;
		String parts[] = appVersion.split("[, ]+");
		if(parts == null) return;
		
		for(int i=0; i<parts.length; ++i)
		{
			String appIdentifier = parts[i];
			// Only the token "jns2.1" is used; for a version "jns2.0, jns2.1" the split gives two
			// tokens and the second one matches.
			if(!appIdentifier.equals("jns2.1"))
			{
				continue;
			}
			ApplicationDescriptor desc = ApplicationDescriptorManager.instance().getApplicationDescriptor(appIdentifier);
			if(desc != null) serverCtx_.setApplicationDescriptor(NETSTART_NAME, desc);
			// Stops at the first match even when no descriptor is found for it.
			break;
		}
	}
	
	/**
	 * Safe to call repeatedly; open streams stay in the map, and the timeout thread treats a null
	 * context as "disconnected".
	 */
	private synchronized void destroyConnection()
	{
		if(serverCtx_ != null)
		{
			serverCtx_.close();
			serverCtx_ = null;
			contextInUse_ = false;
		}
		streamerCommand_ = null;	
	}
	
	public synchronized void close()
	{
		closed_ = true;
		destroyConnection();
		// Interrupting ends the timeout thread whether it is sleeping or waiting.
		if(timeoutThread_ != null) timeoutThread_.interrupt();
	}
	
	/**
	 * Returns the live context, reconnecting if it was dropped, and marks it in use; callers must
	 * pair this with releaseServerContext.
	 */
	synchronized ServerContext getServerContext() throws IOException
	{
		if(closed_) throw new IOException("Remote ClassLoader is closed");
		if(serverCtx_ != null)
		{
			contextInUse_ = true;
			return serverCtx_;
		}
		try
		{
			initConnection();
		}
		catch(LoginFailedException lfe)
		{
			throw new IOException("Login Failed");
		}
		catch(LauncherInitializationException e)
		{
			throw new IOException("");
		}
		contextInUse_ = true;
		return serverCtx_;
	}
	
	synchronized void releaseServerContext()
	{
		// A context that closed while in use is dropped here so the next caller reconnects.
		if(serverCtx_ != null && serverCtx_.isClosed()) destroyConnection();
		contextInUse_ = false;
	}
	
	public boolean loadClassBatch(String classBatchName)
	{
		if(!verifyConnection()) return false;
		try{
			// On an IOException the connection is rebuilt and the call retried once; a second
			// failure gives false.
			return streamerCommand_.loadClassBatch(seq_,classBatchName);
		}
		catch(IOException ioe)
		{
			destroyConnection();
			if(!verifyConnection()) return false;
			try{
				return streamerCommand_.loadClassBatch(seq_,classBatchName);
			}catch(IOException e)
			{
				return false;
			}				
		}
	}
	
	public ResourceStreamer createResourceStream(String resourceName)
	{
		if(!verifyConnection()) return null;
		
		int streamId = getNextStreamId();
		ResourceStreamer stream = new ResourceStreamer();
		Integer id = new Integer(streamId);
		// Registered before the request so data pushed during the remote call can find the stream.
		openedStreams_.put(id, stream);
		try
		{
			if(streamerCommand_.streamResource(seq_, streamId, resourceName)) return stream;
			openedStreams_.remove(id);
			return null;
		}
		catch(IOException ioe)
		{	
			// The retry reuses the same stream id with a new stream object, registered in the new
			// connection's map.
			destroyConnection();
			if(!verifyConnection()) return null;
			stream = new ResourceStreamer();
			openedStreams_.put(id, stream);
			try
			{
				if(streamerCommand_.streamResource(seq_, streamId, resourceName)) return stream;
				openedStreams_.remove(id);
				return null;
			}
			catch(IOException e)
			{
				openedStreams_.remove(id);
				return null;
			}
		}
	}
	
	public void newData(int streamId, byte[] data)
	{
		// Unknown ids are ignored; data arrival does not refresh the idle clock, only end or error
		// does.
		IResourceStream stream = (IResourceStream) openedStreams_.get(new Integer(streamId));
		if(stream == null) return;
		stream.newData(data);
	}
	
	public void endOfStream(int streamId)
	{
		setLastAccess();
		// Removing the entry lets the map empty out, which the timeout thread needs before
		// dropping the connection.
		IResourceStream stream = (IResourceStream)openedStreams_.remove(new Integer(streamId));
		if(stream == null) return;
		stream.endOfStream();
	}
	
	public void streamError(int streamId)
	{
		setLastAccess();
		IResourceStream stream = (IResourceStream)openedStreams_.remove(new Integer(streamId));
		if(stream == null) return;
		stream.streamError();
	}
	
	private synchronized int getNextStreamId()
	{
		return resourceId_++;
	}
	
	/**
	 * Any reconnect failure, of any type, is reported only as false.
	 */
	private synchronized boolean verifyConnection()
	{
		if(closed_) return false;
		if(serverCtx_ == null)
		{
			try
			{
				initConnection();
				// Wakes the timeout thread, which waits after dropping an idle connection.
				notifyAll();
			}catch(Throwable e)
			{return false;}		
		}
		return true;
	}
	
	private synchronized void setLastAccess()
	{
		lastAccess_ = System.currentTimeMillis();
	}
	
	private class TimeoutHandler implements Runnable
	{
		//SHOULD RUN ONLY IN A THREAD
		public void run()
		{		
			// The wait time is computed under the lock, but the sleep happens outside it so other
			// synchronized methods are not blocked.
			for(;;)
			{
				long t;
				synchronized(ResourceStreamFactory.this){
					// Exits once the connection is gone when it wakes, e.g. after close or a
					// failed reconnect.
					if(serverCtx_ == null) return;
				
					long crt = System.currentTimeMillis();
					long delta = crt - lastAccess_;
				
					boolean noAction = openedStreams_.isEmpty() && 
						!loadBatchCallback_.isLoading() && !contextInUse_;
					
					if(delta > CONNECTION_TIMEOUT && noAction){
						destroyConnection();
						try{
							// wait releases the lock until verifyConnection's notifyAll; t = -1
							// then skips the sleep and the loop re-checks at once.
							ResourceStreamFactory.this.wait();
							t = -1;
						}
						catch(InterruptedException e)
						{
							return;
						}
					}
					else if(noAction)
					{
						// Idle but not yet timed out: e.g. delta 120000 gives a sleep of 180000,
						// waking just as the limit is reached.
						t = CONNECTION_TIMEOUT - delta;
					}
					else t = CONNECTION_TIMEOUT;
				}
				try
				{
					if(t>0) Thread.sleep(t);
				}
				catch(InterruptedException e)
				{
					return;
				}
			}	
		}
	}
	
	private class CloseStreamsListener implements IConnectionListener
	{
		/**
		 * The connection has been disconnected
		 */
		public void disconnected()
		{
			// Iterating a synchronized map needs a lock on the map itself.
			synchronized(openedStreams_)
			{
				Iterator it = openedStreams_.values().iterator();
				while(it.hasNext())
				{
					IResourceStream stream = (IResourceStream)it.next();
					// Each open stream is failed and the map cleared before the batch callback is
					// told.
					stream.streamError();
				}
	 			openedStreams_.clear();
			}	
			loadBatchCallback_.disconnected();
		}
	}
}
