package com.cyrario.iris.appsrv.input;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.execution.ProcessorsManager;
import com.cyrario.iris.appsrv.readers.RequestsManager;
import com.cyrario.iris.appsrv.writers.ResponsesManager;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The ChannelProcessor listens to read and write channel events for its
 * registered client SocketChannel channels and hands the ready channels over
 * to the requests and responses managers. This is also the class responsible
 * for suspending reads on client channels when the output buffer is full and
 * resuming reads when the buffer is emptied out.
 */
public class ChannelProcessor implements Runnable, IChannelProcessor {
    // Selector for monitoring receiver channels
    private Selector selector_ = null;

    // Newly registered channels. (Registrations are done in a distinct method
    // since we do not want to block calls to registerChannel() by threads other
    // than the selector thread until select() returns.)
    private ArrayList channelRegistrationRequests_ = new ArrayList();

    // Canceled channels. (Cancelations are done in a distinct method since
    // we do not want to block calls to cancelChannel() by threads other
    // than the selector thread until select() returns.)
    private ArrayList channelCancelationRequests_ = new ArrayList();

    private ProcessorsManager processorsManager_ = ProcessorsManager.instance();

    // The requests manager that will receive requests from clients
    private RequestsManager requestsManager_ = RequestsManager.instance();

    // The responses manager that sends responses to the clients
    private ResponsesManager responsesManager_ = ResponsesManager.instance();

    // The list of ChannelStatus's that want their reading resumed. (Resuming
    // reads is delayed until after select() returns and is done in the
    // selector thread.)
    private ArrayList registeredResumeReads_ = new ArrayList();
    /**
     * True from the end of processResumeReads() until the next select() returns. While it is
     * false, a pass is under way that will still drain registeredResumeReads_, so new requests
     * need no wakeup.
     */
    private boolean isResumeReadsProcessed_ = true;

    // The list of ChannelStatus's that want their writing resumed. (Resuming
    // writes is delayed until after select() returns and is done in the
    // selector thread.)
    private ArrayList registeredResumeWrites_ = new ArrayList();
    /**
     * Same rule as isResumeReadsProcessed_, applied to registeredResumeWrites_ and
     * processResumeWrites().
     */
    private boolean isResumeWritesProcessed_ = true;

    /**
     * If the selector cannot be opened, the IOException propagates and no processor exists.
     */
    public ChannelProcessor() throws IOException {
        selector_ = Selector.open();
    }

    /**
     * Selector thread. Every step after select() runs only here, so registrations, cancelations
     * and interest-op changes on selector_ all happen in this one thread.
     */
    public void run() {
        while (true) {
            synchronized (selector_) {
                try {
                    // Wait for events on the registered channels
                    selector_.select();
                    // When shutdown() closes the selector, a blocked select() returns and the
                    // thread ends here instead of looping.
                    if (!selector_.isOpen()) {
                        // Selector was closed, exit this thread
                        return;
                    }
                } catch (IOException e) {
                    // TODO:
                    // Ugly hack, we must find out what happened and either
                    // ignore it or handle it, not just close.
                    return;
                }
            }

            // Both passes are marked in progress before any processing. Resume requests made from
            // now on skip the wakeup, and their entries are drained later in this same pass.
            synchronized(registeredResumeReads_) {
                isResumeReadsProcessed_ = false;
            }
            synchronized(registeredResumeWrites_) {
                isResumeWritesProcessed_ = false;
            }
            // Order matters. Cancelations run first, then ready keys. Writes are resumed before
            // reads. New channels are registered last, so they first appear in the next select().
            processCancelations();
            processSelectionKeys();
            // Other threads get a chance to run before the resume lists are drained. Resume
            // requests they queue now are handled in this pass without an extra wakeup.
            Thread.yield();
            // Sending pending output here can bring the output size down to 4096 or less, which
            // lets the later resumeReads() checks succeed.
            processResumeWrites();
            processResumeReads();
            processRegistrations();
        }
    }

    /**
     * Only the selector is closed; client channels stay open and close errors are ignored.
     */
    public void shutdown() {
        try {
            selector_.close();
        } catch (IOException e) {
        }
    }

    // Describes how many client channels are currently registered
    public int getNumberOfClientChannels() {
        // The channels that are already registered are in the selector, so we
        // return the number of selector keys plus the pending registrations.
        return selector_.keys().size() + channelRegistrationRequests_.size();
    }

    // Registers the requested channel for read/write selections (called by
    // threads other than the one handling these requests). Since the complete
    // channel registrations are done in the select() thread, we just place the
    // channel in the channelRegistrationRequests_ list and wakeup the selector.
    public void registerChannel(SocketChannel channel) {
        // wakeup() makes a blocked select() return, or makes the next one return at once, so the
        // channel is registered in the coming pass.
        synchronized (channelRegistrationRequests_) {
            channelRegistrationRequests_.add(channel);
            selector_.wakeup();
        }
    }

    // Cancels the requested channel for read/write selections (called by
    // threads other than the one handling these requests). Since the complete
    // channel cancelation is run in the selector thread, we just place the
    // channel in the channelCancelationRequests_ list and wakeup the selector.
    public void cancelChannel(SocketChannel channel) {
        synchronized (channelCancelationRequests_) {
            channelCancelationRequests_.add(channel);
            selector_.wakeup();
        }
    }

    // Registers the ChannelStatus among those channel statuses that want their
    // reading resumed. Since resuming is done in the main loop, and not at the
    // point of the call which can happen anywhere, we just place the
    // ChannelStatus in the registeredResumeReads_ list and wakeup the selector.
    public void registerResumeReads(ChannelStatus status) {
        synchronized (registeredResumeReads_) {
            if (registeredResumeReads_.isEmpty() && isResumeReadsProcessed_) {
                // Notice that we only want to do this first time because if
                // processResumeReads() is waiting then it will make another
                // call to select() and we do not want to wake it.
                selector_.wakeup();
            }
            registeredResumeReads_.add(status);
        }
    }

    // Registers the ChannelStatus among those channel statuses that want their
    // writing resumed. Since resuming is done in the main loop, and not at the
    // point of the call which can happen anywhere, we just place the
    // ChannelStatus in the registeredResumeWrites_ list and wakeup the selector.
    public void registerResumeWrites(ChannelStatus status) {
        synchronized (registeredResumeWrites_) {
            if (registeredResumeWrites_.isEmpty() && isResumeWritesProcessed_) {
                // Notice that we only want to do this first time because if
                // processResumeWrites() is waiting then it will make another
                // call to select() and we do not want to wake it.
                selector_.wakeup();
            }
            registeredResumeWrites_.add(status);
        }
    }

    // returns the iterator to the registered channels
    public Iterator getRegisteredChannels() {
        // Elements are SelectionKey objects from a snapshot of selector_'s key set, with the
        // ChannelStatus as attachment. A key may be cancelled by the time it is read.
        return new ChannelStatusIterator();
    }

    /**
     * The list lock is held for the whole loop. registerChannel() callers wait until the batch is
     * done, and clear() drops only processed channels.
     */
    private void processRegistrations() {
        synchronized (channelRegistrationRequests_) {
            int size = channelRegistrationRequests_.size();
            for (int i = 0; i < size; i++) {
                SocketChannel channel = (SocketChannel) channelRegistrationRequests_.get(i);
                try {
                    // register() needs non-blocking mode. A channel that cannot be switched is
                    // closed and dropped.
                    channel.configureBlocking(false);
                } catch (IOException e) {
                    try {
                        channel.close();
                    } catch (IOException ioe) {
                    }
                    continue;
                }

                try {
                    // The ChannelStatus is created only here and travels as the key attachment;
                    // later steps reach it through attachment().
                    ChannelStatus status = new ChannelStatus(channel, this);
                    // Register the channel for reading
                    channel.register(selector_, SelectionKey.OP_READ, status);
                } catch (ClosedChannelException e) {
                    // ChannelStatus closed before a cancel request can be
                    // processed. TODO: Log this.
                }
            }
            channelRegistrationRequests_.clear();
        }
    }

    // Removes the SocketChannel from the registered selectors. (Notice that
    // since the cancelation of the SocketChannel will remove the ChannelStatus
    // from the SelectionKeys, the ChannelStatus context will be lost after
    // the operation and we will need to close it ourselves.) Statuses not yet
    // marked closed are then closed as closeChannel() does, outside the list's
    // lock, so their sessions learn of it.
    private void processCancelations() {
        ArrayList canceled = new ArrayList();
        synchronized (channelCancelationRequests_) {
            int size = channelCancelationRequests_.size();
            for (int i = 0; i < size; i++) {
                SocketChannel channel = (SocketChannel) channelCancelationRequests_.get(i);
                // keyFor() is null for a channel not registered with selector_, including one
                // still queued in channelRegistrationRequests_; such a channel is skipped.
                SelectionKey key = channel.keyFor(selector_);
                if (key != null) {
                    ChannelStatus status = (ChannelStatus) key.attachment();
                    try {
                        status.channel.close();
                    } catch (IOException e) {
                        // Ignore the exception because the socket channel is
                        // already stale.
                    }
                    canceled.add(status);
                }

            }

            channelCancelationRequests_.clear();
        }
        for (int i = 0; i < canceled.size(); i++) {
            closeChannel((ChannelStatus) canceled.get(i));
        }
    }

    private void processSelectionKeys() {
        // The selector never removes keys from the selected set itself. Each key is removed here
        // so it is not handled again after the next select().
        Iterator iter = selector_.selectedKeys().iterator();
        while (iter.hasNext()) {
            SelectionKey selKey = (SelectionKey) iter.next();
            iter.remove();
            ChannelStatus status = (ChannelStatus) selKey.attachment();
            try {
                // closeChannel() and the resume passes take this same monitor.
                synchronized (status) {
                    if (status.closed) {
                        continue;
                    }

                    // Local copy shared by both branches. If the read branch clears OP_READ, the
                    // write branch's interestOps() call keeps it cleared.
                    int interestOps = selKey.interestOps();
                    int readyOps = selKey.readyOps();
                    // Read once, before any send, so both branches decide on the size pending when
                    // the key was selected.
                    int outputSize = status.getOutputSize();

                    if ((readyOps & SelectionKey.OP_READ) != 0) {
                        // Channel can be read from
                        if (outputSize > ChannelStatus.WRITE_THRESHOLD ||
                            !status.canRead()) {
                            // Output is filling, suspended reads
                            interestOps &= ~SelectionKey.OP_READ;
                            // Without OP_READ, select() stops reporting this channel readable
                            // until resumeReads() sets it again, e.g. once output drops from 5000
                            // to 4096 or less.
                            selKey.interestOps(interestOps);
                            status.readsSuspended = true;
                        } else {
                            // There is room for pending output
                            // and channel was set for reading, buffer will
                            // be filled
                            requestsManager_.receiveRequest(status);
                        }
                    }

                    if ((readyOps & SelectionKey.OP_WRITE) != 0) {
                        // Channel can be written
                        if (outputSize == 0) {
                            // No data to write, suspend writes
                            interestOps &= ~SelectionKey.OP_WRITE;
                            // OP_WRITE is added back only by processResumeWrites(), and only while
                            // output is pending.
                            status.writesSuspended = true;
                            selKey.interestOps(interestOps);
                        } else {
                            // Some data to write and channel was set to
                            // writing, send the pending responses
                            responsesManager_.sendResponse(status);
                        }

                        // A send may have lowered the output enough to lift a read suspension.
                        // resumeReads() does nothing unless reads are suspended.
                        resumeReads(status);
                    }
                }
            } catch (IOException e) {
                // An IOException from either manager closes the channel, and the loop goes on with
                // the remaining keys.
                closeChannel(status);
            }
        }
    }

    // Resumes reading on the channels registered for resumed reading.
    private void processResumeReads() {
        synchronized (registeredResumeReads_) {
            int size = registeredResumeReads_.size();
            for (int i = 0; i < size; i++) {
                ChannelStatus status = (ChannelStatus) registeredResumeReads_.get(i);
                synchronized (status) {
                    if (!status.closed) {
                        resumeReads(status);
                        status.registeredResumeReads = false;
                    }
                }
            }
            // The flag is set and the list cleared under the same lock. A request added after this
            // block sees an empty list with the flag true, so it wakes the selector.
            isResumeReadsProcessed_ = true;
            registeredResumeReads_.clear();
        }
    }

    private void processResumeWrites() {
        synchronized (registeredResumeWrites_) {
            int size = registeredResumeWrites_.size();
            for (int i = 0; i < size; i++) {
                ChannelStatus status = (ChannelStatus) registeredResumeWrites_.get(i);
                try {
                    synchronized (status) {
                        if (!status.closed) {
                            // Pending output is sent first, and OP_WRITE is set only if some
                            // remains.
                            responsesManager_.sendResponse(status);
                            SocketChannel channel = status.channel;
                            SelectionKey selKey = channel.keyFor(selector_);

                            if (status.getOutputSize() != 0) {
                                // Writes are resumed only if there are
                                // responses pending
                                selKey.interestOps(selKey.interestOps() | SelectionKey.OP_WRITE);
                                status.writesSuspended = false;
                            }

                            status.registeredResumeWrites = false;
                            // Sending may have brought output to 4096 or less, so reads are
                            // retried here.
                            resumeReads(status);
                        }
                    }
                } catch (IOException e) {
                    closeChannel(status);
                }
            }
            isResumeWritesProcessed_ = true;
            registeredResumeWrites_.clear();
        }
    }

    // Resumes reading on the SocketChannel corresponding to this key
    private void resumeReads(ChannelStatus status) {
        // Callers hold the status monitor. The WRITE_THRESHOLD limit matches the suspend test in
        // processSelectionKeys(): 4096 can resume, 4097 cannot.
        if (status.readsSuspended &&
            status.canRead() &&
            status.getOutputSize() <= ChannelStatus.WRITE_THRESHOLD) {
            SelectionKey selKey = status.channel.keyFor(selector_);
            selKey.interestOps(selKey.interestOps() | SelectionKey.OP_READ);
            status.readsSuspended = false;
        }
    }

    private void closeChannel(ChannelStatus status) {
        synchronized(status) {
            // The closed flag makes repeat calls return at once, so processorsManager_ hears of
            // each status only once.
            if (status.closed == true) return; // Connection is already closed
            status.closed = true;
            // Wakes any thread waiting on the status monitor.
            status.notifyAll();
            try {
                status.channel.close();
            } catch (IOException e) {
                // Nothing to do, channel is already closed
            }
        }

        // Runs outside the status monitor.
        processorsManager_.connectionClosed(status);
    }

    /**
     * Channel status iterator. Iterates over a copy of the SelectionKeys in the
     * selector in order to avoid concurrent processing problems caused by
     * closing channels.
     */
    private class ChannelStatusIterator implements Iterator {
        // The stale selection keys in the selector
        private SelectionKey[] keys_; // The keys

        private int idx_; // Current key index

        public ChannelStatusIterator() {
            keys_ = selector_.keys().toArray(new SelectionKey[0]);
        }

        public boolean hasNext() {
            if (idx_ == keys_.length) {
                return false;
            }
            return true;
        }

        public Object next() {
            if (idx_ == keys_.length) {
                throw new NoSuchElementException();
            }
            return keys_[idx_++];
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
