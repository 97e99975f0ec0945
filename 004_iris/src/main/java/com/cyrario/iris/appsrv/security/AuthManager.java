package com.cyrario.iris.appsrv.security;

import com.cyrario.iris.appsrv.util.FileConfigManager;
import com.cyrario.iris.security.X509Utils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

public class AuthManager {

	public static final String CERTIFICATE_FILE = "security/PrivateKey.keystore";
	
	private static AuthManager instance_ = null;

	private Identity identity_ = null;
	private byte[][] encodedCertificateChain_ = null;
	
	/**
	 * Initialize authorization manager (should be called once). It loads the key store,
	 * whose file name is kept in CERTIFICATE_FILE.
	 * 
	 * @throws GeneralSecurityException
	 * @throws IOException
	 */
	public static void initialize() throws GeneralSecurityException, IOException {
		instance_ = new AuthManager();
	}
	
	public static boolean isCertificateInstalled() {
		return new File(CERTIFICATE_FILE).exists();
	}

	public static AuthManager instance() {
		return instance_;
	}

	// No one else can instantiate this class
	private AuthManager() throws GeneralSecurityException, IOException {
		identity_ = new Identity(CERTIFICATE_FILE, "local",
				FileConfigManager.instance().get("security.keystore.password").toCharArray());
		encodedCertificateChain_ = X509Utils.encode(identity_.getCertificateChain());
	}

	public PrivateKey getPrivateKey() {
		return identity_.getPrivateKey();
	}
	
	public byte[][] getEncodedCertificateChain() {
		return encodedCertificateChain_;
	}

}
