package com.cyrario.iris.appsrv.input;

import com.cyrario.iris.appsrv.util.FileConfigManager;

import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

// ChannelProcessorManager manages the ChannelProcessors serving the
// client-established connections. Its function includes creating ChannelProcessor
// instances, keeping track of their use and their registered channels,
// as well as dynamically allocating incoming connections to the ChannelProcessor
// instances with the least registered channels.
public class ChannelProcessorManager {
    // The variable name for specifying the number of channel processors
    private static final String SOCKET_CLIENT_PROCESSORS_VAR = "server.socket_client_processors";
    // How many concurrent processors can be created
    private static final int MAX_CLIENT_PROCESSORS = 1024;
    // the instance of the singleton
    private static ChannelProcessorManager instance_ = null;
    // The list of processors
    private Vector socketClientProcessors_ = null;
    // Our logger
    private Logger logger_ = Logger.getLogger("SocketSrv");

    /**
     * Created on first call, and that call also starts all processor threads.
     */
    public static synchronized ChannelProcessorManager instance() {
        if (instance_ == null) {
            instance_ = new ChannelProcessorManager();
        }
        return instance_;
    }

    private ChannelProcessorManager() {
        FileConfigManager cfgManager = FileConfigManager.instance();
        socketClientProcessors_ = new Vector();

        synchronized (socketClientProcessors_) {
            // A missing setting reads as -1 and starts one processor. Values above 1024 are
            // capped, so 2000 gives 1024. Zero or another negative value starts none, and
            // isRunning() then returns false.
            int nProcessors = cfgManager.getInt(SOCKET_CLIENT_PROCESSORS_VAR, -1);
            if (nProcessors == -1) {
                logger_.log(Level.SEVERE, "ChannelProcessorManager: Number of socket client " +
                            "processors not configured properly, starting  1 processor. " +
                            "Verify configuration variable " + SOCKET_CLIENT_PROCESSORS_VAR + ".");
                nProcessors = 1;
            } else if (nProcessors > MAX_CLIENT_PROCESSORS) {
                nProcessors = MAX_CLIENT_PROCESSORS;
            }

            for (int i = 0; i < nProcessors; i++) {
                try {
                    ChannelProcessor processor = new ChannelProcessor();
                    // Each processor gets its own thread, started before the processor is added to
                    // the list.
                    new Thread(processor, "ChannelProcessor").start();
                    socketClientProcessors_.add(processor);
                } catch(Throwable t) {
                    logger_.log(Level.SEVERE, "ChannelProcessorManager: Failed to create " +
                                "ChannelProcessor.", t);
                    return;
                }
            }
        }
    }

    /** Returns true if at least one channel processor has been created. */
    public boolean isRunning() {
        return socketClientProcessors_.size() > 0;
    }

    // Registers the client channel with the ChannelProcessor that has
    // the minimum number of channels registered currently.
    public void addSocketClient(SocketChannel socketClient) {
        // The strict < gives ties to the earliest processor. Counts change as channels register,
        // so the choice is approximate under concurrent calls.
        int minClients = Integer.MAX_VALUE;
        ChannelProcessor minProcessor = null;
        synchronized(socketClientProcessors_) {
            for (ChannelProcessor currProcessor : (Vector<ChannelProcessor>) socketClientProcessors_) {
                int currProcessorClients = currProcessor.getNumberOfClientChannels();
                if (currProcessorClients < minClients) {
                    minClients = currProcessorClients;
                    minProcessor = currProcessor;
                }
            }
        }

        // With no processors, the call does nothing.
        if (minProcessor != null) {
            try {
                // registerChannel() only queues the channel. Configuring and registering happen
                // later in the processor thread, so failures there do not reach this catch.
                minProcessor.registerChannel(socketClient);
            } catch (Throwable t) {
                // Silently disregard, the connection is lost anyway
                try {
                    socketClient.close();
                } catch (Throwable tclose) {
                }
                // TODO: Add message to log
            }
        }
    }

    public int getNumberOfClientChannels() {
        int numberOfClientChannels = 0;
        synchronized(socketClientProcessors_) {
            for (ChannelProcessor processor : (Vector<ChannelProcessor>) socketClientProcessors_) {
                numberOfClientChannels += processor.getNumberOfClientChannels();
            }
        }
        return numberOfClientChannels;
    }

    public Iterator getRegisteredChannelIterator() {
        return new RegisteredChannelIterator();
    }

    /**
     * Closing each selector lets its thread exit; client channels are not closed.
     */
    public void shutdown() {
        synchronized(socketClientProcessors_) {
            for (ChannelProcessor processor : (Vector<ChannelProcessor>) socketClientProcessors_) {
                processor.shutdown();
            }
        }
    }

    /**
     * Chains the per-processor snapshots, skipping processors with none. Each snapshot is taken
     * when its processor is reached, not all at once.
     */
    private class RegisteredChannelIterator implements Iterator {
        private int nextProcIdx_;
        private Iterator channelIter_;

        public RegisteredChannelIterator() {
            nextRegisterChannelIterator();
        }

        /**
         * The constructor and next() leave channelIter_ either null or holding at least one
         * remaining element.
         */
        public boolean hasNext() {
            return channelIter_ != null;
        }

        public Object next() {
            if (channelIter_ == null) {
                throw new NoSuchElementException();
            }
            Object next = channelIter_.next();
            if (!channelIter_.hasNext()) {
                nextRegisterChannelIterator();
            }
            return next;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        // Moves to the next processor that has registered channels
        private void nextRegisterChannelIterator() {
            Iterator iter;
            do {
                // null marks the end, and hasNext() relies on it.
                if (nextProcIdx_ >= socketClientProcessors_.size()) {
                    channelIter_ = null;
                    return;
                }

                iter = ((IChannelProcessor) socketClientProcessors_.get(nextProcIdx_++)).getRegisteredChannels();
            } while(!iter.hasNext());
            channelIter_ = iter;
        }
    }
}
