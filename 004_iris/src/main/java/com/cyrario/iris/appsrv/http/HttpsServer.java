package com.cyrario.iris.appsrv.http;

import com.cyrario.iris.appsrv.util.FileConfigManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

/**
 * Same accept loop as HttpServer, but over TLS.
 */
public class HttpsServer implements Runnable {
    private int port_;
    SSLServerSocket server_ = null;
    Logger logger_ = Logger.getLogger("SocketSrv");

    public HttpsServer(int port) {
        this.port_ = port;
    }

    @Override
    public void run() {
        try {
            // The default SSL factory takes its key material from these JVM-wide properties, so
            // they must be set before getDefault() first builds the default context. The keystore
            // path is relative to the working directory; its password is a setting.
            System.setProperty("javax.net.ssl.keyStore", "security/PrivateKey.keystore");
            System.setProperty("javax.net.ssl.keyStorePassword", FileConfigManager.instance().get("security.keystore.password"));
            this.server_ = (SSLServerSocket)SSLServerSocketFactory.getDefault().createServerSocket(this.port_);
        } catch (IOException e) {
            this.logger_.log(Level.SEVERE, "HttpsServer failed to open port " + this.port_ + ".", e);
            return;
        }

        while (true) {
            try {
                SSLSocket conn = (SSLSocket)this.server_.accept();
                Thread thread = new Thread(new ConnectionProcessor(conn));
                thread.start();
            } catch (IOException e) {
                this.logger_.log(Level.SEVERE, "HttpsServer failed to accept client connection.", e);
                this.shutdown();
                return;
            }
        }
    }

    public void shutdown() {
        try {
            if (this.server_ != null) {
                this.server_.close();
            }
        } catch (IOException ignored) {
        }

    }
}
