/*
 * Builds a class loader whose search path is one application folder: its classes/ directory, when
 * present, plus every file in lib/ that JarFileFilter accepts. The parent is null, so classes
 * outside these URLs come only from the bootstrap loader.
 */
package com.cyrario.netstart.server;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class ApplicationClassLoader extends URLClassLoader {
    public ApplicationClassLoader(File applicationFolder) {
        super(new URL[] {}, null);
        File classes = new File(applicationFolder,"classes/");
        if (classes.isDirectory()) {
            try {
                addURL(classes.toURI().toURL());
            } catch(MalformedURLException e) {
                // not expected...
            }
        }
        
        File lib = new File(applicationFolder,"lib");
        if (lib.isDirectory()) {
            File[] files = lib.listFiles(new JarFileFilter());
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                try {
                    addURL(file.toURI().toURL());
                } catch (MalformedURLException e) {
                    // not expected
                }
            }
        }
    }

    /**
     * Searches only this loader's own URLs, skipping the parent lookup that
     * URLClassLoader.getResource would otherwise try first.
     */
    public URL getResource(String name) {
        return this.findResource(name);
    }
}
