/*
 * Maintains a client session with a remote server and hands out local proxies whose method calls
 * are sent to the server's commands, factories and callbacks. login opens the connector,
 * optionally sets up an encrypted channel, gets the list of installed applications and starts a
 * thread that dispatches server callbacks. All per-application state is held in parallel arrays
 * indexed by application index, the same index the server uses, and slot 0 always holds the
 * built-in system application. Other applications load lazily on first use. Loading is either one
 * synchronous request or, after an express login, a request whose results arrive as callbacks on
 * the notification thread; those callbacks fill a LoadStatus and wake the waiting caller. login
 * must run before any lookup, because it creates these arrays.
 */
package com.cyrario.iris.client;

import com.cyrario.iris.implementation.ClientHandlerProxy;
import com.cyrario.iris.implementation.Connector;
import com.cyrario.iris.implementation.DynCommandFactoryInvocationProxy;
import com.cyrario.iris.implementation.DynCommandInvocationProxyRegistry;
import com.cyrario.iris.implementation.IConnector;
import com.cyrario.iris.implementation.InvocationProxy;
import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.interfaces.ISessionCommand;
import com.cyrario.iris.invocation.InterfacesImplementor;
import com.cyrario.iris.security.Authorities;
import com.cyrario.iris.security.X509Utils;
import com.cyrario.iris.streamer.MarshallingStreamerFactory;
import com.cyrario.iris.streamer.UnmarshallingStreamerFactory;
import com.cyrario.iris.system.interfaces.IAdminCommand;
import com.cyrario.iris.system.interfaces.IApplicationLoadCallback;
import com.cyrario.iris.system.interfaces.IApplicationObjects;
import com.cyrario.iris.system.interfaces.IExpressLoader;
import com.cyrario.iris.system.interfaces.IExpressLoginResult;
import com.cyrario.iris.system.interfaces.IServerAdmin;
import com.cyrario.iris.system.interfaces.IServerAuthInfo;
import com.cyrario.iris.util.CRC32ForClass;
import com.cyrario.iris.util.DataBuffer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.DHParameterSpec;

public class ServerContext {
    private InetAddress hostAddress_;
    private int port_;

    private InetAddress proxyhost_;
    private int proxyport_;
    private boolean secure_;
    private String user_;

    private IConnector connector_;
    private String serverVersion_;

    private boolean isExpress_;

    /**
     * Per-application progress of an express load: created by startLoad, filled by the later
     * callbacks and reset to null by loadCompleted.
     */
    private LoadStatus[] loadStatuses_;

    /**
     * Application names in server order. Each element is also the monitor that guards loading of
     * that application, and the object an express load waits on, so the entries must stay the same
     * String objects once login has set them.
     */
    private String[] applicationNames_;
    /**
     * A null inner array means the application is not loaded yet. The lookup methods test this
     * before they call loadApplication, and the loaders fill the name and proxy arrays of an index
     * together.
     */
    private String[][] commandNames_;
    private String[][] factoryNames_;
    /**
     * Proxy slots start as null and are filled on first request, so each command or factory proxy
     * is built once and then reused.
     */
    private Object[][] commandProxies_;
    private Object[][] factoryProxies_;
    private DynCommandInvocationProxyRegistry[] dynamicCommandRegistries_;
    private ClientHandlerProxy[] handlersProxies_;
    private MarshallingStreamerFactory[] marshallerFactories_;
    private UnmarshallingStreamerFactory[] unmarshallerFactories_;

    private IAdminCommand adminCommand_;
    private IExpressLoader expressLoader_;

    /**
     * Maps an Integer application index to the Throwable recorded by load callbacks on the
     * notification thread. The waiting loader removes the entry and throws it on its own thread.
     */
    private Hashtable applicationLoadErrorMap_ = new Hashtable();
    private Thread notificationThread_;

    /**
     * Unsigned big-endian magnitude of the Diffie-Hellman prime. It is read into modulus below and
     * used with base 2 for the key pair of every secure login.
     */
    private static final byte[] modulusBytes = { (byte)0xF4, (byte)0x88, (byte)0xFD, (byte)0x58, (byte)0x4E, (byte)0x49, (byte)0xDB, (byte)0xCD,  (byte)0x20,
                    (byte)0xB4, (byte)0x9D, (byte)0xE4, (byte)0x91, (byte)0x07, (byte)0x36, (byte)0x6B, (byte)0x33, (byte)0x6C, (byte)0x38, (byte)0x0D,
                    (byte)0x45, (byte)0x1D, (byte)0x0F, (byte)0x7C, (byte)0x88, (byte)0xB3, (byte)0x1C, (byte)0x7C, (byte)0x5B, (byte)0x2D, (byte)0x8E,
                    (byte)0xF6, (byte)0xF3, (byte)0xC9, (byte)0x23, (byte)0xC0, (byte)0x43, (byte)0xF0, (byte)0xA5, (byte)0x5B, (byte)0x18, (byte)0x8D,
                    (byte)0x8E, (byte)0xBB, (byte)0x55, (byte)0x8C, (byte)0xB8, (byte)0x5D, (byte)0x38, (byte)0xD3, (byte)0x34, (byte)0xFD, (byte)0x7C,
                    (byte)0x17, (byte)0x57, (byte)0x43, (byte)0xA3, (byte)0x1D, (byte)0x18, (byte)0x6C, (byte)0xDE, (byte)0x33, (byte)0x21, (byte)0x2C,
                    (byte)0xB5, (byte)0x2A, (byte)0xFF, (byte)0x3C, (byte)0xE1, (byte)0xB1, (byte)0x29, (byte)0x40, (byte)0x18, (byte)0x11, (byte)0x8D,
                    (byte)0x7C, (byte)0x84, (byte)0xA7, (byte)0x0A, (byte)0x72, (byte)0xD6, (byte)0x86, (byte)0xC4, (byte)0x03, (byte)0x19, (byte)0xC8,
                    (byte)0x07, (byte)0x29, (byte)0x7A, (byte)0xCA, (byte)0x95, (byte)0x0C, (byte)0xD9, (byte)0x96, (byte)0x9F, (byte)0xAB, (byte)0xD0,
                    (byte)0x0A, (byte)0x50, (byte)0x9B, (byte)0x02, (byte)0x46, (byte)0xD3, (byte)0x08, (byte)0x3D, (byte)0x66, (byte)0xA4, (byte)0x5D,
                    (byte)0x41, (byte)0x9F, (byte)0x9C, (byte)0x7C, (byte)0xBD, (byte)0x89, (byte)0x4B, (byte)0x22, (byte)0x19, (byte)0x26, (byte)0xBA,
                    (byte)0xAB, (byte)0xA2, (byte)0x5E, (byte)0xC3, (byte)0x55, (byte)0xE9, (byte)0x2F, (byte)0x78, (byte)0xC7};
    /**
     * Shared constants for creating DH keys
     */
    private static final BigInteger modulus = new BigInteger(1, modulusBytes);
    /**
     * Generator for the Diffie-Hellman group. Client and server keys are only compatible if both
     * sides use this base and the prime above.
     */
    private static final BigInteger base = BigInteger.valueOf(2);
    
    public ServerContext(){    
    }
    
    /**
     * Address and secure flag are set before login because login reads both. The proxy fields keep
     * their defaults, so this constructor does not route through a proxy.
     */
    public ServerContext(String hostAddress, int port, String username, char[] password, boolean secure) throws IOException, LoginFailedException{
    	this.setServerAddress(InetAddress.getByName(hostAddress), port);
    	this.setSecure(secure);
    	this.login(username, password);
    }    
    
    public String getServerVersion(){
    	return serverVersion_;
    }

    /**
     * Only stores the values. They take effect at the next login, which builds a new Connector
     * from them.
     */
    public void setServerAddress(InetAddress hostAddress, int port) {
        this.hostAddress_ = hostAddress;
        this.port_ = port;
    }
    
    public InetAddress getInetAddress(){
    	return hostAddress_;
    }
    
    public int getPort(){
    	return port_;
    }

    /**
     * Like the server address, read only when login creates the Connector.
     */
    public void setProxyAddress(InetAddress proxyHost, int proxyPort){
    	this.proxyhost_ = proxyHost;
    	this.proxyport_ = proxyPort;
    }
    
    public InetAddress getProxyAddress(){
    	return proxyhost_;
    }
    
    public int getProxyPort(){
    	return proxyport_;
    }
    
	public void setSecure(boolean secure){
		this.secure_ = secure;
	}
	
	public boolean getSecure(){
		return this.secure_;
	}

	public String getUser(){
		return this.user_;
	}

    /**
     * Replaces any earlier connector and session state. Steps, in order: build an admin proxy on
     * index 0, optionally run the secure handshake, log in (express first, classic as fallback),
     * size the per-application arrays from the returned list, install the system application and
     * start the callback thread. Every failure path closes the new connector before it throws
     * LoginFailedException.
     */
    public void login(String user, char[] password) throws IOException, LoginFailedException {
    	user_ = user;

        connector_ = new Connector(hostAddress_, port_, proxyhost_, proxyport_);
        Class[] interfaces = new Class[] {IAdminCommand.class, IServerAdmin.class, IExpressLoader.class};
        // Application index 0 and command index 0 address the server's built-in admin command, and
        // every call made through this proxy travels over connector_.
        InvocationProxy invocationProxy = new InvocationProxy(interfaces, 0, 0, connector_, new MarshallingStreamerFactory(), new UnmarshallingStreamerFactory());
        // One proxy implements all three admin interfaces, so adminCommand_ and expressLoader_
        // refer to the same object and the same connection.
        Object adminProxy = Proxy.newProxyInstance(getClass().getClassLoader(), interfaces, invocationProxy);
        adminCommand_ = (IAdminCommand)adminProxy;
        expressLoader_ = (IExpressLoader)adminProxy;

        // Secure mode
        if (secure_) {
            try {
                // Initialize DH
                DHParameterSpec dhParamSpec = new DHParameterSpec(modulus, base);
                KeyPairGenerator dhKeyGen = KeyPairGenerator.getInstance("DH");
                dhKeyGen.initialize(dhParamSpec);
                KeyPair dhKeys = dhKeyGen.generateKeyPair();
                KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
                keyAgree.init(dhKeys.getPrivate());
                byte[] clientDHPublicKey = dhKeys.getPublic().getEncoded();
                
                // Sends the client's encoded public key to the server. A null reply means the
                // server offers no secure mode, and the login is aborted.
                IServerAuthInfo info = adminCommand_.setupSecureMode(clientDHPublicKey);
                if(info == null){
                	connector_.close();
                	throw new LoginFailedException("The server does not support secure connections.");
                }

                try {
                    // The server's key is checked against its certificate chain and signature
                    // before it is used. A failure here gets its own message, separate from the
                    // generic setup failure below.
                    authenticateServer(connector_.getServerName(), clientDHPublicKey, info.getDHPublicKey(), info.getX509CertificateChain(), info.getSignature());
                } catch(GeneralSecurityException e) {
                    connector_.close();
                    throw new LoginFailedException("The authenticity of the server can not be verified.");
                }

                // Use response to generate session key
                byte[] serverDHPublicKey = info.getDHPublicKey();
                // Decodes the server's X.509-encoded DH key, finishes the agreement and derives a
                // DES key from the shared secret. The key is then handed to the connector, which
                // uses it for the rest of the session.
                X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(serverDHPublicKey);
                KeyFactory keyFactory = KeyFactory.getInstance("DH");
                PublicKey publicKey = keyFactory.generatePublic(x509Spec);
                keyAgree.doPhase(publicKey, true);
                SecretKey desKey = keyAgree.generateSecret("DES");
                connector_.setSecretKey(desKey);
            } catch(GeneralSecurityException ex) {
            	connector_.close();
                throw new LoginFailedException("Failed to setup secure mode.");
            }
        }

        // Register user and get available applications
        int loginCode;

        try {
            // Express login is tried first. If it throws anything at all, the catch block falls
            // back to the classic login. isExpress_ becomes true only on this path, and that
            // choice decides how applications load later.
            IExpressLoginResult loginResult = expressLoader_.expressLogin(user, password);
            applicationNames_ = loginResult.getInstalledApplications();
            serverVersion_ = loginResult.getServerVersion();
            isExpress_ = true;
            loginCode = loginResult.getLoginCode();
        } catch(Throwable t) {
            // Classic path: the login code and the application list come from two separate admin
            // calls.
            loginCode = adminCommand_.login(user, password);
            if (loginCode != IAdminCommand.SUCCESS) {
                connector_.close();

                switch (loginCode) {
                    case IAdminCommand.SERVER_ERROR:
                        throw new LoginFailedException("Internal server error.");
                    case IAdminCommand.WRONG_PASSWORD:
                        throw new LoginFailedException("Wrong user password.");
                    case IAdminCommand.WRONG_USER:
                        throw new LoginFailedException("The user does not exist.");
                }
            }
            
            applicationNames_ = adminCommand_.getApplications();
        }

        // Verify login
        if (loginCode != IAdminCommand.SUCCESS) {
            connector_.close();
            switch (loginCode) {
                case IAdminCommand.SERVER_ERROR:
                    throw new LoginFailedException("Internal server error.");
                case IAdminCommand.WRONG_PASSWORD:
                    throw new LoginFailedException("Wrong user password.");
                case IAdminCommand.WRONG_USER:
                    throw new LoginFailedException("The user does not exist.");
            }
        }

        // Setup arrays for administrative and local objects
        int applicationCount = applicationNames_.length;
        marshallerFactories_ = new MarshallingStreamerFactory[applicationCount];
        // Only the streamer factories of slot 0 are created here. Every other slot gets its own
        // factories when its application loads.
        marshallerFactories_[0] = new MarshallingStreamerFactory();
        unmarshallerFactories_ = new UnmarshallingStreamerFactory[applicationCount];
        unmarshallerFactories_[0] = new UnmarshallingStreamerFactory();
        loadStatuses_ = new LoadStatus[applicationCount];
        commandNames_ = new String[applicationCount][];
        factoryNames_ = new String[applicationCount][];
        commandProxies_ = new Object[applicationCount][];
        factoryProxies_ = new Object[applicationCount][];
        dynamicCommandRegistries_ = new DynCommandInvocationProxyRegistry[applicationCount];
        handlersProxies_ = new ClientHandlerProxy[applicationCount];
        setupSystemApplication();

        // Started only after handlersProxies_ exists, because the dispatcher indexes that array
        // for every callback it receives.
        notificationThread_ = new Thread(new NotificationsDispatcher());
        notificationThread_.start();
    }

	/**
	 * Installs the system application at index 0 with the single command "admin", which the name
	 * lookup finds with no load step. Its handler proxy carries the ApplicationLoadHandler, so
	 * express-load callbacks addressed to handler 0 reach this class. Its dynamic command registry
	 * is empty.
	 */
	private void setupSystemApplication(){
		applicationNames_[0] = "system";
		commandNames_[0] = new String[]{"admin"};
		Class[] interfaces = new Class[] {IAdminCommand.class, IServerAdmin.class, IExpressLoader.class};
		// A second admin proxy, separate from adminCommand_, built on slot 0's streamer factories
		// so that it matches the rest of that slot.
		Object adminProxy = Proxy.newProxyInstance(this.getClass().getClassLoader(), interfaces, new InvocationProxy(interfaces, 0, 0, connector_, marshallerFactories_[0], unmarshallerFactories_[0]));
		commandProxies_[0] = new Object[]{adminProxy};
		factoryNames_[0] = new String[0];
		factoryProxies_[0] = new Object[0];
		Class[] callbackInterfaces = new Class[]{IApplicationLoadCallback.class};
		ClientHandlerProxy handlerProxy = new ClientHandlerProxy(callbackInterfaces, marshallerFactories_[0], unmarshallerFactories_[0]);
		handlersProxies_[0] = handlerProxy;
		handlerProxy.addHandler(new ApplicationLoadHandler());
		dynamicCommandRegistries_[0] = new DynCommandInvocationProxyRegistry(new Class[0][0], new Class[0][0], 0, connector_, marshallerFactories_[0], unmarshallerFactories_[0]);
	}
	
    /**
     * Finds the application by name, loads it under its name monitor if needed, finds the command
     * by binary search and returns the cached proxy, building it on first use. Unknown application
     * or command names raise RemoteObjectNotFoundException.
     */
    public Object getCommandProxy(String applicationName, String commandName) throws RemoteObjectNotFoundException, ClassNotFoundException, IOException {
        // Find application subspace
        int applicationIndex = getApplicationIndex(applicationName);
        if (applicationIndex < 0) {
            throw new RemoteObjectNotFoundException(applicationName);
        }

        // Load application if not already loaded
        synchronized(applicationNames_[applicationIndex]) {
	        if (commandNames_[applicationIndex] == null)
	            loadApplication(applicationIndex);
        }

        // Lookup command in application
        int commandIndex = Arrays.binarySearch(commandNames_[applicationIndex], commandName);
        if (commandIndex < 0) {
            throw new RemoteObjectNotFoundException(commandName);
        }

        // Create proxy for command
        Object commandProxy;
	    synchronized(commandProxies_[applicationIndex]) {
	        commandProxy = commandProxies_[applicationIndex][commandIndex];
	        if (commandProxy == null) {
	            // checkInterfaces fills commandInterfacesAll by position, leaving null where a
	            // class is not available locally, and returns only the classes that loaded.
	            // Example: server names [A, B, C] with B missing give All = [A, null, C] and a
	            // proxy that implements [A, C]. The invocation proxy gets the positional array, so
	            // its indices still match the server's.
	            IChecksumInterfaces commandInterfacesCI = adminCommand_.getCommandInterfaces(applicationIndex, commandIndex);
	            Class[] commandInterfacesAll = new Class[commandInterfacesCI.getInterfaces().length];
	            Class[] commandInterfaces = checkInterfaces(commandInterfacesCI, commandInterfacesAll, false);
	            commandProxy = Proxy.newProxyInstance(
	                    getClass().getClassLoader(), commandInterfaces,
	                    new InvocationProxy(commandInterfacesAll, applicationIndex, commandIndex, connector_, marshallerFactories_[applicationIndex], unmarshallerFactories_[applicationIndex])
	                    );
	            commandProxies_[applicationIndex][commandIndex] = commandProxy;
	        }
	    }
        return commandProxy;
    }

    /**
     * Returns a proxy for a dynamic command factory
     */
    public Object getFactoryProxy(String applicationName, String factoryName) throws RemoteObjectNotFoundException, ClassNotFoundException, IOException {
        // Find application subspace
        int applicationIndex = getApplicationIndex(applicationName);
        if (applicationIndex < 0) {
            throw new RemoteObjectNotFoundException(applicationName);
        }

        // Load application if not already loaded
        synchronized(applicationNames_[applicationIndex]) {
	        // Tests factoryNames_ instead of commandNames_. Either test works, because each loader
	        // sets both for an index at the same time.
	        if (factoryNames_[applicationIndex] == null)
	            loadApplication(applicationIndex);
        }

        // Lookup factory name in application
        int factoryIndex = Arrays.binarySearch(factoryNames_[applicationIndex], factoryName);
        if (factoryIndex < 0) {
            throw new RemoteObjectNotFoundException(factoryName);
        }

        // Create proxy for factory
        Object factoryProxy;
        synchronized(factoryProxies_[applicationIndex]) {
        	factoryProxy = factoryProxies_[applicationIndex][factoryIndex];
        	if (factoryProxy == null) {
        		IChecksumInterfaces factoryInterfacesCI = adminCommand_.getFactoryInterfaces(applicationIndex, factoryIndex);
        		Class[] factoryInterfacesAll = new Class[factoryInterfacesCI.getInterfaces().length];
        		Class[] factoryInterfaces = checkInterfaces(factoryInterfacesCI, factoryInterfacesAll, false);
        		factoryProxy = Proxy.newProxyInstance(
        				getClass().getClassLoader(),
        				factoryInterfaces,
                        new DynCommandFactoryInvocationProxy(
                                factoryInterfacesAll,
                                applicationIndex,
                                factoryIndex,
                                connector_,
                                dynamicCommandRegistries_[applicationIndex],
                                marshallerFactories_[applicationIndex],
                                unmarshallerFactories_[applicationIndex]));
        		factoryProxies_[applicationIndex][factoryIndex] = factoryProxy;
        	}
        }
        return factoryProxy;
    }

    /**
     * An unknown application is ignored without error. Otherwise the application is loaded first,
     * because its handler proxy exists only after loading.
     */
    public void addHandler(String applicationName, Object handler) throws ClassNotFoundException, IOException {
        int applicationIndex = getApplicationIndex(applicationName);
        if (applicationIndex < 0) {
            return;
        }

        // Load application if not already loaded
        synchronized(applicationNames_[applicationIndex]) {
	        if (handlersProxies_[applicationIndex] == null)
	            loadApplication(applicationIndex);
        }
        handlersProxies_[applicationIndex].addHandler(handler);
    }

    /**
     * Unlike addHandler, this never loads the application. If nothing has loaded there is no
     * handler to remove.
     */
    public void removeHandler(String applicationName, Object handler) {
        int applicationIndex = getApplicationIndex(applicationName);
        if (applicationIndex < 0) {
            return;
        }
        ClientHandlerProxy handlerProxy = handlersProxies_[applicationIndex];
        if (handlerProxy != null) {
            handlerProxy.removeHandler(handler);
        }
    }

    public void removeAllHandlers(String applicationName) {
        int applicationIndex = getApplicationIndex(applicationName);
        if (applicationIndex < 0) {
            return;
        }
        ClientHandlerProxy handlerProxy = handlersProxies_[applicationIndex];
        if (handlerProxy != null) {
            handlerProxy.removeAllHandlers();
        }
    }

    /**
     * Needs a completed login, because connector_ is created there.
     */
    public void addConnectionListener(IConnectionListener connectionListener) {
        connector_.addConnectionListener(connectionListener);
    }

    public void removeConnectionListener(IConnectionListener connectionListener) {
        connector_.removeConnectionListener(connectionListener);
    }

    /**
     * Installs a locally supplied definition of an application instead of fetching one from the
     * server. Since this sets the name arrays to non-null values, later lookups skip
     * loadApplication. All proxies are built eagerly here, with full interface arrays and no
     * checksum check. It does nothing before login or for an unknown name.
     */
    public void setApplicationDescriptor(String applicationName, ApplicationDescriptor applicationDescriptor) {
        if (applicationNames_ == null)
            return;

        // Find application subspace
        int applicationIndex = getApplicationIndex(applicationName);
        if (applicationIndex < 0)
            return;

        // Create streamer factories
        MarshallingStreamerFactory marshallerFactory = new MarshallingStreamerFactory();
        marshallerFactories_[applicationIndex] = marshallerFactory;
        UnmarshallingStreamerFactory unmarshallerFactory = new UnmarshallingStreamerFactory();
        unmarshallerFactories_[applicationIndex] = unmarshallerFactory;

        // Initialize command arrays
        String[] commandNames = applicationDescriptor.getCommandNames();
        commandNames_[applicationIndex] = commandNames;
        int commandCount = commandNames.length;
        Object[] commandProxies = new Object[commandCount];
        commandProxies_[applicationIndex] = commandProxies;

        // Create command proxies
        Class[][] commandInterfaces = applicationDescriptor.getCommandInterfaces();
        for (int i = 0; i < commandCount; ++i) {
            Class[] interfaces = commandInterfaces[i];
            Object proxy = Proxy.newProxyInstance(
                    getClass().getClassLoader(), interfaces,
                    new InvocationProxy(interfaces, applicationIndex, i, connector_, marshallerFactory, unmarshallerFactory)
                    );
            commandProxies[i] = proxy;
        }

        // Initialize factory arrays
        String[] factoryNames = applicationDescriptor.getFactoryNames();
        factoryNames_[applicationIndex] = factoryNames;
        int factoryCount = factoryNames.length;
        Object[] factoryProxies = new Object[factoryCount];
        factoryProxies_[applicationIndex] = factoryProxies;

        // Create dynamic command registry
        Class[][] factoryInterfaces = applicationDescriptor.getFactoryInterfaces();
        // Derives the interface sets of the dynamic commands from the return types of the factory
        // methods. Each set ends with ISessionCommand.
        Class[][] dynamicCommandInterfaces = new DynCommandInterfacesCalculator().processFactoriesInterfaces(factoryInterfaces);
        // The same array serves as both registry arguments. With local classes, every interface is
        // present, so the full set and the proxy set are the same.
        DynCommandInvocationProxyRegistry registry = new DynCommandInvocationProxyRegistry(
                dynamicCommandInterfaces, dynamicCommandInterfaces, applicationIndex, connector_,
                marshallerFactory, unmarshallerFactory);
        dynamicCommandRegistries_[applicationIndex] = registry;

        // Create factory proxies
        for (int i = 0; i < factoryCount; ++i) {
            Class[] interfaces = factoryInterfaces[i];
            Object proxy = Proxy.newProxyInstance(
                    getClass().getClassLoader(), interfaces,
                    new DynCommandFactoryInvocationProxy(
                    interfaces, applicationIndex, i, connector_, registry,
                    marshallerFactory, unmarshallerFactory));
            factoryProxies[i] = proxy;
        }

        // Create callback proxies
        Class[] callbackInterfaces = applicationDescriptor.getCallbackInterfaces();
        ClientHandlerProxy handlerProxy = new ClientHandlerProxy(callbackInterfaces, marshallerFactory, unmarshallerFactory);
        handlersProxies_[applicationIndex] = handlerProxy;
    }

    /**
     * May be called before login: a missing connector or missing handler arrays are skipped.
     * Handlers are removed from every slot, including the system slot at index 0.
     */
    public void close() {
        if (connector_ != null) {
            connector_.close();
        }

        if (handlersProxies_ == null)
            return;

        // Remove all handlers
        for (int i = 0; i < handlersProxies_.length; ++i) {
            ClientHandlerProxy handlerProxy = handlersProxies_[i];
            if (handlerProxy != null)
                handlerProxy.removeAllHandlers();
        }
    }
    
    /**
     * A context that never logged in counts as closed.
     */
    public boolean isClosed(){
    	return ((connector_ == null) || connector_.isClosed());
    }

    /**
     * Callers hold the application's name monitor. After an express login, anything the load
     * throws is rewrapped as an IOException that keeps only the message.
     */
    private void loadApplication(int applicationIndex) throws IOException, ClassNotFoundException {
    	if(isExpress_){
    		try{
    			loadApplicationAsynch(applicationIndex);
    		} catch(Throwable t){
    			throw new IOException(t.getMessage());
    		}
    	} else {
    		loadApplicationSynch(applicationIndex);
    	}
    }

    /**
     * Sends the load request and then waits on the application's name, which releases that
     * monitor. The callbacks on the notification thread lock the same string, so they can run
     * meanwhile, and loadCompleted's notifyAll ends the wait. An interrupt is treated like
     * completion.
     */
    private void loadApplicationAsynch(int applicationIndex) throws Error {
        expressLoader_.loadApplicationObjects(applicationIndex);
        try {
			// Woken up by loadCompleted of the application load callback
			applicationNames_[applicationIndex].wait();
		} catch (InterruptedException e) {
			// ignore
		}
		// The error is removed as well as read, so a later retry of the same application starts
		// with no stale error.
		Error error = (Error)applicationLoadErrorMap_.remove(new Integer(applicationIndex));
		if(error != null){
			throw error;
		}
    }
    
    /**
     * Gets all definitions of the application in one admin call. Client and dynamic-command
     * interfaces must pass the checksum check and must load locally, or the whole load fails. The
     * arrays for commands, factories, handlers and the registry are then filled for this index.
     */
    private void loadApplicationSynch(int applicationIndex) throws IOException, ClassNotFoundException{
    	// Create streamer factories
    	MarshallingStreamerFactory marshallerFactory = new MarshallingStreamerFactory();
    	marshallerFactories_[applicationIndex] = marshallerFactory;
    	UnmarshallingStreamerFactory unmarshallerFactory = new UnmarshallingStreamerFactory();
    	unmarshallerFactories_[applicationIndex] = unmarshallerFactory;

    	// Load application definitions
    	IApplicationObjects applicationObjects = adminCommand_.getApplicationObjects(applicationIndex);
    	// Create arrays for commands and factories
    	commandNames_[applicationIndex] = applicationObjects.getCommands();
    	commandProxies_[applicationIndex] = new Object[commandNames_[applicationIndex].length];
    	factoryNames_[applicationIndex] = applicationObjects.getFactories();
    	factoryProxies_[applicationIndex] = new Object[factoryNames_[applicationIndex].length];
    	// Create handler proxies
    	IChecksumInterfaces interfacesCI = applicationObjects.getClientInterfaces();
    	checkInterfaces(interfacesCI);
    	Class[] interfaces = InterfacesImplementor.interfacesFromNames(interfacesCI.getInterfaces());
    	handlersProxies_[applicationIndex] = new ClientHandlerProxy(interfaces, marshallerFactory, unmarshallerFactory);
    	// Create dynamic command registry
    	IChecksumInterfaces[] dynamicCommandsInterfacesCI = applicationObjects.getDynamicCommands();
    	Class[][] dynamicCommandsInterfaces = new Class[dynamicCommandsInterfacesCI.length][];
    	for (int i = 0; i < dynamicCommandsInterfacesCI.length; i++) {
    		checkInterfaces(dynamicCommandsInterfacesCI[i]);
    		dynamicCommandsInterfaces[i] = dynInterfacesFromNames(dynamicCommandsInterfacesCI[i].getInterfaces());
    	}
    	dynamicCommandRegistries_[applicationIndex] = new DynCommandInvocationProxyRegistry(
    			dynamicCommandsInterfaces, dynamicCommandsInterfaces, applicationIndex, connector_,
    			marshallerFactory, unmarshallerFactory);
    }
    
    /**
     * For each name, a checksum mismatch throws IncompatibleInterfaceError, while a class that is
     * missing locally is skipped and leaves a null at that position in interfacesAll. The classes
     * that loaded come back in server order. With anyway set, one extra null slot is appended for
     * the caller to fill.
     */
    private Class[] checkInterfaces(IChecksumInterfaces interfacesCI, Class[] interfacesAll, boolean anyway){
    	String[] interfaceNames = interfacesCI.getInterfaces();
    	int[] interfaceChecksums = interfacesCI.getChecksums();
    	int length = interfaceNames.length;
    	Vector classesVector = new Vector(length);
    	for (int i = 0; i < length; i++) {
    		String name = interfaceNames[i];
    		try {
    			if (CRC32ForClass.calculate(name) != interfaceChecksums[i])
    				throw new IncompatibleInterfaceError(name);
    			Class cl = Class.forName(name);
    			interfacesAll[i] = cl;
    			classesVector.add(cl);
    		} catch (ClassNotFoundException e){
    			// ignore
    		}
    	}
    	if(anyway){
    		// The reserved last slot is overwritten with ISessionCommand by
    		// applicationDynamicCommands.
    		classesVector.add(null);
    	}
    	
		return (Class[])classesVector.toArray(new Class[0]);
    }

    /**
     * Compares checksums only and loads no classes. It throws on the first mismatching name.
     */
    private void checkInterfaces(IChecksumInterfaces interfacesCI) throws ClassNotFoundException {
        String[] interfaceNames = interfacesCI.getInterfaces();
        int[] interfaceChecksums = interfacesCI.getChecksums();
        for (int i = 0; i < interfaceNames.length; ++i) {
            if (CRC32ForClass.calculate(interfaceNames[i]) != interfaceChecksums[i]) {
                throw new IncompatibleInterfaceError(interfaceNames[i]);
            }
        }
    }

    /**
     * Checks the decoded chain against the host name through Authorities. It then requires a
     * signature by the first certificate's key over the client DH key followed by the server DH
     * key. This ties the exchanged keys to the certified server and to this client's key. With an
     * RSA certificate, the algorithm name becomes SHA1withRSA.
     */
    private void authenticateServer(String hostName, byte[] clientDHPublicKey, byte[] serverDHPublicKey, byte[][] x509CertificateChain, byte[] signature) throws GeneralSecurityException, IOException{
		X509Certificate[] serverChain = X509Utils.decode(x509CertificateChain);
		Authorities authorities = new Authorities();
		authorities.verify(hostName, serverChain);

		// The first certificate in the chain is taken as the server's own, so its public key
		// checks the signature.
		PublicKey serverPublicKey = serverChain[0].getPublicKey();
		Signature signatureEngine = Signature.getInstance("SHA1with" + serverPublicKey.getAlgorithm());
		signatureEngine.initVerify(serverPublicKey);
		signatureEngine.update(clientDHPublicKey);
		signatureEngine.update(serverDHPublicKey);
		if(!signatureEngine.verify(signature)){
			throw new GeneralSecurityException("Host " + hostName + " authentication failed");
		}
    }

    /**
     * Linear, case-sensitive search. It returns -1 when the name is absent. The index it returns
     * is also the application id sent to the server.
     */
    private int getApplicationIndex(String applicationName) {
        for (int i = 0; i < applicationNames_.length; ++i) {
            if (applicationName.equals(applicationNames_[i]))
                return i;
        }
        return -1;
    }

    /**
     * Every name must load or a ClassNotFoundException naming it is thrown. Two names give an
     * array of length 3, whose last element is ISessionCommand.
     */
    private static Class[] dynInterfacesFromNames(String[] interfaceNames) throws ClassNotFoundException {
        Class[] interfaces = new Class[interfaceNames.length + 1];
        int count = interfaceNames.length;
        for (int i = 0; i < count; ++i) {
            try {
                interfaces[i] = Class.forName(interfaceNames[i]);
            } catch (ClassNotFoundException e) {
                throw new ClassNotFoundException("Interface definition not found: " + interfaceNames[i]);
            }
        }
        interfaces[count] = ISessionCommand.class;
        return interfaces;
    }

	/**
     * Class for processing range of factories' interfaces
     */
    private static class DynCommandInterfacesCalculator {
        /**
         * Distinct interface sets found so far, each ending with ISessionCommand. The list grows
         * across every call on the same instance.
         */
        private ArrayList dynCommandInterfaces;

        public DynCommandInterfacesCalculator(){
        	dynCommandInterfaces = new ArrayList(128);
        }

        /**
         * Returns array of interfaces implemented by all dynamic
         * commands that can be created by factory with given interfaces.
         */
        public Class[][] processFactoriesInterfaces(Class[][] factoriesInterfaces) {
            // Scans the factories in order, so the first time a set appears decides its position
            // in the result.
            for (int i = 0; i < factoriesInterfaces.length; ++i) {
                Class[] factoryInterfaces = factoriesInterfaces[i];
                processFactoryInterfaces(factoryInterfaces);
            }
            return (Class[][])dynCommandInterfaces.toArray(new Class[0][]);
        }

        /**
         * For each public method, void, primitive and String return types are skipped. An
         * interface return type becomes a set of itself. A class return type contributes the
         * interfaces that Class.getInterfaces reports for it.
         */
        private void processFactoryInterfaces(Class[] factoryInterfaces) {
            // Process interfaces of result command
            for (int j = 0; j < factoryInterfaces.length; ++j) {
                Class factoryInterface = factoryInterfaces[j];
                Method[] methods = factoryInterface.getMethods();

                for (int k = 0; k < methods.length; ++k) {
                    // Process return value of this method
                    Class rt = methods[k].getReturnType();
                    if (rt.equals(void.class) || rt.isPrimitive() || rt == String.class) {
                        continue;
                    }

                    // Add super interfaces of return value to dynamic commands list
                    if (rt.isInterface()) {
                        this.addDynCommandInterfaces(new Class[]{rt});
                    } else {
                        addDynCommandInterfaces(rt.getInterfaces());
                    }
                }
            }
        }

        /**
         * Adds interfaces plus a trailing ISessionCommand unless an equal set is already stored.
         * Two sets are equal only when they match element by element, in the same order. Example:
         * [A, B] is stored as [A, B, ISessionCommand], and adding [A, B] again changes nothing,
         * but [B, A] becomes a new entry.
         */
        private void addDynCommandInterfaces(Class[] interfaces) {
        	int count = interfaces.length;
        	int size = dynCommandInterfaces.size();
        	for (int i = 0; i < size; i++) {
				Class[] itfs = (Class[])dynCommandInterfaces.get(i);
				if(itfs.length == (count + 1)){
					int idx = 0;
					for (; idx < count; idx++) {
						if(!itfs[idx].equals(interfaces[idx])){
							break;
						}
					}
					if(idx < count){
						continue;
					}
				} else {
					continue;
				}
				return;
        	}
			Class[] newdyn = new Class[count + 1];
			System.arraycopy(interfaces, 0, newdyn, 0, count);
			newdyn[count] = ISessionCommand.class;
			dynCommandInterfaces.add(newdyn);
        }
    }

    /**
     * Collects the pieces of an express load for one application while callbacks arrive in
     * batches. loadCompleted then reads them to build the real arrays.
     */
    private static class LoadStatus {
        private int commandIndex_;
        private String[] commands_;
        private int factoryIndex_;
        private String[] factories_;
        private Class[] callbackInterfaces_;
        private int dynCommandIndex_;
        private Class[][] dynamicCommandInterfaces_;
        private Class[][] dynamicProxyCommandInterfaces_;

        /**
         * Array sizes come from the counts announced in startLoad. Later batches must not exceed
         * them, or System.arraycopy throws.
         */
        public LoadStatus(int commandCount, int factoryCount, int dynCommandIndex) {
            commands_ = new String[commandCount];
            factories_ = new String[factoryCount];
            dynamicCommandInterfaces_ = new Class[dynCommandIndex][];
            dynamicProxyCommandInterfaces_ = new Class[dynCommandIndex][];
        }

        /**
         * Appends the batch after the entries already received and moves the running index forward
         * by the batch length.
         */
        public void addCommands(String[] commands) {
            int commandsLength = commands.length;
            System.arraycopy(commands, 0, commands_, commandIndex_, commandsLength);
            commandIndex_ += commandsLength;
        }

        public void addFactories(String[] factories) {
            int factoriesLength = factories.length;
            System.arraycopy(factories, 0, factories_, factoryIndex_, factoriesLength);
            factoryIndex_ += factoriesLength;
        }

        public void addClientInterfaces(Class[] callbackInterfaces) {
            callbackInterfaces_ = callbackInterfaces;
        }

        /**
         * Rejects a set whose classes are the same objects, in the same order, as a stored set.
         * Example: server sets [A, B] and [A, C] with B and C both missing locally both become [A,
         * null, ISessionCommand], so the second call returns false.
         */
        public boolean addDynCommandInterfaces(Class[] dynamicCommandInterfaces, Class[] dynamicProxyCommandInterfaces) {
            for (int i = 0; i < dynCommandIndex_; ++i) {
                Class[] currDC = dynamicCommandInterfaces_[i];
                if (currDC.length == dynamicCommandInterfaces.length) {
                    boolean equals = true;
                    for (int j = 0; j < dynamicCommandInterfaces.length; ++j) {
                        if (currDC[j] != dynamicCommandInterfaces[j]) {
                            equals = false;
                            break;
                        }
                    }
                    if (equals)
                        return false;
                }
            }
            dynamicCommandInterfaces_[dynCommandIndex_] = dynamicCommandInterfaces;
            dynamicProxyCommandInterfaces_[dynCommandIndex_] = dynamicProxyCommandInterfaces;
            ++dynCommandIndex_;
            return true;
        }

        public String[] getCommands() {
            return commands_;
        }

        private String[] getFactories() {
            return factories_;
        }

        private Class[] getCallbackInterfaces() {
            return callbackInterfaces_;
        }

        private Class[][] getDynamicCommandInterfaces() {
            return dynamicCommandInterfaces_;
        }

        private Class[][] getDynamicProxyCommandInterfaces() {
            return dynamicProxyCommandInterfaces_;
        }
    }

    /**
     * Reads callback messages until the connector throws IOException. The first int of each
     * message picks the handler proxy by application index, and that proxy decodes the rest from
     * the same buffer.
     */
    private class NotificationsDispatcher implements Runnable {
        public void run() {
            for (;;) {
                try {
                    byte[] msg = connector_.receiveCallback();
                    DataBuffer db = new DataBuffer(msg);
                    int handlerIndex = db.readInt();
                    handlersProxies_[handlerIndex].makeCall(db);
                } catch(IOException e) {
                    break;
                }
            }
        }
    }

    /**
     * Registered on the system handler proxy and run on the notification thread. Each method locks
     * the application's name, the monitor that the loading thread released by waiting on it.
     */
    private class ApplicationLoadHandler implements IApplicationLoadCallback {
        /**
         * Replaces any earlier LoadStatus for this index, so each load starts with empty counters.
         */
        public void startLoad(int applicationIndex, int commandCount, int factoryCount, int dynCommandCount) {
			synchronized(applicationNames_[applicationIndex]) {
				loadStatuses_[applicationIndex] = new LoadStatus(commandCount, factoryCount, dynCommandCount);
			}
        }

        public void applicationCommands(int applicationIndex, String[] commands) {
            synchronized(applicationNames_[applicationIndex]) {
	            LoadStatus loadStatus = loadStatuses_[applicationIndex];
	            loadStatus.addCommands(commands);
            }
        }

        public void applicationFactories(int applicationIndex, String[] factories) {
            synchronized(applicationNames_[applicationIndex]) {
	            LoadStatus loadStatus = loadStatuses_[applicationIndex];
	            loadStatus.addFactories(factories);
            }
        }

        /**
         * Classes missing locally stay null in the stored array. Failures are recorded in the
         * error map rather than thrown, because the loader waits on another thread.
         */
        public void applicationCallbacks(int applicationIndex, IChecksumInterfaces callbackInterfacesCI) {
            synchronized(applicationNames_[applicationIndex]) {
	            try {
	                Class[] callbackInterfacesAll = new Class[callbackInterfacesCI.getInterfaces().length];
	                checkInterfaces(callbackInterfacesCI, callbackInterfacesAll, false);
	                LoadStatus loadStatus = loadStatuses_[applicationIndex];
	                loadStatus.addClientInterfaces(callbackInterfacesAll);
	            } catch (Throwable t) {
	                applicationLoadErrorMap_.put(new Integer(applicationIndex), t);
	            }
            }
        }

        /**
         * The arrays are one larger than the server list so that ISessionCommand can be appended.
         * Example: names [A, B] with B missing give All = [A, null, ISessionCommand] and the proxy
         * set [A, ISessionCommand].
         */
        public void applicationDynamicCommands(int applicationIndex, IChecksumInterfaces dynCommandInterfaces) {
            synchronized(applicationNames_[applicationIndex]) {
	            try {
	            	int length = dynCommandInterfaces.getInterfaces().length;
	            	Class[] dynCommandInterfacesAll = new Class[length + 1];
	                Class[] dynamicCommandInterfaces = checkInterfaces(dynCommandInterfaces, dynCommandInterfacesAll, true);
	                dynamicCommandInterfaces[dynamicCommandInterfaces.length - 1] = ISessionCommand.class;
	                dynCommandInterfacesAll[length] = ISessionCommand.class;
	                LoadStatus loadStatus = loadStatuses_[applicationIndex];
	                if (!loadStatus.addDynCommandInterfaces(dynCommandInterfacesAll, dynamicCommandInterfaces)) {
	                    applicationLoadErrorMap_.put(
	                            new Integer(applicationIndex),
	                            new IncompatibleInterfaceError("Dynamic command resolution is not possible because some interfaces are missing."));
	                }
	            } catch (Throwable t) {
	                applicationLoadErrorMap_.put(new Integer(applicationIndex), t);
	            }
            }
        }

        /**
         * Builds the application's arrays only if no callback recorded an error. A server-reported
         * failure with no recorded error becomes an InvocationException with COMMAND_FAILED. In
         * every case the LoadStatus is cleared and the waiter woken, so it sees either an error or
         * filled arrays.
         */
        public void loadCompleted(int applicationIndex, boolean hasExceptions) {
        	String lock = applicationNames_[applicationIndex];
        	synchronized(lock) {
	            // check for load errors
	            if(applicationLoadErrorMap_.get(new Integer(applicationIndex)) == null){
	                if (hasExceptions) {
	                    applicationLoadErrorMap_.put(new Integer(applicationIndex), new InvocationException(IReturnCodes.COMMAND_FAILED));
	                } else {
	                    LoadStatus loadStatus = loadStatuses_[applicationIndex];
	
	                    // Create streamer factories
	                    MarshallingStreamerFactory marshallerFactory = new MarshallingStreamerFactory();
	                    marshallerFactories_[applicationIndex] = new MarshallingStreamerFactory();
	                    UnmarshallingStreamerFactory unmarshallerFactory = new UnmarshallingStreamerFactory();
	                    unmarshallerFactories_[applicationIndex] = new UnmarshallingStreamerFactory();
	
	                    // Create arrays for commands and factories
	                    String[] commands = loadStatus.getCommands();
	                    // From this point, lookups find non-null names and no longer try to load
	                    // this application.
	                    commandNames_[applicationIndex] = commands;
	                    commandProxies_[applicationIndex] = new Object[commands.length];
	                    String[] factories = loadStatus.getFactories();
	                    factoryNames_[applicationIndex] = factories;
	                    factoryProxies_[applicationIndex] = new Object[factories.length];
	
	                    // Create handler proxies
	                    Class[] callbackInterfaces = loadStatus.getCallbackInterfaces();
	                    handlersProxies_[applicationIndex] = new ClientHandlerProxy(callbackInterfaces, marshallerFactory, unmarshallerFactory);
	
	                    // Create dynamic command registry
	                    Class[][] dynamicCommandInterfaces = loadStatus.getDynamicCommandInterfaces();
	                    Class[][] dynamicProxyCommandInterfaces = loadStatus.getDynamicProxyCommandInterfaces();
	                    dynamicCommandRegistries_[applicationIndex] = new DynCommandInvocationProxyRegistry(
	                            dynamicCommandInterfaces, dynamicProxyCommandInterfaces, applicationIndex, connector_,
	                            marshallerFactory, unmarshallerFactory);
	                }
	            }
	            // Cleared on every path, so the next load of this index begins with a fresh
	            // startLoad.
	            loadStatuses_[applicationIndex] = null;
	            // Wakes the thread blocked in loadApplicationAsynch. It resumes once this monitor
	            // is released.
	            lock.notifyAll();
        	}
        }
    }
}
