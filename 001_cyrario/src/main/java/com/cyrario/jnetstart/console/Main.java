/*
 * Launches the console as a standalone desktop window. Command-line hostname and port become
 * applet parameters held by a small AppletStub, and the shared Console applet is initialised with
 * that stub and placed as the content of a half-screen frame. The stub must be attached before
 * init, because the applet reads its parameters through it, and the initial toolbar selection is
 * made only once the frame is visible.
 */
package com.cyrario.jnetstart.console;

import com.cyrario.jnetstart.console.utils.ResourceArchive;
import com.cyrario.jnetstart.console.utils.SwingCallbacks;
import com.cyrario.jnetstart.console.utils.SwingLayout;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Emulates browser environment for applet to invoke applet methods 
 * in standalone mode and displays applet in frame.
 * Main important part is AppletStub implementation that provides access
 * to applet parameters
 *
 */
public class Main {

    private static final String FRAME_ICON = "frame.gif";

    public static void main(String[] args) {

        new Main().run(args);
    }

    public void run(String[] args) {

        ConsoleAppletStub stub = new ConsoleAppletStub();

        // Makes the Metal look and feel use plain fonts instead of bold ones.
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        if (args.length > 0) {

            // -h is recognised only as the first argument; anything else there is taken as the
            // hostname.
            if (args[0].equals("-h")) {

                printUsage();
                return;
            }

            stub.setParameter("jnshostname", args[0]);
        }

        if (args.length > 1) {

            int port;

            try {

                // A non-numeric port prints usage and returns before any window exists; parsing
                // and reformatting also normalises the value, so 0443 becomes 443.
                port = Integer.parseInt(args[1]);
            }
            catch (NumberFormatException e) {

                printUsage();
                return;
            }

            stub.setParameter("jnsport", Integer.toString(port));
        }
        else {

            // The port parameter is always set, so Console.init never needs its own default in
            // this mode.
            stub.setParameter("jnsport", Integer.toString(Console.DEFAULT_PORT));
        }

        Console console = Console.getInstance();

        console.setStub(stub);

        console.init();

        JFrame frame = new JFrame("JNS Administration Console");

        byte[] imageBuf = ResourceArchive.getInstance().getResource(FRAME_ICON);

        frame.setIconImage(new ImageIcon(imageBuf).getImage());

        SwingLayout.resizeHalfScreen(frame);

        frame.setContentPane(console.getMainWindow());

        SwingCallbacks.addExitOnEscapeKeyAction(frame.getRootPane());

        frame.addWindowListener(SwingCallbacks.EXIT_ON_CLOSE);

        frame.setVisible(true);

        console.setInitialSelection();
    }

    private static void printUsage() {

        System.out.println("console [hostname] [port]");
    }

    /**
     * Supplies only parameters: document base, code base and applet context are null, and resize
     * requests are ignored.
     */
    private class ConsoleAppletStub implements AppletStub {

        private HashMap parameters_ = new HashMap();

        public boolean isActive() {

            return true;
        }

        public URL getDocumentBase() {

            return null;
        }

        public URL getCodeBase() {

            return null;
        }

        public void setParameter(String key, String value) {

            parameters_.put(key, value);
        }

        public String getParameter(String argName) {

            return (String) parameters_.get(argName);
        }

        public AppletContext getAppletContext() {

            return null;
        }

        public void appletResize(int width, int height) {
        }
    }
}
