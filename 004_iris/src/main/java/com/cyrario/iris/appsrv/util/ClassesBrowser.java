/*
 * Recursively walks a classes directory and records each subdirectory as a package and each .class
 * file as a file of its package in a ClassLoaderContent. Paths are made relative to the base
 * directory and turned into dotted names.
 */
package com.cyrario.iris.appsrv.util;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class ClassesBrowser
{
	/**
	 *
	 * NB: classDir = base directory for the classes (will not correspond to the top of the package
	 * directory structure (e.g. com.cyrario.iris.service.base ).
	 * e.g. directory /home/TestApp/classes would contain the com/cyrario/iris/service/base/ structure
	 *
	 */
	public static void addToClassLoaderContent( File classesDir, ClassLoaderContent content ) throws IOException
	{
		if ( classesDir.isDirectory() == false )
			return;

		String baseDir = classesDir.getAbsolutePath();
		String fileSeparator = getFileSeparator();

		// The trailing separator makes relative names start without one, e.g. base
		// /home/TestApp/classes/ and file /home/TestApp/classes/com/x/A.class give com/x/A.class.
		if ( baseDir.endsWith( fileSeparator ) == false )
			baseDir = baseDir + fileSeparator;

		addDirToClassLoaderContent( baseDir, classesDir, content );
	}

	/**
	 *
	 * NB: the corect package is added to the ClassLoaderContent - without the base directory included
	 */
	private static void addDirToClassLoaderContent( String baseDir, File dir, ClassLoaderContent content )
		throws IOException
	{
		File[] files = dir.listFiles();

		for ( int i = 0; i < files.length; i++ )
		{
			File file = files[i];

			if ( file.isDirectory() )
			{
				String relativeName = pathToDotNotation( getRelativeName( baseDir, file ) );
				content.addPackage( relativeName );
				addDirToClassLoaderContent( baseDir, file, content );
			}
			else if ( file.getName().endsWith( ".class" ) )
			{
				String relativeName = getRelativeName( baseDir, file );
				String fileSeparator = getFileSeparator();
				int idx = relativeName.lastIndexOf( fileSeparator );

				// A class directly in the base directory goes into the default package "".
				if ( idx == -1 )
					content.addFile( "", relativeName );
				else
				{
					// Example: com/x/A.class splits at the last separator into package com.x and
					// file A.class.
					String packageName = relativeName.substring( 0, idx );
					String fileName = relativeName.substring( idx + fileSeparator.length() );
					packageName = pathToDotNotation( packageName );
					content.addFile( packageName, fileName );
				}
			}
		}
	}

	private static String getRelativeName( String baseDir, File file )
	{
		return file.getAbsolutePath().substring( baseDir.length() );
	}

	/**
	 * Cached value of the file.separator system property, read once on first use.
	 */
	private static String fileSeparator_ = null;

	private static String getFileSeparator()
	{
		if ( fileSeparator_ == null )
			fileSeparator_ = System.getProperty( "file.separator" );

		return fileSeparator_;
	}

	static String pathToDotNotation( String path )
	{
		// StringTokenizer drops empty tokens, so leading, trailing or doubled separators add no
		// empty name parts.
		StringTokenizer st = new StringTokenizer( path, getFileSeparator() );
		StringBuffer result = new StringBuffer();

		while ( st.hasMoreTokens() )
		{
			String token = st.nextToken();

			if ( result.length() != 0 )
				result.append( '.' );

			result.append( token );
		}

		return result.toString();
	}
}
