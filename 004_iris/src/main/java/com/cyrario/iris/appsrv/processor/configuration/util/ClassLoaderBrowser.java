/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyrario.iris.appsrv.processor.configuration.util;

public class ClassLoaderBrowser 
{
	
}
