/*
 * One hosted application's directory, named name.timestamp under a "swing" directory beside the
 * server application directory, with lib and classes subdirectories. start creates the resources
 * cache, stop drops it and waits for a collection, and purge also deletes the tree. Each lookup
 * reads classCache_ once into a local, so a concurrent stop cannot null it between the check and
 * the call.
 */
package com.cyrario.netstart.server;

import com.cyrario.iris.server.ApplicationContext;
import com.cyrario.iris.server.IConnectionContext;
import com.cyrario.netstart.interfaces.IClassLoadBatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class HostedApplication
{
	private static final String LIB_DIR = "lib";
	private static final String CLASSES_DIR = "classes";
	private File appDir_;
	private String description_;
	private ApplicationResourcesCache classCache_;

	public HostedApplication(String description, String name, long timestamp, boolean appDirEmpty) throws IOException
	{
		// With name "demo" and timestamp 5, the directory is <application
		// directory>/../swing/demo.5.
		String serverRoot = ApplicationContext.getApplicationDirectory() + "/../swing";
		appDir_ = new File(serverRoot, name + "." + timestamp);
		if(!(appDir_.exists() || appDir_.mkdirs()))
		{
			throw new IOException("The application directory does not exist: " + appDir_.getAbsolutePath());
		}
		// The emptiness check runs before lib and classes are created, so a reused directory is
		// rejected.
		if(appDirEmpty)
		{
			File[] content = appDir_.listFiles();
			if(content == null)
			{
				throw new IOException("Failed to list the directory: " + appDir_.getAbsolutePath());
			}
			if(content.length != 0)
			{
				throw new IOException("Directory not empty: " + appDir_.getAbsolutePath());
			}
		}
		description_ = description;
		createDirStructure();
	}

	public String getDescription()
	{
		return description_;
	}

	public void setDescription(String description)
	{
		description_ = description;
	}

	/**
	 * A second start keeps the existing cache and its learned load chains.
	 */
	public void start() throws IOException
	{
		if(classCache_ != null)
		{
			return;
		}
		classCache_ = new ApplicationResourcesCache(appDir_);
	}

	/**
	 * After the reference is dropped, runGC blocks the caller until a collection has run.
	 */
	public void stop()
	{
		classCache_ = null;
		GarbageCollectorRunner gcRunner = new GarbageCollectorRunner();
		gcRunner.runGC();
	}

	/**
	 * The cache is dropped before the files are deleted.
	 */
	public void purge() throws IOException
	{
		stop();
		purgeDirectory(appDir_);
	}

	/**
	 * Before start and after stop the cache is null, and these give null as for a missing class or
	 * resource.
	 */
	public IClassLoadBatch getClassLoadBatch(IConnectionContext session, String className)
	{
		ApplicationResourcesCache cache = classCache_;
		return (cache == null) ? null : cache.getLoadBatch(session, className);
	}

	public byte[] getClassBytes(String className)
	{
		ApplicationResourcesCache cache = classCache_;
		return (cache == null) ? null : cache.getClassBytes(className);
	}

	public InputStream getResourceStream(String name)
	{
		ApplicationResourcesCache cache = classCache_;
		return (cache == null) ? null : cache.getResourceStream(name);
	}

	/**
	 * Deletes depth-first, throwing at the first failure; entries already removed stay removed.
	 */
	private void purgeDirectory(File dir) throws IOException
	{
		File[] files = dir.listFiles();
		for(int i = 0; i < files.length; i++)
		{
			File file = files[i];
			if(file.isDirectory())
			{
				purgeDirectory(file);
				continue;
			}
			if(!file.delete())
			{
				throw new IOException("Failed to remove file: " + file.getAbsolutePath());
			}
		}
		if(!dir.delete())
		{
			throw new IOException("Failed to remove directory: " + dir.getAbsolutePath());
		}
	}

	private void createDirStructure() throws IOException
	{
		createMissingDirectory(appDir_, LIB_DIR);
		createMissingDirectory(appDir_, CLASSES_DIR);
	}

	private File createMissingDirectory(File parent, String name) throws IOException
	{
		File dir = new File(parent, name);
		if(!(dir.exists() || dir.mkdir()))
		{
			throw new IOException("Failed to create directory: " + dir.getAbsolutePath());
		}
		return dir;
	}
}
