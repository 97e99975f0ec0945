package com.cyrario.iris.system.server;

import com.cyrario.db.data.NotFoundException;
import com.cyrario.db.iris.UserNameTooLongException;
import com.cyrario.iris.appsrv.ConnectionContext;
import com.cyrario.iris.appsrv.VersionManager;
import com.cyrario.iris.appsrv.processor.application.Dispatcher;
import com.cyrario.iris.appsrv.processor.application.IApplicationDispatcher;
import com.cyrario.iris.appsrv.security.AuthManager;
import com.cyrario.iris.appsrv.security.UserRealm;
import com.cyrario.iris.appsrv.util.ApplicationObjects;
import com.cyrario.iris.interfaces.IChecksumInterfaces;
import com.cyrario.iris.server.ClientContext;
import com.cyrario.iris.system.interfaces.IAdminCommand;
import com.cyrario.iris.system.interfaces.IApplicationLoadCallback;
import com.cyrario.iris.system.interfaces.IApplicationObjects;
import com.cyrario.iris.system.interfaces.IExpressLoader;
import com.cyrario.iris.system.interfaces.IExpressLoginResult;
import com.cyrario.iris.system.interfaces.IServerAdmin;
import com.cyrario.iris.system.interfaces.IServerAuthInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class AdminCommand implements IAdminCommand, IServerAdmin, IExpressLoader
{

    private UserRealm userRealm_;
    private static final int XFER_LEN = 128;
	/**
	 * Class constructor.
	 */
	public AdminCommand()
		throws IOException, NoSuchAlgorithmException
	{
	    userRealm_ = UserRealm.instance();
	}

	/**
	 * Return an array of the names of all installed iris applications.
	 * @return String[] array of applications.
	 */
	public String[] getApplications()
	{
		Dispatcher dispatcher = Dispatcher.instance();
		return dispatcher.getApplications();
	}


	/**
	 * Return the objects installed for the given application.
	 * This call returns an array of all server command implementations,
	 * and also an array of all the factories for those commands.
	 *
	 * @param appIndex the application index.
	 * @return the application's commands, factories, client interfaces
	 * and dynamic commands, or null if there is no such application.
	 */
	public IApplicationObjects getApplicationObjects(int appIndex)
	{
		Dispatcher dispatcher = Dispatcher.instance();
		IApplicationDispatcher app = dispatcher.getApplication(appIndex);
		if (app == null)
			return null;

		return new ApplicationObjects(app.getCommands(),
									  app.getFactories(),
									  app.getClientInterfaces(),
									  app.getDynamicCommands());
	}


	/**
	 * Return the interfaces supported by a command.
	 * @param appIndex the application index.
	 * @param commandIndex the command index.
	 * @return IChecksumInterfaces the interfaces, and checksums.
	 */
	public IChecksumInterfaces getCommandInterfaces(int appIndex,
													int commandIndex)
	{
		Dispatcher dispatcher = Dispatcher.instance();
		IApplicationDispatcher app = dispatcher.getApplication(appIndex);
		if (app == null)
			return null;

		return app.getCommandInterfaces(commandIndex);
	}

	/**
	 * Return the interfaces supported by a factory.
	 * @param appIndex the application index.
	 * @param factoryIndex the factory index.
	 * @return IChecksumInterfaces the interfaces, and checksums.
	 */
	public IChecksumInterfaces getFactoryInterfaces(int appIndex,
													int factoryIndex)
	{
		Dispatcher dispatcher = Dispatcher.instance();
		IApplicationDispatcher app = dispatcher.getApplication(appIndex);
		if (app == null)
			return null;

		return app.getFactoryInterfaces(factoryIndex);
	}

	/**
	 * Initialize secure mode.  This generates a diffie-hellman
	 * public key for the server, based on the parameters of the received
	 * public key.  Then a diffie-hellman secret key is generated with the
	 * server's private key.  The server encodes his public key, and
	 * returns it.
	 * If a null clientPublicKey is passed, the server will teardown
	 * any secure mode setup.
	 * <p>
	 * Along with the public key, the server returns its X509 certificate
	 * chain which will be sent back to the client for authentication.
	 * The server signs the client's public key, then its own, with the private key
	 * for the chain.
	 * <p>
	 * Security exceptions are logged and null is returned.
	 *
	 * @param clientPublicKey the client's public key.
	 * @return the server public key
	 */
	public IServerAuthInfo setupSecureMode(byte[] clientPublicKey)
	{
		ConnectionContext context =
		    (ConnectionContext) ClientContext.getConnectionContext();
		IServerAuthInfo serverAuthInfo;
		byte[] dhPublicKey;
		byte[][] x509CertificateChain;
		byte[] signature;

		try
		{
			if (clientPublicKey == null)
			{
				context.setSecretKey(null);
				return null;
			}

		    // Decode the public key into a PublicKey object
			KeyFactory factory = KeyFactory.getInstance("DH");
			X509EncodedKeySpec spec = new X509EncodedKeySpec(clientPublicKey);
			PublicKey diffieHellmanPublicKey =
						factory.generatePublic(spec);
            // Get the parameters from this public key so they
            // can be used to generate a compatible keypair
			DHParameterSpec diffieHellmanParameterSpec =
						((DHPublicKey) diffieHellmanPublicKey).getParams();

			KeyPairGenerator keyGenerator =
							KeyPairGenerator.getInstance("DH");
			keyGenerator.initialize(diffieHellmanParameterSpec);
			KeyPair serverKeyPair = keyGenerator.generateKeyPair();

			KeyAgreement keyAgreement = KeyAgreement.getInstance("DH");
			keyAgreement.init(serverKeyPair.getPrivate());
			keyAgreement.doPhase(diffieHellmanPublicKey, true);
			SecretKey secretKey = keyAgreement.generateSecret("DES");

			// now pack up the key for returning
			dhPublicKey = serverKeyPair.getPublic().getEncoded();

			// now get X509 certificate chain and signature
			AuthManager authManager = AuthManager.instance();
			if (authManager == null)
				return null;

			x509CertificateChain = authManager.getEncodedCertificateChain();

			PrivateKey privateKey = authManager.getPrivateKey();
			Signature signer =
                Signature.getInstance("SHA1with"+privateKey.getAlgorithm());
			signer.initSign(privateKey);
			signer.update(clientPublicKey);
			signer.update(dhPublicKey);
			signature = signer.sign();

			context.setSecretKey(secretKey);


			serverAuthInfo = new ServerAuthInfo(dhPublicKey,
												x509CertificateChain,
												signature);
		}
		catch (GeneralSecurityException exception)
		{
			Logger logger = Logger.getLogger("SocketSrv");
			logger.log(Level.SEVERE, "Failed setting up secure mode: ",
						exception);

			serverAuthInfo = null;
		}
		return serverAuthInfo;
	}

	/**
	 * Authenticate the logged in user.  Check the user name against the user
	 * database.  If true, return 0 and record the users name in the
	 * connection context object.
	 * Otherwise, return an error code.
	 * <p>
	 * Failures while looking up the user are mapped to error codes.
	 *
	 * @param name the users name.
	 * @param password the users password.
	 * @return Error code, zero if success, error code otherwise.
	 * <dt>0<dd>success.
	 * <dt>1<dd>i/o error.
	 * <dt>2<dd>invalid password.
	 * <dt>3<dd>invalid user name.
	 */
	public int login(String name, char[] password)
	{
	    int errorCode = SUCCESS;
        ConnectionContext context =
            (ConnectionContext) ClientContext.getConnectionContext();

        byte[] authorization = null;
        try
        {
            authorization = userRealm_.getDatabase().get(name);
        }
        catch (IOException exception)
        {
            errorCode = SERVER_ERROR;
            Logger logger = Logger.getLogger("SocketSrv");
            logger.log(Level.SEVERE,
                "Unable to access user database, failed to login user: "+name);
        }
        catch (UserNameTooLongException exception)
        {
            errorCode = WRONG_USER;
        }
        catch (NotFoundException exception)
        {
            errorCode = WRONG_USER;
        }

        if (errorCode == SUCCESS)
        {
            // Compare the first 20 bytes of the password digest
            errorCode = WRONG_PASSWORD;
            byte[] digest = userRealm_.passwordDigest(password);
            for (int i = 0; i < UserRealm.MSG_DGST_LEN; i++)
            {
                if (digest[i] != authorization[i])
                   break;
                if (i == UserRealm.MSG_DGST_LEN - 1)
                   errorCode = SUCCESS;
            }
        }

        if (errorCode == SUCCESS)
        {
            context.setUser(name);
        }
		return errorCode;
    }

    public int shutdown(boolean restart)
    {
        Thread shutdownThread = new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Sleep 1 second before telling the JVM to shutdown.
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ex) {}

                        System.exit(0);
                    }
                });

        shutdownThread.start();

        return 0;
    }

    public IExpressLoginResult expressLogin(String userName, char[] password)
        throws IOException
    {
        String version = VersionManager.instance().getVersion();

        int loginResult = login(userName, password);
        if (loginResult != SUCCESS)
        {
            return new ExpressLoginResult(loginResult, version, null);
        }

        String[] installedApps = getApplications();
        return new ExpressLoginResult(SUCCESS, version, installedApps);
    }

    /**
     * Load all client objects associated with a single application.  This
     * method of loading should be used over multiple lookup calls to get
     * the the commands, factories and associated information for all the
     * objects related to an application.  The function uses
     * chunking on the data to keep any single object being passed over the
     * network small.
     * <p>
     * This method does not
     * have any return types. The client will get callbacks for the all data
     * associated with the given application.
     *
     * @param appIndex the application index.
     */
    public void loadApplicationObjects(int appIndex)
    {
        IApplicationLoadCallback proxy = (IApplicationLoadCallback)
                                     ClientContext.getClientProxy();

        try
        {
            Dispatcher dispatcher = Dispatcher.instance();
            IApplicationDispatcher app = dispatcher.getApplication(appIndex);
            if (app == null)
            {
                proxy.loadCompleted(appIndex, true);
                return;
            }

            String[] commands = app.getCommands();
            int commandsLen = commands.length;

            String[] factories = app.getFactories();
            int factoriesLen = factories.length;

            IChecksumInterfaces[] dynamicCommands = app.getDynamicCommands();
            int dynamicCommandLen = dynamicCommands.length;

            // Send the number of commands, factories and dynamic commands
            proxy.startLoad(appIndex,
                commandsLen, factoriesLen, dynamicCommandLen);

            // Send each set of data in chunks.  Don't allow more than 128
            // pieces of data per chunk.
            String[] stringBuffer;

            // Send the array of commands in chunks
            int startIndex = 0;
            if (commandsLen > XFER_LEN)
            {
                stringBuffer = new String[XFER_LEN];
                while (commandsLen > XFER_LEN)
                {
                    System.arraycopy(
                        commands, startIndex, stringBuffer, 0, XFER_LEN);
                    proxy.applicationCommands(appIndex, stringBuffer);
                    commandsLen -= XFER_LEN;
                    startIndex += XFER_LEN;
                }
            }
            stringBuffer = new String[commandsLen];
            System.arraycopy(commands, startIndex, stringBuffer, 0, commandsLen);
            proxy.applicationCommands(appIndex, stringBuffer);


            // Send the array of factories in chunks
            startIndex = 0;
            if (factoriesLen > XFER_LEN)
            {
                stringBuffer = new String[XFER_LEN];
                while (factoriesLen > XFER_LEN)
                {
                    System.arraycopy(
                        factories, startIndex, stringBuffer, 0, XFER_LEN);
                    proxy.applicationFactories(appIndex, stringBuffer);
                    factoriesLen -= XFER_LEN;
                    startIndex += XFER_LEN;
                }
            }
            stringBuffer = new String[factoriesLen];
            System.arraycopy(
                factories, startIndex, stringBuffer, 0, factoriesLen);
            proxy.applicationFactories(appIndex, stringBuffer);

            proxy.applicationCallbacks(appIndex, app.getClientInterfaces());

            // Info for dynamic commands is sent one cmd at a time.
            for (int i =0; i < dynamicCommandLen; i++)
            {
                proxy.applicationDynamicCommands(appIndex, dynamicCommands[i]);
            }
            proxy.loadCompleted(appIndex, false);
        }
        catch (Throwable e)
        {
            proxy.loadCompleted(appIndex, true);
        }
    }
}
