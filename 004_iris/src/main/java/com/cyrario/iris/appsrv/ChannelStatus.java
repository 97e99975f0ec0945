package com.cyrario.iris.appsrv;

import com.cyrario.iris.appsrv.input.IChannelProcessor;
import com.cyrario.iris.appsrv.processor.application.Dispatcher;
import com.cyrario.iris.appsrv.security.SecureSessionInfo;
import com.cyrario.iris.server.IConnectionContext;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * The structure to hold the state of each open channel
 */
public class ChannelStatus {
  /** Write can occur as soon as there is this amount of data available */
  public static final int WRITE_THRESHOLD = 4096;
  
  /**
   * A convenient counter to break ties when times are equal
   */
  private static final int MAX_LOWER_SEQUENCE = 1024;
  /**
   * Shared by all instances and cycles through 1..1023 and then 0. It fills the low part of
   * sequence: at 5000 ms the value is 5000 * 1024 + counter, so up to 1024 channels opened in the
   * same millisecond still get distinct, ordered values.
   */
  private static int lowerSequence_ = 0;
  
  /** The channel being processed */
  public SocketChannel channel;
  /** The protocol handler for this channel */
  public IChannelProcessor processor;
  /** The buffer of data for input */
  public ByteBuffer inBuffer;
  /** The buffer of data for output */
  public ByteBuffer outBuffer;
  /** Size of next request to be read */
  public int nextReqSize;
  /** Context for passing to business callback methods */
  public IConnectionContext context;
  /** User name for this connection */
  public String userName;
  /** Have reads been suspended */
  public boolean readsSuspended = false;
  /** Have reads been resumed after they were suspended */
  public boolean registeredResumeReads = false;
  /** Have writes been suspended */
  public boolean writesSuspended = true;
  /** Have writes been resumed after they were suspended */
  public boolean registeredResumeWrites = false;
  /** Is this channel currently being serviced */
  public boolean serviced = false;
  /** Has the channel been closed */
  public boolean closed = false;
  /** Possible roles granted to the user in each application */
  public int[][] appsRoles;
  /** Arrival time + convenient counter to break ties on items arrived simultaneously */
  public long sequence = System.currentTimeMillis() * MAX_LOWER_SEQUENCE + getNextLowerSequence(); 
  /** The secure session information */
  public SecureSessionInfo secureSessionInfo;
  
  /**
   * Create a new channel and initialize and create the minimal dependents
   */
  public ChannelStatus(SocketChannel ch, IChannelProcessor p) {
    channel = ch;
    processor = p;
    
    // The context holds this status and synchronizes on it, so fields it touches must be read
    // under the same lock.
    context = new ConnectionContext(this);
    // The user name starts empty rather than null.
    userName = new String();
    
    // Create the grants structure, sized appropriately to the number of deployed applications
    appsRoles = new int[Dispatcher.instance().getApplications().length][];

    // Every deployed application starts with no roles granted.
    resetGrants();
  }

  /**
   * Return whether the next request is available in the input buffer
   */
  public boolean isRequestAvailable() {
    // A size of zero or less means the length indicator has not been read yet. Once it is known,
    // inBuffer must be set and the request is ready only when fully buffered.
    if (nextReqSize > 0)
      return nextReqSize <= inBuffer.remaining();
    
    // The length indicator is not available
    return false;
  }
  
  /**
   * Reset all role grants
   */
  public void resetGrants() {
    for (int i = 0; i < appsRoles.length; i++)
      appsRoles[i] = null;
  }
  
  /**
   * Returns the size of the content that needs to be written out or 0
   * in case there is no content at all.
   */
  public int getOutputSize() {
    // A missing output buffer counts as nothing to write.
    return (outBuffer == null) ? 0 : outBuffer.remaining();
  }
  
  /**
   * Can read the input for this channel
   */
  public boolean canRead() {
    // Reading is allowed before any input buffer exists or while its limit is below capacity.
    return (inBuffer == null) || (inBuffer.capacity() != inBuffer.limit());
  }
  
  /**
   * Returns the next lower sequence.
   * Only used when initializing the sequence!
   */
  private static synchronized int getNextLowerSequence() {
    // The modulo keeps the counter within 0..1023, so it never reaches the millisecond part of
    // sequence.
    lowerSequence_ = (lowerSequence_ + 1) % MAX_LOWER_SEQUENCE;
    return lowerSequence_;
  }
}
