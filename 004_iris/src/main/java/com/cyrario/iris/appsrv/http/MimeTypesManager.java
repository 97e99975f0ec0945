/*
 * Maps file extensions to MIME types through one eagerly created instance. The constructor fills
 * the map from the built-in pairs, then from the properties file cfg/ext2mime.cfg, whose entries
 * replace built-in ones for the same extension. If the file cannot be read, a warning is logged
 * and the built-in table is used alone.
 */
package com.cyrario.iris.appsrv.http;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class MimeTypesManager {
    private static final String EXT_TO_MIME_MAPPING_FILE = "cfg/ext2mime.cfg";
    // Pairs of extension followed by its mime type.
    private static String[] ext2mimeMappings = new String[]{"html", "text/html", "js", "text/plain", "htm", "text/html", "txt", "text/plain", "css", "text/css", "gif", "image/gif", "jpg", "image/jpeg", "jpeg", "image/jpeg", "class", "application/x-java-vm", "jar", "application/x-java-archive"};
    /**
     * Declared after the pairs array because static fields initialize in textual order and the
     * constructor reads that array.
     */
    private static MimeTypesManager instance_ = new MimeTypesManager();
    HashMap mappings_ = new HashMap();

    static MimeTypesManager instance() {
        return instance_;
    }

    private MimeTypesManager() {
        for(int i = 0; i < ext2mimeMappings.length; i += 2) {
            this.mappings_.put(ext2mimeMappings[i], ext2mimeMappings[i + 1]);
        }

        this.loadExtToMimeMappings();
    }

    /**
     * The lookup is case-sensitive: jpg gives image/jpeg, but JPG falls back to text/plain unless
     * the file maps it.
     */
    String getMime(String ext) {
        String mime = (String)this.mappings_.get(ext);
        if (mime == null) {
            mime = "text/plain";
        }

        return mime;
    }

    private void loadExtToMimeMappings() {
        try (FileInputStream fis = new FileInputStream(EXT_TO_MIME_MAPPING_FILE)) {
            Properties props = new Properties();
            props.load(fis);
            this.mappings_.putAll(props);
        } catch (IOException e) {
            Logger.getLogger("SocketSrv").log(Level.WARNING, "Failed to load extension to mime type mapping in file cfg/ext2mime.cfg", e);
        }

    }
}
