package com.cyrario.iris.server;

/** An application object. */
public interface IApplication {

    /** Return an application specific directory. */
    public String getApplicationDirectory();
    
}
