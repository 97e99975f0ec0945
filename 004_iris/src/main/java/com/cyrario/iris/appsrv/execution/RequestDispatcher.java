package com.cyrario.iris.appsrv.execution;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.processor.IProcessor;
import com.cyrario.iris.appsrv.readers.ChannelRequest;
import com.cyrario.iris.appsrv.readers.RequestsManager;
import com.cyrario.iris.appsrv.writers.ResponsesManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The processing task. It is not to be instantiated other than it is.
 * Create new tasks only through the instance of the manager.
 */
class RequestDispatcher implements Runnable {
  
  // The application logger
  private Logger logger_ = Logger.getLogger("SocketSrv");
  
  // The thread running the run() method
  Thread procThread_ = null;
  
  // A flag to let it pick up shutdown
  private volatile boolean shutdown_ = false;

  /**
   * Takes requests, processes them and queues the responses until shut down
   */
  @Override
  public void run() {
    RequestsManager reqMgr = RequestsManager.instance();
    ResponsesManager rspMgr = ResponsesManager.instance();
    IProcessor processor = ProcessorsManager.instance().getProcessor();
    // Recorded so shutdown() can interrupt a blocked getRequest.
    procThread_ = Thread.currentThread();
    // One request holder is reused for every loop.
    ChannelRequest req = new ChannelRequest();
    while (!shutdown_) {
      // Get a request to process - should block if there are no available requests 
      req.status = null;
      // A status still null afterwards means nothing was obtained, for example after an interrupt.
      reqMgr.getRequest(req);
      if (req.status == null) {
        // Nothing obtained - check the shutdown flag again
        continue;
      }
      ChannelStatus status = req.status;
      byte[] request = req.request;
      
      // Process the request
      byte[] response = null;
      try {
        // Exceptions from the application do not end the thread; the response then stays null.
        response = processor.process(status, request);
      }
      catch (Throwable t) {
        // There is a fatal problem with this request but just write it in the log.
        // Logging itself is guarded so that a failure there does not stop the loop.
        try {
          logger_.log(Level.SEVERE, "Uncaught exception thrown in client application.", t);
        }
        catch (Throwable t2) {
          // Could not even log this exception -- don't care just stay put.
        }
      }
      
      // A null response writes nothing. The request is committed either way, even after an
      // exception.
      if (response != null) {
        // Write out the response
        rspMgr.putResponse(status, response);
      }
      
      // Notify about request completion
      reqMgr.commitRequest(status);
    }
  }
  
  /**
   * Prepare the task for shutdown
   */
  public void shutdown() {
    // The flag is set before the interrupt so the woken loop sees it and exits.
    shutdown_ = true;
    procThread_.interrupt();    
  }
}
