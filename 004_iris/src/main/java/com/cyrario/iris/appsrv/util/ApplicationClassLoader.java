/*
 * Builds a per-application class path from the application's classes directory, the jars in its
 * lib directory and every file in lib/application under the working directory. URLClassLoader
 * searches its URLs in the order they were added, so compiled classes win over jar entries with
 * the same name. The parent is the parent of the loader that loaded this class, so that loader's
 * own classes stay out of the application's delegation chain.
 */
package com.cyrario.iris.appsrv.util;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationClassLoader extends URLClassLoader
{
	public ApplicationClassLoader( String appName, File appDir )
	{
		// use the system class loader's parent
		super( new URL[0], ApplicationClassLoader.class.getClassLoader().getParent() );

		Logger logger = Logger.getLogger( "SocketSrv" );
		File classesDir = new File( appDir, "classes/" );

		if ( classesDir.isDirectory() )
		{
			try
			{
				URL url = classesDir.toURI().toURL();
				addURL( url );
			}
			catch ( MalformedURLException e )
			{
				logger.log( Level.SEVERE, "ApplicationClassLoader: Failed to add the " +
					"classes directory to the classpath for application: " + appName );
			}
		}

		File libDir = new File( appDir, "lib" );

		if ( libDir.isDirectory() )
		{
			// Must run before the jar listing below, so jars waiting in lib/replace are already in
			// lib when the class path is built.
			moveCopiedJars( libDir );

			FileFilter jarFilter = new FileFilter()
			{
				public boolean accept( File file )
				{
					return ( file.isFile() && file.getName().endsWith ( ".jar" ) );
				}
			};

			File[] jarFiles = libDir.listFiles ( jarFilter );

			for ( int i = 0; i < jarFiles.length; i++ )
			{
				File jarFile = jarFiles[i];

				try
				{
					URL url = jarFile.toURI().toURL();
					addURL( url );
				}
				catch ( MalformedURLException e )
				{
					logger.log( Level.SEVERE, "ApplicationClassLoader: Failed to add " +
						"file to the classpath in application '" + appName + "' : " +
						jarFile.getPath() );
				}
			}
		}

		// This relative path is resolved against the process working directory, not appDir, and
		// its files are added without any .jar name check.
		File appLibDir = new File( "lib/application" );

		if ( appLibDir.isDirectory() )
		{
			File[] appLibFiles = appLibDir.listFiles();

			for ( int i = 0; i < appLibFiles.length; i++ )
			{
				try
				{
					if ( appLibFiles[i].isFile() )
					{
						URL url = appLibFiles[i].toURI().toURL();
						addURL( url );
					}
				}
				catch ( MalformedURLException e )
				{
					logger.log( Level.SEVERE, "ApplicationClassLoader: Failed to add " +
						"file to the classpath in application '" + appName + "' : " +
						appLibFiles[i].getPath() );
				}
			}
		}
	}

	/**
	 * Moves the jars found in lib/replace into lib, replacing existing ones,
	 * deletes any other files there and then the replace directory itself.
	 */
	private void moveCopiedJars( File libDir )
	{
		File newJarsDir = new File( libDir, "replace" );

		if ( newJarsDir.isDirectory() == true )
		{
			File[] newJars = newJarsDir.listFiles();

			for ( int i = 0; i < newJars.length; i++ )
			{
				File oldFile = newJars[i];
				String jarName = oldFile.getName();

				// Names ending in "jar" are kept; anything else is deleted, so the replace
				// directory is empty for the final delete.
				if ( jarName.endsWith( "jar" ) == false )
				{
					oldFile.delete();
					continue;
				}

				File newFile = new File( libDir, jarName );

				// The existing jar is removed first because File.renameTo may fail when the target
				// already exists.
				newFile.delete();
				oldFile.renameTo( newFile );
			}

			newJarsDir.delete();
		}
	}
}
