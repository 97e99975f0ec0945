package com.cyrario.iris.appsrv;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This will be the real main class. It loads only the server classes
 * into a new classloader and runs the application from there.
 * The classloader is a URL one so that class files in all possible
 * locations are loaded.
 */
public class Iris {
  /**
   * Lazily created single instance, guarded by the synchronized instance().
   */
  private static Iris instance_ = null;
  private ClassLoader appsClassLoader_ = null;
  private ClassLoader serverClassLoader_ = null;
  private Object server_ = null;
  private Logger logger_ = Logger.getLogger("SocketSrv");
  
  public static synchronized Iris instance() {
    if (instance_ == null)
      instance_ = new Iris();
    return instance_;
  }
  
  private Iris() {
    // The applications loader has no parent and sees only lib/interface jars. The server loader
    // asks it first, so those interfaces are shared by both loaders.
    appsClassLoader_ = new IrisClassLoader();
    serverClassLoader_ = new ServerClassLoader(appsClassLoader_);
  }
  
  public void run() {
    try {
      // Loading by name through the server loader makes the acceptor and its dependencies come
      // from classes/ and lib/, not the launching classpath.
      Class serverClass = Class.forName("com.cyrario.iris.appsrv.ConnectionAcceptor", true, serverClassLoader_);
      // Code that looks up classes through the context loader then finds the server classes.
      Thread.currentThread().setContextClassLoader(serverClassLoader_);
      Method meth = serverClass.getMethod("runServer");
      // Requires the public no-argument constructor of the acceptor.
      server_ = serverClass.newInstance();
      // Blocks until runServer returns.
      meth.invoke(server_);
    } catch (Throwable t) {
      logger_.log(Level.SEVERE, "Iris: Socket server exception.", t);
    }
  }

  /**
   * Any throwable reaching here is dropped silently.
   */
  public static void main(String[] argv) {
    try {
      Iris.instance().run();
    } catch (Throwable t) {
    }
  }
  
  /**
   * Return the server's internally created classloader
   */
  public ClassLoader getApplicationsClassLoader() {
    return appsClassLoader_;
  }
  
  /**
   * Returns the server object, even though it's an in-class data member
   */
  Object getServerObject() {
    return server_;
  }
  
  /**
   * The class loader to be used when loading server classes
   */
  private class ServerClassLoader extends URLClassLoader {
    
    /**
     * The constructor building the URL to look for classes in
     */
    public ServerClassLoader(ClassLoader loader) {
      // Starts with no URLs; buildLoader adds them.
      super(new URL[0], loader);
      
      buildLoader();
    }
    
    private void buildLoader() {
      // Add the classes directory to the URL
      File classesDir = new File("classes/");
      if (classesDir.isDirectory()) {
        try { 
          addURL(classesDir.toURI().toURL()); 
        } catch (MalformedURLException e) { 
          logger_.log(Level.SEVERE, "ServerClassLoader: Failed to add the classes directory to the classpath: " + 
              classesDir.getAbsolutePath());
        }
      }
      
      // Add any files in the lib/ dir
      File libDir = new File("lib");
      if (libDir.isDirectory()) {
        // Only plain files are added, so subdirectories such as lib/interface are skipped here and
        // reached through the parent loader.
        File[] libFiles = libDir.listFiles();
        for (int i=0; i<libFiles.length; i++) {
          try {
            if (libFiles[i].isFile())
              addURL(libFiles[i].toURI().toURL());
          } catch (MalformedURLException e) {
            logger_.log(Level.SEVERE, "ServerClassLoader: Failed to process file: " + libFiles[i].getPath());
          }
        }
      }
    }
  }

  /**
   * The class loader to be used to LOAD BUT NOT INSTANTIATE CLIENT APPLICATIONS
   */
  private class IrisClassLoader extends URLClassLoader {
    
    /**
     * The constructor building the URL to look for classes in
     */
    public IrisClassLoader() {
      // A null parent delegates only to the bootstrap loader, hiding the application classpath.
      super(new URL[0], null);
      
      // Add any files in the lib/interface dir
      File libDir = new File("lib/interface");
      if (libDir.isDirectory()) {
        File[] libFiles = libDir.listFiles();
        for (int i=0; i<libFiles.length; i++) {
          try {
            if (libFiles[i].isFile())
              addURL(libFiles[i].toURI().toURL());
          } catch (MalformedURLException e) {
            logger_.log(Level.SEVERE, "ApplicationClassLoader: Failed to process file: " + libFiles[i].getPath());
          }
        }
      }
    }
  }
}
