package com.cyrario.iris.appsrv;

import com.cyrario.iris.appsrv.execution.ProcessorsManager;
import com.cyrario.iris.appsrv.http.HttpServer;
import com.cyrario.iris.appsrv.http.HttpsServer;
import com.cyrario.iris.appsrv.input.ChannelProcessorManager;
import com.cyrario.iris.appsrv.security.AuthManager;
import com.cyrario.iris.appsrv.util.FileConfigManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listen the port and start the request dispatchers and feeders
 * The service creates the appropriate data structures and then starts the listener.
 * Each accepted connection is handed over to the channel processor manager.
 */
public class ConnectionAcceptor {
  // The default port
  private static final int DEFAULT_PORT = 7000;
  // Names of the variables for the port
  private static final String PORT_VAR = "server.port";
  /**
   * The HTTP and HTTPS ports default to -1, which leaves those servers unstarted because only
   * positive ports are used.
   */
  private static final String HTTP_VAR = "server.http";
  private static final String HTTPS_VAR = "server.https";
  private static final String ADDRESS_VAR = "server.host";
  // The embedded HTTP servers
  private HttpServer httpServer_ = null;
  private HttpsServer httpsServer_ = null;
  // The port to listen to
  private int port_;
  private int httpPort_;
  private int httpsPort_;
  // The address to listen to
  private String address_;
  // The server socket channel to listen to
  private ServerSocketChannel srvSockChn_ = null;
  // A flag indicating it's time to shut down
  private boolean shutdown_ = false;
  // The logging facility
  private Logger logger_ = Logger.getLogger("SocketSrv");

  /**
   * Reads the ports and the host address from the configuration
   */
  public ConnectionAcceptor() {
    // Get port numbers and host address
    FileConfigManager cfgMgr = FileConfigManager.instance();
    // Without a configured port the socket server listens on 7000.
    port_ = cfgMgr.getInt(PORT_VAR, DEFAULT_PORT);
    httpPort_ = cfgMgr.getInt(HTTP_VAR, -1);
    httpsPort_ = cfgMgr.getInt(HTTPS_VAR, -1);
    // A null host binds the port on all local addresses.
    address_ = cfgMgr.get(ADDRESS_VAR);
  }

  /**
   * The main execution point
   */
  public void runServer() throws IOException {
      // Try to initialize the authentication service, if possible
    try {
      // Authentication is set up only when a certificate is installed. A failure aborts before any
      // port is opened.
      if (AuthManager.isCertificateInstalled())
        AuthManager.initialize();
    }
    catch(Exception e) {
      logger_.log(Level.SEVERE, "Failed to initialize authentication services", e);
      return;
    }

    // Start the HTTP, and/or HTTPS server if the port was specified
    if (httpPort_ > 0) {
      // Each embedded server runs on its own thread, independent of the accept loop.
      httpServer_ = new HttpServer(httpPort_);
      new Thread(httpServer_).start();
    }
    if (httpsPort_ > 0) {
      httpsServer_ = new HttpsServer(httpsPort_);
      new Thread(httpsServer_).start();
    }

    // Instantiate the open port
    try {
      srvSockChn_ = ServerSocketChannel.open();
      ServerSocket srvSock = srvSockChn_.socket();
      InetSocketAddress srvAddr = (address_ != null) ? new InetSocketAddress(address_, port_) :
        new InetSocketAddress(port_);
      // A bind failure is logged, and runServer returns without accepting anything.
      srvSock.bind(srvAddr);
    }
    catch (Throwable t) {
      // Report this as a fatal problem and quit
      logger_.log(Level.SEVERE, "Failed to open service port " + port_, t);
      return;
    }

    // Verify that processors have been initialized and the reader/writer facility started
    ProcessorsManager processorsManager = ProcessorsManager.instance();
    ChannelProcessorManager channelProcessorManager = ChannelProcessorManager.instance();
    // If processors or the reader/writer facility are not ready, everything is torn down and no
    // client is ever accepted.
    if (!processorsManager.isInitialized() || !channelProcessorManager.isRunning()) {
      shutdown(); // cleanup and return
      return;
    }

    logger_.info("ConnectionAcceptor: Listening for requests on port " + port_ + '.');

    // The full initialization should be complete - let clients connect
    while (!shutdown_) {
      // accept() blocks. Closing the channel in shutdown() makes a blocked accept throw, which
      // leaves runServer with an IOException.
      SocketChannel sockChn = srvSockChn_.accept();
      // Keep-alive lets idle connections to vanished peers be detected eventually.
      sockChn.socket().setKeepAlive(true);
      // From here the channel manager owns the client socket.
      channelProcessorManager.addSocketClient(sockChn);
    }

  }

  /**
   * Return the number of registered client sockets
   */
  public int getNumberOfClientSockets() {
    return 0;
  }

  /**
   * All data in the system should be discarded and all resources cleaned up
   */
  public void shutdown() {
    // The flag is set first so the accept loop stops after the socket is closed.
    shutdown_ = true;

    // Close the server socket
    if (srvSockChn_ != null) {
      // Close errors are ignored so the rest of the shutdown still runs.
      try{ srvSockChn_.close(); } catch (IOException e) { }
    }

    // Shutdown the ChannelProcessorManager
    ChannelProcessorManager.instance().shutdown();

    // Shutdown the ProcessorsManager
    ProcessorsManager.instance().shutdown();

    // Shutdown the HTTP and/or HTTPS servers
    if (httpServer_ != null)
      httpServer_.shutdown();
    if (httpsServer_ != null)
      httpsServer_.shutdown();
  }
}
