package com.cyrario.iris.appsrv;

import com.cyrario.iris.appsrv.execution.ProcessorsManager;
import com.cyrario.iris.appsrv.security.SecureSessionInfo;
import com.cyrario.iris.server.IConnectionContext;

import java.net.InetAddress;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;

/**
 * Encapsulates information related to the connection for use by business applications
 */
public class ConnectionContext implements IConnectionContext {
  /** The channel status of the connection */
  private ChannelStatus status_;
  
  /**
   * The sole constructor linking the object to the internal structure
   * @param status - connection's channel status
   */
  public ConnectionContext(ChannelStatus status) {
    // Every method locks this shared status object, the same lock used elsewhere on it.
    status_ = status; 
  }
  
  /**
   * Notify the connection of the parent channel that it should be closed.
   * The channel is cancelled with its processor and the closure is reported.
   */
  public void disconnect() {
    // The combined synchronization is needed to ensure no more than one disconnect
    // notification is forwarded to the processor
    synchronized (status_) {
      // A repeated disconnect returns here, so cancellation and the closure report happen once.
      if (status_.closed)
        return;
      status_.closed = true;
      status_.processor.cancelChannel(status_.channel);
    }
    // The closure is reported outside the lock, after closed is already set.
    ProcessorsManager.instance().connectionClosed(status_);
  }
  
  /**
   * Set a user name with the connection
   * @param userName - user name to be associated with the connection
   */
  public void setUser(String userName) {
    synchronized (status_) {
      // Changing the user drops all grants so roles of the previous user do not carry over.
      status_.userName = userName;
      status_.resetGrants();
    }
  }
  
  /**
   * Access the user name with the connection
   */
  public String getUser() {
    synchronized (status_) {
      return status_.userName;
    }
  }
  
  /**
   * Access critical connection data
   */
  public InetAddress getInetAddress() {
    synchronized (status_) {
      return status_.channel.socket().getInetAddress();    
    }
  }
  
  /** 
   * Sets a secret key with the connection
   */
  public void setSecretKey(SecretKey key) throws GeneralSecurityException {
    synchronized (status_) {
      // Session info is created on the first call and reused afterwards, with only its key
      // replaced.
      if (key == null && status_.secureSessionInfo != null)
        status_.secureSessionInfo.setKey(key);
      else if (status_.secureSessionInfo == null)
        status_.secureSessionInfo = new SecureSessionInfo(key);
      else
        status_.secureSessionInfo.setKey(key);
    }
  }
}
