/*
 * Class loader for the common jar, resolved against the working directory, that sees only
 * bootstrap classes besides that jar.
 */
package com.cyrario.netstart.browser.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class CommonClassLoader extends URLClassLoader {

  public CommonClassLoader() {
    // The null parent keeps classes on the application class path out of this loader's view.
    super(new URL[0], null);
    try {
      addURL(new File(COMMON_JAR_NAME).toURI().toURL());
    } catch (MalformedURLException ex) {
    }
  }
  
  private static final String COMMON_JAR_NAME = "lib/netstart_common2.2.jar";
}
