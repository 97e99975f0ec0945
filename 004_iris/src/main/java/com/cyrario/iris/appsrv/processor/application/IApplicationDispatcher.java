/*
 * Contract for a loaded application as Dispatcher uses it. process receives the request buffer
 * after the service number and may throw PermissionException, which Dispatcher answers with
 * ACCESS_FAILED. sessionClosed is called for each connection whose appsRoles entry for this
 * application is set.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.InitApplicationException;
import com.cyrario.iris.appsrv.PermissionException;
import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.util.DataBuffer;

public interface IApplicationDispatcher {
  public String getDescription();
  /**
   * Starts the application.
   * @throws InitApplicationException
   */
  public void start() throws InitApplicationException;
  public void stop();
  public byte[] process(DataBuffer is, ChannelStatus status) throws PermissionException;
  public void sessionClosed(ChannelStatus status);
  public void sessionOpened(ChannelStatus status);
  public int getID();
  public IChecksumInterfaces getClientInterfaces();
  public String[] getCommands();
  public String[] getFactories();
  public IChecksumInterfaces[] getDynamicCommands();
  public IChecksumInterfaces getCommandInterfaces(int commandId);
  public IChecksumInterfaces getFactoryInterfaces(int factoryId);
}
