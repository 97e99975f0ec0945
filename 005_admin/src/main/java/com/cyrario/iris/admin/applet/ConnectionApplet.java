package com.cyrario.iris.admin.applet;

import com.cyrario.iris.client.ServerContext;

import java.applet.Applet;

import netscape.javascript.JSObject;

public class ConnectionApplet extends Applet {

  private static final String PORT_PARAM_NAME = "port";
  private static final int DEFAULT_PORT = 9002;
  
  
  private String hostname_;
  private int port_;
  
  private ServerContext connection_;
  private ScriptToJavaBridge bridge_ = new ScriptToJavaBridge();
  
  private String errorMessage_ = "";

  /*
   * (non-Javadoc)
   * @see java.applet.Applet#init()
   */
  public void init() {
    String portParam = getParameter(PORT_PARAM_NAME);
    if (portParam != null) {
      try {
        port_ = Integer.parseInt(portParam);
      }catch (NumberFormatException e) {
        // A port parameter that is not a number falls back to the default rather than failing
        // init.
        port_ = DEFAULT_PORT;
      }
    }else {
      port_ = DEFAULT_PORT;      
    }
        
    // The host is read from the page's own location, so connections always go back to the host
    // that served the page.
    JSObject win = JSObject.getWindow(this);
    hostname_ = (String) win.eval("window.location.hostname");
 
  }


  /*
   * (non-Javadoc)
   * @see java.applet.Applet#start()
   */
  public void start() {
  }

  /*
   * (non-Javadoc)
   * @see java.applet.Applet#stop()
   */
  public void stop() {
  }

  /*
   * (non-Javadoc)
   * @see java.applet.Applet#destroy()
   */
  public void destroy() {
  }
  
  /**
   * Closes any open connection and opens a new one to the page's host.
   * Failures are recorded in the error message instead of being thrown.
   */
  public void login(final String name, final String password, final String portOverride, boolean sslEnabled) {
    // Any previous connection is closed first, so after a failed login getConnection() returns
    // null. The message of an earlier failure is cleared.
    logout();
    errorMessage_ = "";
    if (portOverride != null && portOverride.length() != 0){
      try{
        // The override replaces port_, so it also applies to later logins that give no override.
        port_ = Integer.parseInt(portOverride); 
      }catch(NumberFormatException e){
        errorMessage_ = "Port must be a number";
        return;
      }
    }
    try {
      // Throwable is caught so nothing propagates to the calling script; callers read the text
      // from getErrorMessage().
      connection_ = new ServerContext(hostname_, port_, name, password.toCharArray(), sslEnabled);  
    }catch(Throwable e) {
      errorMessage_ = e.getMessage();
    }
  }
  
  public void logout() {
    if (connection_ != null) {
      connection_.close();
      connection_ = null;
    }
  }
  
  public ServerContext getConnection() {
    return connection_;
  }

  public ScriptToJavaBridge getBridge() {
    return bridge_;
  }


  /**
   * @return the errorMessage
   */
  public String getErrorMessage() {
    return errorMessage_;
  }

 
}
