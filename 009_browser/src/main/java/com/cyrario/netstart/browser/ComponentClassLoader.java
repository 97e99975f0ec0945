package com.cyrario.netstart.browser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class loader adds a predefined embedded jar URL.
 */
public class ComponentClassLoader extends URLClassLoader
{

  private final static String EMBEDDED_JAR_NAME = "lib/netstart_embedded2.2.jar"   ;

  public ComponentClassLoader(ClassLoader parent)
  {
    // Starts with no URLs; the embedded jar is added afterwards, resolved against the working
    // directory.
    super( new URL[0], parent );

  try
  {
    addURL( new File( EMBEDDED_JAR_NAME ).toURI().toURL() );   // prepare with the embedded resource
  }
  catch(MalformedURLException ex)
  {
  }


  }
}
