/*
 * Keeps, as an eagerly created singleton, a map from platform id to application descriptor. The
 * constructor fills it with one descriptor, under "jns2.1", that names the loader and apps_admin
 * command interfaces, the uploader factory interface and two callback interfaces.
 */
package com.cyrario.netstart.client;

import com.cyrario.iris.client.ApplicationDescriptor;
import com.cyrario.netstart.interfaces.IApplicationsManager;
import com.cyrario.netstart.interfaces.IClassLoader;
import com.cyrario.netstart.interfaces.ILoadBatchCallback;
import com.cyrario.netstart.interfaces.IStreamHandler;
import com.cyrario.netstart.interfaces.IUploaderFactory;

import java.util.TreeMap;

public class ApplicationDescriptorManager {

  private ApplicationDescriptorManager() {
    addKnownVersions();
  }
  
  public static ApplicationDescriptorManager instance() {
    return instance_;
  }
  
  /**
   * Returns null for any id other than "jns2.1". A null id throws, because TreeMap compares keys
   * by natural ordering.
   */
  public ApplicationDescriptor getApplicationDescriptor(String platformId) {
    return (ApplicationDescriptor)descriptorMap_.get(platformId);
  }

  /**
   * Only the private constructor calls this, so the map is complete before instance() can return
   * the object.
   */
  private void addKnownVersions() {
    ApplicationDescriptor descriptor = new ApplicationDescriptor();
    descriptor.setCommandInterfaces("loader",     new Class[] { IClassLoader.class      });
    descriptor.setCommandInterfaces("apps_admin", new Class[] { IApplicationsManager.class      });
    descriptor.setFactoryInterfaces("uploader",   new Class[] { IUploaderFactory.class  });
    descriptor.setCallbackInterfaces( new Class[] { IStreamHandler.class, ILoadBatchCallback.class });
    
    descriptorMap_.put("jns2.1", descriptor);
  }
  
  private static final ApplicationDescriptorManager instance_ = new ApplicationDescriptorManager();
  /**
   * Raw map from platform id strings to ApplicationDescriptor values, hence the cast in
   * getApplicationDescriptor.
   */
  private TreeMap descriptorMap_ = new TreeMap();
}
