package com.cyrario.iris.dist;

import com.cyrario.netstart.client.applet.JNSAppletExample;

/**
 * Runs the JNSApplet example in this process where no server answers, answers No when it offers
 * the proxy settings, and prints whether its init gave up.
 */
public class AppletDriver {

    public static void main(String[] args) throws Exception {
        Thread example = new Thread(() -> JNSAppletExample.main(args));
        example.start();
        Swing.click("No");
        example.join(10000);
        System.out.println(example.isAlive() ? "still asking" : "init ended");
        System.exit(0);
    }
}
