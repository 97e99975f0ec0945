/*
 * Builds a started dispatcher for one application from its directory. It reads
 * application.properties, instantiates the configured command, factory and listener classes
 * through a per-application class loader, loads the grants database and then starts the
 * dispatcher. The fields act as working state that the load steps fill in a fixed order and then
 * hand to the ApplicationDispatcher constructor. Commands and factories are stored as name-sorted
 * parallel arrays whose positions become the slot numbers clients send. Before the dispatcher
 * starts, its client proxy factory and the dispatcher itself are injected into static fields of
 * context classes loaded through the application's class loader.
 */
package com.cyrario.iris.appsrv.processor.application;

import com.cyrario.db.iris.UserRoles;
import com.cyrario.iris.appsrv.InitApplicationException;
import com.cyrario.iris.appsrv.processor.application.security.ApplicationPolicy;
import com.cyrario.iris.appsrv.util.ApplicationClassLoader;
import com.cyrario.iris.appsrv.util.SystemApplicationClassLoader;
import com.cyrario.iris.registry.ApplicationConfiguration;
import com.cyrario.iris.registry.ConfigurationException;
import com.cyrario.iris.registry.RegisteredApplicationListener;
import com.cyrario.iris.registry.RegisteredClientInterface;
import com.cyrario.iris.registry.RegisteredCommand;
import com.cyrario.iris.registry.RegisteredSessionListener;
import com.cyrario.iris.server.IApplicationListener;
import com.cyrario.iris.server.ISessionListener;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class loads the application in memory and  creates the
 * IApplicationDispatcher for the application.
 */

public class ApplicationLoader {
    
    /**
     * Name of the grants database file, read from the application directory once the configuration
     * has loaded.
     */
    public static final String GRANTS_FILE_NAME = "grants.db";
    private String[] commandNames_;
    private String[] factoryNames_;
    private CommandProxy[] commandProxies_;
    private DynCommandFactoryProxy[] factoryProxies_;
    private DynamicCommandProxyRegistry dynCommandProxyRegistry_;
    private ClientProxyFactory clientProxyFactory_;
    private Map applicationListeners_;
    private Map sessionListeners_;
    /**
     * Empty until loadParameters copies the configured values.
     */
    private String applicationDescription_ = "";
    private String applicationVersion_ = "";
    private ApplicationPolicy policy_;
    /**
     * Set by loadApplication before loadObjects runs; it is passed to the ClientProxyFactory, and
     * appName_ appears in every error message.
     */
    private int appIdx_;
    private String appName_;
    /**
     * Loads every application class and both context classes; it is also installed as the thread's
     * context class loader while objects are created.
     */
    private ClassLoader classLoader_;

    public IApplicationDispatcher loadApplication(int applicationIdx,
                                                  String appName,
                                                  String appDir,
                                                  boolean useApplicationClassLoader)
        throws InitApplicationException {
        
        // Rejects a missing or non-directory path before any field is changed.
        File appDirectory = new File(appDir);
        if (!appDirectory.isDirectory()) {
            throw new InitApplicationException(
                      "Application: The application directory specified for '"
                    + appName
                    + "' can not be found: "
                    + appDir);
        }
        appIdx_ = applicationIdx;
        appName_ = appName;
        
        /*
         * Create an ApplicationPolicy for the new application.
         */
        policy_ = new ApplicationPolicy();
        
        /*
         * Create the ClassLoader for the new application.
         */
        if (useApplicationClassLoader) {
            // The flag chooses between the two loader kinds; both are built from the same name and
            // directory.
            classLoader_ = new ApplicationClassLoader(appName_, appDirectory);
        } else {
            classLoader_ = new SystemApplicationClassLoader(appName_, 
                                                            appDirectory);
        }
        
        /*
         * Process all files.
         */
        loadObjects(appDirectory);
        
        /*
         * Initialize the application.
         */
        IApplicationDispatcher dispatcher = 
            new ApplicationDispatcher(applicationIdx,
                                      appName_,
                                      applicationDescription_,
                                      applicationVersion_,
                                      appDir, 
                                      commandNames_,
                                      factoryNames_,
                                      commandProxies_,
                                      factoryProxies_,
                                      clientProxyFactory_,
                                      dynCommandProxyRegistry_,
                                      applicationListeners_,
                                      sessionListeners_,
                                      policy_);
        
        /*
         * Initialize the static ClientContext and ApplicationContext fields.
         */
        try {
            // Loading ClientContext through the application's class loader reaches the class as
            // that loader resolves it, and initialize=true runs its static initializer before the
            // field is set.
            Class clientContextClass = 
                Class.forName(
                    "com.cyrario.iris.server.ClientContext",
                    true,
                    classLoader_);
            Field fClientFactory = 
                clientContextClass.getDeclaredField("factory_");
            fClientFactory.setAccessible(true);
            // A null target sets the static field; setAccessible allows writing it even though it
            // is not public.
            fClientFactory.set(null, clientProxyFactory_);
            
            Class appContextClass = 
                Class.forName(
                    "com.cyrario.iris.server.ApplicationContext",
                    true,
                    classLoader_);
            Field fApplication = 
                appContextClass.getDeclaredField("application_");
            fApplication.setAccessible(true);
            // Registered before start, so code run by the application listeners during start that
            // reads this field finds the dispatcher.
            fApplication.set(null, dispatcher);
        } catch (Exception e) {
            // A missing class or field, or a refused write, aborts loading before any listener
            // starts.
            throw new InitApplicationException(
                   "Application: Failed to create the "
                 + "calling context: "
                 + appName_,
                 e);
        }
        
        // Starts the application listeners and publishes the version; if it throws, no dispatcher
        // is returned.
        dispatcher.start();
        
        return dispatcher;
    }

    /**
     * Step order matters: loadClientInterfaces creates the dynamic command registry that
     * loadFactories hands to every factory proxy, and the grants database is read last.
     */
    private void loadObjects(File appDirectory)
        throws InitApplicationException {
        
        ApplicationConfiguration appConfig = null;
        
        //Data structures needed to create proxies
        MarshallingStreamerFactory marshallingFactory = new MarshallingStreamerFactory();
        // One pair of streamer factories is shared by the client proxy factory, every command
        // proxy and every factory proxy of this application.
        UnmarshallingStreamerFactory unmarshallingFactory = new UnmarshallingStreamerFactory();
        
        //load application configuration file
        try {
            appConfig = loadAppConfig(appDirectory);
        } catch (ConfigurationException e) {
            throw new InitApplicationException(
                "Failed to load configuration for application "
                    + appName_, e); 
        }
        
        //load data
        try {
            // A ConfigurationException from any of these steps is reported as a grants failure,
            // while an InitApplicationException passes through unchanged.
            loadParameters(appConfig);
            loadClientInterfaces(appConfig, marshallingFactory, unmarshallingFactory);
            loadCommands(appConfig, marshallingFactory, unmarshallingFactory);
            loadFactories(appConfig, marshallingFactory, unmarshallingFactory);
            loadApplicationListeners(appConfig);
            loadSessionListeners(appConfig);
            policy_.addApplicationGrants(appConfig, classLoader_);
        } catch (ConfigurationException e) {
            throw new InitApplicationException(
                "Failed to load application grants: "
                    + appName_, e); 
        }
        
        //Load grants database
        try {
            // The path is the absolute application directory followed by the fixed file name.
            UserRoles userRoles = new UserRoles(
                appDirectory.getAbsolutePath() + "/" + GRANTS_FILE_NAME);
            policy_.setGrantsDatabase(userRoles);
        } catch (java.io.IOException e) {
            throw new InitApplicationException(
                "Application: Failed to load application properties file "
                + "for "
                + appName_, e);
        }
    }
    
    /**
     * Requires an application.properties file in the directory; try-with-resources closes the
     * stream whether or not loading succeeds.
     */
    private ApplicationConfiguration loadAppConfig(File appDirectory) 
        throws InitApplicationException, ConfigurationException {
        
        ApplicationConfiguration appConfig =
            new ApplicationConfiguration();
        
        File appFile = new File(appDirectory, "application.properties");
        if (!appFile.isFile()) {
            throw new InitApplicationException(
                "Application: Application file not found: "
                + appFile.getPath());
        }
        
        try (InputStream in = new FileInputStream(appFile)) {
            appConfig.load(in);
        } catch (java.io.IOException e) {
            throw new InitApplicationException(
                "Application: Failed to load application properties file "
                + "for "
                + appName_, e);
        }
        
        return appConfig;
    }
    
    /**
     * Overwrites the empty defaults with the description and version from the configuration.
     */
    private void loadParameters(
            ApplicationConfiguration appConfig) {
        applicationDescription_ = appConfig.getDescription();
        applicationVersion_ = appConfig.getVersion();
    }
    
    private void loadClientInterfaces(
            ApplicationConfiguration appConfig, 
            MarshallingStreamerFactory marFactory, 
            UnmarshallingStreamerFactory unFactory)
        throws InitApplicationException {
        
        // The TreeSet drops duplicate class names and sorts them, so declaring B, A, B yields the
        // interface list A, B.
        TreeSet tset = new TreeSet();
        Iterator it = appConfig.getClientInterfaces().iterator();
        while (it.hasNext()) { 
            RegisteredClientInterface i = (RegisteredClientInterface)it.next();
            tset.add(i.getObjectClass());
        }
        String[] objClasses = (String[])tset.toArray(new String[0]);
        try {
            // A class that cannot be found aborts loading; the registry is built only afterwards
            // because it takes this factory.
            clientProxyFactory_ = 
                new ClientProxyFactory(appIdx_, objClasses, classLoader_, 
                                        marFactory, unFactory);
        } catch (ClassNotFoundException e) {
            throw new InitApplicationException(
                "Application: Failed to load declared client "
                + "interfaces: "
                + appName_, e);
        }
       
        /*
         * The dynamic command proxy. This proxy also implements the remove dynamic
         * command. This command is present in all applications and has only one
         * parameter. The identifier of the dynamic command to remove.
         */
        dynCommandProxyRegistry_ = new DynamicCommandProxyRegistry(clientProxyFactory_);
    }
    
    private void loadCommands(
            ApplicationConfiguration appConfig, 
            MarshallingStreamerFactory marFactory, 
            UnmarshallingStreamerFactory unFactory)
        throws InitApplicationException {
        
        // Keyed by command name, so commands end up sorted by name and a repeated name keeps only
        // the last declared class.
        TreeMap tmap = new TreeMap();
        Iterator it = appConfig.getRegisteredCommands().iterator();
        while (it.hasNext()) { 
            RegisteredCommand c = (RegisteredCommand)it.next();
            String commandName = c.getName();
            // Set before instantiating, so a static initializer or constructor that uses the
            // context class loader resolves the application's classes; it is not reset afterwards.
            Thread.currentThread().setContextClassLoader(classLoader_);
            try {
                // Any throwable, from class loading to the no-argument constructor, aborts the
                // whole load and reports the command's name.
                Class cls = Class.forName(c.getObjectClass(), true, classLoader_);
                Object command = cls.newInstance();
                CommandProxy proxy = new CommandProxy(command, marFactory, unFactory);
                tmap.put(commandName, proxy);
            } catch(Throwable e) {
                throw new InitApplicationException(
                    "Application: Failed to load command for application '"
                        + appName_
                        + "': "
                        + commandName, e);
            }
        }
        
        /*
         * Initialize the data structures used to store the commands
         */
        commandNames_ = (String[])tmap.keySet().toArray(new String[0]);
        // keySet and values of one TreeMap follow the same key order, so with commands zeta and
        // alpha, name 0 is alpha and proxy 0 is alpha's; the dispatcher treats these positions as
        // slots.
        commandProxies_ = (CommandProxy[])tmap.values().toArray(new CommandProxy[0]);    
    }
    
    private void loadFactories(
            ApplicationConfiguration appConfig, 
            MarshallingStreamerFactory marFactory, 
            UnmarshallingStreamerFactory unFactory)
        throws InitApplicationException {
        
        // The same sorted, last-wins mapping as for commands, which yields the factory slot
        // numbers.
        TreeMap tmap = new TreeMap();
        Iterator it = appConfig.getRegisteredFactories().iterator();
        while (it.hasNext()) { 
            RegisteredCommand c = (RegisteredCommand)it.next();
            String factoryName = c.getName();
            Thread.currentThread().setContextClassLoader(classLoader_);
            try {
                Class cls = Class.forName(c.getObjectClass(), true, classLoader_);
                Object factory = cls.newInstance();
                // getInterfaces returns only the interfaces the factory class itself declares, not
                // those of its superclasses, and each proxy receives the shared dynamic command
                // registry.
                DynCommandFactoryProxy proxy = 
                    new DynCommandFactoryProxy(
                            factory.getClass().getInterfaces(),
                            factory,
                            dynCommandProxyRegistry_,
                            marFactory,
                            unFactory);
                tmap.put(factoryName, proxy);
            } catch(Throwable e) {
                throw new InitApplicationException(
                    "Application: Failed to load command for application '"
                        + appName_
                        + "': "
                        + factoryName, e);
            }
        }
        
        /*
         * Initialize the data structures used to store the factories.
         */
        factoryNames_ = (String[])tmap.keySet().toArray(new String[0]);
        factoryProxies_ = (DynCommandFactoryProxy[])tmap.values().toArray(new DynCommandFactoryProxy[0]);    
    }
    
    private void loadApplicationListeners(
            ApplicationConfiguration appConfig)
        throws InitApplicationException {
        
        // Keyed by listener name, so a repeated name keeps the last class; these listeners are
        // only instantiated here, and the dispatcher's start starts them later.
        applicationListeners_ = new HashMap();
        Iterator it = appConfig.getRegisteredApplicationListeners();
        while (it.hasNext()) { 
            RegisteredApplicationListener l = (RegisteredApplicationListener)it.next();
            String listenerName = l.getName();
            Thread.currentThread().setContextClassLoader(classLoader_);
            try {
                Class cls = Class.forName(l.getObjectClass(), true, classLoader_);
                // The cast fails for a class that does not implement IApplicationListener, which
                // also aborts the load.
                IApplicationListener listener = (IApplicationListener)cls.newInstance();
                applicationListeners_.put(listenerName, listener);
            } catch(Throwable e) {
                throw new InitApplicationException(
                    "Application: Failed to load application listener for application '"
                        + appName_
                        + "' :"
                        + listenerName, e);
            }
        }
    }
    
    private void loadSessionListeners(
            ApplicationConfiguration appConfig)
        throws InitApplicationException {
        
        // Keyed by listener name with the same last-wins rule as application listeners.
        sessionListeners_ = new HashMap();
        Iterator it = appConfig.getRegisteredSessionListeners();
        while (it.hasNext()) { 
            RegisteredSessionListener l = (RegisteredSessionListener)it.next();
            String listenerName = l.getName();
            Thread.currentThread().setContextClassLoader(classLoader_);
            try {
                Class cls = Class.forName(l.getObjectClass(), true, classLoader_);
                ISessionListener listener = (ISessionListener)cls.newInstance();
                // Unlike application listeners, session listeners are initialized once here at
                // load time, and an init failure aborts the load.
                listener.init();
                sessionListeners_.put(listenerName, listener);
            } catch(Throwable e) {
                throw new InitApplicationException(
                    "Application: Failed to load session listener for application '"
                        + appName_
                        + "' :"
                        + listenerName, e);
            }
        }
    }
}
