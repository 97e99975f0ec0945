package com.cyrario.iris.appsrv.input;

import com.cyrario.iris.appsrv.ChannelStatus;

import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * Interface for client channel processing.
 */
public interface IChannelProcessor {
    /** Returns the number of clients that this channel processor is serving. */
    public int getNumberOfClientChannels();

    /** Registers the specified client channel for processing. */
    public void registerChannel(SocketChannel channel);

    /** Cancels processing of the specified client channel. */
    public void cancelChannel(SocketChannel channel);

    /** Requests reading from the specified channel status to be resumed. */
    public void registerResumeReads(ChannelStatus status);

    /**
     * Requests writing from the specified channel status to be resumed.
     */
    public void registerResumeWrites(ChannelStatus status);

    /** Returns an iterator for the channel states of the registered channels. */
    public Iterator getRegisteredChannels();

    /**
     * Shutdowns the channel selector processing thread, without actually
     * closing any channel.
     */
    public void shutdown();
}
