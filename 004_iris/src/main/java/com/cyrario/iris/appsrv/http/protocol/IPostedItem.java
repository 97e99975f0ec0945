/*
 * Describes one part of a multipart request body: its name, file name and content type, and its
 * data as a stream, a string or bytes.
 */
package com.cyrario.iris.appsrv.http.protocol;

import java.io.IOException;
import java.io.InputStream;

public interface IPostedItem {
    void setName(String name);

    String getName();

    void setContentType(String contentType);

    String getContentType();

    void setFileName(String fileName);

    String getFileName();

    InputStream getItemStream();

    String getString() throws IOException;

    byte[] getBytes() throws IOException;
}
