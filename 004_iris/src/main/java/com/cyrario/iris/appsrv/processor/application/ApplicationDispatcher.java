/*
 * Routes decoded invocations for one loaded application to its command, factory and
 * dynamic-command proxies, and passes application and session lifecycle events to the listeners it
 * was built with. For each request, process first binds the channel to the current thread in the
 * client proxy factory, so callbacks made during the call reach the right client. It then reads
 * the user's role indexes from the shared ChannelStatus, fetching and caching them on first use,
 * checks them against the policy and dispatches by invocation kind. A user's first request
 * triggers sessionOpened, and sessionClosed later drops the session's dynamic commands before
 * telling the listeners.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.iris.appsrv.ChannelStatus;
import com.cyrario.iris.appsrv.InitApplicationException;
import com.cyrario.iris.appsrv.PermissionException;
import com.cyrario.iris.appsrv.VersionManager;
import com.cyrario.iris.appsrv.processor.application.security.ApplicationPolicy;
import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.invocation.InvocationCodes;
import com.cyrario.iris.server.ApplicationInitializationException;
import com.cyrario.iris.server.IApplication;
import com.cyrario.iris.server.IApplicationListener;
import com.cyrario.iris.server.IConnectionContext;
import com.cyrario.iris.server.ISessionListener;
import com.cyrario.iris.util.DataBuffer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation of <code>IApplicationDispatcher</code>
 *
 */
public class ApplicationDispatcher implements IApplicationDispatcher,
                                              IApplication {
    
    /**
     * Index of this application; it selects this application's entry in each
     * ChannelStatus.appsRoles array and is what getID returns.
     */
    private int applicationIdx_;
    private String appName_ = null;
    private String appDescription_ = null;
    private String appVersion_ = null;
    private String appDir_;
    /**
     * Parallel to commandProxies_: the name at position i belongs to the proxy at slot i, because
     * the loader builds both from one name-sorted map.
     */
    private String[] commandNames_;
    private String[] factoryNames_;
    /**
     * Indexed by the slot number read from the invocation buffer; a slot outside the array raises
     * ArrayIndexOutOfBoundsException.
     */
    private CommandProxy[] commandProxies_;
    private DynCommandFactoryProxy[] factoryProxies_;
    /**
     * Holds the dynamic command proxies created by factories, looked up by slot for DYN_COMMAND
     * and DELETE_DYN_COMMAND requests and cleared per session on close.
     */
    private DynamicCommandProxyRegistry dynCommandProxyRegistry_;
    private ClientProxyFactory clientProxyFactory_;
    /**
     * Listener maps keyed by the configured listener name; the keys only appear in log and error
     * messages, and the constructor replaces these initial maps.
     */
    private Map applicationListeners_ = new HashMap();
    private Map sessionListeners_ = new HashMap();
    private ApplicationPolicy policy_;

    /**
     * Constructor.
     */
    public ApplicationDispatcher(int applicationIdx,
                                 String appName,
                                 String appDescription,
                                 String appVersion,
                                 String appDir, 
                                 String[] commandNames,
                                 String[] factoryNames,
                                 CommandProxy[] commandProxies,
                                 DynCommandFactoryProxy[] factoryProxies,
                                 ClientProxyFactory clientProxyFactory,
                                 DynamicCommandProxyRegistry dynCommandProxyRegistry,
                                 Map applicationListeners,
                                 Map sessionListeners,
                                 ApplicationPolicy policy) {
        applicationIdx_ = applicationIdx;
        appName_ = appName;
        appDescription_ = appDescription;
        appVersion_ = appVersion;
        appDir_ = appDir;
        commandNames_ = commandNames;
        factoryNames_ = factoryNames;
        commandProxies_ = commandProxies;
        factoryProxies_ = factoryProxies;
        clientProxyFactory_ = clientProxyFactory;
        dynCommandProxyRegistry_ = dynCommandProxyRegistry;
        applicationListeners_ = applicationListeners;
        sessionListeners_ = sessionListeners;
        policy_ = policy;
    }

    /*-----------------------------------------------------
     * IApplicationDispatcher methods.
     ------------------------------------------------------*/
    
    /**
     * Processes the given invocation buffer.
     */
    public byte[]  process(DataBuffer buf, ChannelStatus status)
        throws PermissionException {
        
        // Binds the channel to this thread before anything else, so client proxies and connection
        // contexts requested while session listeners or commands run resolve to this caller;
        // removeThreadChannel at the end undoes it.
        clientProxyFactory_.setThreadChannel(status);
        
        /*
         * If this is the first call to this application for this user, 
         * then fetch the user access role array.
         * If accessRoles is non null, the user already called this application.
         */
        int[] accessRoles;
        // Among callers of process on the same status, the lock makes check-and-cache atomic, so
        // two concurrent first requests do not both fetch grants and fire sessionOpened.
        synchronized (status) {
            accessRoles = status.appsRoles[applicationIdx_];
            // A null entry means this user has not yet called this application on this channel;
            // once roles are cached, later requests skip the grants lookup and the session events.
            if (accessRoles == null) {
                try {
                    //Cache user access roles
                    accessRoles = policy_.getUserGrantsIndexes(status.userName);
                    
                    //Send events to session listeners
                    sessionOpened(status);
                    // A session listener may close the channel while it is being opened; then the
                    // roles stay uncached, no invocation is read and the caller gets null.
                    if (status.closed) return null;
                    
                    //Update ChannelStatus
                    status.appsRoles[applicationIdx_] = accessRoles;
                } catch (Exception e) {
                    // Any failure in the grants lookup or session opening is logged with the user
                    // name and turned into an unchecked exception, which leaves the roles
                    // uncached.
                    Logger.getLogger("SocketSrv").log(Level.SEVERE, 
                          "Application "
                        + appName_
                        + ": Failed to process request"
                        + ", user="
                        + status.userName, e);
                    throw new RuntimeException();
                }
            }
        }
        
        /*
         * Dispatch to correct proxy.
         */
        byte[] ret = null;
        // Every invocation starts with a kind byte and a slot index; COMMAND and FACTORY then
        // carry a method index, DELETE_DYN_COMMAND carries the identifier to remove, and
        // DYN_COMMAND hands the rest of the buffer to the proxy.
        byte kind = buf.readByte();
        int slot = buf.readInt();
        switch(kind) {
            case InvocationCodes.COMMAND: {
                int method = buf.readInt();
                // For example, method 3 on command slot 1 runs only if isCommandExecGranted
                // returns true for the cached roles, 1 and 3; otherwise PermissionException
                // propagates before the proxy is touched.
                if (!policy_.isCommandExecGranted(accessRoles, slot, method))
                    throw new PermissionException();
                ret = commandProxies_[slot].makeCall(method, buf);
                break;
            }
            case InvocationCodes.FACTORY: {
                int method = buf.readInt();
                if (!policy_.isFactoryExecGranted(accessRoles, slot, method))
                    throw new PermissionException();
                ret = factoryProxies_[slot].makeCall(method, buf);
                break;
            }
            // Dynamic command calls and deletions get no policy check here; the proxy is found by
            // slot in the registry.
            case InvocationCodes.DYN_COMMAND: {
                ret = dynCommandProxyRegistry_.
                     getDynCommandProxy(slot).
                     makeCall(buf);
                break;
            }
            // Deletion produces no answer, so ret stays null.
            case InvocationCodes.DELETE_DYN_COMMAND: {
                DynCommandProxy dcp = 
                    dynCommandProxyRegistry_.getDynCommandProxy(slot);
                int identifier = buf.readInt();
                dcp.removeDynamicCommand(identifier);
                break;
            }
            // An unknown kind is ignored and answered with null.
            default: break;
        }
        
        clientProxyFactory_.removeThreadChannel();
        return ret;
    }

    /**
     * Get commands available. Should not notify [getDynamicCommands].
     */
    public String[] getCommands() {
        // Returns the loader's array itself, so positions match the command slots used by process.
        return commandNames_;
    }

    /**
     * Get factories available. Should not notify [getDynamicCommands].
     */
    public String[] getFactories() {
        return factoryNames_;
    }

    /**
     * Get interfaces for client proxies.
     */
    public IChecksumInterfaces  getClientInterfaces() {
        return clientProxyFactory_.getInterfaces();
    }
    
    /**
     * Get interfaces for dynamic commands and remove method.
     */
    public IChecksumInterfaces[] getDynamicCommands() {
        return dynCommandProxyRegistry_.
            getDynamicCommandInterfaces();
    }

    /**
     * Get interfaces for a command.
     */
    public IChecksumInterfaces getCommandInterfaces(int commandIdx) {
        // commandIdx is the same slot number that invocations carry.
        return commandProxies_[commandIdx].
            getInterfaces();
    }

    /**
     * Get interfaces for a factory.
     */
    public IChecksumInterfaces getFactoryInterfaces(int factoryIdx) {
        return factoryProxies_[factoryIdx].
            getInterfaces();
    }
    
    /*---------------------------------------------------------
     * IApplication implementation
     *-------------------------------------------------------*/
    
    /**
     * Start the application. Notify all application listeners.
     * @throws InitApplicationException.
     */
    public void start()
        throws InitApplicationException {
        
        // Listeners start in HashMap iteration order, which need not match the configuration;
        // started ones are recorded in okListeners so that a later failure can stop them.
        Iterator it = applicationListeners_.entrySet().iterator();
        Vector okListeners = new Vector();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            IApplicationListener listener = 
                (IApplicationListener)entry.getValue();
            try {
                try {
                    listener.start();
                    okListeners.add(listener);
                } catch (ApplicationInitializationException e) {
                    // When one listener fails to start, each listener started before it gets stop
                    // and the failing one does not; with A started and B failing, only A is
                    // stopped.
                    int num = okListeners.size();
                    for (int i = 0; i < num; i++) {
                        listener = (IApplicationListener)okListeners.get(i); 
                        listener.stop();
                    }
                    String message = "Application "
                                   + appName_
                                   + ", application listener '"
                                   + entry.getKey()
                                   + "' failed when starting.";
                    throw new InitApplicationException(message, e);
                }
            } catch (Throwable e) {
                // This handler wraps every throwable from the block, including the
                // InitApplicationException built just above, into a new InitApplicationException,
                // so start ends at the first failing listener and later ones are never started.
                throw new InitApplicationException(e);
            }
        }
    
        /*
         * Update the version manager singleton so it is visible through the
         * API
         */
        VersionManager.instance().setVersion(appVersion_);
    }

    /**
     * Stop the application. Notify all application listeners.
     */
    public void stop() {
        // Each listener is stopped even if an earlier one throws; such failures are only logged.
        Iterator it = applicationListeners_.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            IApplicationListener listener = 
                (IApplicationListener)entry.getValue();
            try {
                listener.stop();
            } catch (Throwable e) {
                Logger.getLogger("SocketSrv").log(Level.SEVERE, 
                     "Application "
                    + appName_
                    + ": application listener '"
                    + entry.getKey()
                    + "' failed when stopping.", e);
            }
        }
    }
    
    /**
     * Notify all session listeners of event.
     */
    public void sessionOpened(ChannelStatus status) {
        // Each listener is added to okListeners before its sessionOpened call, so the listener
        // that closed the channel is also told of the close.
        Iterator it = sessionListeners_.entrySet().iterator();
        Vector okListeners = new Vector();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            ISessionListener listener = 
                (ISessionListener)entry.getValue();
            try {
                IConnectionContext context = status.context;
                okListeners.add(listener);
                listener.sessionOpened(context);
                //Check if status was closed by a client error
                if (status.closed) {
                    int num = okListeners.size();
                    for (int i = 0; i < num; i++) {
                        listener = (ISessionListener)okListeners.get(i);
                        listener.sessionClosed(context);
                    }
                    return;
                }
            } catch (Throwable e) {
                Logger.getLogger("SocketSrv").log(Level.SEVERE, 
                      "Application "
                    + appName_
                    + ": Session listener '"
                    + entry.getKey()
                    + "' failed on open.", e);
            }
        }
    }
    
    /**
     * Notify all session listeners of event.
     */
    public void sessionClosed(ChannelStatus status) {
        // Binds the channel to this thread so listeners may still call back the client while the
        // session closes.
        clientProxyFactory_.setThreadChannel(status);
        
        IConnectionContext context;
        // The context is read under the status lock, the same lock process uses.
        synchronized (status) {
             context = status.context;
        }
        
        /*
         * Remove all dynamic commands created for the session.
         */
        dynCommandProxyRegistry_.
            removeSessionDynamicCommands(context);
        
        // The session's dynamic commands are removed before any listener is told, and each
        // listener is notified even if another one throws.
        Iterator it = sessionListeners_.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            ISessionListener listener = 
                (ISessionListener)entry.getValue();
            try {
                listener.sessionClosed(context);
            } catch (Throwable e) {
                // Failures while logging are swallowed too, so an exception from one listener does
                // not stop the rest or skip removeThreadChannel.
                try {
                    Logger.getLogger("SocketSrv").log(Level.SEVERE, 
                          "Application "
                        + appName_
                        + ": Session listener '"
                        + entry.getKey()
                        + "' failed on open.", e);
                } catch (Throwable eIgnore) { 
                    //ignore exceptions  
                }
            }
        }
        
        clientProxyFactory_.removeThreadChannel();
    }

    /**
     * @return the application identifier.
     */
    public int getID() {
        return applicationIdx_;
    }

    /**
     * @return The application description.
     */
    public String getDescription() {
        return appDescription_;
    }
    
    /**
     * @return The application directory.
     */
    public String getApplicationDirectory() {
        return appDir_;
    }
    
    /**
     * @return The application policy.
     */
    public ApplicationPolicy getPolicy() {
        return policy_;
    }
}
