/*
 * Starts the browser. It registers the protocol handler package, adjusts AWT and Swing painting,
 * and loads the frame class through a separate loader. It then installs a policy and a security
 * manager, and creates and shows the frame by reflection.
 */
package com.cyrario.netstart.browser.bootstrap;

import com.cyrario.netstart.client.AllPrivilegesPolicy;

import java.awt.Toolkit;
import java.security.Policy;

import javax.swing.JPopupMenu;

public class Browser {
  private static final String PROTOCOL_PKGS_VAR = "java.protocol.handler.pkgs";

  public static void main(String[] args) throws Exception
  {
    // register protocol handler
    System.setProperty(PROTOCOL_PKGS_VAR, "com.cyrario");
    
    // set dynamic layout explicitly
    Toolkit.getDefaultToolkit().setDynamicLayout(true);

    // disable background erasing
    System.setProperty("sun.awt.noerasebackground", "true");
    
    // use heavyweight popups
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);

    // classloader for browsers classes
    BrowserClassLoader bcl = new BrowserClassLoader();
    // The class is loaded before the security manager is installed at the step below.
    Class browserClass = bcl.loadClass("com.cyrario.netstart.browser.BrowserFrame");

    // The policy is set first, so the security manager installed next consults it on every check.
    Policy.setPolicy(new AllPrivilegesPolicy());
    System.setSecurityManager(new SecurityManager());
    
    // instance() is static, hence the null target, and show() is invoked on the object it returns.
    Object browserInstance = browserClass.getMethod("instance").invoke(null);
    browserClass.getMethod("show").invoke(browserInstance);
  }
}
