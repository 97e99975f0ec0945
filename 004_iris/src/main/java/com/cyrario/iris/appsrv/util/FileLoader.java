package com.cyrario.iris.appsrv.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileLoader
{
	/**
	 * Returns the content of a text file, or an empty string if it is not a file.
	 */
	public static String loadTextFile( String file ) throws IOException
	{
		// A missing path or a directory gives "" instead of an exception; read errors still throw.
		if ( ( new File( file ) ).isFile() == false )
			return "";

		StringBuffer sb = new StringBuffer();
		FileReader reader = new FileReader( file );
		int BUFF_SIZE = 1024;
		char[] buffer = new char [BUFF_SIZE];
		int len = reader.read( buffer );

		// read returns -1 at end of stream, which ends the loop.
		while ( len > 0 )
		{
			sb.append( buffer, 0, len );
			len = reader.read( buffer );
		}

		reader.close();

		return sb.toString();
	}
}
