/*
 * Reads a zip archive from the classpath once, when the single eagerly created instance is built.
 * Each non-directory entry's bytes are kept in memory, keyed by the entry name. getResource is
 * then a plain map lookup that returns null for an unknown name.
 */
package com.cyrario.jnetstart.console.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class ResourceArchive {
    private static final ResourceArchive INSTANCE = 
        new ResourceArchive("/com/cyrario/jnetstart/console/resources.zip");

    public static ResourceArchive getInstance() {
        return INSTANCE;
    }

    private String jarFileName;
    private Hashtable htJarContents;

    private ResourceArchive(String jarFileName) {
        this.jarFileName = jarFileName;
        htJarContents = new Hashtable();
        init();
    }

    public byte[] getResource(String source) {
        return (byte[])htJarContents.get(source);
    }

    private void init() {
        try {
            InputStream in = this.getClass().getResourceAsStream(jarFileName);
            ZipInputStream zin = new ZipInputStream(in);
            ZipEntry entry = zin.getNextEntry();
            while (entry != null) {
                if (!entry.isDirectory()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    // Each entry is copied in 1024-byte chunks until read returns no more data,
                    // which ZipInputStream reports at the end of the current entry.
                    int size = zin.read(buffer, 0, buffer.length);
                    while (size > 0) {
                        out.write(buffer, 0, size);
                        size = zin.read(buffer, 0, buffer.length);
                    }
                    htJarContents.put(entry.getName(), out.toByteArray());
                }

                entry = zin.getNextEntry();
            }

            zin.close();
        }
        catch (IOException ioexp) {
            ioexp.printStackTrace();
        }
    }
}
