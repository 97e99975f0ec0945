/*
 * A request processor that also manages applications by name and by service number: it can start
 * them from a registry entry, stop them and query them.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.appsrv.processor.IProcessor;
import com.cyrario.iris.registry.ConfigurationException;
import com.cyrario.iris.registry.RegisteredApplication;

public interface IDispatcher extends IProcessor {
  public void stopApplication(String applicationName);
  public void startApplication(RegisteredApplication app) throws ConfigurationException;
  public boolean isRunning(String applicationName);
  public String[] getApplications();
  public IApplicationDispatcher getApplication(int applicationID);
  public IApplicationDispatcher getApplication(String applicationName);
}
