/*
 * Keeps keyed configuration entries, each holding one or more string values. setProperty appends a
 * value to the entry for a key, creating that entry on first use and recording it in both a list
 * and a hash map. getProperty and getValues look entries up through the map and return null for an
 * unknown key.
 */
package com.cyrario.iris.appsrv.processor.configuration.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class to read and manage configuration entries.
 *
 */
public class Configuration
{
	
	// An array with all configuration entries
	private ArrayList configEntries_ = new ArrayList();
	
	
	public static void loadConfiguration(InputStream is) throws IOException
	{
		
	}
	
	public static void saveConfiguration(OutputStream os) throws IOException
	{
		
	}
	
	public class Entry
	{
		private String key_;
		/**
		 * Holds null before any value is added, a String after the first value, and a List once a
		 * second value arrives.
		 */
		private Object values_;
		
		public Entry(String key)
		{
			key_ = key;
		}
		
		public String getKey()
		{
			return key_;
		}
		
		/**
		 * Returns the first value added: after adding "a" then "b", the List holds both and this
		 * returns "a".
		 */
		public String getValue()
		{
			if (values_ == null)
				return null;
			else if (values_ instanceof String)
				return (String)values_;
			else
				return (String)((List)values_).get(0);
		}
		
		public List getValues()
		{
			if (values_ == null)
				return new ArrayList(0);
			else if (values_ instanceof String)
			{
				ArrayList list = new ArrayList(1);
				list.add(values_);
				return list;
			}
			else
				return (List)values_;
		}
	
		public void addValue(String value)
		{
			if (values_ == null)
				values_ = value;
			else if (values_ instanceof List)
				((List)values_).add(value);
			else
			{
				ArrayList list = new ArrayList();
				list.add(values_);
				list.add(value);
				values_ = list;
			}
		}
	}
	
	public void setProperty(String key, String value)
	{
		Entry entry = (Entry)hashedEntries_.get(key);
		
		if (entry == null)
		{
			entry = new Entry(key);
			// The list keeps entries in the order their keys were first set, while the map gives
			// direct lookup by key.
			configEntries_.add(entry);
			hashedEntries_.put(key, entry);
		}
		
		entry.addValue(value);
	}
	
	String getProperty(String key)
	{
		Entry entry = (Entry)hashedEntries_.get(key);
		if (entry == null)
			return null;
		return entry.getValue();
	}
	
	List getValues(String key)
	{
		Entry entry = (Entry)hashedEntries_.get(key);
		if (entry == null)
			return null;
		return entry.getValues();
	}
	
	
	// A hash table of all configuration entries for fast access
	private HashMap hashedEntries_= new HashMap();

}
