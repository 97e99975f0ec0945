/*
 * Resolves "netstart" URLs by sending each one to the remote class loader of the session named in
 * the URL path, which then opens the real connection. The factory hands out one shared instance.
 */
package com.cyrario.netstart;

import com.cyrario.netstart.client.RemoteClassLoader;
import com.cyrario.netstart.client.RemoteClassLoaderManager;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class Handler extends URLStreamHandler {
  public static Handler getInstance() {
    return instance_;
  }

  protected URLConnection openConnection(URL url) throws IOException
  {
    // The lookup runs inside doPrivileged, so only this class's own permissions are checked, not
    // those of the callers on the stack.
    RemoteClassLoaderManager clm = (RemoteClassLoaderManager) AccessController
        .doPrivileged(new PrivilegedAction() {

          public Object run() {
            return RemoteClassLoaderManager.instance();
          }
        });

    String path = url.getPath();
    // The session id is the text before the first "::", so "12::pkg/A.class" selects session 12. A
    // path without "::" makes substring throw, and a non-numeric prefix makes parseInt throw.
    String sessionId = path.substring(0, path.indexOf("::"));
    RemoteClassLoader classLoader = clm.getClassLoader(Integer
        .parseInt(sessionId));

    if (classLoader != null) {
      return classLoader.openConnection(url);
    } else {
      throw new IOException();
    }
  }

  private static Handler instance_ = new Handler();
}
