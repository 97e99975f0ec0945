/*
 * Routes each request to a loaded application by the service number at its start. A single eagerly
 * created instance loads the system application as service 0 and the admin application as service
 * 1. It then reads application settings from every file in the addon directory and from
 * iris.properties, and starts each enabled application. Two parallel lists hold names and
 * dispatchers, and the position in both is the service number. Stopping an application nulls its
 * entries instead of removing them, which keeps later numbers stable.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.PermissionException;
import com.cyrario.iris.client.IReturnCodes;
import com.cyrario.iris.registry.DispatcherConfiguration;
import com.cyrario.iris.registry.RegisteredApplication;
import com.cyrario.iris.util.BytesUtility;
import com.cyrario.iris.util.DataBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Dispatcher implements IDispatcher {
  static final String SYSTEM_APPL_NAME = "system";
  /**
   * Built once at class load and returned to every failing caller, so these arrays must not be
   * modified.
   */
  static final byte[] APPLICATION_NOT_FOUND = createErrorResponse(IReturnCodes.APPLICATION_NOT_FOUND);
  static final byte[] COMMAND_FAILED = createErrorResponse(IReturnCodes.COMMAND_FAILED);
  static final byte[] ACCESS_FAILED = createErrorResponse(IReturnCodes.ACCESS_FAILED);
  
  /**
   * Declared after the error blocks and the name constant, so static initialization has built them
   * before this constructor runs.
   */
  private static Dispatcher instance_ = new Dispatcher();
  public static Dispatcher instance(){
    return instance_;
  }
  
  /**
   * Index i in applicationNames_ and applications_ describes the same application and equals its
   * service number; a stopped application leaves null in both.
   */
  ArrayList applicationNames_; 
  ArrayList applications_; 
  
  private Dispatcher() {
    applicationNames_ = new ArrayList();
    applications_ = new ArrayList();

    // load system application
    IApplicationDispatcher systemApplication;
    IApplicationDispatcher adminApplication;
    try{
      // The ids passed here, 0 and 1, match the list positions these entries receive, which
      // process relies on.
      systemApplication = new ApplicationLoader().loadApplication(0, SYSTEM_APPL_NAME, SYSTEM_APPL_NAME + '/', false);
      applicationNames_.add(SYSTEM_APPL_NAME);
      applications_.add(systemApplication);

      // preload admin application 
      adminApplication = new ApplicationLoader().loadApplication(1, "admin", "admin/", false);
      applicationNames_.add("admin");
      applications_.add(adminApplication);
    } catch(Exception e) {
      Logger.getLogger("SockSrv").log(Level.SEVERE, 
        "Dispatcher: Failed to instantiate administration module.", e);
      // If either built-in application fails to load, no configured application is started.
      return;
    }
    
    
    DispatcherConfiguration cfg = new DispatcherConfiguration();
    //load configuration from the files in the addon directory and from iris.properties
    Iterator apps;
    try{
      File addonDir = new File("addon");
      if(addonDir.isDirectory()){
        File[] addonFiles = addonDir.listFiles();
        for(int i =0; i< addonFiles.length; i++){
          if( addonFiles[i].isFile()) {
            loadConfigFile(cfg, addonFiles[i]);
          }
        }
      }
      // loadConfigFile skips missing files, so neither the addon directory nor iris.properties is
      // required. A read error in any of them stops every configured application from starting.
      loadConfigFile(cfg, new File("iris.properties"));
    } catch(Exception e){
      // can not retrieve application configuration, log error and exit
      Logger.getLogger("SockSrv").log(Level.SEVERE,
        "Dispatcher: Failed to retrieve application configuration.");
      return;
    }
    
    apps = cfg.getRegisteredApplications();
    while (apps.hasNext()) {
      RegisteredApplication application = (RegisteredApplication) apps.next();
      // Disabled entries get no service number; enabled ones are numbered in the order the
      // configuration iterator yields them.
      if(!application.enabled) continue; //leave not enabled applications as is
      startApplication(application);
    }
  }

  private void loadConfigFile(DispatcherConfiguration cfg, File file) throws IOException {
    InputStream is = null;
    try {
      if(file.exists()){
        is = new FileInputStream(file);
        cfg.load(is);
      }
    } finally {
      // Close errors are ignored so they cannot hide a load failure thrown from the try block.
      try{ if(is != null) is.close();} catch(IOException ioe){}
    } 
  }
  
  /**
   * Dispatches a request to the application whose number it starts with.
   * @return the marshalled reply, or an error response
   */
  public byte[] process(ChannelStatus status, byte[] uncompressedData){
    try{
      DataBuffer buffer = new DataBuffer(uncompressedData);

      //Read custom service number
      int serviceNumber = buffer.readInt();
      
      // A number past the list end makes ArrayList.get throw, and the Throwable handler below
      // turns that into COMMAND_FAILED. A stopped application's null slot gives
      // APPLICATION_NOT_FOUND. The application receives the buffer positioned just after the
      // service number.
      IApplicationDispatcher application = (IApplicationDispatcher) applications_.get(serviceNumber);
      
      if(application == null) {
        return APPLICATION_NOT_FOUND;
      } else {
        // get buffer with marshalled reply
        return application.process(buffer, status);
      }
    } catch (PermissionException ae){
      return ACCESS_FAILED;
    } catch(Throwable t){
      // A failure while logging is swallowed so that a reply is still returned.
      try{
        Logger.getLogger("SockSrv").log(Level.SEVERE,
          "Dispatcher: Failed to process command.",
          t);
      }catch(Throwable t2){}
      return COMMAND_FAILED;
    }
  }
  
  public void connectionClosed(ChannelStatus status){
    try{
      // appsRoles is indexed by service number. A non-null entry marks an application this
      // connection used, and only those applications are told the session closed.
      int[][] sessionContexts = status.appsRoles;
      for(int i = 0, max = sessionContexts.length; i < max; i++){
        if(sessionContexts[i] != null){
          IApplicationDispatcher app = (IApplicationDispatcher) applications_.get(i);
          // A stopped application's slot is null
          if(app != null) app.sessionClosed(status);
        }
      }
    }catch(Throwable t){
      // Any throwable ends the loop and is logged here.
      Logger.getLogger("SocketSrv").log(Level.SEVERE, "Failed to close connection", t);
    }
  }
  
  public void stopApplication(String applicationName){
    // indexOf finds the first slot with this name. Stopped applications have null names, so
    // stopping the same one twice does nothing.
    int i = applicationNames_.indexOf(applicationName);
    if(i >= 0){
      applications_.set(i, null);
      // request garbage collection of the stopped application
      System.gc();
      applicationNames_.set(i, null);
    }
  }
  
  public void startApplication(RegisteredApplication app) {
    try{
      // The new service number is the next free position, so the loader's id and the list position
      // agree. A restarted application gets a new number rather than its old slot.
      int serviceId = applicationNames_.size();
      IApplicationDispatcher newApplication = new ApplicationLoader().loadApplication(serviceId, app.name, app.directory, true); 
      applicationNames_.add(app.name);
      applications_.add(newApplication);
    } catch(Throwable t2) {
      // A failed load adds nothing, so the next application still receives the next position.
      Logger.getLogger("SockSrv").log(Level.SEVERE, "Dispatcher: Failed to instantiate application " + app.name, t2);
    }
    
  }
  
  public boolean isRunning(String applicationName){
    int i = applicationNames_.indexOf(applicationName);
    // A stopped application's name is null, so it is not found and reports false.
    if(i < 0) return false;
    return applications_.get(i) != null;
  }
  
  public String[] getApplications(){ 
    // Stopped applications appear as null entries, so array positions stay equal to service
    // numbers.
    return (String[]) applicationNames_.toArray( new String[0]);
  }
  
  public IApplicationDispatcher getApplication(int appIndx){
    // No bounds check: an index past the list throws, and a stopped slot returns null.
    return (IApplicationDispatcher) applications_.get(appIndx);
  }

  public IApplicationDispatcher getApplication(String applicationName){
    for(int i = 0; i < applicationNames_.size(); i++)
      // names of stopped applications are null
      if(applicationNames_.get(i) != null && applicationNames_.get(i).equals(applicationName))
        return (IApplicationDispatcher) applications_.get(i);
  
    return null;
  }
  
  /**
   * Bytes 0-3 hold 4, the number of bytes that follow, and bytes 4-7 hold the error code, both
   * big-endian.
   */
  static byte[] createErrorResponse(int errorCode){
    byte[] response = new byte[8];
    BytesUtility.intToBigEndian(4, response, 0); // size
    BytesUtility.intToBigEndian(errorCode, response, 4);// error code
    return response;
  }
}
