package com.cyrario.netstart.client.applet;

import com.cyrario.netstart.client.AllPrivilegesPolicy;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.security.Policy;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

/**
 * Example that does the part of the web browser's Java plug-in, a host that is not here: a
 * frame, an AppletStub with the jns* parameters, init and start. The plug-in runs the signed
 * applet with all permissions, as this policy does.
 * Usage: JNSAppletExample host port application className [user password]
 */
public class JNSAppletExample {

  public static void main(String[] args) {
    final Map<String, String> params = new HashMap<>();
    params.put("jnshostname", args[0]);
    params.put("jnsport", args[1]);
    params.put("jnsapplication", args[2]);
    params.put("jnsclassname", args[3]);
    if (args.length > 5) {
      params.put("jnsuser", args[4]);
      params.put("jnspassword", args[5]);
    }
    Policy.setPolicy(new AllPrivilegesPolicy());
    JNSApplet applet = new JNSApplet();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return params.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    JFrame frame = new JFrame(args[2]);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.getContentPane().add(applet);
    frame.setSize(800, 600);
    applet.init();
    applet.start();
    frame.setVisible(true);
  }
}
