package com.cyrario.iris.appsrv.processor;

import com.cyrario.iris.appsrv.ChannelStatus;

/**
 * Interface for classes that handle messages arriving at the AppServer.
 */
public interface IProcessor {
    
    /**
     * Processes the given message.
     * @param status The channel status.
     * @param message The given message.
     * @return The answer to the message.
     */
    public byte[] process(ChannelStatus status, byte[] message);
    
    /**
     * Notifies the processor of an existing connection that just closed.
     * @param status The channel status.
     */
    public void connectionClosed(ChannelStatus status);
    
}
