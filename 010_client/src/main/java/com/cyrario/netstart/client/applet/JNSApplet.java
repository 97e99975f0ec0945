/*
 * Reads the applet parameters, installs a URL stream handler factory and a security manager, then
 * loops until a remote class loader connects to the server, offering the proxy settings dialog
 * after each connection failure. Once connected, the loader is stored in the ConnectionContext
 * singleton by reflection. The loader then supplies the class named by the jnsclassname parameter,
 * which is instantiated as an applet, embedded in the centre of this one and given this object as
 * its stub. Every failure in init shows a dialog and returns with applet_ still null, so start,
 * stop and destroy skip the hosted applet. remoteClassLoader_ is shared with getCodeBase and
 * destroy.
 */
package com.cyrario.netstart.client.applet;

import com.cyrario.iris.client.LoginFailedException;
import com.cyrario.netstart.NetstartURLHandlerFactory;
import com.cyrario.netstart.client.ConfigurationDialog;
import com.cyrario.netstart.client.ConfigurationManager;
import com.cyrario.netstart.client.LauncherInitializationException;
import com.cyrario.netstart.client.RemoteClassLoader;
import com.cyrario.netstart.client.RemoteClassLoaderManager;
import com.cyrario.netstart.client.service.ConnectionContext;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Applet that connects to the server, loads the applet class named
 * by the jnsclassname parameter through a remote class loader 
 * and hosts it, acting as its stub.
 *
 * @see RemoteClassLoader
 */
public 
class JNSApplet
    extends Applet 
    implements AppletStub
{
  
    /**
     * Names of the parameters read by init. A missing port falls back to DEFAULT_PORT, a missing
     * user or password becomes empty, and a missing secure flag becomes false. Host, application
     * and class name are passed on as read, possibly null.
     */
    private static final String HOSTNAME_PARAM = "jnshostname";
    private static final String PORT_PARAM = "jnsport";
    private static final String APPL_PARAM = "jnsapplication";
    private static final String USER_PARAM = "jnsuser";
    private static final String PSWD_PARAM = "jnspassword";
    private static final String SECURE_PARAM = "jnssecure";
    private static final String CLASS_PARAM = "jnsclassname";
    
    private static final int  DEFAULT_PORT = 443;
    
    /**
     * Set by init when a connection attempt starts. getCodeBase resolves the code base through it,
     * and destroy releases it.
     */
    private RemoteClassLoader remoteClassLoader_;
    /**
     * Hosted applet; it stays null unless every step of init succeeds.
     */
    private Applet applet_;
    
    
    public void init()
    {
        String  hostname = getParameter(HOSTNAME_PARAM);
        String  portStr  = getParameter(PORT_PARAM);
        int     port;
        
        // A non-numeric port such as "44x" ends init before the URL factory or the security
        // manager is installed.
        if (portStr == null) {
            port = DEFAULT_PORT;
        }
        else {
            try {
                port = Integer.parseInt(portStr);
            }
            catch (NumberFormatException nfe) {
                JOptionPane.showMessageDialog(null, "Port parameter must be a number:" + portStr,
                    "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        String  appl = getParameter(APPL_PARAM);
        String  user = getParameter(USER_PARAM);
        if (user == null) {
            user = "";
        }
        String  pswdStr = getParameter(PSWD_PARAM);
        char[]  pswd;
        
        if (pswdStr == null) {
            // A missing password becomes an empty array rather than null, so connect always
            // receives an array.
            pswd = new char[0];
        }
        else {
            pswd = pswdStr.toCharArray();
        }
        
        String  secureStr = getParameter(SECURE_PARAM);
        boolean secure;
        
        if (secureStr == null) {
            secure = false;
        }
        else {
            // The comparison is case-sensitive: only "true" enables secure mode, while "TRUE" or
            // "yes" give false.
            secure = secureStr.equals("true");
        }

        String classNameStr = getParameter(CLASS_PARAM);
       
        // set URL handler
        try 
        {
            // URL.setURLStreamHandlerFactory throws an Error if a factory is already set in this
            // JVM. The empty catch keeps a second load of the applet from failing here.
            URL.setURLStreamHandlerFactory(
                    NetstartURLHandlerFactory.getInstance());
        }
        catch (Error e) {}
        
        // Install a security manager
        SecurityManager sm = new SecurityManager();
        // Installed before any class comes from the remote loader, so that code runs under its
        // checks. The doPrivileged blocks in the service classes only matter once a security
        // manager is present.
        System.setSecurityManager(sm);
        
        ConfigurationManager config = ConfigurationManager.instance();
        
        // Loops until connected. A login or initialization error ends init; a connection error
        // offers the proxy dialog, and the proxy configuration is read again for the next try.
        for ( ; ; ) 
        {
            // read the proxy configuration
            String useProxyStr = config.getUseProxy();
            // A null address with port -1 means a direct connection, unless the manual-proxy
            // branch below fills them in.
            InetAddress proxyAddr = null;
            int proxyPort = -1;
        
            // resolve the server host name
            InetAddress  hostAddr;
        
            try 
            {
                // InetAddress.getByName(null) returns a loopback address, so a missing jnshostname
                // targets the local machine and also bypasses the proxy below.
                // UnknownHostException is an IOException and ends init.
                hostAddr = InetAddress.getByName(hostname);
            }
            catch (IOException ioe)
            {
                JOptionPane.showMessageDialog(null, "Failed to find address for " + hostname,
                    "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        
            // A proxy is used only for non-loopback servers when the configuration asks for a
            // manual proxy.
            if (!hostAddr.isLoopbackAddress() &&
                    ConfigurationManager.MANUAL_PROXY.equals( useProxyStr )) {
                String proxyHostName = config.getProxyHost();
                String proxyPortStr = config.getProxyPort();
    
                try 
                {
                    // A missing or non-numeric proxy port leaves proxyPort at -1 with no message;
                    // catching Throwable also covers a null string.
                    proxyPort = Integer.parseInt(proxyPortStr);
                }
                catch (Throwable thr) {}
            
                try 
                {
                    proxyAddr = InetAddress.getByName( proxyHostName );
                }
                catch (IOException ioe)
                {
                    JOptionPane.showMessageDialog(null, "Failed to find address for " + proxyHostName,
                        "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            
            try
            {
                // Each retry builds a new loader whose parent is the system class loader, so the
                // field ends up holding the one that finally connected.
                remoteClassLoader_ = RemoteClassLoaderManager.instance().
                    createRemoteClassLoader(ClassLoader.getSystemClassLoader());
                remoteClassLoader_.connect(hostAddr, port, proxyAddr, proxyPort, user, pswd, secure, appl, false);
                
                // hand the loader to ConnectionContext through its private field
                try {
                  // If this step fails the error is only printed, and
                  // ConnectionContext.getServerContext keeps returning null while the applet goes
                  // on.
                  Field field = ConnectionContext.class.getDeclaredField("remoteLoader_");
                  field.setAccessible( true );
                  field.set( ConnectionContext.getConnectionContext( ),remoteClassLoader_ );
                  field.setAccessible( false );
                } catch (Throwable th) {
                  // Just print the exception and go on
                  th.printStackTrace();
                }
                // This is the only way out of the loop that continues init; every other exit
                // returns.
                break;
            }
            catch (IOException ioe)
            {
                // failed to connect
                int ret = JOptionPane.showConfirmDialog(this,
                    "Failed to connect to the server\n" +
                    "Do you want to configure proxy server information?", "Warning",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE);
                
                // Yes opens the settings dialog, and the loop then re-reads the proxy settings and
                // retries. No abandons init.
                if ( ret == JOptionPane.YES_OPTION) {
                    new ConfigurationDialog( null ).show();
                }
                else {
                    return;
                }
                continue;
            }
            catch (LoginFailedException lfe)
            {
                JOptionPane.showMessageDialog(null, "Login failed, user or password is incorrect.",
                    "Error", JOptionPane.ERROR_MESSAGE);
                return;                
            }
            catch (LauncherInitializationException lie)
            {
                String     msg;
                
                msg = lie.getMessage();
                // Falls back to a generic text when the exception carries no message.
                if (msg == null) {
                  msg = "Failed to initialize server connection.\nERROR: " + lie.toString();
                }
                JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }
        
        
        Class   mainClass = null;
        
        // try to load main class
        try
        {
            // The class must come through the remote loader, which falls back on the system loader
            // as its parent.
            mainClass = remoteClassLoader_.loadClass(classNameStr);
        } 
        catch (ClassNotFoundException cnfe)
        {
            JOptionPane.showMessageDialog(null, "Main class no found: " + classNameStr,
                "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Set before the hosted class is instantiated, so components built in its constructor use
        // the native look. A failure keeps the current look and feel.
        if (ConfigurationManager.NATIVE_LAF.equals(config.getLookAndFeel())) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            }
            catch (Exception e) {}
        }
        
        try
        {
            // This needs an accessible no-argument constructor. A class that is not an Applet
            // fails the cast with ClassCastException, which the Throwable catch reports like any
            // other failure.
            applet_ = (Applet ) mainClass.newInstance();
            
        } catch (Throwable e)
        {
            JOptionPane.showMessageDialog(null, "Applet initialization failed.\nERROR: " + e.toString(),
                "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }        
        
        setLayout(new BorderLayout());
        add(applet_, BorderLayout.CENTER);
        // The stub is set before init so calls the hosted applet makes during init are served
        // here. Applet already supplies getParameter, getDocumentBase, getAppletContext and
        // isActive, so those reflect this applet's own environment; only getCodeBase and
        // appletResize are overridden.
        applet_.setStub(this);
        applet_.init();
    }

    public void start()
    {
        if (applet_ != null) {
            applet_.start();
        }
    }

    
    public void stop()
    {
        if (applet_ != null) {
            applet_.stop();
        }
    }
    

    public void destroy()
    {
        // The hosted applet is destroyed before the loader that supplied its classes.
        if (applet_ != null) {
            applet_.destroy();
        }
        
        if (remoteClassLoader_ != null) {
            remoteClassLoader_.destroy();
        }
    }


    public void appletResize(int width, int height)
    {
        // A resize requested by the hosted applet resizes this container instead.
        super.resize(width, height);
    }


    public URL getCodeBase()
    {
        // The code base is the root resource of the remote loader rather than this applet's own
        // code base.
        return remoteClassLoader_.getResource("/");
    }
}
