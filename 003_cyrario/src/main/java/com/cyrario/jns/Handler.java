/*
 * Supplies one shared stream handler that lets such URLs parse but never open.
 */
package com.cyrario.jns;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
    private static Handler instance_ = new Handler();

    public static Handler getInstance() {
        return instance_;
    }

    protected URLConnection openConnection(URL u) throws IOException {
        // Every open attempt fails, carrying no message.
        throw new IOException();
    }

}
