/*
 * Holds an application's name, directory, description and enabled and started flags as public
 * fields.
 */
package com.cyrario.iris.appsrv.processor.configuration;

public class ApplicationDescription
{

	public String name;
	public String directory;
	public String description;
	public boolean enabled;
	public boolean started;
	
}
