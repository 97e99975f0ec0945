/*
 * Holds the address, host, port, application name and remote class loader of one application. All
 * five values are set once in the constructor and read back through getters, with no setters.
 */
package com.cyrario.netstart.browser;

import com.cyrario.netstart.client.RemoteClassLoader;

public class ApplicationDescriptor
    {
    
    public ApplicationDescriptor(String url, String hostname, int port, String application,
                          RemoteClassLoader classLoader)
        {
        url_ = url;
        hostname_ = hostname;
        port_ = port;
        application_ = application;
        classLoader_ = classLoader;
        }
    
    public String getURL()
        {
        return url_;
        }
    
    public String getHostname()
        {
        return hostname_;
        }
    
    public int getPort()
        {
        return port_;
        }
    
    public String getApplication()
        {
        return application_;
        }
    
    public RemoteClassLoader getLoader()
        {
        return classLoader_;
        }
    
    private String url_;
    private String hostname_;
    private int port_;
    private String application_;
    /**
     * getLoader returns this same reference each time, so every caller shares one loader instance.
     */
    private RemoteClassLoader classLoader_;
    }
