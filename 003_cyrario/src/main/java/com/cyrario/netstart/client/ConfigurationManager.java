/*
 * Keeps browser preferences (home page, look and feel, proxy mode, proxy host and port) in a
 * Properties object read from preferences.properties under user.home/Cyrario/Browser. The single
 * instance loads once, when the class is initialized. If the file can't be read, it falls back to
 * defaults. It then pushes a manual proxy into the JVM's http.proxy system properties. Setters
 * change memory and, for the proxy fields, system properties at once, but nothing reaches disk
 * until save() writes a .tmp file and swaps it in for the properties file.
 */
package com.cyrario.netstart.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.AllPermission;
import java.util.Properties;

/**
 * The configuration manager is responsible for setting system default
 * configurations.
 *  
 */
public class ConfigurationManager {

    /**
     * Values expected under the laf key; native is the default.
     */
    public final static String JAVA_LAF = "java";

    public final static String NATIVE_LAF = "native";

    /**
     * Values expected under the use.proxy key; only manual makes initialize and setUseProxy set
     * the system proxy.
     */
    public final static String DIRECT_CONNECTION = "direct";

    public final static String MANUAL_PROXY = "manual";

    public final static String AUTO_PROXY = "auto";

    private final static String CONFIG_FILE_NAME = "preferences";

    private final static String CONFIG_FILE_COMMENT = "Cyrario Browser Configuration File";

    /**
     * Property keys, each paired with the default that initDefaults stores under it.
     */
    private final static String HOME_PAGE = "home.address";

    private final static String DEFAULT_HOME_PAGE = "http://localhost/jns.html";

    private final static String LOOK_AND_FEEL = "laf";

    private final static String DEFAULT_LOOK_AND_FEEL = NATIVE_LAF;

    private final static String USE_PROXY = "use.proxy";

    private final static String DEFAULT_USE_PROXY = DIRECT_CONNECTION;

    private final static String PROXY_HOST = "proxy.host";

    private final static String DEFAULT_PROXY_HOST = "";

    private final static String PROXY_PORT = "proxy.port";

    private final static String DEFAULT_PROXY_PORT = "";

    private final static ConfigurationManager instance_ = new ConfigurationManager();

    /**
     * Throws AccessControlException unless every caller on the stack holds AllPermission, so
     * classes defined by RemoteClassLoader, whose permission set lacks it, cannot reach the
     * preferences.
     */
    public static ConfigurationManager instance() {
        AccessController.checkPermission(new AllPermission());
        return instance_;
    }

    private Properties properties_ = new Properties();

    private ConfigurationManager() {
        FileInputStream fis = null;
        try {
            File configFile = getConfigFile();
            // A missing properties file with a present .tmp file means save() deleted the old file
            // and stopped before the rename, so the .tmp copy is promoted.
            if (!configFile.exists()) {
                File configTempFile = getConfigTempFile();
                if (!configTempFile.exists()) {
                    throw new IOException();
                }

                if (!configTempFile.renameTo(configFile)) {
                    throw new IOException();
                }
            }

            fis = new FileInputStream(configFile);
            properties_.load(fis);
        } catch (IOException ioe) {
            initDefaults();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe2) {
                }
            }
        }
        // Runs after both loaded and default settings, so a stored manual proxy takes effect at
        // startup.
        initialize();
    }

    private void initialize() {
        if (MANUAL_PROXY.equals(properties_.get(USE_PROXY))) {
            setProxyAddress();
        }
    }

    private void initDefaults() {
        properties_.put(HOME_PAGE, DEFAULT_HOME_PAGE);
        properties_.put(LOOK_AND_FEEL, DEFAULT_LOOK_AND_FEEL);
        properties_.put(USE_PROXY, DEFAULT_USE_PROXY);
        properties_.put(PROXY_HOST, DEFAULT_PROXY_HOST);
        properties_.put(PROXY_PORT, DEFAULT_PROXY_PORT);
        // Persists at once so the next start finds a properties file.
        save();
    }

    /**
     * Setters only change memory, so call this to persist; a failed write returns early and leaves
     * the existing properties file untouched.
     */
    public void save() {
        File configTempFile = getConfigTempFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(configTempFile);
            properties_.store(fos, CONFIG_FILE_COMMENT);
        } catch (IOException ioe) {
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                }
            }
        }

        File configFile = getConfigFile();
        if (configFile.exists()) {
            // If the old file can't be deleted, the new settings stay only in the .tmp file, which
            // the constructor reads only when the properties file is gone.
            if (!configFile.delete()) {
                return;
            }
        }

        if (configTempFile.renameTo(configFile)) {
            configTempFile.delete();
        }
    }

    public String getHomePage() {
        return (String) properties_.get(HOME_PAGE);
    }

    public void setHomePage(String homePage) {
        properties_.put(HOME_PAGE, homePage);
    }

    public String getLookAndFeel() {
        return (String) properties_.get(LOOK_AND_FEEL);
    }

    public void setLookAndFeel(String laf) {
        properties_.put(LOOK_AND_FEEL, laf);
    }

    public String getUseProxy() {
        return (String) properties_.get(USE_PROXY);
    }

    public void setUseProxy(String useProxy) {
        properties_.put(USE_PROXY, useProxy);
        // Any value other than manual clears host and port from system properties;
        // http.nonProxyHosts keeps whatever value it had.
        if (MANUAL_PROXY.equals(useProxy)) {
            setProxyAddress();
        } else {
            Properties props = System.getProperties();
            props.remove("http.proxyHost");
            props.remove("http.proxyPort");
        }
    }

    private void setProxyAddress() {
        String host = (String) properties_.get(PROXY_HOST);
        // A missing key skips its property, e.g. use.proxy=manual with no proxy.port leaves
        // http.proxyPort as it was.
        if (host != null) {
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
        }
        String port = (String) properties_.get(PROXY_PORT);
        if (port != null) {
            System.setProperty("http.proxyPort", port);
        }
    }

    public String getProxyHost() {
        return (String) properties_.get(PROXY_HOST);
    }

    /**
     * proxyHost must be non-null, as System.setProperty throws NullPointerException on null; the
     * system property is set even when use.proxy is not manual.
     */
    public void setProxyHost(String proxyHost) {
        properties_.put(PROXY_HOST, proxyHost);
        System.setProperty("http.proxyHost", proxyHost);
        System.setProperty("http.nonProxyHosts", "localhost|127.0.0.1");
    }

    public String getProxyPort() {
        return (String) properties_.get(PROXY_PORT);
    }

    public void setProxyPort(String proxyPort) {
        properties_.put(PROXY_PORT, proxyPort);
        System.setProperty("http.proxyPort", proxyPort);
    }

    private File getConfigFile() {
        File dir = getCyrarioHomeDirectory();
        return new File(dir, CONFIG_FILE_NAME + ".properties");
    }

    private File getConfigTempFile() {
        File dir = getCyrarioHomeDirectory();
        return new File(dir, CONFIG_FILE_NAME + ".tmp");
    }

    /**
     * Creates user.home/Cyrario/Browser if needed and returns null if that path is a file or can't
     * be created. With a null parent, new File(null, name) in the callers resolves the name
     * against the working directory.
     */
    private File getCyrarioHomeDirectory() {
        String dirname = System.getProperty("user.home");
        File dir = new File(dirname, "/Cyrario/Browser");
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                dir = null;
            }
        } else {
            if (!dir.mkdirs()) {
                dir = null;
            }
        }
        return dir;
    }
}
