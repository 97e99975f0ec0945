/*
 * Gives the JVM the single shared Handler for the "netstart" protocol, through one shared factory
 * instance.
 */
package com.cyrario.netstart;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class NetstartURLHandlerFactory implements URLStreamHandlerFactory {
  public static NetstartURLHandlerFactory getInstance() {
    return instance_;
  }
  
  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (protocol.equals("netstart")) {
      return Handler.getInstance();
    } else {
      return null;
    }
  }

  private static NetstartURLHandlerFactory instance_ = new NetstartURLHandlerFactory();
}
