package com.cyrario.iris.admin.applet;

import com.cyrario.iris.admin.interfaces.IAdminRoles;
import com.cyrario.iris.admin.interfaces.IAdminUserProfile;
import com.cyrario.iris.admin.interfaces.ILoadTemplate;
import com.cyrario.iris.client.ServerContext;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * Example that does the part of the web page and its script, a host that is not here: it
 * creates the applet on a page of the server, logs in, calls the admin application with
 * arguments built by the bridge, loads a template and logs out.
 * Usage: AdminPageExample pageURL port user password
 */
public class AdminPageExample {

  public static void main(String[] args) throws Exception {
    final URL page = new URL(args[0]);
    String port = args[1];
    String user = args[2];
    ConnectionApplet applet = new ConnectionApplet();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return page; }
      public URL getCodeBase() { return page; }
      public String getParameter(String name) { return null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    applet.init();

    applet.login("administrator", "wrong", port, false);
    System.out.println("Wrong password: " + applet.getErrorMessage());

    applet.login("administrator", "password", port, false);
    ServerContext connection = applet.getConnection();
    ScriptToJavaBridge bridge = applet.getBridge();
    IAdminUserProfile users = (IAdminUserProfile) connection.getCommandProxy("admin", "users");
    System.out.println("Create " + user + ": " + users.createUser(user, bridge.stringToCharArray(args[3])));
    Object roles = bridge.createArray(bridge.classForName("java.lang.String"), 1);
    bridge.setObjectAt(roles, 0, "individual");
    IAdminRoles grants = (IAdminRoles) connection.getCommandProxy("admin", "roles");
    System.out.println("Grant individual: " + grants.setGrants("admin", user, (String[]) roles));
    ILoadTemplate templates = (ILoadTemplate) connection.getCommandProxy("admin", "template");
    System.out.println(templates.loadTemplate("users.html"));
    applet.logout();
  }
}
