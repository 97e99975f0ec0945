/*
 * Serves static files over one accepted socket, answering requests one after another until the
 * connection fails. run takes each parsed request from an HttpStreamParser and hands it to
 * processRequest. processRequest maps the URL through translateURL to a redirect location or a
 * file path under an html directory, then writes a status line, headers and, for GET, the file
 * bytes. Application html directories come from the Dispatcher's list of applications, and other
 * URLs resolve against ../html relative to the working directory. Any IOException ends the loop
 * and closes the socket, including the one thrown on purpose for unsupported methods.
 */
package com.cyrario.iris.appsrv.http;

import com.cyrario.iris.appsrv.http.protocol.HttpRequest;
import com.cyrario.iris.appsrv.http.protocol.HttpStreamParser;
import com.cyrario.iris.appsrv.processor.application.Dispatcher;
import com.cyrario.iris.server.IApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

class ConnectionProcessor implements Runnable {
    private Socket conn = null;
    private Logger logger_ = Logger.getLogger("SocketSrv");
    /**
     * Each instance holds its own SimpleDateFormat, so connection threads never share one;
     * SimpleDateFormat is not thread-safe. It is set to GMT because HTTP dates are given in GMT.
     */
    SimpleDateFormat httpDateFormat_;

    public ConnectionProcessor(Socket acceptedConn) {
        conn = acceptedConn;
        httpDateFormat_ = new SimpleDateFormat("EEE',' dd MMM yyyy HH:mm:ss zzz");
        httpDateFormat_.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    @Override
    public void run() {
        try {
            OutputStream os = this.conn.getOutputStream();
            HttpStreamParser parser = new HttpStreamParser(this.conn.getInputStream());

            // Serve requests until the connection fails or is closed.
            while (true) {
                // Blocks until a request line and its headers have arrived. The parser throws
                // IOException at end of stream, which is how a client closing the connection ends
                // this loop.
                HttpRequest request = parser.nextRequest();
                this.processRequest(os, request);
            }
        } catch (IOException e) {
            try {
                this.conn.close();
            } catch (IOException ignored) {
            }

        }
    }

    /**
     * Picks the response from the method and the translation. Anything but GET or HEAD gets 501. A
     * URL that maps nowhere, or to something that is not a regular file, gets 404. A location that
     * differs from the URL gets a 301 redirect for GET and 404 for HEAD. Otherwise the reply is
     * 200 with the file's headers, plus its bytes for GET only.
     */
    private void processRequest(OutputStream os, HttpRequest request) throws IOException {
        String method = request.getMethod();
        if (!method.equals("GET") && !method.equals("HEAD")) {
            this.printNotImplementedResponse(os);
            os.flush();
            // Throwing after the 501 makes run close the connection.
            throw new IOException();
        } else {
            String url = request.getURL();
            TranslatedURL translatedUrl = this.translateURL(url);
            if (translatedUrl == null) {
                this.printNotFoundResponse(os);
                os.flush();
            } else {
                String location = translatedUrl.getLocation();
                this.logger_.log(Level.FINEST, "HTTP REQUEST: " + location);
                // For example, a request for /shop, where shop is an application, translates to
                // location /shop/index.html, so a GET is answered with a redirect there.
                if (!location.equals(url)) {
                    if (method.equals("GET")) {
                        this.printRedirectHeader(os, location);
                        os.flush();
                    } else {
                        this.printNotFoundResponse(os);
                        os.flush();
                    }

                } else {
                    File file = new File(translatedUrl.getPath());
                    if (file.isFile()) {
                        this.printResponseHeader(os, this.getFileContentType(file), file);
                        if (method.equals("GET")) {
                            InputStream fis = new FileInputStream(file);
                            byte[] buffer = new byte[4096];

                            for(int read = fis.read(buffer); read > 0; read = fis.read(buffer)) {
                                try {
                                    os.write(buffer, 0, read);
                                } catch (IOException e) {
                                    fis.close();
                                    throw e;
                                }
                            }

                            fis.close();
                        }
                    } else {
                        this.printNotFoundResponse(os);
                    }

                    os.flush();
                }
            }
        }
    }

    /**
     * Last-Modified comes from the file's timestamp and Content-Length from its size. A HEAD
     * response therefore carries the same headers a GET would, and the final blank line ends the
     * header block.
     */
    private void printResponseHeader(OutputStream os, String contentType, File f) throws IOException {
        os.write("HTTP/1.1 200 OK\n".getBytes());
        os.write(("Content-Type: " + contentType + "\n").getBytes());
        os.write("Content-Encoding: identity\n".getBytes());
        long lastModified = f.lastModified();
        Date date = new Date(lastModified);
        String lastModifiedStr = this.httpDateFormat_.format(date);
        os.write(("Last-Modified: " + lastModifiedStr + "\n").getBytes());
        // Content expires one year from now.
        Calendar dateToExpires = Calendar.getInstance();
        dateToExpires.add(Calendar.YEAR, 1);
        date = dateToExpires.getTime();
        String expiresTime = this.httpDateFormat_.format(date);
        os.write(("Expires: " + expiresTime + "\n").getBytes());
        os.write(("Content-Length: " + f.length() + "\n").getBytes());
        os.write("\n".getBytes());
    }

    private void printRedirectHeader(OutputStream os, String location) throws IOException {
        os.write("HTTP/1.1 301\n".getBytes());
        os.write(("Location: " + location + "\n").getBytes());
        os.write("Content-Encoding: identity\n".getBytes());
        os.write("Content-Length: 0\n".getBytes());
        os.write("\n".getBytes());
    }

    private void printNotFoundResponse(OutputStream os) throws IOException {
        os.write("HTTP/1.1 404 NOT FOUND\n".getBytes());
        os.write("Content-Encoding: identity\n".getBytes());
        os.write("Content-Length: 0\n".getBytes());
        os.write("\n".getBytes());
    }

    private void printNotImplementedResponse(OutputStream os) throws IOException {
        os.write("HTTP/1.1 501 NOT IMPLEMENTED\n".getBytes());
        os.write("Content-Encoding: identity\n".getBytes());
        os.write("Content-Length: 0\n".getBytes());
        os.write("\n".getBytes());
    }

    /**
     * Takes the type from the text after the last dot. style.css gives css and text/css through
     * MimeTypesManager. README (no dot), .profile (dot at index 0) and notes. (dot last) all get
     * text/html.
     */
    private String getFileContentType(File f) {
        String mime = null;
        String fileName = f.getName();
        int extPos = fileName.lastIndexOf('.');
        if (extPos <= 0 || extPos == fileName.length() - 1) {
            mime = "text/html";
        }

        if (mime == null) {
            String fileExt = fileName.substring(extPos + 1);
            mime = MimeTypesManager.instance().getMime(fileExt);
        }

        return mime;
    }

    /**
     * Tries each application name as a URL prefix before the shared html directory. It returns
     * null, which becomes a 404, when a resolved path leaves its directory. The returned location
     * equals the URL except when a redirect to an index page is wanted.
     */
    private TranslatedURL translateURL(String url) throws IOException {
        String[] apps = Dispatcher.instance().getApplications();

        for(int i = 0; i < apps.length; ++i) {
            String appPrefix = "/" + apps[i];
            if (url.startsWith(appPrefix)) {
                IApplication app = (IApplication)Dispatcher.instance().getApplication(i);
                String appHtmlDir = (new File(app.getApplicationDirectory(), "html")).getCanonicalPath();
                String absolutePath;
                // The URL is exactly /name, so the index page is reached through a redirect rather
                // than served directly.
                if (appPrefix.length() == url.length()) {
                    String location = appPrefix + "/index.html";
                    absolutePath = (new File(appHtmlDir, "index.html")).getAbsolutePath();
                    return new TranslatedURL(absolutePath, location);
                }

                // Only a slash right after the prefix counts as a match. With an application named
                // shop, /shopping/x is skipped here and tried against later names, then the shared
                // directory.
                if (url.charAt(appPrefix.length()) == '/') {
                    File f = new File(appHtmlDir, url.substring(appPrefix.length()));
                    absolutePath = f.getCanonicalPath();
                    // Reject paths that resolve outside the application's html directory.
                    if (!absolutePath.startsWith(appHtmlDir + File.separator)) {
                        return null;
                    }

                    return new TranslatedURL(absolutePath, url);
                }
            }
        }

        // / is answered with a redirect to /index.html because the location differs from the URL,
        // so this relative path is never opened.
        if (url.equals("/")) {
            return new TranslatedURL("../html/index.html", "/index.html");
        } else {
            String htmlDir = (new File("../html")).getCanonicalPath();
            String absolutePath = (new File(htmlDir, url)).getCanonicalPath();
            // Reject paths that resolve outside the html directory.
            return !absolutePath.startsWith(htmlDir + File.separator) ? null : new TranslatedURL(absolutePath, url);
        }
    }

    private static class TranslatedURL {
        private String path_;
        private String location_;

        TranslatedURL(String path, String location) {
            this.path_ = path;
            this.location_ = location;
        }

        String getPath() {
            return this.path_;
        }

        String getLocation() {
            return this.location_;
        }
    }
}
