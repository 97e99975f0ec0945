/*
 * Builds, on first use, one manager that holds the application request processor taken from the
 * dispatcher and a stack of request-dispatching worker threads. The starting count comes from the
 * "server.dispatchers" setting, defaulting to 1. The worker count can be raised or lowered at
 * runtime, and shutdown stops every worker. Closed connections are passed on to the processor.
 */
package com.cyrario.iris.appsrv.execution;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.processor.IProcessor;
import com.cyrario.iris.appsrv.processor.application.Dispatcher;
import com.cyrario.iris.appsrv.util.FileConfigManager;

import java.util.Stack;
import java.util.logging.Logger;

/**
 * The manager for the processors
 */
public class ProcessorsManager {
  // Variables for lookup in the properties file
  private static final String DISPATCHERS_VAR = "server.dispatchers";

  // A hard-coded maximum, somewhat random but high
  private static final int MAX_DISPATCHERS = 1024;
  
  // A singleton instance
  private static ProcessorsManager instance_ = null;
  
  // The running dispatchers
  private Stack dispatchers_ = new Stack();
  
  // The application request processor
  private IProcessor processor_;
  
  // The application logger
  private Logger logger_ = Logger.getLogger("SocketSrv");
  
  /**
   * The only way to get to the single instance
   */
  public static synchronized ProcessorsManager instance() {
    if (instance_ == null) {
      instance_ = new ProcessorsManager();
    }
    return instance_;
  }
  
  private ProcessorsManager() {
    FileConfigManager cfgMgr = FileConfigManager.instance();
    
    processor_ = Dispatcher.instance();
    
    int numDispatchers = cfgMgr.getInt(DISPATCHERS_VAR, 1);
    // Only pre-sizes the stack; it does not cap the configured count used in the loop below.
    dispatchers_.ensureCapacity(MAX_DISPATCHERS);
    for (int i=0; i<numDispatchers; i++) {
      startProcessor();
    }
    logger_.info("ProcessorsManager: Created and started " + numDispatchers + " dispatchers.");
  }
  
  public boolean isInitialized() {
    return (processor_ != null);
  }
  
  public IProcessor getProcessor() {
    return processor_;
  }
  
  public void connectionClosed(ChannelStatus status) {
    if (processor_ != null)
      processor_.connectionClosed(status);    
  }
  
  public int getNumberOfProcessors() {
    if (dispatchers_ != null)
      return dispatchers_.size();
    
    return 0;
  }

  public synchronized void setNumberOfProcessors(int numProc) {
    // Requests above the cap are cut down, so asking for 2000 workers gives 1024.
    if (numProc > MAX_DISPATCHERS) {
      numProc = MAX_DISPATCHERS;
    }
    
    if (dispatchers_ == null)
      return;

    int curProcessors = dispatchers_.size();
    
    if (curProcessors < numProc) {
      for (; curProcessors < numProc; curProcessors++)
        startProcessor();
    }
    else if (curProcessors > numProc) {
      // Workers are popped from the top, so with 4 running and numProc 1, the three most recently
      // started are shut down and the first remains.
      while (curProcessors > numProc && curProcessors > 0) {
        ((RequestDispatcher) dispatchers_.pop()).shutdown();
        curProcessors--;
      }
    }
  }
  
  private void startProcessor() {
    try {
      // A worker is pushed only after its thread starts, so if creating or starting it throws, it
      // is not counted in the stack.
      RequestDispatcher procTask = new RequestDispatcher();
      new Thread(procTask, "RequestDispatcher").start();
      dispatchers_.push(procTask);
    }
    catch (Throwable th) {
    }    
  }
  
  public synchronized void shutdown() {
    // Emptying the stack lets a later setNumberOfProcessors call start counting from zero.
    while (!dispatchers_.isEmpty()) {
      ((RequestDispatcher) dispatchers_.pop()).shutdown();
    }
  }
}
