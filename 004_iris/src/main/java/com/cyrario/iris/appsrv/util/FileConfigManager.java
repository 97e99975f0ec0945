/*
 * Lazily creates one shared Properties set, loaded from cfg/config.properties and then from each
 * file named in its config.files.list property. Those files are read from config.files.dir, or
 * from cfg/ when it is unset, with paths relative to the working directory. All files load into
 * the same Properties, so a later file overrides keys from earlier ones.
 */
package com.cyrario.iris.appsrv.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class FileConfigManager
{
	private static FileConfigManager instance_ = null;

	private Properties props_ = null;
	private Logger logger_;

	private FileConfigManager()
	{
		logger_ = Logger.getLogger( "" );
		String baseConfigName = "cfg/config.properties";
		props_ = new Properties();

		try
		{
			InputStream input = new FileInputStream( baseConfigName );
			props_.load( input );
			input.close();
		}
		catch ( IOException e )
		{
			System.err.println( "Failed to load configuration file: " + baseConfigName );
			// Without the base file no further files are read, and every lookup returns null or
			// its default.
			return;
		}

		String configFilesDir = props_.getProperty( "config.files.dir" );

		if ( configFilesDir == null )
			configFilesDir = "cfg/";
		else
			configFilesDir = configFilesDir + "/";

		String configFilesList = props_.getProperty( "config.files.list" );

		if ( configFilesList != null )
		{
			// Names are split on commas only and used as written, so spaces around them become
			// part of the path.
			StringTokenizer st = new StringTokenizer( configFilesList, "," );

			while ( st.hasMoreTokens() )
			{
				String configFile = st.nextToken();

				try
				{
					InputStream input = new FileInputStream( configFilesDir + configFile );
					props_.load( input );
					input.close();
				}
				catch ( IOException e )
				{
					System.err.println( "Failed to load configuration file: " + configFile );
				}
			}
		}
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance.
	 */
	public static synchronized FileConfigManager instance()
	{
		if ( instance_ == null )
			instance_ = new FileConfigManager();

		return instance_;
	}

	public String get( String name )
	{
		return ( props_.getProperty( name ) );
	}

	public int getInt( String name, int defaultValue )
	{
		String prop = props_.getProperty( name );

		// Example: "x=12" gives 12; a missing key gives defaultValue, and so does "x=abc", which
		// is also logged.
		if ( prop == null )
			return defaultValue;

		try
		{
			return ( Integer.parseInt( prop ) );
		}
		catch ( NumberFormatException e )
		{
			logger_.severe( "Configuration Mananger: Property (" + name + "=" + prop + ") " +
				"can not be converted to int." );
			return defaultValue;
		}
	}
}
