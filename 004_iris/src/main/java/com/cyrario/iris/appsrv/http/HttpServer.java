/*
 * Accepts plain TCP connections on the configured port and starts a new ConnectionProcessor thread
 * for each one. run logs and returns if the port cannot be opened. It also returns as soon as an
 * accept fails, closing the listening socket first. Calling shutdown from another thread closes
 * that socket, which makes the pending accept fail and so ends run.
 */
package com.cyrario.iris.appsrv.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpServer implements Runnable {
    private int port_;
    ServerSocket server_ = null;
    Logger logger_ = Logger.getLogger("SocketSrv");

    public HttpServer(int port) {
        this.port_ = port;
    }

    @Override
    public void run() {
        try {
            this.server_ = new ServerSocket(this.port_);
        } catch (IOException e) {
            this.logger_.log(Level.SEVERE, "HttpServer failed to open port " + this.port_ + ".", e);
            return;
        }

        while (true) {
            try {
                Socket conn = this.server_.accept();
                Thread thread = new Thread(new ConnectionProcessor(conn));
                thread.start();
            } catch (IOException e) {
                this.logger_.log(Level.SEVERE, "HttpServer failed to accept client connection.", e);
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
