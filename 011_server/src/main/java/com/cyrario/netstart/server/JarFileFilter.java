package com.cyrario.netstart.server;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the jar files of a folder. An upload in progress, named
 * <code>x.jar.&lt;millis&gt;</code>, is not a jar.
 */
public class JarFileFilter implements FileFilter {

    public boolean accept(File file) {
        return file.isFile() && file.getName().endsWith(".jar");
    }
}
