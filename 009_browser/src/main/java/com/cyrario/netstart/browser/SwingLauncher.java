package com.cyrario.netstart.browser;

import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.netstart.client.ConfigurationManager;
import com.cyrario.netstart.client.LauncherInitializationException;
import com.cyrario.netstart.client.RemoteClassLoader;
import com.cyrario.netstart.client.RemoteClassLoaderManager;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The launcher of a swing hosted application(s).
 *
 */
public class SwingLauncher {

    public SwingLauncher() {
    }

    /**
     * A parse, proxy-lookup, connection or login failure in this method shows an error dialog on
     * the browser frame. It returns before anything is registered with SwingManager, so no tab is
     * opened for it.
     */
    public void launch(URL url, String query) {

        JFrame frame = BrowserFrame.instance().getFrame();
        String hostname = url.getHost();
        int port = url.getPort();
        // A URL with no explicit port reports -1, and the launch then uses 443.
        if (port == -1)
            port = 443;

        String path = url.getPath();
        // For the path /RemoteApplication/AppletClass the last slash is at index 18, so applet
        // becomes AppletClass.
        int slash = path.lastIndexOf('/');
        if (slash < 0) {
            JOptionPane.showMessageDialog(frame, "Failed to parse application address. Expected format is:\njns://hostname/RemoteApplication/AppletClass", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String applet = path.substring(slash + 1);
        // Searching again from just before the last slash finds the slash in front of the
        // application name. A single-segment path such as /AppletClass yields -1 here and is
        // rejected.
        slash = path.lastIndexOf('/', slash - 1);
        if (slash < 0) {
            JOptionPane.showMessageDialog(frame, "Failed to parse application address. Expected format is:\njns://hostname/RemoteApplication/AppletClass", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Continuing the example, slash is 0, so app is substring(1, 18), which is
        // RemoteApplication.
        String app = path.substring(slash + 1, path.lastIndexOf('/'));
        HashMap parameters = parseParameters(query);
        // The jns keys are removed, so the applet sees only the remaining query parameters through
        // its stub.
        String user = (String) parameters.remove("jnsuser");
        String password = (String) parameters.remove("jnspassword");
        if (password == null)
            password = "";

        // A missing or blank user switches to the guest login with its fixed password, replacing
        // any password that was given.
        if (user == null || user.trim().length() == 0) {
            user = "guest";
            password = "password";
        }

        String s = (String) parameters.remove("jnssecure");
        // Only the exact lower-case string true turns on a secure connection.
        boolean secure = s == null ? false : s.equals("true");
        RemoteClassLoaderManager manager = RemoteClassLoaderManager.instance();
        RemoteClassLoader remoteLoader;
        InetAddress proxyAddr = null;
        int proxyPort = -1;

        try {
            // The component loader is built over the parent of the launcher's own class loader.
            ClassLoader pcl = getClass().getClassLoader().getParent();
            ComponentClassLoader cl = new ComponentClassLoader(pcl);
            ConfigurationManager config = ConfigurationManager.instance();
            String useProxy = config.getUseProxy();

            // A manual proxy applies only to hosts other than localhost and 127.0.0.1. Otherwise
            // proxyAddr stays null and proxyPort stays -1.
            if (!isLoopback(hostname) && ConfigurationManager.MANUAL_PROXY.equals(useProxy)) {
                String proxyAddrString = config.getProxyHost();
                String proxyPortString = config.getProxyPort();
                try {
                    // A port that does not parse leaves proxyPort at -1, while the proxy address
                    // is still resolved and used.
                    proxyPort = Integer.parseInt(proxyPortString);
                } catch (Throwable _t) {
                }

                try {
                    proxyAddr = InetAddress.getByName(proxyAddrString);
                } catch (IOException ioe) {
                    JOptionPane.showMessageDialog(frame, "Failed to find Internet address for proxy server "+proxyAddrString, "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // The new loader is stored into the ConnectionContext that cl resolves before any
            // connection is made; the connect itself happens later in StartApplet.
            remoteLoader = manager.createRemoteClassLoader(cl);
            setContextRemoteClassLoader(cl, remoteLoader);
        } catch (IOException ioe) {
            JOptionPane.showMessageDialog(frame, "Failed to connect to the application.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (LoginFailedException lfe) {
            JOptionPane.showMessageDialog(frame, "Login failed.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } catch (LauncherInitializationException lie) {
            JOptionPane.showMessageDialog(frame, lie.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Registering here, before the loader thread starts, lets the later setApplet or
        // setLoadingError calls find this loader and reach the new tab instead of being treated as
        // cancelled.
        SwingManager.instance().startLoading(remoteLoader, new ApplicationDescriptor(url.toString(), hostname, port, app, remoteLoader));

        // allowExitVM is always false for launches made here.
        StartApplet topLoader = new StartApplet(remoteLoader, applet, parameters, hostname, port, proxyAddr, proxyPort, user, password.toCharArray(), secure, app, false);
        new Thread(null, topLoader, "loader", 1024 * 1).start();
    }

    private boolean isLoopback(String hostname) {
        return hostname.equals("localhost") || hostname.equals("127.0.0.1");
    }

    /**
     * Loads ConnectionContext through cl, fetches its instance from the static
     * getConnectionContext method and sets the private remoteLoader_ field on it. Any failure only
     * prints the stack trace, and the launch goes on.
     */
    private void setContextRemoteClassLoader(ComponentClassLoader cl, RemoteClassLoader remoteLoader) {
        try {
            Class sc = cl.loadClass("com.cyrario.netstart.client.service.ConnectionContext");
            Field f = sc.getDeclaredField("remoteLoader_");
            f.setAccessible(true);
            Object context = sc.getMethod("getConnectionContext").invoke(null);
            f.set(context, remoteLoader);
            f.setAccessible(false);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Splits the query on & and =, URL-decoding each side as UTF-8. For a=1&b&c=x=y it yields a→1,
     * b→"" and c→"", because a pair with more than one = keeps an empty value. A repeated key
     * keeps its last value, and a null query gives an empty map.
     */
    private HashMap parseParameters(String p) {
        HashMap res = new HashMap();
        if (p == null)
            return res;

        String[] pairs = p.split("&");
        for (int i = 0; i < pairs.length; ++i) {
            String[] ps = pairs[i].split("=");
            String key = "";
            String value = "";

            try {
                key = URLDecoder.decode(ps[0], "UTF-8");
                if (ps.length == 2)
                    value = URLDecoder.decode(ps[1], "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                continue;
            }

            res.put(key, value);
        }

        return res;
    }

    /**
     * Posts the error to the dispatch thread, where SwingManager shows it in the tab registered
     * for cl.
     */
    private void updateTabError(ClassLoader cl, String error) {
        SwingUtilities.invokeLater(new UpdateTabError(cl, error));
    }

    /**
     * Connects the remote class loader, instantiates and starts the
     * applet, then creates a task for the dispatch thread that puts
     * the applet into its tab.
     */
    private class StartApplet implements Runnable {
        private RemoteClassLoader loader_;      /* the class loader that does the loading */
        private String className_;                  /* the name of the target applet class */
        private HashMap parameters_;            /* the startup parameters for the applet */
        /**
         * Connection target and login, passed unchanged to the loader's connect call; port_ is 443
         * when the address gave none.
         */
        private String hostname_;
        private int port_;
        private InetAddress proxyAddr_;
        private int proxyPort_;
        private String user_;
        private char[] password_;
        private boolean secure_;
        private String hostedAppName_;
        private boolean allowExitVM_;

        public StartApplet(RemoteClassLoader loader, String appletClass, HashMap params, String hostname, int port, InetAddress proxyAddr, int proxyPort, String user, char[] password, boolean secure, String hostedAppName, boolean allowExitVM) {
            loader_ = loader;
            className_ = appletClass;
            parameters_ = params;
            hostname_ = hostname;
            port_ = port;
            proxyAddr_ = proxyAddr;
            proxyPort_ = proxyPort;
            user_ = user;
            password_ = password;
            secure_ = secure;
            hostedAppName_ = hostedAppName;
            allowExitVM_ = allowExitVM;
        }

        /**
         * Runs the stages in order: address lookup, connect, class load, JApplet check,
         * instantiation, then init and start. Each failing stage destroys the loader and reports
         * its own message for the tab.
         */
        public void run() {
            String error = null;
            InetAddress addr = null;
            try {
                addr = InetAddress.getByName(hostname_);
            } catch (IOException _e) {
                loader_.destroy();
                String msg = "Failed to find Internet address for "+hostname_;
                updateTabError(loader_, msg);
                return;
            }

            try {
                loader_.connect(addr, port_, proxyAddr_, proxyPort_, user_, password_, secure_, hostedAppName_, allowExitVM_);
            } catch (IOException ioe) {
                error = "Failed to connect to the remote server.";
            } catch (LoginFailedException lfe) {
                error = "Login Failed.";
            } catch (LauncherInitializationException le) {
                error = le.getMessage();
            }

            if (error != null) {
                /* Delete the remote class loader.*/
                loader_.destroy();
                updateTabError(loader_, error);
                return;
            }

            Class applet = null;
            try {
                applet = loader_.loadClass(className_);
            } catch (ClassNotFoundException _e) {
                loader_.destroy();
                String msg = "Class " + className_ + " not found.";
                updateTabError(loader_, msg);
                return;
            }
            // Checked before instantiation, so a class that is not an applet is never constructed.
            if (!JApplet.class.isAssignableFrom(applet)) {
                loader_.destroy();
                String msg = "The class " + className_ + " is not a JApplet.";
                updateTabError(loader_, msg);
                return;
            }

            JApplet instance = null;
            try {
                // Any throwable here, including one thrown by the constructor, is reported as an
                // instantiation failure.
                instance = (JApplet) applet.newInstance();
            } catch (Throwable _e) {
                loader_.destroy();
                String msg = "Failed to instantiate " + className_;
                updateTabError(loader_, msg);
                return;
            }

            // The stub is set before init so that getParameter works during init.
            instance.setStub(new BrowserAppletStub(parameters_));
            try {
                // init and start run on this loader thread; the applet goes into its tab only
                // after both return.
                instance.init();
                instance.start();
            } catch (Throwable tr) {
                loader_.destroy();
                updateTabError(loader_, "Failed to initialize the application");
                return;
            }
            SwingUtilities.invokeLater(new UpdateTab(loader_, instance));
        }
    }

    /**
     * Create a task for the swing dispatch thread that will
     * add the instance of the applet to the tab.
     */
    private class UpdateTab implements Runnable {
        /**
         * Used only as the key that SwingManager looks up among its loaders.
         */
        private Object loader_;
        private JApplet applet_;

        public UpdateTab(Object loader, JApplet applet) {
            loader_ = loader;
            applet_ = applet;
        }

        public void run() {
            SwingManager.instance().setApplet(loader_, applet_);
        }
    }

    /**
     * Dispatch-thread task that shows message_ in the tab of loader_. If the tab was already
     * closed, SwingManager ignores it.
     */
    private class UpdateTabError implements Runnable {
        private Object loader_;
        private String message_;

        public UpdateTabError(Object loader, String error) {
            loader_ = loader;
            message_ = error;
        }

        public void run() {
            SwingManager.instance().setLoadingError(loader_, message_);
        }
    }

    /**
     * Reports the applet as always active and serves parameters from the query map. Document base,
     * code base and applet context are null, and resize requests are ignored.
     */
    private static class BrowserAppletStub implements AppletStub {
        private HashMap parameters_;

        public BrowserAppletStub(HashMap parameters) {
            parameters_ = parameters;
        }

        public boolean isActive() {
            return true;
        }

        public URL getDocumentBase() {
            return null;
        }

        public URL getCodeBase() {
            return null;
        }

        public String getParameter(String name) {
            if (parameters_ == null)
                return null;

            // Lookups are case-sensitive and return null for names absent from the query.
            return (String) parameters_.get(name);
        }

        public AppletContext getAppletContext() {
            return null;
        }

        public void appletResize(int width, int height) {
        }
    }
}
