/*
 * Exposes a file only as a name, streams and a length. MAX_FILE_LENGTH is 4 × 1024³ =
 * 4,294,967,296 bytes, the cap a write proxy's stream enforces.
 */
package com.cyrario.netstart.client.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileProxy {
  
    public static final long MAX_FILE_LENGTH = 4l * 1024 * 1024 * 1024;
    
    public String getName();
    
    public InputStream getInputStream() throws IOException;
    
    public OutputStream getOutputStream() throws IOException;

    public long getLength();
}
