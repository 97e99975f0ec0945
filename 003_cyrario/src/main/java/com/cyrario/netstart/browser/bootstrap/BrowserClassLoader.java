/*
 * Class loader whose search path is the browser frame jar, resolved against the working directory,
 * with the system class loader as its parent.
 */
package com.cyrario.netstart.browser.bootstrap;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class BrowserClassLoader extends URLClassLoader {
  public BrowserClassLoader() {
    super(new URL[0]);
    try {
      // If the URL cannot be built, the loader has no URLs and only its parent can supply classes.
      addURL(new File(BROWSER_JAR_NAME).toURI().toURL());
    } catch (MalformedURLException ex) {
    }
  }

  private static final String BROWSER_JAR_NAME = "lib/browser_frame2.2.jar";
}
