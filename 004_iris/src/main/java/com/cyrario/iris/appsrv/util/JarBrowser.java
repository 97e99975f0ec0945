/*
 * Reads jar files, either every .jar directly inside a directory or a single jar file. Directory
 * entries are recorded as packages and .class entries as files of their package in a
 * ClassLoaderContent. Entries are scanned sequentially with ZipInputStream, and nothing is
 * extracted.
 */
package com.cyrario.iris.appsrv.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarBrowser
{
	/**
	 *
	 *
	 * @param appDir directory which contains the jar files for the application, or a single jar file
	 */
	public static void addToClassLoaderContent( File appDir, ClassLoaderContent content ) throws IOException
	{
		if ( appDir.isDirectory() == true )
			addDirToClassLoaderContent( appDir, content );
		else if ( appDir.isFile() == true )
			addJarToClassLoaderContent( appDir, content );
	}

	private static void addDirToClassLoaderContent( File appDir, ClassLoaderContent content ) throws IOException
	{
		FileFilter jarFilter = new FileFilter()
		{
			public boolean accept( File file )
			{
				return ( file.isFile() && file.getName().endsWith ( ".jar" ) );
			}
		};

		// Only the directory itself is scanned, not its subdirectories.
		File[] jarFiles = appDir.listFiles ( jarFilter );

		for ( int i = 0; i < jarFiles.length; i++ )
		{
			File jarFile = jarFiles[i];
			addJarToClassLoaderContent( jarFile, content );
		}
	}

	private static void addJarToClassLoaderContent( File jarFile, ClassLoaderContent content ) throws IOException
	{
		// An IOException from an unreadable jar reaches the caller, after the finally block closes
		// the stream.
		InputStream jarStream = new FileInputStream( jarFile );
		ZipInputStream zipStream = new ZipInputStream( jarStream );

		try
		{
			for ( ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry() )
			{
				// Jar entry names use '/', e.g. "com/x/" becomes package "com.x".
				if ( entry.isDirectory() )
					content.addPackage( pathToDotNotation( entry.getName() ) );
				else
				{
					String eName = entry.getName();

					if ( eName.endsWith( ".class" ) )
					{
						// Example: "com/x/A.class" gives package "com.x" and file "A.class"; a
						// class at the jar root goes into the default package "".
						int idx = eName.lastIndexOf( '/' );

						if ( idx == -1 )
							content.addFile( "", eName );
						else
						{
							String packageName = eName.substring( 0, idx );
							String fileName = eName.substring( idx + 1 );
							packageName = pathToDotNotation( packageName );
							content.addFile( packageName, fileName );
						}
					}
				}
			}
		}
		finally
		{
			// Closing the zip stream also releases its inflater and the file
			zipStream.close();
		}
	}

	static String pathToDotNotation( String path )
	{
		// Tokenizing on '/' drops the trailing slash of directory entries and any empty parts.
		StringTokenizer st = new StringTokenizer( path, "/" );
		StringBuffer sb = new StringBuffer();

		while ( st.hasMoreTokens() )
		{
			String token = st.nextToken();

			if ( sb.length() != 0 )
				sb.append( '.' );

			sb.append( token );
		}

		return sb.toString();
	}
}
